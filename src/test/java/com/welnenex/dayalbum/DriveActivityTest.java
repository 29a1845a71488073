/*
 * Runs DriveActivity end to end against the test Drive server and gallery that Host sets up,
 * checking both what the user sees and what lands in Drive. Each test puts photos in album folders
 * under ROOT, opens the activity, waits for its albums, then clicks labelled views through Host,
 * and answers Google's folder picker by passing a result to onActivityResult. Uploads run off the
 * main thread, so each step that expects a change waits for a text or a condition instead of
 * asserting at once. An album's stored link, read through the engine, tells which items reached
 * Drive.
 */
package com.welnenex.dayalbum;

import static com.welnenex.dayalbum.DriveActivity.ROOT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import standin.GoogleAccounts;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {
  /**
   * ME is the account Host.setUp puts on the phone; OWNER owns the shared folders that ME is
   * invited to.
   */
  static final String ME = "me@example.com", OWNER = "owner@example.com";

  @Before public void setUp() throws Exception { Host.setUp(); }

  /**
   * Adds a photo without a position to the album's folder, taken at 10:00 on the given day of a
   * fixed month; Host.photo also tints it by the day, so photos of different days differ in their
   * bytes.
   */
  static long photo(String album, int day) throws Exception {
    return Host.photo(ROOT + album + "/", LocalDateTime.of(2024, 5, day, 10, 0), null, null);
  }

  /** What an account sees in Drive, through the app's own client. */
  static DriveApi drive(String account) {
    // Each call issues a token for that account, so this client sees Drive as that account does;
    // invalidate does nothing because the next get issues a new token anyway.
    return new DriveApi(new DriveApi.Tokens() {
      @Override public String get() { return GoogleAccounts.issue(account); }
      @Override public void invalidate(String token) {}
    });
  }

  static DriveActivity open(Intent intent) {
    // setup() takes the activity through create, start and resume, and callers then wait for
    // albumsLoaded before clicking anything.
    DriveActivity activity = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
    Host.waitFor(() -> activity.albumsLoaded);
    return activity;
  }

  /**
   * The album's stored link as JSON, with its folderId and an uploaded object whose length is the
   * number of items sent; null once the album is unlinked.
   */
  static JSONObject link(String album) { return DriveActivity.Engine.instance.link(ROOT + album + "/"); }

  static void waitShown(String text) { Host.waitFor(() -> Host.view(text) != null); }

  /** Links the chosen album to a new Drive folder and waits until its photos are up. */
  static void linkNew(int photos) {
    // First the upload button, then the choice of a new folder; the completion line names the
    // number of items uploaded.
    Host.click("내 드라이브에 올리기");
    Host.click("새 폴더에 올리기");
    waitShown("✓ 업로드 완료 · " + photos + "개");
  }

  /** Answers Google's picker, which the activity opened, with the picked folder ids. */
  static void pick(DriveActivity activity, String ids) {
    ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    // 9101 is the request code the activity launches the picker with, so a different last request
    // means the picker was never opened.
    assertEquals(9101, request.requestCode);
    // The saved intent is the picker request itself; a copy with picked_file_ids added comes back
    // as the result, and null ids stand for a pick with no folder chosen.
    Intent picker = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    activity.onActivityResult(9101, Activity.RESULT_OK, new Intent(picker).putExtra("picked_file_ids", ids));
  }

  /** The views of the topmost window. */
  static List<View> top() {
    List<View> views = new ArrayList<>();
    // Host.roots lists the topmost window first, so this reads a dialog rather than the activity
    // beneath it.
    Host.collect(Host.roots().get(0), views);
    return views;
  }

  /**
   * Counts shown pictures that have a drawable, that is thumbnails or photos already loaded.
   */
  static long pictures() { return top().stream().filter(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null).count(); }

  /**
   * The first text field in the top window; get() throws when there is none.
   */
  static EditText field() { return (EditText) top().stream().filter(v -> v instanceof EditText).findFirst().get(); }

  /**
   * A link outlives the engine: with Engine.instance cleared, resume rebuilds it from the stored
   * links and uploads the photo added since, so the folder ends with two items.
   */
  @Test public void resumeUploadsWhatWasAddedEvenAfterARestart() throws Exception {
    photo("여행", 1);
    DriveActivity activity = open(new Intent());
    linkNew(1);
    String folder = link("여행").getString("folderId");
    assertEquals("여행", drive(ME).folder(folder).getString("name"));
    photo("여행", 2);
    DriveActivity.Engine.instance = null; // the app's process ended meanwhile
    DriveActivity.resume(activity);
    Host.waitFor(() -> link("여행").optJSONObject("uploaded").length() == 2);
    assertEquals(2, drive(ME).albumMedia(folder).size());
  }

  /**
   * OWNER's folder is shared with ME, so the picker can return it; a closed picker re-enables the
   * button, an empty pick shows a notice, and a real pick uploads the one photo into OWNER's
   * folder.
   */
  @Test public void linksAnAlbumToAFolderPickedInGooglesPicker() throws Exception {
    String shared = drive(OWNER).createFolder("가족").getString("id");
    drive(OWNER).invite(shared, ME);
    photo("가족", 1);
    DriveActivity activity = open(new Intent());
    Host.click("내 드라이브에 올리기");
    Host.click("기존 폴더에 올리기");
    // The upload button stays disabled from launching the picker until its result arrives.
    assertFalse(Host.view("내 드라이브에 올리기").isEnabled());
    activity.onActivityResult(9101, Activity.RESULT_CANCELED, null); // closed the picker
    assertTrue(Host.view("내 드라이브에 올리기").isEnabled());
    Host.click("내 드라이브에 올리기");
    Host.click("기존 폴더에 올리기");
    pick(activity, null);
    waitShown("폴더를 고르지 않았어요. 공유받은 폴더 하나를 골라 주세요.");
    Host.click("확인");
    Host.click("내 드라이브에 올리기");
    Host.click("기존 폴더에 올리기");
    pick(activity, shared);
    waitShown("✓ 업로드 완료 · 1개");
    assertEquals(1, drive(OWNER).albumMedia(shared).size());
  }

  /**
   * After the first upload, photos 2 and 3 are pending, and photo 3's file is moved away so
   * reading it fails until it is put back.
   */
  @Test public void uploadShowsProgressAndCanBeCancelledResumedAndRetried() throws Exception {
    photo("여행", 1);
    DriveActivity activity = open(new Intent());
    linkNew(1);
    photo("여행", 2);
    File original = file(photo("여행", 3)), away = new File(original + ".away");
    assertTrue(original.renameTo(away)); // unreadable for now
    synchronized (Host.drive) { // Drive holds its answers, so the run waits at its first request
      DriveActivity.resume(activity);
      // The progress line shows the first of the two pending items while Drive holds its answer,
      // so the cancel lands mid-run.
      waitShown("2개 중 1번째 올리는 중");
      Host.click("취소");
    }
    waitShown("업로드 중지됨 · 다시 올리기를 누르면 이어서 올려요");
    DriveActivity.resume(activity); // a paused album stays paused
    // Resume does not restart a paused album, so the run ends with only the first photo recorded.
    Host.waitFor(() -> !activity.engine.running);
    assertEquals(1, link("여행").optJSONObject("uploaded").length());
    // Retrying sends photo 2 and fails photo 3, for two uploaded in all and one failed.
    Host.click("다시 올리기");
    waitShown("올림 2개 · 실패 1개");
    assertTrue(away.renameTo(original));
    // With the file back, retrying just the failed item completes the album at three.
    Host.click("실패 1개 다시 시도");
    waitShown("✓ 업로드 완료 · 3개");
    assertEquals(3, drive(ME).albumMedia(link("여행").getString("folderId")).size());
  }

  static File file(long id) {
    // Looks up the gallery row for that id and returns the file path in its _data column.
    try (Cursor row = Host.media.query(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id),
        new String[] { "_data" }, null, null, null)) {
      row.moveToFirst();
      return new File(row.getString(0));
    }
  }

  /**
   * Each Drive refusal stops the run and shows a notice, and photo 2 never reaches the folder.
   */
  @Test public void driveRefusalsStopTheRunWithANotice() throws Exception {
    photo("여행", 1);
    DriveActivity activity = open(new Intent());
    linkNew(1);
    photo("여행", 2);
    System.setProperty("gms.account", "other@example.com"); // an account the folder is not shared with
    DriveActivity.resume(activity);
    waitShown("Drive 폴더를 찾을 수 없어요. 폴더가 삭제됐거나 공유가 해제됐는지 확인해 주세요.");
    Host.click("확인");
    System.clearProperty("gms.account"); // no Google account on the phone any more
    DriveActivity.resume(activity);
    waitShown("Google 계정 연결이 끊겼어요. 다시 연결해 주세요.");
    // Neither stopped run uploaded photo 2, so only the first photo is recorded.
    assertEquals(1, link("여행").optJSONObject("uploaded").length());
  }

  /**
   * An incomplete address is rejected with a notice; a valid one is invited as editor, listed
   * beside ME as owner and kept in the drive preferences, and the join link sent out decodes back
   * to the folder id and album name.
   */
  @Test public void newSharedAlbumInvitesAFriendAsEditorAndSendsTheJoinLink() throws Exception {
    photo("모임", 1);
    DriveActivity activity = open(new Intent());
    Host.click("구글 공유 앨범 만들기");
    waitShown("1. 사진을 올릴 친구 초대");
    field().setText("friend@example");
    Host.click("편집 권한으로 초대하기");
    waitShown("친구의 Google 이메일을 확인해 주세요.");
    Host.click("확인");
    field().setText("friend@example.com");
    Host.click("편집 권한으로 초대하기");
    waitShown("✓ friend@example.com에 초대했어요");
    waitShown("편집자");
    assertTrue(Host.texts().containsAll(List.of(ME, "소유자", "friend@example.com")));
    assertTrue(activity.getSharedPreferences("drive", 0).getStringSet("invited", null).contains("friend@example.com"));
    Host.click("참여 링크 보내기");
    // The started activity is a chooser; its EXTRA_INTENT is the send intent that carries the link
    // text.
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] { link("모임").getString("folderId"), "모임" },
        DriveActivity.invitation(send.getStringExtra(Intent.EXTRA_TEXT)));
  }

  @Test public void joinsASharedAlbumByLinkPickingTheFolderWhenNotYetReachable() throws Exception {
    String shared = drive(OWNER).createFolder("모임").getString("id");
    drive(OWNER).invite(shared, ME);
    photo("봄", 1);
    photo("여름", 2);
    Uri invitation = Uri.parse("dayalbum://join?folder=" + shared + "&name=모임");
    // Both the app-scheme link and the web address from joinUrl must resolve to DriveActivity when
    // opened from a browser.
    for (String address : new String[] { invitation.toString(), DriveActivity.joinUrl(new JSONObject().put("folderId", shared)) }) {
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE);
      assertEquals(DriveActivity.class.getName(), view.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
    }
    // The path extra picks which local album to upload, here the first one.
    DriveActivity activity = open(new Intent(Intent.ACTION_VIEW, invitation).putExtra("path", ROOT + "봄/"));
    waitShown("올릴 앨범 · 봄");
    Host.click("이 앨범에 참여하기");
    Host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null); // no access yet: the picker
    ShadowActivity.IntentSenderRequest asked = shadowOf(activity).getLastIntentSenderRequest();
    pick(activity, shared);
    waitShown("✓ 업로드 완료 · 1개");

    Host.click("초대받은 앨범에 참여하기");
    waitShown("올릴 앨범 · 여름");
    field().setText("사진 같이 모아요");
    Host.click("이 앨범에 참여하기");
    // Text that holds no invitation link is refused with a notice.
    waitShown("하루앨범 초대 링크를 확인해 주세요.");
    Host.click("확인");
    // A link inside surrounding text is still found and parsed.
    field().setText("같이 모아요 https://invite.example/dayalbum/join/?folder=" + shared + "&name=모임");
    Host.click("이 앨범에 참여하기");
    Host.waitFor(() -> link("여름") != null && link("여름").optJSONObject("uploaded").length() == 1);
    // This join opened no new picker, since the last request is still the very same object.
    assertSame(asked, shadowOf(activity).getLastIntentSenderRequest());
    // Both local albums now upload into OWNER's single folder, one photo each.
    assertEquals(2, drive(OWNER).albumMedia(shared).size());
  }

  static void swipe(View card, int left, int down) {
    // Presses near the card's right edge, drags left by left pixels and down by down pixels, and
    // lifts there; idling afterwards lets the card react.
    long now = SystemClock.uptimeMillis();
    float x = card.getWidth() - 10, y = 20;
    card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - left, y + down, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x - left, y + down, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void albumCardOpensCopiesAndUnlinksBySwipingLeft() throws Exception {
    photo("여행", 1);
    DriveActivity activity = open(new Intent());
    linkNew(1);
    String folder = link("여행").getString("folderId"), address = "https://drive.google.com/drive/folders/" + folder;
    Host.click("Google Drive에서 열기");
    // Opening in Drive starts a view of the folder's web address.
    assertEquals(address, shadowOf(activity).getNextStartedActivity().getDataString());
    Host.click("복사");
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // The copy label turns into the copied label and returns after two seconds of main-looper
    // time.
    assertNotNull(Host.view("복사됨"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(Host.view("복사"));

    swipe(Host.view("여행, 왼쪽으로 밀면 연결 해제"), activity.dp(100), activity.dp(60)); // too slanted
    assertNull(Host.view("연결 해제"));
    // A straight leftward swipe of 100 dp reveals the unlink button.
    swipe(Host.view("여행, 왼쪽으로 밀면 연결 해제"), activity.dp(100), 0);
    Host.click("연결 해제");
    // Unlinking deletes the album's stored link.
    assertNull(link("여행"));
    // Linked again to the same folder, the photo already there is not uploaded twice.
    Host.click("내 드라이브에 올리기");
    Host.click("기존 폴더에 올리기");
    pick(activity, folder);
    waitShown("✓ 업로드 완료 · 1개");
    assertEquals(1, drive(ME).albumMedia(folder).size());
  }

  /**
   * Two uploaded photos show as two thumbnails; tapping one opens it alone full screen, and
   * closing returns to the grid.
   */
  @Test public void sharedAlbumShowsAGridAndOnePhotoFullScreen() throws Exception {
    photo("여행", 1);
    photo("여행", 2);
    open(new Intent());
    linkNew(2);
    Host.click("공동 앨범 보기");
    Host.waitFor(() -> pictures() == 2); // both thumbnails
    Host.click("사진 크게 보기");
    // Also waits for the loading label to go, so the full picture has arrived.
    Host.waitFor(() -> pictures() == 1 && Host.view("원본 불러오는 중") == null);
    Host.click("닫기");
    assertEquals(2, pictures());
  }

  /**
   * Signing out hides the list of linked albums, stores an empty links array and ends the token
   * issued while signed in.
   */
  @Test public void showsTheAccountAndSignOutEndsEveryLink() throws Exception {
    photo("여행", 1);
    DriveActivity activity = open(new Intent());
    linkNew(1);
    // Issued before sign-out so it can be checked after it.
    String token = GoogleAccounts.issue(ME);
    waitShown(ME);
    Host.click("Google 계정 연결 끊기");
    Host.click("연결 끊기");
    assertNull(Host.view("연결한 앨범"));
    assertEquals("[]", activity.getSharedPreferences("drive", 0).getString("links", null));
    assertNull(GoogleAccounts.owner(token)); // Google ended the app's access
  }
}
