/*
 * Robolectric tests drive MainActivity through its screens by visible text and check what it
 * leaves behind: media store rows, the stored appearance mode, permission requests and started
 * intents recorded by shadows. Each test begins from Host.setUp(), then as needed grants the three
 * media permissions with grant() and fills the media store with seed() before start() builds the
 * activity and waits for the photos to load. Views are looked up through Host by text, or by
 * walking every window with shown() where the main looper must not run. count() and taken() query
 * the media store directly to check the copies an album makes.
 */
package com.welnenex.dayalbum;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Day-cell labels as Host.view finds them, a date and then a count; a chosen cell's label gains
   * ", 선택됨". Jeju's count of 2 is its photo plus the clip from seed().
   */
  static final String SEOUL = "2025년 3월 14일, 사진 2장", JEJU = "2025년 3월 15일, 사진 2장",
      TOKYO = "2025년 3월 20일, 사진 1장", SCREENSHOT = "2025년 3월 21일, 사진 1장";
  /**
   * The test application, fetched after Host.setUp() in each test; permissions, preferences and
   * media queries all go through it.
   */
  Application app;

  @Before public void setUp() throws IOException {
    Host.setUp();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * The same three permissions, in the same order, that the guide's access button asks for in the
   * guide test.
   */
  void grant() { shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION); }

  /**
   * Seven items outside the app's albums on five days: two Seoul photos, a Jeju photo and a video,
   * a Tokyo photo, a screenshot with a Tokyo position, one photo a year earlier; and one album copy.
   */
  void seed() throws IOException {
    // Two Seoul photos on one day make SEOUL's count of 2, and their times fall inside the range
    // the copy test compares.
    Host.photo("DCIM/Camera/", LocalDateTime.of(2025, 3, 14, 9, 0), 37.5665, 126.9780);
    Host.photo("DCIM/Camera/", LocalDateTime.of(2025, 3, 14, 18, 0), 37.5665, 126.9780);
    Host.photo("DCIM/Camera/", LocalDateTime.of(2025, 3, 15, 12, 0), 33.4996, 126.5312);
    // The clip goes in through Host.media.add with its own taken time instead of Host.photo, so it
    // carries no coordinates; it is the second of Jeju's two items and the only video after
    // copying.
    File clip = File.createTempFile("clip", ".mp4");
    Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
    Host.media.add(clip, "DCIM/Camera/", millis(LocalDateTime.of(2025, 3, 15, 13, 0)));
    Host.photo("DCIM/Camera/", LocalDateTime.of(2025, 3, 20, 12, 0), 35.6762, 139.6503);
    Host.photo("Pictures/Screenshots/", LocalDateTime.of(2025, 3, 21, 12, 0), 35.6762, 139.6503);
    // No coordinates; the only 2024 item, the month the year picker jumps to.
    Host.photo("DCIM/Camera/", LocalDateTime.of(2024, 8, 1, 12, 0), null, null);
    // Kept under DriveActivity.ROOT, so it counts as an album copy: left out of the 7-item total
    // and the only ROOT row the blank-name test expects.
    Host.photo(DriveActivity.ROOT + "Old/", LocalDateTime.of(2025, 3, 22, 12, 0), null, null);
  }

  /**
   * Converts in the default zone, the same one used for every seeded time, so datetaken bounds
   * built here line up with seed().
   */
  static long millis(LocalDateTime time) { return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

  /** The main screen once the photos are loaded. */
  MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The pick-dates button existing and enabled is taken as the photos being loaded.
    Host.waitFor(() -> Host.view("날짜 고르기") != null && Host.view("날짜 고르기").isEnabled());
    return activity;
  }

  /** Shown views of every window, found without running the main looper. */
  static List<View> shown() {
    List<View> views = new ArrayList<>();
    // Every root is walked, so views in dialogs and other windows are gathered too.
    for (View root : Host.roots()) Host.collect(root, views);
    return views;
  }

  static <T extends View> T find(Class<T> type) {
    // The first match in window order wins; null when none is shown.
    for (View view : shown()) if (type.isInstance(view)) return type.cast(view);
    return null;
  }

  static boolean showing(String text) {
    // Whole-text match only, unlike the contains checks on Host.texts().
    for (View view : shown()) if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
    return false;
  }

  /** The place label of a day cell. */
  static String place(String day) {
    // Assumes the cell is a LinearLayout whose second child is the place TextView; an empty string
    // means no place was given.
    return ((TextView) ((LinearLayout) Host.view(day)).getChildAt(1)).getText().toString();
  }

  int count(String where) {
    // The where clause is raw SQL on the Files table, so images and videos count alike;
    // try-with-resources closes the cursor.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
        null, where, null, null)) {
      return cursor.getCount();
    }
  }

  List<Long> taken(String where) {
    List<Long> result = new ArrayList<>();
    // Sorted by datetaken so lists read from different folders compare item by item.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
        new String[] { "datetaken" }, where, null, "datetaken")) {
      while (cursor.moveToNext()) result.add(cursor.getLong(0));
    }
    return result;
  }

  @Test public void startFollowsAppearanceAndPlaysIntroOnFreshStartOnly() {
    // Mode 2 is dark, as the appearance test shows by choosing 다크; this build stops after
    // create().
    Look.setMode(app, 2);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    assertTrue(Look.dark);
    assertEquals(Look.card, activity.getWindow().getStatusBarColor());
    assertTrue(hasIntro(activity));
    // A create with a saved Bundle counts as a restart, so no intro is added to the decor.
    assertFalse(hasIntro(Robolectric.buildActivity(MainActivity.class).create(new Bundle()).get()));
  }

  static boolean hasIntro(Activity activity) {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    // Only direct children of the decor view are checked.
    for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof AlbumIntroView) return true;
    return false;
  }

  @Test public void guideRemembersItsStepAndAccessOpensTheMainScreen() {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(Host.texts().contains("원하는 날짜를\n앨범 하나로"));
    Host.click("다음");
    // Destroying after one Next shows the step was saved, since the next launch opens on page two.
    first.pause().stop().destroy();

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(Host.texts().contains("사진은\n기기 안에서만"));
    // Back to page one, then two Next clicks reach the page with the access button.
    Host.click("이전 안내");
    assertTrue(Host.texts().contains("원하는 날짜를\n앨범 하나로"));
    Host.click("다음");
    Host.click("다음");
    Host.click("사진 접근 허용");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(MainActivity.ASK, request.requestCode);
    assertArrayEquals(new String[] { READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION }, request.requestedPermissions);
    grant();
    // new int[3] holds three zeros, which is PERMISSION_GRANTED for each permission.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
    Host.waitFor(() -> Host.view("날짜 고르기") != null);
  }

  @Test public void refusedAccessKeepsTheGuideWithAReason() {
    // Guide step 2 is the page with the access button, the one reached after two Next clicks; mode
    // 0 is MODE_PRIVATE.
    app.getSharedPreferences("main", 0).edit().putInt("guide", 2).apply();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.click("사진 접근 허용");
    int denied = PackageManager.PERMISSION_DENIED;
    // One denied permission is enough for the refusal message.
    activity.onRequestPermissionsResult(MainActivity.ASK, new String[] { READ_MEDIA_IMAGES }, new int[] { denied });
    assertTrue(Host.texts().contains("사진 접근을 허용해야 날짜별 사진을 모을 수 있어요."));
    Host.click("확인");
    assertTrue(Host.texts().contains("사진을 불러올게요"));
    assertTrue(Host.view("사진 접근 허용").isEnabled());
    assertNull(Host.view("날짜 고르기"));
  }

  @Test public void guidePreviewAsksForNothingAndItsLastButtonClosesIt() {
    grant();
    MainActivity activity = start();
    // Reopened from the main screen the guide is a preview: its last button closes it and requests
    // nothing.
    Host.click("처음 안내 다시 보기");
    assertTrue(Host.texts().contains("원하는 날짜를\n앨범 하나로"));
    Host.click("다음");
    Host.click("다음");
    assertTrue(Host.texts().contains("시안에서는 사진 접근을 요청하지 않아요"));
    Host.click("사진 접근 허용");
    assertNull(Host.view("사진 접근 허용"));
    // null means no permission request was made at all.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertNotNull(Host.view("날짜 고르기"));
  }

  @Test public void appearanceIsChosenSavedAndApplied() {
    grant();
    // Mode 1 is light, so Look.dark starts false; choosing 다크 stores 2.
    Look.setMode(app, 1);
    start();
    assertFalse(Look.dark);
    Host.click("화면 모드");
    assertTrue(Host.texts().containsAll(List.of("기기 설정 따르기", "라이트", "다크")));
    Host.click("다크");
    assertEquals(2, Look.mode(app));
    assertTrue(Look.dark);
  }

  /** On a phone-sized screen drawn as on a phone, where the list shows several months at once. */
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void calendarMarksPhotoDaysByYearAndTheyCanBeChosen() throws IOException {
    // seed() gives 7 phone items spread over 5 days, the figures the summary must show.
    seed();
    grant();
    start();
    // The album copy isn't one of the phone's photos.
    assertTrue(Host.texts().contains("사진·동영상 7개 · 5일"));
    Host.click("날짜 고르기");
    assertNotNull(Host.view("2025년 ▾"));
    // The day before Seoul has no photos, so its cell can't be chosen.
    assertFalse(Host.view("2025년 3월 13일").isClickable());
    // The last week's days line up with those above.
    assertEquals(Host.view("2025년 3월 24일").getLeft(), Host.view("2025년 3월 31일").getLeft());
    // Two chosen days show in the button; tapping Jeju again, now labelled with ", 선택됨", takes it
    // back out.
    Host.click(SEOUL);
    Host.click(JEJU);
    assertNotNull(Host.view(SEOUL + ", 선택됨"));
    assertNotNull(Host.view("앨범 만들기 (2일)"));
    Host.click(JEJU + ", 선택됨");
    assertNotNull(Host.view("앨범 만들기 (1일)"));

    // 2024 holds only the one seeded photo, so the list should land on its month.
    Host.click("2025년 ▾");
    Host.click("2024년");
    assertNotNull(Host.view("2024년 ▾"));
    // The list moved to the month of the year's newest photo.
    assertNotNull(Host.view("2024년 8월 1일, 사진 1장"));
  }

  @Test public void daysAreLabelledByPlaceCachedAcrossStartsAndScreenshotsSkipped() throws IOException {
    seed();
    grant();
    // Two starts in one test: the first scans and caches places, the second must show the same
    // labels from the cache.
    for (int start = 0; start < 2; start++) {
      MainActivity activity = start();
      Host.click("날짜 고르기");
      // The second start has the cache, so no globe covers the calendar.
      if (start == 1) assertNull(find(CountryScanOverlay.class));
      // Place labels are read only once the index stops loading.
      Host.waitFor(() -> !activity.index.loading);
      assertTrue(place(SEOUL).contains("서울"));
      assertTrue(place(JEJU).contains("제주"));
      assertEquals("일본", place(TOKYO));
      // The screenshot has Tokyo coordinates in seed() yet gets no place.
      assertEquals("", place(SCREENSHOT));
      // Back to the main screen so the second start begins like the first.
      Host.click("뒤로, 날짜 고르기");
    }
  }

  @Test public void firstScanShowsTheGlobeUntilCollapsedToAProgressLine() throws IOException {
    seed();
    grant();
    MainActivity activity = start();
    // performClick, find and showing leave the main looper alone, so the counter can be read while
    // still at 0 of 5.
    Host.view("날짜 고르기").performClick();
    CountryScanOverlay overlay = find(CountryScanOverlay.class);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertTrue(showing("사진 0 / 5장 확인 중"));
    // For the same reason the 날짜 먼저 고르기 button is clicked directly, not through Host.
    for (View view : shown()) if (view instanceof TextView && ((TextView) view).getText().toString().equals("날짜 먼저 고르기")) view.performClick();
    // Collapsing hides the globe and turns the counter into a one-line progress label.
    assertEquals(View.GONE, overlay.getVisibility());
    assertTrue(showing("촬영 장소 · 사진 0 / 5장 확인 중"));
    Host.waitFor(() -> !activity.index.loading);
    assertEquals(View.GONE, overlay.getVisibility());
    // Once the scan ends the progress line goes away instead of staying at 5 of 5.
    assertFalse(Host.texts().contains("촬영 장소 · 사진 5 / 5장 확인 중"));
    assertEquals("일본", place(TOKYO));
  }

  @Test public void chosenDaysAreCopiedIntoANamedAlbumThenOpenedOnDrive() throws IOException {
    seed();
    grant();
    MainActivity activity = start();
    Host.click("날짜 고르기");
    Host.click(SEOUL);
    Host.click(JEJU);
    Host.click("앨범 만들기 (2일)");
    // The dialog's only EditText takes the album name, which becomes the folder under
    // DriveActivity.ROOT.
    find(EditText.class).setText("봄 여행");
    Host.click("만들기");
    Host.waitFor(() -> Host.texts().contains("앨범을 만들었어요"));
    String folder = DriveActivity.ROOT + "봄 여행/";
    // 4 finished copies: SEOUL's two photos plus JEJU's photo and clip; media_type 3 is
    // MediaStore's video type, so exactly the clip.
    assertEquals(4, count("relative_path='" + folder + "' AND is_pending=0"));
    assertEquals(1, count("relative_path='" + folder + "' AND media_type=3"));
    // The copies keep the time taken, and the originals stay.
    assertEquals(taken("relative_path='DCIM/Camera/' AND datetaken BETWEEN "
        + millis(LocalDateTime.of(2025, 3, 14, 0, 0)) + " AND " + millis(LocalDateTime.of(2025, 3, 16, 0, 0))),
        taken("relative_path='" + folder + "'"));
    // 7 is every seeded phone item, so copying removed none.
    assertEquals(7, count("relative_path NOT LIKE '" + DriveActivity.ROOT + "%'"));
    assertNotNull(Host.view(SEOUL));
    Host.click("구글 드라이브에 올리기");
    // The Drive button hands the new folder's path to DriveActivity in the "path" extra.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(DriveActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(folder, started.getStringExtra("path"));
  }

  @Test public void blankAlbumNameIsRefused() throws IOException {
    seed();
    grant();
    start();
    Host.click("날짜 고르기");
    Host.click(SEOUL);
    Host.click("앨범 만들기 (1일)");
    // A name of spaces only counts as blank.
    find(EditText.class).setText("   ");
    Host.click("만들기");
    assertTrue(Host.texts().contains("앨범 이름을 입력해 주세요."));
    // The one ROOT row is the seeded "Old/" copy, so nothing was written.
    assertEquals(1, count("relative_path LIKE '" + DriveActivity.ROOT + "%'"));
    assertNotNull(Host.view(SEOUL + ", 선택됨"));
  }

  @Test public void driveOpensFromTheMainScreenAndUploadsGoOnWhenResumed() throws Exception {
    String path = DriveActivity.ROOT + "Trip/";
    // The photo already sits in the album folder; its media store id is what the upload record
    // lists.
    long id = Host.photo(path, LocalDateTime.of(2025, 3, 14, 9, 0), null, null);
    DriveActivity.Engine engine = DriveActivity.Engine.get(app);
    // createFolder runs on the engine's queue and get() blocks until the folder's JSON is back.
    JSONObject folder = engine.queue.submit(() -> engine.api.createFolder("Trip")).get();
    engine.add(path, "Trip", folder);
    // Dropping the singleton makes the app build a new Engine, which must pick up the pending
    // upload by itself.
    DriveActivity.Engine.instance = null;
    grant();
    MainActivity activity = start();
    Host.click("구글 드라이브 연동");
    assertEquals(DriveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // Done once the new engine's link for path lists the photo id under "uploaded".
    Host.waitFor(() -> DriveActivity.Engine.instance != null
        && DriveActivity.Engine.instance.link(path).optJSONObject("uploaded").has(String.valueOf(id)));
  }
}
