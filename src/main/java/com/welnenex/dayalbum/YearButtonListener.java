/*
 * Click listener that hands the clicked view to MainActivity.pickYear, together with the captured
 * activity, button, year holder, month list, adapter and calendar list.
 */
package com.welnenex.dayalbum;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.time.YearMonth;
import java.util.ArrayList;

public final class YearButtonListener implements View.OnClickListener {
  public final MainActivity activity;
  public final Button button;
  /**
   * Kept as an array rather than an int, so a year written into it through pickYear is seen by
   * every other holder of that array.
   */
  public final int[] year;
  public final ArrayList<YearMonth> months;
  public final BaseAdapter adapter;
  public final MainActivity.CalendarList list;

  public YearButtonListener(MainActivity activity, Button button, int[] year, ArrayList<YearMonth> months, BaseAdapter adapter, MainActivity.CalendarList list) {
    this.activity = activity;
    this.button = button;
    this.year = year;
    this.months = months;
    this.adapter = adapter;
    this.list = list;
  }

  @Override
  public final void onClick(View view) {
    MainActivity.pickYear(this.activity, this.button, this.year, this.months, this.adapter, this.list, view);
  }
}
