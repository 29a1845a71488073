/*
 * Runs MainActivity.showScanStatus with the activity, overlay, scan-status views, sheet dialog and
 * adapter that were captured when it was built. It can therefore be posted or scheduled as a
 * Runnable. The instance keeps no state of its own beyond these references, so each run repeats
 * the same call with the same arguments.
 */
package com.welnenex.dayalbum;

import android.app.Dialog;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ScanStatusUpdate implements Runnable {
  public final MainActivity activity;
  public final CountryScanOverlay overlay;
  /**
   * Arrays are held by reference, so anything showScanStatus writes into collapsed, revision or
   * shown is seen by every other holder of the same array.
   */
  public final boolean[] collapsed;
  public final LinearLayout line;
  public final ProgressBar bar;
  public final TextView text;
  public final Dialog sheet;
  public final int[] revision;
  public final boolean[] shown;
  public final BaseAdapter adapter;

  public ScanStatusUpdate(MainActivity activity, CountryScanOverlay overlay, boolean[] collapsed, LinearLayout line, ProgressBar bar, TextView text, Dialog sheet, int[] revision, boolean[] shown, BaseAdapter adapter) {
    this.activity = activity;
    this.overlay = overlay;
    this.collapsed = collapsed;
    this.line = line;
    this.bar = bar;
    this.text = text;
    this.sheet = sheet;
    this.revision = revision;
    this.shown = shown;
    this.adapter = adapter;
  }

  @Override
  public final void run() {
    MainActivity.showScanStatus(this.activity, this.overlay, this.collapsed, this.line, this.bar, this.text, this.sheet, this.revision, this.shown, this.adapter);
  }
}
