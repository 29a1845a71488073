/*
 * The launcher screen. Without photo access it shows the three-step first-run guide; with it, the
 * main screen: the photo calendar, the Drive screen, the appearance choice and the guide again as
 * a preview. Photos and videos are read from MediaStore on a worker thread and grouped by the day
 * they were taken. The calendar sheet lets the user choose days, labels each day with the places
 * its photos were shot (CountryIndex, with the globe overlay during the first scan) and copies the
 * chosen days into a gallery folder under DriveActivity.ROOT.
 */
package com.welnenex.dayalbum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

public class MainActivity extends Activity {
  /** Request code of the photo access request. */
  static final int ASK = 7;

  /**
   * One photo or video. CountryIndex reads these fields; shot marks a screenshot, which the place
   * scan skips.
   */
  static final class Photo {
    long id, modified, size;
    LocalDate day;
    boolean video, shot;
    Uri uri;
  }

  /** Every photo and video outside the app's own albums, and the same grouped by day. */
  final ArrayList<Photo> photos = new ArrayList<>();
  final TreeMap<LocalDate, ArrayList<Photo>> days = new TreeMap<>();
  final TreeSet<LocalDate> chosen = new TreeSet<>();
  boolean loaded;
  CountryIndex index;
  /** The calendar of the sheet opened last, refreshed when an album is made. */
  CalendarList calendar;
  /** Secondary text, softened for the dark theme in onCreate. */
  int grey;

