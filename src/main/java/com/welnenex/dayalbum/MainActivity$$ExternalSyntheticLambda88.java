package com.welnenex.dayalbum;

import android.app.Dialog;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Runnable that holds ten values and passes them to one static MainActivity method. The arrays are
 * shared by reference, so any writes that method makes are seen by every other holder of the same
 * arrays.
 */
public final class MainActivity$$ExternalSyntheticLambda88 implements Runnable {
  public final /* synthetic */ MainActivity f$0;
  public final /* synthetic */ CountryScanOverlay f$1;
  public final /* synthetic */ boolean[] f$2;
  public final /* synthetic */ LinearLayout f$3;
  public final /* synthetic */ ProgressBar f$4;
  public final /* synthetic */ TextView f$5;
  public final /* synthetic */ Dialog f$6;
  public final /* synthetic */ int[] f$7;
  public final /* synthetic */ boolean[] f$8;
  public final /* synthetic */ BaseAdapter f$9;

  public /* synthetic */ MainActivity$$ExternalSyntheticLambda88(MainActivity activity, CountryScanOverlay overlay, boolean[] flags, LinearLayout layout, ProgressBar bar, TextView text, Dialog dialog, int[] values, boolean[] otherFlags, BaseAdapter adapter) {
    this.f$0 = activity;
    this.f$1 = overlay;
    this.f$2 = flags;
    this.f$3 = layout;
    this.f$4 = bar;
    this.f$5 = text;
    this.f$6 = dialog;
    this.f$7 = values;
    this.f$8 = otherFlags;
    this.f$9 = adapter;
  }

  @Override
  public final void run() {
    MainActivity.$r8$lambda$0hgWpARCLsq6XVkwqdvKCmXarmo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
  }
}
