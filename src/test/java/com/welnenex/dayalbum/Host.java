/*
 * Supplies the gallery provider and Drive server that the tests run against, plus helpers that
 * wait, make photos, and find and click views by their text. setUp gives each test a new gallery,
 * the signed-in account and no upload engine, while one Drive server serves the whole run. The
 * screen helpers walk the shown views of every window, topmost first, and idle the main looper
 * before reading, so posted work has run.
 */
package com.welnenex.dayalbum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.DriveServer;
import standin.MediaStoreProvider;

/** What the phone and Google give the app in the tests: the stand-ins, and a finger on the screen. */
final class Host {
  static MediaStoreProvider media;
  /**
   * Started once and kept, so Drive contents last across tests.
   */
  static DriveServer drive;

  static void setUp() throws IOException {
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    if (drive == null) drive = DriveServer.start();
    System.setProperty("gms.account", "me@example.com");
    DriveActivity.Engine.instance = null;
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls for up to ten seconds, idling the main looper each turn so posted work runs and
    // sleeping 10 ms so background threads can advance.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on screen: " + texts());
      try { Thread.sleep(10); } catch (InterruptedException stopped) { throw new AssertionError(stopped); }
    }
  }

  /** A small JPEG taken at that time, with a GPS position when one is given, put in the gallery. */
  static long photo(String relativePath, LocalDateTime taken, Double latitude, Double longitude) throws IOException {
    File file = File.createTempFile("photo", ".jpg");
    Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    // The red channel is the day times 8, at most 248 for day 31, so it stays within 0 to 255.
    bitmap.eraseColor(Color.rgb(taken.getDayOfMonth() * 8, 120, 90));
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    // longitude is unboxed too, so it must be given together with latitude.
    if (latitude != null) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(latitude));
      exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(longitude));
      exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
      exif.saveAttributes();
    }
    // Returns the gallery id, with the taken time as epoch milliseconds in the system zone.
    return media.add(file, relativePath, taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  /** EXIF's degrees, minutes and seconds, as rationals. */
  static String degrees(double value) {
    // seconds holds thousandths of an arc second: 37.5665 gives 135239400, written as
    // 37/1,33/1,59400/1000.
    long seconds = Math.round(Math.abs(value) * 3_600_000);
    return seconds / 3_600_000 + "/1," + seconds / 60_000 % 60 + "/1," + seconds % 60_000 + "/1000";
  }

  /** The windows' root views, topmost first. */
  static List<View> roots() {
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    List<View> result = new ArrayList<>();
    // Inserting each at the front reverses the names' order, so the last window added comes first.
    for (String name : windows.getViewRootNames()) result.add(0, windows.getRootView(name));
    return result;
  }

  static void collect(View view, List<View> into) {
    // A hidden view is skipped along with all its children.
    if (!view.isShown()) return;
    into.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }
  }

  static List<String> texts() {
    shadowOf(Looper.getMainLooper()).idle();
    List<View> views = new ArrayList<>();
    for (View root : roots()) collect(root, views);
    List<String> result = new ArrayList<>();
    // Only text views with some text are listed.
    for (View view : views) if (view instanceof TextView && ((TextView) view).length() > 0) result.add(((TextView) view).getText().toString());
    return result;
  }

  static View view(String text) {
    shadowOf(Looper.getMainLooper()).idle();
    for (View root : roots()) {
      List<View> views = new ArrayList<>();
      collect(root, views);
      for (View view : views) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Content descriptions match too, so views without text can be found.
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
      }
    }
    return null;
  }

  /** Clicks as a finger would: a list row through its list, any other view directly. */
  static void click(String text) {
    View view = view(text);
    if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
    // Climbs to the ancestor whose parent is an AdapterView, when there is one: that ancestor is
    // the row.
    View row = view;
    while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
    // A row is clicked through its list only when the matched view has no listener of its own;
    // otherwise the view takes the click itself.
    if (row.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
      AdapterView<?> list = (AdapterView<?>) row.getParent();
      int position = list.getPositionForView(row);
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
    } else {
      view.performClick();
    }
    // Idles so the click's effects are on screen before the next check.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
