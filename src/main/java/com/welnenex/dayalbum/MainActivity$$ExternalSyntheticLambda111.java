package com.welnenex.dayalbum;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Click listener that keeps a reference to the activity, button, array, list, adapter and calendar
 * list. On click it passes them, with the clicked view, to one static MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda111 implements View.OnClickListener {
  public final /* synthetic */ MainActivity f$0;
  public final /* synthetic */ Button f$1;
  public final /* synthetic */ int[] f$2;
  public final /* synthetic */ ArrayList f$3;
  public final /* synthetic */ BaseAdapter f$4;
  public final /* synthetic */ MainActivity.CalendarList f$5;

  public /* synthetic */ MainActivity$$ExternalSyntheticLambda111(MainActivity activity, Button button, int[] values, ArrayList items, BaseAdapter adapter, MainActivity.CalendarList calendarList) {
    this.f$0 = activity;
    this.f$1 = button;
    this.f$2 = values;
    this.f$3 = items;
    this.f$4 = adapter;
    this.f$5 = calendarList;
  }

  @Override
  public final void onClick(View view) {
    MainActivity.$r8$lambda$RPoukrV2yIW2w3qGgSl49uRQPSw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
  }
}
