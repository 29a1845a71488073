/*
 * Links the phone's gallery albums, which are MediaStore folders under ROOT, to Google Drive
 * folders and uploads their photos and videos. It also provides the screen for connecting albums,
 * inviting friends and viewing shared albums. The static Engine singleton keeps the links as a
 * JSON array in SharedPreferences and runs uploads one run at a time on a single-thread executor.
 * After every state change it posts the activity's refresh listener to the main thread, and render
 * rebuilds the whole screen from that state. Connecting goes through connect, then Google
 * authorization (sometimes a resolution screen returning in onActivityResult), then finishConnect,
 * which resolves or creates the Drive folder on the engine queue, stores the link and starts
 * uploading. Invitation text is parsed into a folder id and name, which feed the join flow.
 */
package com.welnenex.dayalbum;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveActivity extends Activity {
  static final boolean ENABLED = true;
  /**
   * Relative-path prefix of every album folder. loadAlbums queries paths that begin with it, and
   * albumName strips it off, so both depend on MediaStore reporting paths in exactly this form.
   */
  static final String ROOT = "Pictures/하루앨범/";
  /**
   * The only OAuth scope this code requests. finishConnect refuses to link unless the granted
   * scopes contain it, and signOut revokes it.
   */
  static final String SCOPE = "https://www.googleapis.com/auth/drive.file";

  /**
   * With picker true, the request also sets a prompt and adds resource parameters that open the
   * Drive picker with folder selection, limited to the folder mime type. connect passes true only
   * for modes 2 and 4. The background token getter passes false, so a silent token refresh never
   * asks for a folder.
   */
  static AuthorizationRequest request(boolean picker) {
    AuthorizationRequest.Builder builder =
        AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(new Scope(SCOPE)));
    if (picker) {
      builder.setPrompt(1)
          .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_OAUTH_TRIGGER, "true")
          .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_ALLOW_FOLDER_SELECTION, "true")
          .addResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_MIMETYPES, "application/vnd.google-apps.folder");
    }
    return builder.build();
  }

  /**
   * Reuses or creates the Engine singleton. syncAll passes resumePaused false, so links the user
   * paused stay paused here.
   */
  static void resume(Context context) {
    Engine engine = Engine.get(context);
    // 연결된 앨범이 있으면 멈춰 두지 않은 연결을 모두 이어 올린다
    if (engine.links.length() > 0) engine.syncAll();
  }

  /** 글 속의 하루앨범 초대 링크에서 폴더 ID와 앨범 이름을 꺼낸다. 못 알아보면 null. */
  static String[] invitation(String text) {
    Matcher matcher = Pattern.compile("(https://invite\\.example/dayalbum/join/\\?\\S+|dayalbum://join\\?\\S+)").matcher(text == null ? "" : text);
    while (matcher.find()) {
      try {
        Uri uri = Uri.parse(matcher.group(1));
        String folder = uri.getQueryParameter("folder");
        String name = uri.getQueryParameter("name");
        // The folder id must be 1 to 200 letters, digits, underscores or hyphens. A missing or
        // empty name falls back to the default title, and a name longer than 150 characters is cut
        // to 150.
        if (folder != null && folder.matches("[A-Za-z0-9_-]{1,200}")) {
          if (name == null || name.isEmpty()) name = "공동 앨범";
          return new String[] {folder, name.length() > 150 ? name.substring(0, 150) : name};
        }
      }
      catch (Exception ignored) {}
    }
    return null;
  }

  /** 앨범의 초대 링크. */
  static String joinUrl(JSONObject link) {
    // Builds the https form that invitation() recognises. appendQueryParameter encodes the values,
    // so spaces and Korean names survive the round trip. A link with no folderId gives an empty
    // folder parameter, which invitation() then rejects because it needs at least one character.
    return new Uri.Builder().scheme("https").authority("invite.example").path("/dayalbum/join/")
        .appendQueryParameter("folder", link.optString("folderId"))
        .appendQueryParameter("name", link.optString("folderName")).build().toString();
  }

  Engine engine;

  LinearLayout root;
  LinearLayout body;

  /**
   * albums holds the sorted, distinct relative paths found by loadAlbums. albumIndex indexes the
   * unlinked subset shown in the spinner, not albums itself, and is reset to 0 whenever it falls
   * outside that subset.
   */
  ArrayList<String> albums = new ArrayList<>();
  int albumIndex;

  // 앨범 목록을 한 번 불러왔는지
  boolean albumsLoaded;
  // 앨범 목록을 불러오기 전에 온 초대 링크 → 목록이 만들어지면 띄운다
  String inviteText;

  /**
   * A single stable Runnable instance, so onStop removes from engine.listeners the same object
   * that onStart added.
   */
  final Runnable refresh = this::render;

  /**
   * connecting makes connect() ignore new requests while one authorization flow is in progress.
   * The pending fields carry the user's choice across the authorization round trip and are saved
   * with the instance state.
   */
  boolean connecting;
  String pendingPath, pendingTitle, pendingFolder;
  int pendingMode; // 0=새 폴더 1=새 공유 앨범 2=기존 폴더 고르기 3=초대 링크로 참여 4=초대받은 폴더 고르기

  // 주소를 복사했다는 표시는 잠깐만 보여 주고 돌아온다
  String copied;
  /**
   * Clears the "copied" label and redraws. The copy button posts this with a delay.
   */
  final Runnable uncopy = () -> { copied = null; render(); };

  /**
   * A process-wide singleton built on the application context, so an upload run continues while
   * the activity is stopped or recreated. Structural access to links is guarded by the Engine's
   * own monitor. The worker thread writes the volatile progress fields and the UI thread reads
   * them.
   */
  static final class Engine {
    static Engine instance;

    /**
     * Synchronized lazy creation. It uses the application context so the singleton never holds on
     * to an activity.
     */
    static synchronized Engine get(Context context) {
      if (instance == null) instance = new Engine(context.getApplicationContext());
      return instance;
    }

    final Context app;
    final SharedPreferences prefs;
    /**
     * Uploads, album scans, member lookups, email lookups and folder resolution all run on this
     * one thread, so each of them waits until any current upload run finishes.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A plain HashSet. In the code shown it is only touched on the main thread: onStart, onStop
     * and the runnable that changed() posts.
     */
    final Set<Runnable> listeners = new HashSet<>();

    // 앨범 경로별 아직 올리지 않은 사진 수
    final Map<String, Integer> waiting = new ConcurrentHashMap<>();
    /**
     * Paths waiting for the next run, in order. It is copy-on-write because the UI calls indexOf
     * and remove while the worker's finally block reads and clears it.
     */
    final List<String> queued = new CopyOnWriteArrayList<>();
    /**
     * Per-path error text shown in red on that album's card while it is not uploading. It is
     * cleared when that path's group starts again.
     */
    final Map<String, String> problems = new ConcurrentHashMap<>();

    /**
     * Each entry holds path, title, folderId, folderName, uploaded (media id to Drive file id),
     * failed (media id to message) and an optional paused flag. signOut replaces the whole array.
     */
    JSONArray links;
    /**
     * Progress state written by the worker. activePath is the group being uploaded now. done and
     * total count items in the run. fraction is progress within the current item, from 0 to 1.
     */
    volatile String activePath;
    volatile int done, total;
    volatile double fraction;
    volatile String notice; // 화면이 한 번 띄우고 지우는 알림
    /**
     * running is true from the moment a run is scheduled until its finally block. cancel is
     * checked before each item and by the upload Watch.
     */
    volatile boolean running, cancel;
    volatile String email; // 마지막으로 확인된 구글 계정

    /**
     * get() asks for a token silently, waiting up to 30 seconds. If user interaction would be
     * needed, or no token comes back, it throws a 401 Failure. Execution errors and timeouts are
     * also reported as 401. An interrupt becomes Cancelled, so the upload loop stops without
     * showing a notice.
     */
    final DriveApi api = new DriveApi(new DriveApi.Tokens() {
      @Override public String get() throws IOException {
        try {
          AuthorizationResult result = Tasks.await(
              Identity.getAuthorizationClient(app).authorize(request(false)),
              30, TimeUnit.SECONDS);
          if (result.hasResolution() || result.getAccessToken() == null) {
            throw new DriveApi.Failure(401, "로그인 필요");
          }
          return result.getAccessToken();
        }
        catch (ExecutionException | TimeoutException expired) {
          throw new DriveApi.Failure(401, String.valueOf(expired.getMessage()));
        }
        catch (InterruptedException interrupted) {
          throw new DriveApi.Cancelled();
        }
      }

      // Best effort: clears the token from the authorization cache, waiting at most 10 seconds and
      // ignoring any error.
      @Override public void invalidate(String token) {
        try {
          Tasks.await(Identity.getAuthorizationClient(app)
              .clearToken(ClearTokenRequest.builder().setToken(token).build()),
              10, TimeUnit.SECONDS);
        }
        catch (Exception ignored) {}
      }
    });

    /**
     * Corrupted stored JSON resets links to an empty array, so every link is lost rather than the
     * constructor throwing.
     */
    Engine(Context context) {
      app = context;
      prefs = context.getSharedPreferences("drive", MODE_PRIVATE);
      try { links = new JSONArray(prefs.getString("links", "[]")); }
      catch (JSONException corrupted) { links = new JSONArray(); }
    }

    /**
     * commit() writes synchronously on the calling thread. That includes the main thread when
     * stop, start or unlink calls it.
     */
    synchronized void save() { prefs.edit().putString("links", links.toString()).commit(); }

    // 화면 리스너들에게 메인 스레드에서 알린다
    void changed() {
      // Posting makes listeners run on the main thread even when changed() is called from the
      // worker. Iterating over a copy lets a listener add or remove listeners safely.
      main.post(() -> {
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
      });
    }

    /**
     * A linear scan that returns the live stored object, not a copy, so a caller's edits are
     * persisted by the next save(). It returns null for an unknown path. The monitor is reentrant,
     * so this can be called inside synchronized(this) blocks.
     */
    JSONObject link(String path) {
      synchronized (this) {
        for (int i = 0; i < links.length(); i++) {
          if (path.equals(links.optJSONObject(i).optString("path"))) return links.optJSONObject(i);
        }
        return null;
      }
    }

    /**
     * Throws JSONException if folder has no "id". uploaded and failed start empty, and folderName
     * defaults when the folder has no name.
     */
    synchronized void add(String path, String title, JSONObject folder) throws JSONException {
      links.put(new JSONObject()
          .put("path", path).put("title", title)
          .put("folderId", folder.getString("id"))
          .put("folderName", folder.optString("name", "폴더"))
          .put("uploaded", new JSONObject()).put("failed", new JSONObject()));
      save();
    }

    /**
     * Removes only the first entry with this path. If that path is uploading now, the worker
     * notices the missing link before each item and the upload Watch before each chunk, and the
     * run goes on with its other albums.
     */
    synchronized void unlink(String path) {
      for (int i = 0; i < links.length(); i++) {
        if (path.equals(links.optJSONObject(i).optString("path"))) { links.remove(i); break; }
      }
      save();
      queued.remove(path);
      changed();
    }

    // 앨범 폴더의 사진·동영상 목록
    ArrayList<Item> items(String path) {
      // Finds images and videos, not pending ones, whose RELATIVE_PATH exactly equals path,
      // ordered by date added so the oldest are uploaded first. Column indexes follow the
      // projection order. Any query failure returns the items read so far, which may be none.
      ArrayList<Item> result = new ArrayList<>();
      try (Cursor cursor = app.getContentResolver().query(
          MediaStore.Files.getContentUri("external"),
          new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
              MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.SIZE,
              MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.MIME_TYPE,
              MediaStore.Files.FileColumns.MEDIA_TYPE },
          MediaStore.MediaColumns.IS_PENDING + "=0 AND "
              + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
              + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
              + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND "
              + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
          new String[] { path }, MediaStore.MediaColumns.DATE_ADDED + " ASC")) {
        while (cursor != null && cursor.moveToNext()) {
          Item item = new Item();
          item.id = cursor.getLong(0);
          item.name = cursor.getString(1);
          item.taken = cursor.getLong(2);
          item.size = cursor.getLong(3);
          item.duration = cursor.getLong(4);
          item.mime = cursor.getString(5);
          // Decides which MediaStore collection upload() opens the item from.
          item.video = cursor.getInt(6) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
          result.add(item);
        }
      }
      catch (Exception ignored) {}
      return result;
    }

    // 아직 올리지 않은 항목
    ArrayList<Item> pending(JSONObject link) {
      // Keys in uploaded are the media id as a string. An item with id 57 is dropped here once
      // "57" is present, whatever Drive file id is stored for it.
      ArrayList<Item> result = items(link.optString("path"));
      // Read under the lock, as the worker writes uploaded under it while recount() reads.
      synchronized (this) {
        JSONObject uploaded = link.optJSONObject("uploaded");
        result.removeIf(item -> uploaded.has(String.valueOf(item.id)));
      }
      return result;
    }

    /**
     * Runs on its own thread instead of the queue, so counts are not held up behind an upload. The
     * links are copied under the lock, and the slow MediaStore queries run without holding it.
     */
    void recount() { // 연결마다 남은 사진 수를 다시 센다
      new Thread(() -> {
        ArrayList<JSONObject> snapshot = new ArrayList<>();
        synchronized (this) {
          for (int i = 0; i < links.length(); i++) snapshot.add(links.optJSONObject(i));
        }
        for (JSONObject link : snapshot) waiting.put(link.optString("path"), pending(link).size());
        changed();
      }).start();
    }

    // 멈춰 두지 않은 연결을 모두 올린다
    void syncAll() {
      // Collects every linked path, then starts with resumePaused false. The worker therefore
      // skips paused links, and if a run is already going the request is dropped rather than
      // queued.
      ArrayList<String> paths = new ArrayList<>();
      synchronized (this) {
        for (int i = 0; i < links.length(); i++) paths.add(links.optJSONObject(i).optString("path"));
      }
      if (!paths.isEmpty()) start(paths, false, false);
    }

    /**
     * The form used by the on-screen buttons: it always clears the paused mark and queues the
     * paths if a run is busy.
     */
    void start(List<String> paths, boolean retryFailed) { start(paths, retryFailed, true); }

    /** 대기 중인 연결과 지금 올리는 연결을 멈춤으로 표시하고 업로드를 취소한다. */
    void stop() {
      // Marks both the queued paths and the active path as paused, so a later syncAll does not
      // restart them. The paused flag persists until the user starts that album again.
      ArrayList<String> owed = new ArrayList<>(queued);
      if (activePath != null) owed.add(activePath);
      queued.clear();
      synchronized (this) {
        for (String path : owed) {
          JSONObject link = link(path);
          if (link != null) try { link.put("paused", true); } catch (JSONException ignored) {}
        }
        save();
      }
      // The worker checks this flag before each item, and the upload Watch reports it, so the
      // current chunked upload stops too.
      cancel = true;
      changed();
    }

    synchronized void start(List<String> paths, boolean retryFailed, boolean resumePaused) {
      // 직접 시작한 연결은 멈춤 표시를 지운다
      if (resumePaused) synchronized (this) {
        for (String path : paths) {
          JSONObject link = link(path);
          if (link != null) link.remove("paused");
        }
        save();
      }
      // While a run is busy, user requests are appended to the queue, skipping the active path,
      // paths already queued and unlinked paths. Automatic requests with resumePaused false are
      // simply dropped.
      if (running) {
        // 이미 올리는 중이면 대기열에 넣는다
        if (resumePaused) {
          for (String path : paths) {
            if (!path.equals(activePath) && !queued.contains(path) && link(path) != null) queued.add(path);
          }
        }
        changed();
        return;
      }
      // running is set on the calling thread before the task is submitted, so a second start()
      // call that arrives meanwhile sees the run as busy and queues instead.
      running = true;
      cancel = false;
      done = total = 0;
      fraction = 0;
      changed();
      queue.execute(() -> {
        try {
          // 올릴 목록을 먼저 모두 만든다
          LinkedHashMap<String, ArrayList<Item>> pending = new LinkedHashMap<>();
          for (String path : paths) {
            JSONObject link = link(path);
            if (link == null) continue;
            // Paused links are skipped only for automatic runs. A user-started run has already
            // cleared their flag.
            if (!resumePaused && link.optBoolean("paused")) continue;
            ArrayList<Item> missing = pending(link);
            // 실패했던 항목은 다시 시도할 때만 넣는다
            JSONObject failures = link.optJSONObject("failed");
            // Items that failed before are retried only when retryFailed is true, which is the
            // "retry failures" button.
            if (!retryFailed) missing.removeIf(item -> failures.has(String.valueOf(item.id)));
            if (!missing.isEmpty()) {
              pending.put(path, missing);
              total += missing.size();
            }
          }
          // The label lets the catch blocks and checks below end the whole run, not just the
          // current album.
          groups:
          for (Map.Entry<String, ArrayList<Item>> group : pending.entrySet()) {
            JSONObject link = link(group.getKey());
            if (link == null) continue; // 그 사이에 연결이 해제됐다
            activePath = group.getKey();
            problems.remove(activePath);
            changed();
            // Called once per group. The returned map goes from the name key to the Drive file id,
            // so files already in the folder are recorded without being uploaded again. A Failure
            // here ends the run through the outer catch.
            Map<String, String> remote = api.existingKeys(link.optString("folderId"));
            for (Item item : group.getValue()) {
              // Checked before every item, so cancelling or unlinking takes effect between files
              // without waiting for the rest of the album. Unlinking ends only this album's group.
              if (cancel) break groups;
              if (link(group.getKey()) == null) continue groups;
              fraction = 0;
              changed();
              // The key is built from the item's name, time taken, size and duration, so the same
              // item gives the same key and matches a copy already in Drive.
              String name = DriveApi.key(item.name, item.taken, item.size, item.duration);
              String uid = String.valueOf(item.id);
              try {
                String fid = remote.get(name);
                if (fid == null) fid = upload(item, link.optString("folderId"), name);
                synchronized (this) {
                  // Records the Drive file id, clears any earlier failure and saves at once, so
                  // finished items stay recorded even if the process dies in the middle of a run.
                  link.optJSONObject("uploaded").put(uid, fid);
                  link.optJSONObject("failed").remove(uid);
                  save();
                }
              }
              catch (DriveApi.Cancelled cancelled) {
                // Cancellation from the Watch or the token getter ends the run quietly. No notice
                // is set and no problem is stored. An unlinked album ends only its own group.
                if (!cancel && link(group.getKey()) == null) continue groups;
                break groups;
              }
              catch (DriveApi.Failure failure) {
                // 계정·폴더 문제처럼 나머지도 모두 막는 실패는 업로드를 멈춘다
                if (failure.stopsQueue()) {
                  // 401 and 404 get specific texts. Any other queue-stopping failure shows the
                  // server message in brackets. The same text is also stored as this album's
                  // problem.
                  notice = failure.code == 401 ? "Google 계정 연결이 끊겼어요. 다시 연결해 주세요."
                      : failure.code == 404 ? "Drive 폴더를 찾을 수 없어요. 폴더가 삭제됐거나 공유가 해제됐는지 확인해 주세요."
                      : "Google Drive가 요청을 거절했어요. 폴더 편집 권한과 저장 공간을 확인해 주세요. ("
                          + failure.getMessage() + ")";
                  problems.put(group.getKey(), notice);
                  break groups;
                }
                // A failure that does not stop the queue is recorded against this item only, and
                // the loop moves on to the next item.
                synchronized (this) {
                  link.optJSONObject("failed").put(uid, "Google Drive 오류 " + failure.code + " " + failure.getMessage());
                  save();
                }
              }
              catch (FileNotFoundException | SecurityException unreadable) {
                synchronized (this) {
                  link.optJSONObject("failed").put(uid, "사진 원본을 읽지 못했어요");
                  save();
                }
              }
              catch (IOException network) {
                // Any other I/O error is treated as a lost connection and ends the whole run.
                notice = "인터넷 연결이 끊겨 멈췄어요. 연결을 확인한 뒤 다시 올려 주세요.";
                problems.put(group.getKey(), notice);
                break groups;
              }
              // Counts every item that was handled, including ones recorded as failed, so the
              // progress bar still moves forward past failures.
              done++;
              changed();
            }
          }
        }
        catch (DriveApi.Failure failure) {
          notice = failure.code == 401 ? "Google 계정 연결이 끊겼어요. 다시 연결해 주세요."
              : failure.code == 404 ? "Drive 폴더를 찾을 수 없어요. 폴더가 삭제됐거나 공유가 해제됐는지 확인해 주세요."
              : "Google Drive 오류 " + failure.code + " " + failure.getMessage();
        }
        catch (Exception error) {
          // Catches anything else, including Cancelled thrown outside the item loop, which stays
          // silent.
          if (!(error instanceof DriveApi.Cancelled)) notice = "인터넷 연결을 확인한 뒤 다시 올려 주세요.";
        }
        finally {
          // Always runs. It resets the state, recounts what is left, and hands queued paths to a
          // fresh run on the main thread with resumePaused true. The queue is cleared first so
          // those paths are not picked up twice. It holds the lock that start() holds, so a path
          // queued while running was still true is seen here.
          synchronized (this) {
            running = false;
            activePath = null;
            changed();
            recount();
            if (!queued.isEmpty()) {
              ArrayList<String> next = new ArrayList<>(queued);
              queued.clear();
              main.post(() -> start(next, false, true));
            }
          }
        }
      });
    }

    String upload(Item item, String folder, String name) throws IOException {
      // upload() throws FileNotFoundException for an unreadable or empty file, a DriveApi Failure
      // or Cancelled from the API, and IOException for other I/O errors.
      Uri collection = item.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      Uri uri = ContentUris.withAppendedId(collection, item.id);
      if (app.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        // With the media-location permission, the original file is requested so location metadata
        // is not redacted in the uploaded copy.
        uri = MediaStore.setRequireOriginal(uri);
      }
      try (ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "r")) {
        if (descriptor == null) throw new FileNotFoundException();
        try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
          FileChannel channel = input.getChannel();
          // The size comes from the channel, not from the MediaStore SIZE column. A size of zero
          // or less is treated as unreadable.
          long size = channel.size();
          if (size <= 0) throw new FileNotFoundException();
          // 8MB 조각으로 채널에서 직접 읽어 올린다
          return api.upload((at, buffer, offset, count) ->
                  channel.read(ByteBuffer.wrap(buffer, offset, count), at),
              size, item.name, item.mime == null ? "application/octet-stream" : item.mime,
              folder, name, 8 << 20, new DriveApi.Watch() {
                // The Watch exposes the engine's cancel flag, or the active album being unlinked,
                // and stores per-item progress, which redraws the screen on every update.
                @Override public boolean cancelled() { return cancel || link(activePath) == null; }
                @Override public void progress(double value) {
                  fraction = value;
                  changed();
                }
              });
        }
      }
    }
  }

  /**
   * Plain holder for one MediaStore row. id is also the key in the uploaded and failed maps.
   */
  static final class Item {
    long id, taken, size, duration;
    String name, mime;
    boolean video;
  }

  // 뒤로 가기 화살표
  class Chevron extends Drawable {
    /**
     * Strokes an open arrow through three points of the bounds: 62%/20%, 32%/centre and 62%/80%.
     * For a 40 px box that is (24.8, 8), (12.8, 20), (24.8, 32). Alpha and colour filters are
     * ignored.
     */
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Look.ink);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(2));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      path.moveTo(bounds.left + bounds.width() * 0.62f, bounds.top + bounds.height() * 0.20f);
      path.lineTo(bounds.left + bounds.width() * 0.32f, bounds.centerY());
      path.lineTo(bounds.left + bounds.width() * 0.62f, bounds.top + bounds.height() * 0.80f);
      canvas.drawPath(path, paint);
    }

    @Override public int getIntrinsicWidth() { return dp(20); }
    @Override public int getIntrinsicHeight() { return dp(20); }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  @Override public void onCreate(Bundle saved) {
    // The theme is applied before super.onCreate, and the static green and grey colours are
    // refreshed from Look every time the activity is created.
    Look.theme(this);
    green = Look.tint;
    grey = Look.soft(Color.rgb(130, 132, 136));
    super.onCreate(saved);
    engine = Engine.get(this);
    // Restores the connect choice so onActivityResult can still finish the flow after the activity
    // is recreated. connecting itself is not restored.
    if (saved != null) {
      pendingPath = saved.getString("pendingPath");
      pendingTitle = saved.getString("pendingTitle");
      pendingMode = saved.getInt("pendingMode");
      pendingFolder = saved.getString("pendingFolder");
      albumIndex = saved.getInt("albumIndex");
    }

    Look.bars(getWindow());
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Look.bg);
    setContentView(root);
    // Pads the root by the system bars and the display cutout so content is drawn clear of them.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      view.setPadding(system.left, system.top, system.right, system.bottom);
      return insets;
    });

    TextView header = text("구글 드라이브 연동", 17, Look.ink);
    header.setTypeface(null, Typeface.BOLD);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), 0, dp(16), 0);
    header.setMinHeight(dp(48));
    header.setCompoundDrawablesWithIntrinsicBounds(new Chevron(), null, null, null);
    header.setCompoundDrawablePadding(dp(6));
    header.setContentDescription("뒤로, 구글 드라이브 연동");
    // The whole header acts as the back button.
    header.setOnClickListener(view -> finish());
    root.addView(header, new LinearLayout.LayoutParams(-2, -2));

    ScrollView scroll = new ScrollView(this);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(12), dp(16), dp(24));
    scroll.addView(body);
    // Weight 1 with zero height makes the scroll area fill the space under the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // Album loading is asynchronous. invited() either opens the join sheet or holds the link until
    // loading finishes.
    loadAlbums();
    invited(getIntent());
    if (engine.links.length() > 0) {
      engine.syncAll();
      // 연결된 계정의 이메일을 확인해 둔다
      engine.queue.execute(() -> {
        try { engine.email = engine.api.email(); engine.changed(); }
        catch (Exception awhile) {}
      });
    }
  }

  // 앱이 떠 있을 때 온 초대 링크
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); invited(intent); }

  /** 초대 링크를 한 번만 읽고 비운다 */
  void invited(Intent intent) {
    // The data is cleared after reading, so the same invitation is handled only once. Before
    // albums are loaded it is held in inviteText and opened by loadAlbums.
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null) return;
    intent.setData(null);
    if (invitation(uri.toString()) == null) return;
    if (albumsLoaded) joinDialog(uri.toString()); else inviteText = uri.toString();
  }

  @Override protected void onStart() {
    super.onStart();
    // Registers for engine updates while visible, then recounts and draws at once so the screen
    // does not wait for the first change.
    engine.listeners.add(refresh);
    engine.recount();
    render();
  }

  @Override protected void onStop() {
    // Unregistering stops a hidden activity from rebuilding its views on every progress change.
    engine.listeners.remove(refresh);
    super.onStop();
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("pendingPath", pendingPath);
    state.putString("pendingTitle", pendingTitle);
    state.putInt("pendingMode", pendingMode);
    state.putString("pendingFolder", pendingFolder);
    state.putInt("albumIndex", albumIndex);
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    render();
  }

  /**
   * Truncates toward zero. At density 2.625, dp(48) is 126 px.
   */
  int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

  TextView text(String value, int sp, int color) {
    TextView result = new TextView(this);
    result.setText(value);
    result.setTextSize(sp);
    result.setTextColor(color);
    return result;
  }

  // 최소 터치 높이(dp)
  static final int MIN_TOUCH = 48;
  /**
   * Defaults only. onCreate replaces both from the current Look theme.
   */
  static int green = Look.DEEP;
  static int grey = 0xFF828488;

  // 글 앞에 Google Drive 로고를 붙인다
  void logo(TextView view) {
    // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's existing
    // bounds.
    Drawable icon = getDrawable(R.drawable.google_drive_logo);
    icon.setBounds(0, 0, dp(22), dp(22));
    view.setCompoundDrawablesRelative(icon, null, null, null);
    view.setCompoundDrawablePadding(dp(10));
  }

  // 로고가 없는 버튼도 같은 크기 자리를 비워 둬 로고 있는 버튼과 글이 한 선에 들어오게 한다
  void indent(TextView view) {
    // A transparent 22 dp drawable with the same padding as logo(), which keeps button text
    // aligned with the buttons that show the logo.
    Drawable gap = new ColorDrawable(Color.TRANSPARENT);
    gap.setBounds(0, 0, dp(22), dp(22));
    view.setCompoundDrawablesRelative(gap, null, null, null);
    view.setCompoundDrawablePadding(dp(10));
  }

  /**
   * A flat, transparent, left-aligned text button with no press animation, at least MIN_TOUCH dp
   * tall.
   */
  Button action(String label, Runnable click) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(green);
    button.setTextSize(15);
    button.setMinHeight(dp(MIN_TOUCH));
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setStateListAnimator(null);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setPadding(0, 0, dp(8), 0);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  LinearLayout card() {
    LinearLayout result = new LinearLayout(this);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setPadding(dp(16), dp(14), dp(16), dp(10));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Look.card);
    shape.setCornerRadius(dp(18));
    result.setBackground(shape);
    return result;
  }

  void section(String title) {
    TextView label = text(title, 13, grey);
    label.setPadding(dp(4), dp(16), 0, dp(8));
    body.addView(label);
  }

  /**
   * Skipped while the activity is finishing, because showing a dialog on a finishing activity can
   * fail.
   */
  void message(String text) {
    // 끝나는 중인 화면에는 창을 띄우지 않는다
    if (isFinishing()) return;
    new AlertDialog.Builder(this)
        .setTitle("확인해 주세요")
        .setMessage(text)
        .setPositiveButton("확인", null)
        .show();
  }

  void loadAlbums() {
    // Runs on the engine queue, so it waits behind an upload run. A TreeSet keeps the paths
    // distinct and sorted. latest keeps the path of the last row in date-added order, which is the
    // album of the most recently added media.
    engine.queue.execute(() -> {
      java.util.TreeSet<String> unique = new java.util.TreeSet<>();
      String[] latest = { null };
      try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
          new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, "is_pending=0 AND "
              + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
              + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
              + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND "
              + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
          new String[] { ROOT + "%" }, MediaStore.MediaColumns.DATE_ADDED + " ASC")) {
        while (cursor != null && cursor.moveToNext()) {
          unique.add(cursor.getString(0));
          latest[0] = cursor.getString(0);
        }
      }
      catch (Exception ignored) {}
      runOnUiThread(() -> {
        albums = new ArrayList<>(unique);
        // 처음 불러올 때 한 번만, 넘겨받은 앨범이 없으면 가장 최근 앨범을 고른다
        if (!albumsLoaded && latest[0] != null && getIntent().getStringExtra("path") == null) {
          getIntent().putExtra("path", latest[0]);
        }
        albumsLoaded = true;
        render();
        // A link that arrived before loading finished is opened now, and cleared first so it opens
        // only once.
        if (inviteText != null) { String held = inviteText; inviteText = null; joinDialog(held); }
      });
    });
  }

  // 경로에서 앨범 이름만 꺼낸다
  static String albumName(String path) {
    // Assumes path starts with ROOT. For example, "Pictures/하루앨범/Trip/" becomes "Trip".
    return path.substring(ROOT.length()).replaceAll("/+$", "");
  }

  /**
   * Rebuilds every view from scratch on each call. Since every engine change calls it, the card
   * list is recreated on each progress update.
   */
  void render() {
    // 화면이 아직 만들어지지 않았다
    if (body == null) return;
    body.removeAllViews();
    // The screen stays on only while a run is going, and the flag is cleared again when it stops.
    getWindow().setFlags(engine.running ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (engine.notice != null) {
      // The notice is consumed on first display, so it shows once in whichever render comes first.
      String shown = engine.notice;
      engine.notice = null;
      message(shown);
    }

    section("앨범 연결");
    LinearLayout connect = card();
    body.addView(connect);

    // Only albums not yet linked can be chosen for a new connection.
    ArrayList<String> unlinked = new ArrayList<>(albums);
    unlinked.removeIf(path -> engine.link(path) != null);
    if (unlinked.isEmpty()) {
      connect.addView(text(albums.isEmpty()
          ? "연결할 앨범이 없어요. 먼저 「앨범 정리하기」에서 앨범을 만들어 주세요."
          : "만든 앨범을 모두 연결했어요.", 15, grey));
    } else {
      // 넘겨받은 앨범이 있으면 스피너가 그 앨범을 가리키게 한다
      String asked = getIntent().getStringExtra("path");
      // Compared without trailing slashes so the passed path matches whichever form MediaStore
      // reports. The extra is removed, so the preselection applies once and later manual choices
      // stick.
      if (asked != null) {
        getIntent().removeExtra("path");
        for (int i = 0; i < unlinked.size(); i++) {
          if (unlinked.get(i).replaceAll("/+$", "").equals(asked.replaceAll("/+$", ""))) albumIndex = i;
        }
      }
      // Guards against the unlinked list having shrunk since albumIndex was set.
      if (albumIndex >= unlinked.size()) albumIndex = 0;
      Spinner chooser = new Spinner(this);
      ArrayList<String> names = new ArrayList<>();
      for (String path : unlinked) names.add(albumName(path));
      ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
          android.R.layout.simple_spinner_item, names);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      chooser.setAdapter(adapter);
      chooser.setSelection(albumIndex);
      chooser.setMinimumHeight(dp(MIN_TOUCH));
      chooser.setContentDescription("연결할 앨범");
      chooser.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) { albumIndex = index; }
        @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
      });
      connect.addView(chooser, new LinearLayout.LayoutParams(-1, -2));

      // The first choice maps to mode 0, creating a new folder. The second maps to mode 2, picking
      // an existing folder with the Drive picker.
      Button connectMine = action("내 드라이브에 올리기", () -> new AlertDialog.Builder(this)
          .setTitle("내 드라이브에 올리기")
          .setItems(new String[] { "새 폴더에 올리기", "기존 폴더에 올리기" },
              (dialog, choice) -> connect(unlinked.get(albumIndex), choice == 0 ? 0 : 2, null))
          .setNegativeButton("취소", null)
          .show());
      logo(connectMine);
      Button newShared = action("구글 공유 앨범 만들기", () -> connect(unlinked.get(albumIndex), 1, null));
      Button invited = action("초대받은 앨범에 참여하기", () -> joinDialog(""));
      logo(newShared);
      indent(invited);
      for (Button button : new Button[] { connectMine, newShared, invited }) {
        // The buttons are disabled while an authorization flow is in progress, matching the guard
        // in connect().
        button.setEnabled(!connecting);
        connect.addView(button, new LinearLayout.LayoutParams(-1, -2));
      }
    }

    TextView note = text("폴더를 누르고 ‘삽입’을 누르세요. 공유받은 폴더는 위쪽 ‘내 드라이브’를 눌러 바꾸면 보여요.", 13, grey);
    note.setPadding(dp(4), dp(8), dp(4), 0);
    body.addView(note);

    if (engine.links.length() > 0) {
      section("연결한 앨범");
      // Reads links on the main thread without the lock. Each link gets a card followed by a 12 dp
      // spacer.
      for (int i = 0; i < engine.links.length(); i++) {
        body.addView(row(engine.links.optJSONObject(i)));
        body.addView(new View(this), new LinearLayout.LayoutParams(1, dp(12)));
      }
    }

    if (engine.links.length() > 0) {
      section("Google 계정");
      LinearLayout account = card();
      body.addView(account);
      if (engine.email != null && !engine.email.isEmpty())
        account.addView(text(engine.email, 15, grey));
      Button disconnect = action("Google 계정 연결 끊기", () -> new AlertDialog.Builder(this)
          .setTitle("Google 계정 연결을 끊을까요?")
          .setMessage("모든 앨범 연결이 해제돼요. Drive에 올라간 파일은 지워지지 않아요.")
          .setNegativeButton("취소", null)
          .setPositiveButton("연결 끊기", (dialog, choice) -> signOut())
          .show());
      // The red colour depends on the theme's dark flag.
      disconnect.setTextColor(Look.dark ? 0xFFff6961 : 0xFFc82828);
      account.addView(disconnect, new LinearLayout.LayoutParams(-1, -2));
    }

    TextView promise = text("앱을 열어 둔 동안 내 Google Drive로 바로 올려요.\n"
        + "지워도 상대편 사진은 지워지지 않아요.", 13, grey);
    promise.setPadding(dp(4), dp(20), dp(4), 0);
    promise.setLineSpacing(dp(3), 1);
    body.addView(promise);
  }

  View row(JSONObject link) {
    String path = link.optString("path");
    // True only for the album being uploaded now. Queued albums show their place in the queue
    // instead.
    boolean running = path.equals(engine.activePath);
    boolean halted = link.optBoolean("paused"); // 멈춰 둔 연결
    int failed = link.optJSONObject("failed").length();
    int uploaded = link.optJSONObject("uploaded").length();
    int red = Look.dark ? 0xFFff6961 : 0xFFc82828;
    // Used for the open button, the URL text and the clipboard.
    String location = "https://drive.google.com/drive/folders/" + link.optString("folderId");

    // 카드를 왼쪽으로 밀면 연결 해제 확인창을 띄운다
    final Runnable[] disconnect = { null };
    LinearLayout result = new LinearLayout(this) {
      float startX, startY;
      boolean fired;

      // A leftward drag of more than 70 dp with less than 40 dp of vertical drift fires once per
      // gesture. At density 2 that is more than 140 px left and under 80 px vertical. Returning
      // true takes the rest of the gesture away from the child buttons.
      @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          startX = event.getX();
          startY = event.getY();
          fired = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !fired) {
          float movedLeft = startX - event.getX();
          if (movedLeft > dp(70) && Math.abs(event.getY() - startY) < dp(40)) {
            fired = true;
            if (disconnect[0] != null) disconnect[0].run();
            return true;
          }
        }
        // 가로로 밀지 않으면 자식 뷰가 터치를 받는다
        return false;
      }

      // Reached when no child took the touch-down, such as a press on the title. Returning true
      // keeps the move events coming so the swipe can still be detected.
      @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !fired) {
          float movedLeft = startX - event.getX();
          if (movedLeft > dp(70) && Math.abs(event.getY() - startY) < dp(40)) {
            fired = true;
            if (disconnect[0] != null) disconnect[0].run();
          }
        }
        return true;
      }
    };
    result.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable shell = new GradientDrawable();
    shell.setColor(Look.card);
    shell.setCornerRadius(dp(18));
    result.setBackground(shell);

    TextView title = text(link.optString("title"), 17, Look.ink);
    title.setTypeface(null, Typeface.BOLD);
    result.addView(title);

    Button folder = action((link.optString("folderName").equals(link.optString("title"))
        ? "Google Drive 폴더" : link.optString("folderName")) + "  ↗", () -> {
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))); }
      catch (Exception impossible) { message("Drive를 열 수 없어요."); }
    });
    folder.setTextColor(grey);
    folder.setTextSize(14);
    logo(folder);
    folder.setContentDescription("Google Drive에서 열기");
    result.addView(folder, new LinearLayout.LayoutParams(-1, -2));

    // -1 means not counted yet. Otherwise failed items are taken out of the pending count. For
    // example, 5 waiting with 2 failed shows 3 waiting.
    Integer remaining = engine.waiting.get(path);
    if (remaining == null) remaining = -1; // 아직 세지 않았다
    else remaining = remaining - failed;

    if (running) {
      ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(1000);
      // Scaled to 0–1000 over the whole run, not just this album. For example, done 3, fraction
      // 0.5 and total 8 give 437.
      bar.setProgress((int) (1000.0 * (engine.done + engine.fraction) / Math.max(engine.total, 1)));
      bar.setProgressTintList(ColorStateList.valueOf(green));
      result.addView(bar, new LinearLayout.LayoutParams(-1, -2));
      // Shows a one-based item number, capped at total, so the last item never reads as total+1.
      result.addView(text(engine.total + "개 중 " + Math.min(engine.done + 1, engine.total)
          + "번째 올리는 중", 13, grey));
    } else if (halted) {
      result.addView(text("업로드 중지됨 · 다시 올리기를 누르면 이어서 올려요", 13, grey));
    } else if (remaining != 0 || failed > 0) {
      String line = "올림 " + uploaded + "개";
      if (remaining > 0) line += " · 대기 " + remaining + "개";
      if (failed > 0) line += " · 실패 " + failed + "개";
      result.addView(text(line, 13, grey));
    }

    String problem = engine.problems.get(path);
    // Hidden during an upload because starting the group clears the problem anyway.
    if (problem != null && !running) {
      TextView note = text(problem, 13, red);
      note.setPadding(0, dp(4), 0, 0);
      result.addView(note);
    }

    // Zero-based queue position, shown to the user starting from 1.
    int queuedAt = engine.queued.indexOf(path);
    // The action shown follows this priority: cancel, then queued, then retry failures, then done,
    // then upload. Until the album has been counted (remaining -1) and with no failures, no action
    // appears.
    if (running) {
      result.addView(action("취소", engine::stop),
          new LinearLayout.LayoutParams(-1, -2));
    } else if (queuedAt >= 0) {
      result.addView(action("업로드 대기 중 · " + (queuedAt + 1) + "번째 (취소)",
          () -> { engine.queued.remove(path); engine.changed(); }),
          new LinearLayout.LayoutParams(-1, -2));
    } else if (failed > 0) {
      result.addView(action("실패 " + failed + "개 다시 시도", () -> engine.start(Collections.singletonList(path), true)),
          new LinearLayout.LayoutParams(-1, -2));
    } else if (remaining == 0 && !halted) {
      TextView note = text("✓ 업로드 완료 · " + uploaded + "개", 15, green);
      note.setGravity(Gravity.CENTER_VERTICAL);
      note.setMinHeight(dp(MIN_TOUCH));
      result.addView(note);
    } else if (remaining > 0 || halted) {
      // The button label says whether the album will be queued behind a running upload, resumed
      // after a pause, or started now.
      result.addView(action(engine.running ? "업로드 대기열에 추가"
          : halted ? "다시 올리기" : "지금 올리기",
          () -> engine.start(Collections.singletonList(path), false)),
          new LinearLayout.LayoutParams(-1, -2));
    }

    View divider = new View(this);
    divider.setBackgroundColor(Look.line);
    result.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

    LinearLayout sharing = new LinearLayout(this);
    sharing.setGravity(Gravity.CENTER_VERTICAL);
    TextView sharingLabel = text("앨범 공유", 15, Look.ink);
    sharingLabel.setTypeface(null, Typeface.BOLD);
    sharing.addView(sharingLabel, new LinearLayout.LayoutParams(0, -2, 1));
    Button invite = action("친구 초대", () -> inviteDialog(link));
    invite.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    invite.setPadding(dp(8), 0, 0, 0);
    sharing.addView(invite, new LinearLayout.LayoutParams(-2, dp(MIN_TOUCH)));
    result.addView(sharing, new LinearLayout.LayoutParams(-1, -2));
    result.addView(action("공동 앨범 보기", () -> albumDialog(link)), new LinearLayout.LayoutParams(-1, -2));

    LinearLayout urlBox = new LinearLayout(this);
    urlBox.setGravity(Gravity.CENTER_VERTICAL);
    urlBox.setPadding(dp(12), 0, dp(4), 0);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Look.bg);
    shape.setCornerRadius(dp(12));
    urlBox.setBackground(shape);
    TextView url = text(location, 13, grey);
    url.setSingleLine(true);
    url.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    url.setContentDescription("앨범 링크 " + location);
    urlBox.addView(url, new LinearLayout.LayoutParams(0, -2, 1));
    // Removing the pending reset before posting again restarts the 1.5-second "copied" label when
    // the button is tapped again.
    Button copy = action(location.equals(copied) ? "복사됨" : "복사", () -> {
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
          .setPrimaryClip(ClipData.newPlainText("하루앨범", location));
      copied = location;
      render();
      body.removeCallbacks(uncopy);
      body.postDelayed(uncopy, 1500);
    });
    copy.setGravity(Gravity.CENTER);
    copy.setPadding(dp(8), 0, dp(8), 0);
    urlBox.addView(copy, new LinearLayout.LayoutParams(dp(76), dp(MIN_TOUCH)));
    result.addView(urlBox, new LinearLayout.LayoutParams(-1, -2));

    // Assigned here, after the card is built, so the swipe handlers above can call it.
    disconnect[0] = () -> new AlertDialog.Builder(this)
        .setTitle("이 앨범의 Drive 연결을 해제할까요?")
        .setMessage("Drive 폴더와 이미 올린 파일, 갤러리 앨범은 그대로 남아요.")
        .setNegativeButton("취소", null)
        .setPositiveButton("연결 해제", (dialog, choice) -> engine.unlink(path))
        .show();
    result.setPadding(dp(16), dp(14), dp(16), dp(16));
    result.setContentDescription(link.optString("title") + ", 왼쪽으로 밀면 연결 해제");
    return result;
  }

  /** 화면 전체를 덮는 창. 제목을 누르면 닫힌다. */
  Dialog sheet(String title, LinearLayout content) {
    // Opens a full-screen dialog whose header closes it. The insets include the keyboard, so the
    // scroll area shrinks above the keyboard.
    Dialog dialog = new Dialog(this);
    LinearLayout frame = new LinearLayout(this);
    frame.setOrientation(LinearLayout.VERTICAL);
    frame.setBackgroundColor(Look.bg);
    TextView header = text(title, 17, Look.ink);
    header.setTypeface(null, Typeface.BOLD);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), 0, dp(16), 0);
    header.setSingleLine(true);
    header.setEllipsize(TextUtils.TruncateAt.END);
    header.setMinHeight(dp(MIN_TOUCH));
    header.setCompoundDrawablesWithIntrinsicBounds(new Chevron(), null, null, null);
    header.setCompoundDrawablePadding(dp(6));
    header.setContentDescription("뒤로, " + title);
    header.setOnClickListener(view -> dialog.dismiss());
    frame.addView(header, new LinearLayout.LayoutParams(-2, -2));

    ScrollView scroll = new ScrollView(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(12), dp(16), dp(24));
    scroll.addView(content);
    frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    dialog.setContentView(frame);
    frame.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      view.setPadding(system.left, system.top, system.right, system.bottom);
      return insets;
    });
    // The window is sized and painted after show(). requestApplyInsets then triggers the listener
    // so padding applies on the first frame.
    dialog.show();
    dialog.getWindow().setLayout(-1, -1);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Look.bg));
    frame.requestApplyInsets();
    return dialog;
  }

  EditText field(String hint) {
    EditText result = new EditText(this);
    result.setHint(hint);
    result.setTextColor(Look.ink);
    result.setHintTextColor(grey);
    result.setTextSize(16);
    result.setSingleLine(true);
    result.setMinHeight(dp(MIN_TOUCH));
    return result;
  }

  // 초대 링크에 폴더 ID가 들어 있으니 기존 폴더 선택창을 거치지 않는다 —
  // 보내 온 링크를 붙여 넣으면 그 폴더에 들어선다
  void joinDialog(String prefill) {
    // Uses the album currently selected in the spinner. The sheet refuses to open when every album
    // is already linked.
    ArrayList<String> albumsAtHand = new ArrayList<>(albums);
    albumsAtHand.removeIf(path -> engine.link(path) != null);
    if (albumsAtHand.isEmpty()) {
      message("연결할 앨범이 없어요. 먼저 「앨범 정리하기」에서 앨범을 만들어 주세요.");
      return;
    }
    if (albumIndex >= albumsAtHand.size()) albumIndex = 0;
    String album = albumsAtHand.get(albumIndex);

    LinearLayout content = new LinearLayout(this);
    Dialog sheet = sheet("초대받은 앨범에 참여하기", content);
    content.addView(text("올릴 앨범 · " + albumName(album), 15, Look.ink));
    TextView linkLabel = text("받은 초대 링크", 13, grey);
    linkLabel.setPadding(0, dp(16), 0, dp(4));
    content.addView(linkLabel);
    EditText linkText = field("초대 메시지나 링크 붙여넣기");
    linkText.setText(prefill);
    linkText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    content.addView(linkText, new LinearLayout.LayoutParams(-1, -2));
    // A parsed invitation connects in mode 3 with its folder id. Otherwise the sheet stays open
    // with an error.
    content.addView(action("이 앨범에 참여하기", () -> {
      String[] invite = invitation(linkText.getText().toString());
      if (invite == null) {
        message("하루앨범 초대 링크를 확인해 주세요.");
        return;
      }
      sheet.dismiss();
      connect(album, 3, invite[0]);
    }), new LinearLayout.LayoutParams(-1, -2));
    // Skips the link and picks any folder in mode 2.
    content.addView(action("Drive에서 직접 고르기", () -> {
      sheet.dismiss();
      connect(album, 2, null);
    }), new LinearLayout.LayoutParams(-1, -2));
  }

  /** 친구를 이메일로 편집 권한 초대하고, 하루앨범 참여 링크를 보낸다. */
  void inviteDialog(JSONObject link) {
    // Reads the remembered invited addresses from the same "drive" preferences file as the Engine.
    // The set returned from preferences is copied, not edited, and each change writes a new
    // HashSet back.
    String folderId = link.optString("folderId");
    LinearLayout content = new LinearLayout(this);
    Dialog sheet = sheet("친구 초대", content);
    TextView name = text(link.optString("folderName"), 17, Look.ink);
    name.setTypeface(null, Typeface.BOLD);
    content.addView(name);

    TextView emailLabel = text("1. 사진을 올릴 친구 초대", 13, grey);
    emailLabel.setPadding(0, dp(16), 0, dp(4));
    content.addView(emailLabel);
    // 초대한 이메일을 기억해 자동 완성에 쓴다
    AutoCompleteTextView email = new AutoCompleteTextView(this);
    email.setHint("친구의 Google 이메일");
    email.setTextColor(Look.ink);
    email.setHintTextColor(grey);
    email.setTextSize(16);
    email.setSingleLine(true);
    email.setMinHeight(dp(MIN_TOUCH));
    email.setThreshold(1);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    content.addView(email, new LinearLayout.LayoutParams(-1, -2));
    SharedPreferences memory = getSharedPreferences("drive", MODE_PRIVATE);
    java.util.TreeSet<String> invited = new java.util.TreeSet<>(memory.getStringSet("invited", new HashSet<>()));
    Runnable remember = () -> email.setAdapter(new ArrayAdapter<>(this,
        android.R.layout.simple_dropdown_item_1line, new ArrayList<>(invited)));
    remember.run();
    TextView notice = text("", 14, grey);
    Button[] send = { null };

    // 앨범 참여자 목록
    LinearLayout people = new LinearLayout(this);
    people.setOrientation(LinearLayout.VERTICAL);
    // A holder so the refresh action can be passed to the refresh button and run again after a
    // successful invite.
    final Runnable[] members = new Runnable[1];
    members[0] = () -> {
      people.removeAllViews();
      people.addView(text("참여자 확인 중", 14, grey));
      // Runs on the engine queue, so the member list appears only after any running upload
      // finishes. Any error shows the retry text.
      engine.queue.execute(() -> {
        List<String[]> rows = null;
        try { rows = engine.api.members(folderId); }
        catch (Exception ignored) {}
        final List<String[]> result = rows;
        runOnUiThread(() -> {
          // Skips the update if the sheet was closed while the lookup was running.
          if (!sheet.isShowing()) return;
          people.removeAllViews();
          if (result == null) {
            people.addView(text("참여자 목록을 불러오지 못했어요. 잠시 후 새로고침해 주세요.", 14, grey));
            return;
          }
          if (result.isEmpty()) people.addView(text("표시할 참여자가 없어요.", 14, grey));
          // 참여자 이메일도 자동 완성에 더한다
          for (String[] row : result) if (row[1].contains("@")) invited.add(row[1]);
          remember.run();
          for (String[] row : result) {
            if (!row[0].isEmpty()) {
              TextView person = text(row[0], 15, Look.ink);
              person.setTypeface(null, Typeface.BOLD);
              person.setPadding(0, dp(8), 0, 0);
              people.addView(person);
            }
            TextView address = text(row[1], 14, Look.ink);
            address.setTextIsSelectable(true);
            if (row[0].isEmpty()) address.setPadding(0, dp(8), 0, 0);
            people.addView(address);
            people.addView(text(row[2], 12, grey));
          }
        });
      });
    };
    send[0] = action("편집 권한으로 초대하기", () -> {
      String address = email.getText().toString().trim();
      // Requires only a rough shape: no spaces, one @, and a dot after it. The button is disabled
      // until the request comes back.
      if (!address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
        message("친구의 Google 이메일을 확인해 주세요.");
        return;
      }
      send[0].setEnabled(false);
      engine.queue.execute(() -> {
        String failure;
        try {
          engine.api.invite(folderId, address);
          failure = null;
        }
        catch (DriveApi.Failure rejected) {
          // Shows the server message, or the error code when the message is empty.
          failure = rejected.getMessage().isEmpty() ? "Google Drive 오류 " + rejected.code : rejected.getMessage();
        }
        catch (Exception offline) {
          failure = "인터넷 연결을 확인해 주세요.";
        }
        final String shownFailure = failure;
        runOnUiThread(() -> {
          // The button is re-enabled even if the sheet has closed, since the check comes
          // afterwards.
          send[0].setEnabled(true);
          if (!sheet.isShowing()) return;
          if (shownFailure != null) {
            new AlertDialog.Builder(this)
                .setTitle("초대하지 못했어요")
                .setMessage(shownFailure)
                .setPositiveButton("확인", null)
                .show();
          } else {
            invited.add(address);
            // On success the address is remembered asynchronously, the field is cleared and the
            // member list reloads.
            memory.edit().putStringSet("invited", new HashSet<>(invited)).apply();
            notice.setText("✓ " + address + "에 초대했어요");
            email.setText("");
            members[0].run();
          }
        });
      });
    });
    content.addView(send[0], new LinearLayout.LayoutParams(-1, -2));
    content.addView(notice);
    content.addView(text("초대된 친구는 이 Drive 폴더의 파일을 추가·수정·삭제할 수 있어요.", 13, grey));
    TextView peopleLabel = text("앨범 참여자", 13, grey);
    peopleLabel.setPadding(0, dp(20), 0, 0);
    content.addView(peopleLabel);
    content.addView(people);
    content.addView(action("목록 새로고침", members[0]),
        new LinearLayout.LayoutParams(-1, -2));

    TextView linkLabel = text("2. 하루앨범 참여 링크 보내기", 13, grey);
    linkLabel.setPadding(0, dp(12), 0, 0);
    content.addView(linkLabel);
    // Shares plain text with the join URL through the system chooser. As the note below says, the
    // link alone gives no edit rights.
    content.addView(action("참여 링크 보내기", () -> startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
            link.optString("folderName") + " 앨범에 함께 사진을 모아요. 초대받은 Google 계정으로 참여해 주세요.\n"
                + joinUrl(link)), null))), new LinearLayout.LayoutParams(-1, -2));
    content.addView(text("링크만 보내면 편집 권한이 생기지 않아요. 위에서 친구를 먼저 초대해 주세요.", 13, grey));
    members[0].run();
  }

  /** 공동 앨범의 사진·동영상을 격자로 보여 준다. 누르면 크게 본다. */
  void albumDialog(JSONObject link) {
    // The photo fields used here: [0] is the id passed to mediaUrl, [2] is the mime type, [3] is
    // the thumbnail URL, which may be empty.
    String folderId = link.optString("folderId");
    LinearLayout content = new LinearLayout(this);
    Dialog sheet = sheet(link.optString("folderName"), content);
    content.addView(text("앱에 접근이 허용된 사진·동영상만 표시돼요.", 13, grey));

    TextView status = text("앨범 불러오는 중", 14, grey);
    status.setPadding(0, dp(12), 0, dp(8));
    content.addView(status);
    GridLayout grid = new GridLayout(this);
    grid.setColumnCount(3);
    content.addView(grid);
    // Three square cells across the width minus 32 dp of padding. For example, 1080 px at density
    // 3 gives (1080 − 96) / 3 = 328 px.
    int size = (getResources().getDisplayMetrics().widthPixels - dp(32)) / 3;
    // 미리보기는 창이 닫히면 함께 멈춘다
    ExecutorService images = Executors.newFixedThreadPool(3);
    sheet.setOnDismissListener(dismissed -> images.shutdownNow());

    final Runnable[] loadAlbum = new Runnable[1];
    loadAlbum[0] = () -> {
      status.setText("앨범 불러오는 중");
      status.setVisibility(View.VISIBLE);
      grid.removeAllViews();
      engine.queue.execute(() -> {
        List<String[]> photos = null;
        try { photos = engine.api.albumMedia(folderId); }
        catch (Exception ignored) {}
        final List<String[]> shown = photos;
        runOnUiThread(() -> {
          // The album list is dropped if the sheet closed during loading.
          if (!sheet.isShowing()) return;
          if (shown == null) {
            status.setText("앨범을 불러오지 못했어요. 인터넷과 폴더 접근 권한을 확인하고 새로고침해 주세요.");
            return;
          }
          if (shown.isEmpty()) {
            status.setText("표시할 사진이 없어요.\n아직 업로드 중이거나 이 계정에서 앱에 허용되지 않은 사진일 수 있어요.");
            return;
          }
          status.setVisibility(View.GONE);
          for (String[] photo : shown) {
            boolean video = photo[2].startsWith("video/");
            FrameLayout cell = new FrameLayout(this);
            cell.setPadding(dp(2), dp(2), dp(2), dp(2));
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackgroundColor(Look.card);
            cell.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            if (video) {
              TextView badge = text("▶", 12, Color.WHITE);
              badge.setPadding(dp(8), dp(3), dp(8), dp(3));
              GradientDrawable shape = new GradientDrawable();
              shape.setColor(0x99000000);
              shape.setCornerRadius(dp(12));
              badge.setBackground(shape);
              FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(-2, -2,
                  Gravity.BOTTOM | Gravity.START);
              place.setMargins(dp(6), 0, 0, dp(6));
              cell.addView(badge, place);
            }
            cell.setContentDescription(video ? "동영상 크게 보기" : "사진 크게 보기");
            cell.setOnClickListener(tap -> mediaDialog(photo));
            grid.addView(cell, new ViewGroup.LayoutParams(size, size));
            // Cells with no thumbnail URL keep the plain card colour.
            if (photo[3].isEmpty()) continue;
            images.execute(() -> {
              try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                engine.api.fetch(photo[3], buffer);
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
                // The bitmap is set only while the sheet is still showing.
                if (bitmap != null) runOnUiThread(() -> { if (sheet.isShowing()) preview.setImageBitmap(bitmap); });
              }
              catch (Exception thumbnailFailed) {}
            });
          }
        });
      });
    };
    content.addView(action("앨범 새로고침", () -> loadAlbum[0].run()),
        new LinearLayout.LayoutParams(-1, -2));
    loadAlbum[0].run();
  }

  void mediaDialog(String[] photo) {
    // Shows one original full screen. It is downloaded to a unique cache file named by nanoTime,
    // and dismissing the dialog deletes that file.
    boolean video = photo[2].startsWith("video/");
    Dialog dialog = new Dialog(this);
    FrameLayout frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.BLACK);
    TextView status = text("원본 불러오는 중", 15, Color.WHITE);
    status.setGravity(Gravity.CENTER);
    frame.addView(status, new FrameLayout.LayoutParams(-1, -1));
    Button close = action("닫기", dialog::dismiss);
    close.setTextColor(Color.WHITE);
    close.setGravity(Gravity.CENTER);
    close.setContentDescription("공동 앨범으로 돌아가기");
    frame.addView(close, new FrameLayout.LayoutParams(dp(72), dp(48), Gravity.TOP | Gravity.END));

    File temporary = new File(getCacheDir(), "drive-view-" + System.nanoTime());
    // The flag is set false on dismiss. The download thread checks it afterwards and deletes the
    // file if the dialog has already closed.
    boolean[] open = { true };
    dialog.setOnDismissListener(dismissed -> {
      open[0] = false;
      temporary.delete();
    });
    dialog.setContentView(frame);
    frame.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      view.setPadding(system.left, system.top, system.right, system.bottom);
      return insets;
    });
    dialog.show();
    dialog.getWindow().setLayout(-1, -1);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    frame.requestApplyInsets();

    // 원본을 임시 파일로 받아 보여 준다. 창이 닫혔으면 파일을 지우고 그만둔다
    new Thread(() -> {
      try {
        try (FileOutputStream output = new FileOutputStream(temporary)) {
          engine.api.fetch(DriveApi.mediaUrl(photo[0]), output);
        }
        if (!open[0]) { temporary.delete(); return; }
        // Videos play straight from the temporary file. It is inserted at index 0 so the close
        // button stays on top.
        if (video) {
          runOnUiThread(() -> {
            if (!open[0]) return;
            status.setVisibility(View.GONE);
            VideoView player = new VideoView(this);
            player.setMediaController(new MediaController(this));
            player.setVideoPath(temporary.getPath());
            frame.addView(player, 0, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            player.start();
          });
          return;
        }
        // The first decode reads only the dimensions, to choose a sample size before decoding
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(temporary.getPath(), bounds);
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels,
            getResources().getDisplayMetrics().heightPixels);
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > screen * 2) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(temporary.getPath(), options);
        // A null bitmap is treated like any other failure and shows the error text.
        if (bitmap == null) throw new IOException();
        runOnUiThread(() -> {
          if (!open[0]) return;
          status.setVisibility(View.GONE);
          ImageView image = new ImageView(this);
          image.setScaleType(ImageView.ScaleType.FIT_CENTER);
          image.setImageBitmap(bitmap);
          frame.addView(image, 0, new FrameLayout.LayoutParams(-1, -1));
        });
      }
      catch (Exception failed) {
        runOnUiThread(() -> { if (open[0]) status.setText("불러오지 못했어요\n\n인터넷 연결과 파일 접근 권한을 확인해 주세요."); });
      }
    }).start();
  }

  /**
   * mode is 0 for a new folder, 1 for a new shared album, 2 to pick an existing folder, 3 to join
   * by invite link, and 4 to pick the invited folder. Only one flow runs at a time, and the
   * pending fields are set before authorization so finishConnect can read them.
   */
  void connect(String path, int mode, String folderId) {
    if (connecting) return;
    connecting = true;
    pendingPath = path;
    pendingTitle = albumName(path);
    pendingMode = mode;
    pendingFolder = folderId;
    render();
    // 폴더를 고르는 방식이면 Drive 폴더 선택 화면을 함께 요청한다
    Identity.getAuthorizationClient(this).authorize(request(mode == 2 || mode == 4))
        .addOnSuccessListener(result -> {
          if (result.hasResolution()) {
            try {
              // The request code sent here is the one onActivityResult checks.
              startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                  9101, null, 0, 0, 0);
            }
            catch (Exception opening) {
              connecting = false;
              render();
              message("Google 로그인 화면을 열지 못했어요.");
            }
          } else {
            // No user interaction was needed, so the connection finishes at once with this result.
            finishConnect(result);
          }
        })
        .addOnFailureListener(failure -> {
          connecting = false;
          render();
          message(reason(failure));
        });
  }

  @Override protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    if (request != 9101) return;
    // Cancelling the Google screen, or getting no data back, simply re-enables the buttons with no
    // message.
    if (code != RESULT_OK || data == null) {
      connecting = false;
      render();
      return;
    }
    try {
      finishConnect(Identity.getAuthorizationClient(this)
          .getAuthorizationResultFromIntent(data));
    }
    catch (ApiException failure) {
      connecting = false;
      render();
      message(reason(failure));
    }
  }

  static String reason(Exception failure) {
    // These two status codes get dedicated messages. Any other failure shows its own message text.
    if (failure instanceof ApiException && ((ApiException) failure).getStatusCode() == 10)
      return "Google 연결 설정이 아직 없어요.";
    if (failure instanceof ApiException && ((ApiException) failure).getStatusCode() == 7)
      return "인터넷 연결을 확인해 주세요.";
    return "Google 계정에 연결하지 못했어요. (" + failure.getMessage() + ")";
  }

  void finishConnect(AuthorizationResult result) {
    // The pending values are copied into locals because the UI callback clears pendingPath before
    // the work finishes.
    String path = pendingPath;
    String title = pendingTitle;
    String folder = pendingFolder;
    int mode = pendingMode;
    // Drive 파일 권한을 받지 못했으면 연결하지 않는다
    if (path == null || !result.getGrantedScopes().contains(SCOPE)) {
      connecting = false;
      render();
      message("Google Drive 파일 권한을 허용해야 올릴 수 있어요.");
      return;
    }
    Bundle credential = result.getTokenResponseParams();
    // The picker returns comma-separated ids, and only the first is used.
    String picked = credential == null ? null : credential.getString("picked_file_ids");
    engine.queue.execute(() -> {
      JSONObject folderInfo = null;
      boolean createNew = false;
      String failure = null;
      try {
        switch (mode) {
          case 2:
          case 4:
            if (picked == null || picked.isEmpty())
              throw new IllegalStateException("폴더를 고르지 않았어요. 공유받은 폴더 하나를 골라 주세요.");
            // Mode 4 accepts only the folder id taken from the invitation.
            String chosen = picked.split(",")[0];
            // 초대받은 폴더를 고르는 중이면 그 폴더만 받는다
            if (mode == 4 && !chosen.equals(folder))
              throw new IllegalStateException("초대받은 폴더가 아니에요. Google 화면에서 초대받은 폴더를 골라 주세요.");
            folderInfo = engine.api.folder(chosen);
            break;
          case 3:
            try {
              folderInfo = engine.api.folder(folder);
            }
            catch (DriveApi.Failure missing) {
              // 앱이 아직 그 폴더에 접근할 수 없으면 폴더 선택 화면으로 다시 받는다
              if (missing.code != 404 && missing.code != 403)
                throw missing;
              createNew = true;
            }
            break;
          default:
            // Modes 0 and 1 create a new Drive folder named after the album.
            folderInfo = engine.api.createFolder(title);
        }
        if (folderInfo != null) {
          // 고른 폴더에 올릴 수 없으면 거부한다
          if (mode != 0 && mode != 1 && !DriveApi.writable(folderInfo))
            throw new IllegalStateException("이 폴더에는 올릴 수 없어요. 폴더 주인에게 편집 권한을 받아 주세요.");
          // Adds the link only if the path is not already linked, so a repeated flow cannot create
          // a duplicate entry.
          if (engine.link(path) == null) engine.add(path, title, folderInfo);
          try { engine.email = engine.api.email(); }
          catch (Exception awhile) {}
        }
      }
      catch (DriveApi.Failure drive) {
        failure = "Google Drive 오류 " + drive.code + " " + drive.getMessage();
      }
      catch (IllegalStateException mismatch) {
        failure = mismatch.getMessage();
      }
      catch (Exception network) {
        failure = "인터넷 연결을 확인해 주세요.";
      }
      boolean retrySharedFolder = createNew;
      String shownFailure = failure;
      // connecting is cleared before the mode 4 retry, otherwise the guard in connect() would
      // ignore it.
      runOnUiThread(() -> {
        connecting = false;
        pendingPath = null;
        render();
        if (retrySharedFolder) {
          connect(path, 4, folder);
        } else if (shownFailure != null) {
          message(shownFailure);
        } else {
          // Uploading starts at once. For a new shared album, the invite sheet opens so friends
          // can be added.
          engine.start(Collections.singletonList(path), false);
          // 새 공유 앨범이면 바로 친구 초대 화면을 연다
          if (mode == 1) {
            JSONObject fresh = engine.link(path);
            if (fresh != null && !isFinishing()) inviteDialog(fresh);
          }
        }
      });
    });
  }

  /** 모든 앨범 연결을 지우고 Google 계정의 Drive 권한을 돌려준다. */
  void signOut() {
    // Setting cancel stops a running upload. The worker also finds every link missing and breaks
    // out.
    engine.cancel = true;
    String account = engine.email;
    synchronized (engine) {
      engine.links = new JSONArray();
      engine.save();
    }
    engine.email = null;
    render();
    // Access can only be revoked for the account whose email was looked up. Without it, the links
    // are cleared locally only.
    if (account != null && !account.isEmpty()) {
      Identity.getAuthorizationClient(this).revokeAccess(RevokeAccessRequest.builder()
          .setAccount(new Account(account, "com.google"))
          .setScopes(Collections.singletonList(new Scope(SCOPE)))
          .build());
    }
  }
}
