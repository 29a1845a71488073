/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: its own fake
 * leaves media_type empty. Rows live in one SQLite table with MediaStore's column names, and each
 * row's bytes in a file under filesDir/media/<relative_path>/<display name>, kept in _data. It
 * serves the external files, images and video collections, with or without an id, as the app uses
 * them: queries, pending inserts written through openFile and finished by an update of
 * is_pending, and add() to seed finished photos and videos from files.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
  private static final String TABLE = "files";
  // Codes are the media type (0 for the files collection), plus 10 when an id is appended.
  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URIS.addURI("media", "external/file", 0);
    URIS.addURI("media", "external/file/#", 10);
    URIS.addURI("media", "external/images/media", 1);
    URIS.addURI("media", "external/images/media/#", 11);
    URIS.addURI("media", "external/video/media", 3);
    URIS.addURI("media", "external/video/media/#", 13);
  }

  private SQLiteOpenHelper helper;

  @Override public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "standin-media.db", null, 1) {
      @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " _display_name TEXT, mime_type TEXT, media_type INTEGER, relative_path TEXT,"
            + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
            + " duration INTEGER, is_pending INTEGER DEFAULT 0, _data TEXT)");
      }
      @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
    };
    return true;
  }

  private File root() { return new File(getContext().getFilesDir(), "media"); }

  private static int code(Uri uri) {
    int code = URIS.match(uri);
    if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
    return code;
  }

  /** The selection narrowed to the URI's collection and id. */
  private static String where(Uri uri, String selection) {
    int code = code(uri);
    String where = selection;
    if (code % 10 != 0) where = DatabaseUtils.concatenateWhere(where, "media_type=" + code % 10);
    if (code >= 10) where = DatabaseUtils.concatenateWhere(where, "_id=" + ContentUris.parseId(uri));
    return where;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args, null, null, sort);
  }

  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    int code = code(uri);
    if (code != 1 && code != 3) throw new IllegalArgumentException("Cannot insert into " + uri);
    String path = folder(values.getAsString("relative_path"), code == 1 ? "Pictures/" : "Movies/");
    File file = unique(path, values.getAsString("_display_name"));
    String mime = values.containsKey("mime_type") ? values.getAsString("mime_type") : mime(file.getName());
    Integer pending = values.getAsInteger("is_pending");
    return ContentUris.withAppendedId(uri,
        put(file, path, mime, code, values.getAsLong("datetaken"), pending == null ? 0 : pending));
  }

  @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
    SQLiteDatabase db = helper.getWritableDatabase();
    String where = where(uri, selection);
    // The rows are picked first, since the new values may no longer match the selection.
    List<Long> ids = new ArrayList<>();
    try (Cursor cursor = db.query(TABLE, new String[] { "_id" }, where, args, null, null, null)) {
      while (cursor.moveToNext()) ids.add(cursor.getLong(0));
    }
    int count = db.update(TABLE, values, where, args);
    for (long id : ids) {
      File file = file(id);
      ContentValues refresh = new ContentValues();
      refresh.put("_size", file == null ? 0 : file.length());
      refresh.put("date_modified", System.currentTimeMillis() / 1000);
      db.update(TABLE, refresh, "_id=" + id, null);
    }
    return count;
  }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public String getType(Uri uri) {
    try (Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = code(uri) >= 10 ? file(ContentUris.parseId(uri)) : null;
    if (file == null) throw new FileNotFoundException("No media at " + uri);
    int flags = ParcelFileDescriptor.parseMode(mode);
    if ((flags & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
      file.getParentFile().mkdirs();
    } else if (!file.exists()) {
      throw new FileNotFoundException("Missing file for " + uri);
    }
    return ParcelFileDescriptor.open(file, flags);
  }

  /**
   * Seeds a finished item: copies source into the folder under relativePath and returns its id, or
   * -1 when the extension is not a photo or video type.
   */
  public synchronized long add(File source, String relativePath, long dateTaken) {
    String mime = mime(source.getName());
    if (mime == null) return -1;
    String path = folder(relativePath, "Pictures/");
    File file = unique(path, source.getName());
    file.getParentFile().mkdirs();
    try {
      Files.copy(source.toPath(), file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return put(file, path, mime, mime.startsWith("video/") ? 3 : 1, dateTaken, 0);
  }

  private long put(File file, String path, String mime, int type, Long taken, int pending) {
    long now = System.currentTimeMillis() / 1000;
    ContentValues row = new ContentValues();
    row.put("_display_name", file.getName());
    row.put("mime_type", mime);
    row.put("media_type", type);
    row.put("relative_path", path);
    row.put("datetaken", taken);
    row.put("date_added", now);
    row.put("date_modified", now);
    row.put("_size", file.length());
    row.put("duration", 0);
    row.put("is_pending", pending);
    row.put("_data", file.getPath());
    return helper.getWritableDatabase().insert(TABLE, null, row);
  }

  /** The row's file, or null for an unknown id. */
  private File file(long id) {
    try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "_data" }, "_id=" + id,
        null, null, null, null)) {
      return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
    }
  }

  /** A relative path as the media store reports it: with one trailing slash. */
  private static String folder(String path, String fallback) {
    return path == null || path.isEmpty() ? fallback : path.replaceAll("/+$", "") + "/";
  }

  /** A file for name in the folder that neither exists nor belongs to a row: "a.jpg", "a (1).jpg"... */
  private File unique(String path, String name) {
    if (name == null || name.isEmpty()) name = String.valueOf(System.currentTimeMillis());
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
    File folder = new File(root(), path);
    File file = new File(folder, name);
    for (int n = 1; file.exists() || DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE,
        "_data=?", new String[] { file.getPath() }) > 0; n++) {
      file = new File(folder, base + " (" + n + ")" + ext);
    }
    return file;
  }

  private static String mime(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    switch (ext) {
      case "jpg": case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "heic": return "image/heic";
      case "webp": return "image/webp";
      case "gif": return "image/gif";
      case "mp4": return "video/mp4";
      case "mov": return "video/quicktime";
      case "3gp": return "video/3gpp";
      case "webm": return "video/webm";
      default: return null;
    }
  }
}
