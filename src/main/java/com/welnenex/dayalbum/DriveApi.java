/*
 * Google Drive v3 over plain HTTPS (HttpURLConnection), with the drive.file token that Tokens hands
 * out. Every call is blocking and runs on the Engine's worker or another background thread. A 401
 * answer ends that token and the call is tried once more with a fresh one; any other error answer
 * becomes a Failure carrying Drive's code and message. Uploads are resumable: the file goes up in
 * chunks, each starting where the server says it has the bytes up to. Each uploaded file carries
 * the item's key in its appProperties, so a later run finds what is already in the folder.
 */
package com.welnenex.dayalbum;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriveApi {
  interface Tokens {
    String get() throws IOException;
    void invalidate(String token);
  }

  interface Watch {
    boolean cancelled();
    void progress(double fraction);
  }

  /** Reads up to count bytes of the file at position at into buffer; -1 at the end. */
  interface Source { int read(long at, byte[] buffer, int offset, int count) throws IOException; }

  /** An error answer from Drive. */
  static class Failure extends IOException {
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }

    // 계정이나 폴더 전체에 걸린 문제라 다음 파일도 똑같이 막힌다
    boolean stopsQueue() { return code == 401 || code == 403 || code == 404; }
  }

  static class Cancelled extends IOException {}

  static final String FOLDER = "application/vnd.google-apps.folder";
  // appProperties name under which each uploaded file keeps its item key
  static final String KEY = "dayalbumKey";
  static final String FOLDER_FIELDS = "id,name,mimeType,capabilities(canAddChildren)";

  final Tokens tokens;

  DriveApi(Tokens tokens) { this.tokens = tokens; }

  /** Google's address, or the stand-in's when the "dayalbum.drive" property names one. */
  static String base() { return System.getProperty("dayalbum.drive", "https://www.googleapis.com"); }

  static String mediaUrl(String id) { return base() + "/drive/v3/files/" + id + "?alt=media"; }

  /** The same item (name, time taken, size, length) always gives the same key. */
  static String key(String name, long taken, long size, long duration) {
    return UUID.nameUUIDFromBytes((name + "\n" + taken + "\n" + size + "\n" + duration)
        .getBytes(StandardCharsets.UTF_8)).toString();
  }

  static boolean writable(JSONObject folder) {
    JSONObject capabilities = folder.optJSONObject("capabilities");
    return FOLDER.equals(folder.optString("mimeType")) && capabilities != null
        && capabilities.optBoolean("canAddChildren");
  }

  String email() throws IOException {
    return json(call("GET", "/drive/v3/about?fields=user(emailAddress)", null))
        .optJSONObject("user").optString("emailAddress");
  }

  JSONObject createFolder(String name) throws IOException {
    return json(call("POST", "/drive/v3/files?fields=" + FOLDER_FIELDS,
        object("name", name, "mimeType", FOLDER)));
  }

  JSONObject folder(String id) throws IOException {
    return json(call("GET", "/drive/v3/files/" + id + "?supportsAllDrives=true&fields=" + FOLDER_FIELDS, null));
  }

  /** Item key → Drive file id for the files in the folder that came from this app. */
  Map<String, String> existingKeys(String folderId) throws IOException {
    Map<String, String> result = new HashMap<>();
    for (JSONObject file : list(files("'" + folderId + "' in parents and trashed=false", "id,appProperties"), "files")) {
      JSONObject properties = file.optJSONObject("appProperties");
      if (properties != null && properties.has(KEY)) result.put(properties.optString(KEY), file.optString("id"));
    }
    return result;
  }

  /** Rows {id, name, mimeType, thumbnailLink or ""} of the folder's photos and videos. */
  List<String[]> albumMedia(String folderId) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (JSONObject file : list(files("'" + folderId + "' in parents and trashed=false"
        + " and (mimeType contains 'image/' or mimeType contains 'video/')", "id,name,mimeType,thumbnailLink"), "files")) {
      rows.add(new String[] { file.optString("id"), file.optString("name"),
          file.optString("mimeType"), file.optString("thumbnailLink") });
    }
    return rows;
  }

  static String files(String query, String fields) {
    return "/drive/v3/files?supportsAllDrives=true&includeItemsFromAllDrives=true&pageSize=1000&q="
        + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&fields=nextPageToken,files(" + fields + ")";
  }

  // 권한 이름을 화면에 보이는 말로 바꾼다
  static final Map<String, String> ROLES = Map.of("owner", "소유자", "organizer", "관리자",
      "fileOrganizer", "콘텐츠 관리자", "writer", "편집자", "commenter", "댓글 작성자", "reader", "뷰어");

  /** Rows {displayName or "", emailAddress, role in Korean} of who shares the folder. */
  List<String[]> members(String folderId) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (JSONObject person : list("/drive/v3/files/" + folderId + "/permissions?supportsAllDrives=true"
        + "&fields=nextPageToken,permissions(displayName,emailAddress,role)", "permissions")) {
      String role = person.optString("role");
      rows.add(new String[] { person.optString("displayName"), person.optString("emailAddress"),
          ROLES.getOrDefault(role, role) });
    }
    return rows;
  }

  /** Gives that Google account edit rights on the folder; Google mails them about it. */
  void invite(String folderId, String email) throws IOException {
    call("POST", "/drive/v3/files/" + folderId + "/permissions?supportsAllDrives=true&sendNotificationEmail=true",
        object("type", "user", "role", "writer", "emailAddress", email)).disconnect();
  }

  /** Streams an authorised GET of url (a media or thumbnail address) into out. */
  void fetch(String url, OutputStream out) throws IOException {
    try (InputStream in = open("GET", url, null, 0).getInputStream()) { in.transferTo(out); }
  }

  /** Uploads size bytes from reader into the folder in chunks of chunk bytes; returns the new file id. */
  String upload(Source reader, long size, String name, String mime, String folderId, String key,
      int chunk, Watch watch) throws IOException {
    JSONObject metadata = object("name", name, "mimeType", mime, "parents", new JSONArray().put(folderId),
        "appProperties", object(KEY, key));
    byte[] body = metadata.toString().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection start = open("POST", base() + "/upload/drive/v3/files?uploadType=resumable&supportsAllDrives=true",
        body, body.length, "Content-Type", "application/json; charset=UTF-8",
        "X-Upload-Content-Type", mime, "X-Upload-Content-Length", String.valueOf(size));
    String session = start.getHeaderField("Location");
    start.disconnect();
    if (session == null) throw new IOException("no upload session");
    byte[] buffer = new byte[(int) Math.min(chunk, size)];
    long at = 0;
    while (true) {
      if (watch.cancelled()) throw new Cancelled();
      int count = (int) Math.min(buffer.length, size - at);
      for (int got = 0; got < count; ) {
        int read = reader.read(at + got, buffer, got, count - got);
        if (read < 0) throw new EOFException();
        got += read;
      }
      HttpURLConnection put = open("PUT", session, buffer, count,
          "Content-Range", "bytes " + at + "-" + (at + count - 1) + "/" + size);
      if (put.getResponseCode() != 308) {
        watch.progress(1);
        return json(put).optString("id");
      }
      // 308: the server keeps the bytes up to the end of Range; the next chunk starts after it
      String range = put.getHeaderField("Range");
      put.disconnect();
      at = range == null ? 0 : Long.parseLong(range.substring(range.lastIndexOf('-') + 1)) + 1;
      watch.progress((double) at / size);
    }
  }

  /** Every item of the list's pages, following nextPageToken. */
  List<JSONObject> list(String path, String name) throws IOException {
    List<JSONObject> items = new ArrayList<>();
    String page = null;
    do {
      JSONObject answer = json(call("GET", path + (page == null ? "" : "&pageToken="
          + URLEncoder.encode(page, StandardCharsets.UTF_8)), null));
      JSONArray found = answer.optJSONArray(name);
      for (int i = 0; found != null && i < found.length(); i++) items.add(found.optJSONObject(i));
      page = answer.optString("nextPageToken", null);
    } while (page != null);
    return items;
  }

  /** A request to the Drive API with an optional JSON body. */
  HttpURLConnection call(String method, String path, JSONObject body) throws IOException {
    if (body == null) return open(method, base() + path, null, 0);
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    return open(method, base() + path, bytes, bytes.length, "Content-Type", "application/json; charset=UTF-8");
  }

  /** Sends the request with the bearer token, once more with a new token after a 401. */
  HttpURLConnection open(String method, String url, byte[] body, int length, String... headers) throws IOException {
    for (int attempt = 0; ; attempt++) {
      String token = tokens.get();
      HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      http.setRequestMethod(method);
      http.setInstanceFollowRedirects(false);
      http.setConnectTimeout(30_000);
      http.setReadTimeout(60_000);
      http.setRequestProperty("Authorization", "Bearer " + token);
      for (int i = 0; i < headers.length; i += 2) http.setRequestProperty(headers[i], headers[i + 1]);
      if (body != null) {
        http.setDoOutput(true);
        http.setFixedLengthStreamingMode(length);
        try (OutputStream out = http.getOutputStream()) { out.write(body, 0, length); }
      }
      int code = http.getResponseCode();
      if (code < 400) return http;
      String message = "";
      try (InputStream error = http.getErrorStream()) {
        if (error != null) message = new JSONObject(text(error)).getJSONObject("error").optString("message");
      }
      catch (JSONException notJson) {}
      http.disconnect();
      if (code != 401 || attempt > 0) throw new Failure(code, message);
      tokens.invalidate(token);
    }
  }

  static String text(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    in.transferTo(bytes);
    return bytes.toString(StandardCharsets.UTF_8);
  }

  static JSONObject json(HttpURLConnection http) throws IOException {
    try (InputStream in = http.getInputStream()) { return new JSONObject(text(in)); }
    catch (JSONException garbled) { throw new IOException("Drive answered with no JSON", garbled); }
  }

  static JSONObject object(Object... pairs) {
    JSONObject result = new JSONObject();
    try { for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]); }
    catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    return result;
  }
}