  @Override public void onCreate(Bundle saved) {
    // The theme and colours come from the saved appearance before any view is built.
    Look.theme(this);
    grey = Look.soft(Color.rgb(130, 132, 136));
    super.onCreate(saved);
    Look.bars(getWindow());
    index = new CountryIndex(this);
    if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
      home();
      load();
    } else {
      guide(getSharedPreferences("main", MODE_PRIVATE).getInt("guide", 0));
    }
    // Only a fresh start plays the intro; a re-themed or restored screen doesn't.
    if (saved == null) AlbumIntroView.show(this);
  }

  // Linked albums keep uploading whenever the app is open.
  @Override protected void onResume() {
    super.onResume();
    DriveActivity.resume(this);
  }

  @Override protected void onDestroy() {
    index.close();
    super.onDestroy();
  }

  /** The first-run guide; every step change is saved so a restart opens the same step. */
  void guide(int step) {
    setContentView(new FirstRunGuideView(this, step, false,
        value -> getSharedPreferences("main", MODE_PRIVATE).edit().putInt("guide", value).apply(),
        () -> requestPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION }, ASK)));
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code != ASK) return;
    if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
      home();
      load();
    } else {
      // A fresh guide at the last step re-enables the button the guide disabled before asking.
      guide(2);
      message("사진 접근을 허용해야 날짜별 사진을 모을 수 있어요.");
    }
  }

  /**
   * Rounds to whole pixels. At density 2.75, dp(44) is 121 px.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  TextView text(String value, int sp, int color) {
    TextView result = new TextView(this);
    result.setText(value);
    result.setTextSize(sp);
    result.setTextColor(color);
    return result;
  }

  GradientDrawable rounded(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  // A light tick for a tap; strong confirms a finished task.
  void haptic(View view, boolean strong) {
    view.performHapticFeedback(strong ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CLOCK_TICK);
  }

  /**
   * A stroked glyph in one colour: "right" is an open arrow pointing right, "left" the same
   * mirrored. Points are fractions of the bounds: 38%/20%, 68%/centre and 38%/80% for "right".
   */
  class Symbol extends Drawable {
    final String name;
    final int color;

    Symbol(String name, int color) { this.name = name; this.color = color; }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(2));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      float outer = name.equals("left") ? 0.62f : 0.38f, tip = name.equals("left") ? 0.32f : 0.68f;
      Path path = new Path();
      path.moveTo(bounds.left + bounds.width() * outer, bounds.top + bounds.height() * 0.20f);
      path.lineTo(bounds.left + bounds.width() * tip, bounds.centerY());
      path.lineTo(bounds.left + bounds.width() * outer, bounds.top + bounds.height() * 0.80f);
      canvas.drawPath(path, paint);
    }

    @Override public int getIntrinsicWidth() { return dp(20); }
    @Override public int getIntrinsicHeight() { return dp(20); }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** A flat, left-aligned text button with an arrow at its end, drawn like DriveActivity's. */
  Button action(String label, Runnable click) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(Look.tint);
    button.setTextSize(15);
    button.setMinHeight(dp(48));
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setStateListAnimator(null);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setPadding(0, 0, dp(8), 0);
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, new Symbol("right", grey), null);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  LinearLayout card() {
    LinearLayout result = new LinearLayout(this);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setPadding(dp(16), dp(14), dp(16), dp(10));
    result.setBackground(rounded(Look.card, 18));
    return result;
  }

  void message(String text) {
    if (isFinishing()) return;
    new AlertDialog.Builder(this)
        .setTitle("확인해 주세요")
        .setMessage(text)
        .setPositiveButton("확인", null)
        .show();
  }

  /** Pads a view by the system bars, cutout and keyboard, keeping the insets for its children. */
  void pad(View view) {
    view.setOnApplyWindowInsetsListener((target, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      target.setPadding(system.left, system.top, system.right, system.bottom);
      return insets;
    });
  }

  /** A dialog filling the screen with the background colour. */
  Dialog full(View view) {
    Dialog dialog = new Dialog(this);
    dialog.setContentView(view);
    // The window is sized and painted after show(); asking for insets then pads the first frame.
    dialog.show();
    dialog.getWindow().setLayout(-1, -1);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Look.bg));
    view.requestApplyInsets();
    return dialog;
  }

  /** A full-screen sheet under a header whose back arrow closes it. content fills the rest. */
  Dialog sheet(String title, View content) {
    LinearLayout frame = new LinearLayout(this);
    frame.setOrientation(LinearLayout.VERTICAL);
    frame.setBackgroundColor(Look.bg);
    pad(frame);
    TextView header = text(title, 17, Look.ink);
    header.setTypeface(null, Typeface.BOLD);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), 0, dp(16), 0);
    header.setMinHeight(dp(48));
    header.setCompoundDrawablesWithIntrinsicBounds(new Symbol("left", Look.ink), null, null, null);
    header.setCompoundDrawablePadding(dp(6));
    header.setContentDescription("뒤로, " + title);
    frame.addView(header, new LinearLayout.LayoutParams(-2, -2));
    frame.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    Dialog dialog = full(frame);
    header.setOnClickListener(view -> dialog.dismiss());
    return dialog;
  }

  /** The main screen: rebuilt once the photos are loaded, when the count and calendar are ready. */
  void home() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Look.bg);
    pad(root);
    TextView title = text("하루앨범", 28, Look.ink);
    title.setTypeface(null, Typeface.BOLD);
    title.setAccessibilityHeading(true);
    title.setPadding(dp(20), dp(20), dp(20), dp(8));
    root.addView(title);
    ScrollView scroll = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(8), dp(16), dp(24));
    scroll.addView(body);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout album = card();
    album.addView(text(loaded ? "사진·동영상 " + photos.size() + "개 · " + days.size() + "일"
        : "사진을 불러오고 있어요…", 13, grey));
    Button pick = action("날짜 고르기", this::calendar);
    pick.setEnabled(loaded);
    album.addView(pick, new LinearLayout.LayoutParams(-1, -2));
    body.addView(album);

    if (DriveActivity.ENABLED) {
      LinearLayout drive = card();
      Button open = action("구글 드라이브 연동", () -> startActivity(new Intent(this, DriveActivity.class)));
      Drawable logo = getDrawable(R.drawable.google_drive_logo);
      logo.setBounds(0, 0, dp(22), dp(22));
      open.setCompoundDrawablesRelative(logo, null, open.getCompoundDrawablesRelative()[2], null);
      open.setCompoundDrawablePadding(dp(10));
      drive.addView(open, new LinearLayout.LayoutParams(-1, -2));
      space(body);
      body.addView(drive);
    }

    LinearLayout more = card();
    more.addView(action("화면 모드", this::appearance), new LinearLayout.LayoutParams(-1, -2));
    more.addView(action("처음 안내 다시 보기", this::preview), new LinearLayout.LayoutParams(-1, -2));
    space(body);
    body.addView(more);
    setContentView(root);
  }

  void space(LinearLayout body) { body.addView(new View(this), new LinearLayout.LayoutParams(1, dp(12))); }

  /** Saves the chosen appearance and rebuilds the screen in it. */
  void appearance() {
    String[] names = { Look.name(0), Look.name(1), Look.name(2) };
    new AlertDialog.Builder(this)
        .setTitle("화면 모드")
        .setSingleChoiceItems(names, Look.mode(this), (dialog, which) -> {
          dialog.dismiss();
          Look.setMode(this, which);
          recreate();
        })
        .setNegativeButton("취소", null)
        .show();
  }

  /** The guide again as a preview: it asks for nothing, and its last button closes it. */
  void preview() {
    Dialog[] dialog = { null };
    dialog[0] = full(new FirstRunGuideView(this, 0, true, step -> {}, () -> dialog[0].dismiss()));
  }

  /**
   * Reads every finished photo and video on a worker thread, leaving out the app's own album copies,
   * then redraws the main screen. A photo's day is its DATE_TAKEN in this zone, or DATE_MODIFIED when
   * the camera left no time.
   */
  void load() {
    new Thread(() -> {
      ArrayList<Photo> found = new ArrayList<>();
      try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
          new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN,
              MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
              MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
              MediaStore.MediaColumns.DISPLAY_NAME },
          MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (1,3) AND " + MediaStore.MediaColumns.IS_PENDING + "=0",
          null, MediaStore.MediaColumns._ID + " ASC")) {
        while (cursor != null && cursor.moveToNext()) {
          String path = cursor.getString(5), name = cursor.getString(6);
          if (path != null && path.startsWith(DriveActivity.ROOT)) continue;
          Photo photo = new Photo();
          photo.id = cursor.getLong(0);
          photo.modified = cursor.getLong(2);
          photo.size = cursor.getLong(3);
          photo.video = cursor.getInt(4) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
          photo.shot = (path != null && path.contains("Screenshots")) || (name != null && name.startsWith("Screenshot"));
          long taken = cursor.getLong(1) != 0 ? cursor.getLong(1) : photo.modified * 1000;
          photo.day = Instant.ofEpochMilli(taken).atZone(ZoneId.systemDefault()).toLocalDate();
          photo.uri = ContentUris.withAppendedId(photo.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.id);
          found.add(photo);
        }
      } catch (Exception ignored) {}
      runOnUiThread(() -> {
        photos.clear();
        photos.addAll(found);
        days.clear();
        for (Photo photo : found) days.computeIfAbsent(photo.day, day -> new ArrayList<>()).add(photo);
        loaded = true;
        home();
      });
    }).start();
  }

  /** The month to show first in a year: that of its newest photo, this month, or January. */
  int focus(int year) {
    for (LocalDate day : days.descendingKeySet()) if (day.getYear() == year) return day.getMonthValue();
    return year == LocalDate.now().getYear() ? LocalDate.now().getMonthValue() : 1;
  }

  /**
   * The calendar sheet: a year button, a progress line for the place scan, the months of the year
   * under the globe overlay, and the button that makes an album of the chosen days.
   */
  void calendar() {
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    Button pick = new Button(this);
    pick.setAllCaps(false);
    pick.setTextSize(20);
    pick.setTypeface(null, Typeface.BOLD);
    pick.setTextColor(Look.ink);
    pick.setBackgroundColor(Color.TRANSPARENT);
    pick.setStateListAnimator(null);
    pick.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    pick.setPadding(dp(16), 0, dp(16), 0);
    content.addView(pick, new LinearLayout.LayoutParams(-2, dp(48)));

    // Shown instead of the globe once it is collapsed, and for scans after the first.
    LinearLayout line = new LinearLayout(this);
    line.setGravity(Gravity.CENTER_VERTICAL);
    line.setPadding(dp(16), 0, dp(16), dp(6));
    line.setVisibility(View.GONE);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    line.addView(bar, new LinearLayout.LayoutParams(dp(64), -2));
    TextView progress = text("", 12, grey);
    progress.setPadding(dp(8), 0, 0, 0);
    line.addView(progress);
    content.addView(line);

    LinearLayout week = new LinearLayout(this);
    week.setPadding(dp(8), 0, dp(8), dp(4));
    for (String name : new String[] { "일", "월", "화", "수", "목", "금", "토" }) {
      TextView label = text(name, 12, grey);
      label.setGravity(Gravity.CENTER);
      week.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    }
    content.addView(week);

    Button make = new Button(this);
    make.setAllCaps(false);
    make.setTextSize(17);
    make.setTypeface(null, Typeface.BOLD);
    make.setTextColor(Color.WHITE);
    make.setBackground(rounded(Look.fill, 27));
    make.setStateListAnimator(null);
    make.setMinimumHeight(dp(54));
    make.setOnClickListener(view -> nameAlbum());
    CalendarList list = calendar = new CalendarList(make);
    FrameLayout stack = new FrameLayout(this);
    stack.addView(list, new FrameLayout.LayoutParams(-1, -1));
    CountryScanOverlay overlay = new CountryScanOverlay(this);
    stack.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    content.addView(stack, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(-1, -2);
    bottom.setMargins(dp(16), dp(8), dp(16), dp(12));
    content.addView(make, bottom);
    list.changed();

    int[] year = { days.isEmpty() ? LocalDate.now().getYear() : days.lastKey().getYear() };
    pick.setText(year[0] + "년 ▾");
    for (int month = 1; month <= 12; month++) list.months.add(YearMonth.of(year[0], month));
    list.adapter.notifyDataSetChanged();
    // After the first layout, since a list that isn't laid out yet may reset its selection.
    list.post(() -> list.setSelection(focus(year[0]) - 1));
    pick.setOnClickListener(new YearButtonListener(this, pick, year, list.months, list.adapter, list));

    Dialog sheet = sheet("날짜 고르기", content);
    boolean[] collapsed = { false }, shown = { false };
    Runnable changed = new ScanStatusUpdate(this, overlay, collapsed, line, bar,
        progress, sheet, new int[] { index.revision }, shown, list.adapter);
    overlay.setOnCollapse(() -> { collapsed[0] = true; changed.run(); });
    index.listener = changed::run;
    index.prepare(photos, year[0], focus(year[0]));
  }

  /**
   * The year button: a list of the years that have photos plus this one. Choosing one refills the
   * months, scrolls to its newest photo and scans its places from that month.
   */
  static void pickYear(MainActivity activity, Button button, int[] year, ArrayList<YearMonth> months, BaseAdapter adapter, CalendarList list, View view) {
    TreeSet<Integer> years = new TreeSet<>(Collections.reverseOrder());
    years.add(LocalDate.now().getYear());
    for (LocalDate day : activity.days.keySet()) years.add(day.getYear());
    Integer[] values = years.toArray(new Integer[0]);
    String[] labels = new String[values.length];
    int checked = 0;
    for (int i = 0; i < values.length; i++) {
      labels[i] = values[i] + "년";
      if (values[i] == year[0]) checked = i;
    }
    new AlertDialog.Builder(activity)
        .setTitle("연도")
        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
          dialog.dismiss();
          year[0] = values[which];
          button.setText(year[0] + "년 ▾");
          months.clear();
          for (int month = 1; month <= 12; month++) months.add(YearMonth.of(year[0], month));
          // Setting the adapter again drops the old rows, so neither the progress line resizing the
          // list nor scan results redrawing it before its next layout bring back the old position.
          list.setAdapter(adapter);
          int shown = activity.focus(year[0]);
          list.setSelection(shown - 1);
          activity.index.prepare(activity.photos, year[0], shown);
        })
        .show();
  }

  /**
   * Runs on the main thread whenever CountryIndex reports a change. During the first scan (no
   * cache yet) the globe covers the calendar until the scan ends or the user collapses it; any
   * other scan shows the small progress line. The calendar is redrawn whenever new results came in
   * (revision[0] holds the last drawn revision). A closed sheet ignores it.
   */
  static void showScanStatus(MainActivity activity, CountryScanOverlay overlay, boolean[] collapsed, LinearLayout line, ProgressBar bar, TextView text, Dialog sheet, int[] revision, boolean[] shown, BaseAdapter adapter) {
    if (!sheet.isShowing()) return;
    CountryIndex index = activity.index;
    // Once up, the globe stays for the whole first scan, though the cache is saved month by month.
    shown[0] = index.loading && !collapsed[0] && (shown[0] || !index.hasCachedResults());
    String detail = "사진 " + index.checked + " / " + index.total + "장 확인 중";
    overlay.setVisibility(shown[0] ? View.VISIBLE : View.GONE);
    overlay.setDetail(detail);
    line.setVisibility(index.loading && !shown[0] ? View.VISIBLE : View.GONE);
    bar.setMax(Math.max(1, index.total));
    bar.setProgress(index.checked);
    text.setText("촬영 장소 · " + detail);
    if (revision[0] != index.revision) {
      revision[0] = index.revision;
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The calendar: one row per month of `months`, each a title and a Sunday-first grid of day
   * cells. Days with photos can be chosen; `make` shows how many are.
   */
  class CalendarList extends ListView {
    final ArrayList<YearMonth> months = new ArrayList<>();
    final Button make;
    final BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return months.size(); }
      @Override public Object getItem(int position) { return months.get(position); }
      @Override public long getItemId(int position) { return position; }
      // Rows are small and redrawn on every change, so each is built afresh.
      @Override public View getView(int position, View old, ViewGroup parent) { return month(months.get(position)); }
    };

    CalendarList(Button make) {
      super(MainActivity.this);
      this.make = make;
      setDivider(null);
      setSelector(new ColorDrawable(Color.TRANSPARENT));
      setBackgroundColor(Look.bg);
      setCacheColorHint(Look.bg);
      setAdapter(adapter);
    }

    /** Redraws the days and the album button after the chosen days changed. */
    void changed() {
      make.setText("앨범 만들기 (" + chosen.size() + "일)");
      make.setVisibility(chosen.isEmpty() ? View.GONE : View.VISIBLE);
      adapter.notifyDataSetChanged();
    }

    View month(YearMonth month) {
      LinearLayout row = new LinearLayout(MainActivity.this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(dp(8), dp(12), dp(8), dp(8));
      TextView title = text(month.getYear() + "년 " + month.getMonthValue() + "월", 17, Look.ink);
      title.setTypeface(null, Typeface.BOLD);
      title.setAccessibilityHeading(true);
      title.setPadding(dp(8), 0, 0, dp(8));
      row.addView(title);
      // Sunday is 7 in java.time, so % 7 gives the blank cells before the 1st.
      int blank = month.atDay(1).getDayOfWeek().getValue() % 7;
      LinearLayout week = null;
      for (int cell = 0; cell < blank + month.lengthOfMonth(); cell++) {
        if (cell % 7 == 0) {
          week = new LinearLayout(MainActivity.this);
          row.addView(week);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        week.addView(cell < blank ? new View(MainActivity.this) : day(month.atDay(cell - blank + 1)), params);
      }
      // Pads the last week with empty cells so its days keep the width of the others.
      for (int cell = (blank + month.lengthOfMonth()) % 7; cell > 0 && cell < 7; cell++) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        week.addView(new View(MainActivity.this), params);
      }
      return row;
    }

    View day(LocalDate day) {
      ArrayList<Photo> shots = days.get(day);
      LinearLayout cell = new LinearLayout(MainActivity.this);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setGravity(Gravity.CENTER_HORIZONTAL);
      cell.setPadding(dp(2), dp(6), dp(2), 0);
      TextView number = text(String.valueOf(day.getDayOfMonth()), 15, grey);
      number.setGravity(Gravity.CENTER);
      cell.addView(number, new LinearLayout.LayoutParams(-1, -2));
      String label = day.getYear() + "년 " + day.getMonthValue() + "월 " + day.getDayOfMonth() + "일";
      cell.setContentDescription(label);
      // Days without photos stay dim and can't be chosen.
      if (shots == null) return cell;
      boolean selected = chosen.contains(day);
      number.setTypeface(null, Typeface.BOLD);
      number.setTextColor(selected ? Color.WHITE : Look.ink);
      cell.setBackground(rounded(selected ? Look.fill : (Look.dark ? 0x26ffffff : 0x1a2b5240), 10));
      TextView place = text(index.name(day), 9, 0xFF333333);
      place.setSingleLine(true);
      place.setEllipsize(TextUtils.TruncateAt.END);
      place.setPadding(dp(3), 0, dp(3), 0);
      int tint = index.tint(day);
      if (tint != 0) place.setBackground(rounded(tint, 4));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.topMargin = dp(3);
      cell.addView(place, params);
      cell.setContentDescription(label + ", 사진 " + shots.size() + "장" + (selected ? ", 선택됨" : ""));
      cell.setOnClickListener(view -> {
        if (!chosen.remove(day)) chosen.add(day);
        haptic(view, false);
        changed();
      });
      return cell;
    }
  }

  /** Asks for the album's name; a blank one is refused and nothing is copied. */
  void nameAlbum() {
    EditText field = new EditText(this);
    field.setHint("앨범 이름");
    field.setSingleLine(true);
    field.setTextColor(Look.ink);
    FrameLayout box = new FrameLayout(this);
    box.setPadding(dp(20), dp(8), dp(20), 0);
    box.addView(field);
    new AlertDialog.Builder(this)
        .setTitle("앨범 이름")
        .setView(box)
        .setNegativeButton("취소", null)
        .setPositiveButton("만들기", (dialog, which) -> {
          String name = field.getText().toString().trim();
          if (name.isEmpty()) message("앨범 이름을 입력해 주세요.");
          else copy(name);
        })
        .show();
  }

  /**
   * Copies the chosen days' photos and videos into ROOT + name + "/" on a worker thread, counting
   * them in a dialog. Items that fail are counted and reported; the originals stay untouched.
   */
  void copy(String name) {
    String folder = DriveActivity.ROOT + name + "/";
    ArrayList<Photo> items = new ArrayList<>();
    for (LocalDate day : chosen) items.addAll(days.get(day));
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(24), dp(8), dp(24), 0);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(items.size());
    box.addView(bar);
    TextView status = text("0 / " + items.size() + " 복사 중", 14, grey);
    box.addView(status);
    AlertDialog working = new AlertDialog.Builder(this)
        .setTitle("앨범을 만드는 중")
        .setView(box)
        .setCancelable(false)
        .show();
    new Thread(() -> {
      int failed = 0;
      for (int i = 0; i < items.size(); i++) {
        try { copy(items.get(i), folder); } catch (Exception error) { failed++; }
        int done = i + 1;
        runOnUiThread(() -> {
          bar.setProgress(done);
          status.setText(done + " / " + items.size() + " 복사 중");
        });
      }
      int missed = failed;
      runOnUiThread(() -> {
        working.dismiss();
        chosen.clear();
        if (calendar != null) calendar.changed();
        haptic(getWindow().getDecorView(), true);
        AlertDialog.Builder done = new AlertDialog.Builder(this)
            .setTitle("앨범을 만들었어요")
            .setMessage("「" + name + "」 앨범에 " + (items.size() - missed) + "개를 모았어요."
                + (missed > 0 ? "\n" + missed + "개는 복사하지 못했어요." : ""))
            .setPositiveButton("확인", null);
        // DriveActivity preselects the album passed as "path".
        if (DriveActivity.ENABLED) done.setNeutralButton("구글 드라이브에 올리기", (dialog, which) ->
            startActivity(new Intent(this, DriveActivity.class).putExtra("path", folder)));
        done.show();
      });
    }).start();
  }

  /**
   * One copy: a pending gallery entry with the original's name, type and time taken, filled with
   * its bytes, then published.
   */
  void copy(Photo photo, String folder) throws IOException {
    ContentResolver resolver = getContentResolver();
    ContentValues values = new ContentValues();
    try (Cursor cursor = resolver.query(photo.uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN }, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) throw new IOException("Photo unavailable");
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, cursor.getString(0));
      values.put(MediaStore.MediaColumns.MIME_TYPE, cursor.getString(1));
      values.put(MediaStore.MediaColumns.DATE_TAKEN, cursor.getLong(2));
    }
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri target = resolver.insert(photo.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    try (InputStream in = resolver.openInputStream(photo.uri); OutputStream out = resolver.openOutputStream(target)) {
      in.transferTo(out);
    }
    ContentValues finished = new ContentValues();
    finished.put(MediaStore.MediaColumns.IS_PENDING, 0);
    resolver.update(target, finished, null, null);
  }
}
