/*
 * Stand-in for Google Drive's v3 REST service (www.googleapis.com), which the tests and the start
 * must not reach. A small HTTP server on 127.0.0.1 keeps folders, files, resumable upload sessions
 * and permissions in memory and answers exactly the requests DriveApi sends: about, folder
 * creation, file metadata, listing a folder's children, downloads and thumbnails, permissions, and
 * resumable uploads. Tokens are standin.GoogleAccounts' own. Access follows Drive's drive.file
 * rule: an account reaches a file only if it has a permission on the file or a folder above it,
 * and this app either created that file or folder for the account or the account picked it in
 * Google's picker; anything else is "File not found". Like Drive, an unfinished upload keeps only
 * whole 256 KiB blocks of what arrived. start() points DriveApi here through "dayalbum.drive".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveServer {
  static final String FOLDER = "application/vnd.google-apps.folder";
  static final int BLOCK = 256 << 10;

  static final class Node {
    String id, name, mime, parent;
    JSONObject appProperties;
    byte[] bytes;
    final Map<String, String> roles = new LinkedHashMap<>(); // account → owner / writer
    final Set<String> madeFor = new HashSet<>(); // accounts this app created it for
  }

  static final class Session {
    String account;
    JSONObject metadata;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  }

  final Map<String, Node> files = new LinkedHashMap<>();
  final Map<String, Session> sessions = new HashMap<>();
  final HttpServer server;
  final String base;
  int next;

  DriveServer(HttpServer server) {
    this.server = server;
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public static DriveServer start() throws IOException {
    DriveServer drive = new DriveServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    drive.server.createContext("/", drive::handle);
    drive.server.start();
    System.setProperty("dayalbum.drive", drive.base);
    return drive;
  }

  public void stop() { server.stop(0); }

  synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String bearer = exchange.getRequestHeaders().getFirst("Authorization");
      String account = GoogleAccounts.owner(bearer == null ? null : bearer.replaceFirst("^Bearer ", ""));
      if (account == null) {
        fail(exchange, 401, "Request had invalid authentication credentials.");
        return;
      }
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      byte[] raw = exchange.getRequestBody().readAllBytes();
      String body = new String(raw, StandardCharsets.UTF_8);
      String route = exchange.getRequestMethod() + " " + path.replaceAll("/(files|thumbnails)/[^/]+", "/$1/ID");
      // the file named in the path must be one this account reaches
      Matcher named = Pattern.compile("/(?:files|thumbnails)/([^/]+)").matcher(path);
      Node node = named.find() ? files.get(named.group(1)) : null;
      if (route.contains("/ID") && (node == null || !reaches(account, node))) {
        fail(exchange, 404, "File not found: " + named.group(1) + ".");
        return;
      }
      switch (route) {
        case "GET /drive/v3/about":
          send(exchange, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", account)));
          break;
        case "POST /drive/v3/files":
          send(exchange, 200, describe(add(account, new JSONObject(body), null), account));
          break;
        case "GET /drive/v3/files": {
          Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(query.get("q"));
          parent.find();
          boolean media = query.get("q").contains("mimeType contains");
          JSONArray found = new JSONArray();
          for (Node child : files.values()) {
            if (child.parent == null || !child.parent.equals(parent.group(1)) || !reaches(account, child)) continue;
            if (!media || child.mime.startsWith("image/") || child.mime.startsWith("video/")) found.put(describe(child, account));
          }
          send(exchange, 200, new JSONObject().put("files", found));
          break;
        }
        case "GET /drive/v3/files/ID":
          if ("media".equals(query.get("alt"))) send(exchange, 200, node.bytes);
          else send(exchange, 200, describe(node, account));
          break;
        case "GET /thumbnails/ID": // thumbnailLink: the stored photo itself
          send(exchange, 200, node.bytes);
          break;
        case "GET /drive/v3/files/ID/permissions": {
          JSONArray people = new JSONArray();
          for (Map.Entry<String, String> role : node.roles.entrySet()) {
            people.put(new JSONObject().put("type", "user").put("emailAddress", role.getKey()).put("role", role.getValue()));
          }
          send(exchange, 200, new JSONObject().put("permissions", people));
          break;
        }
        case "POST /drive/v3/files/ID/permissions": {
          if (!editable(account, node)) {
            fail(exchange, 403, "The user does not have sufficient permissions for this file.");
            return;
          }
          JSONObject permission = new JSONObject(body);
          node.roles.putIfAbsent(permission.getString("emailAddress"), permission.getString("role"));
          send(exchange, 200, permission.put("type", "user"));
          break;
        }
        case "POST /upload/drive/v3/files": {
          Session session = new Session();
          session.account = account;
          session.metadata = new JSONObject(body);
          String parent = session.metadata.getJSONArray("parents").getString(0);
          Node folder = files.get(parent);
          if (folder == null || !reaches(account, folder)) {
            fail(exchange, 404, "File not found: " + parent + ".");
            return;
          }
          if (!editable(account, folder)) {
            fail(exchange, 403, "The user does not have sufficient permissions for this file.");
            return;
          }
          String id = "u" + ++next;
          sessions.put(id, session);
          exchange.getResponseHeaders().set("Location", base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
          send(exchange, 200, new byte[0]);
          break;
        }
        case "PUT /upload/drive/v3/files": {
          Session session = sessions.get(query.get("upload_id"));
          if (session == null) {
            fail(exchange, 404, "Upload session not found.");
            return;
          }
          // Content-Range: bytes first-last/total; bytes the session already has are skipped
          Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
          range.find();
          int first = Integer.parseInt(range.group(1)), total = Integer.parseInt(range.group(3)), have = session.bytes.size();
          if (first <= have && first + raw.length > have) session.bytes.write(raw, have - first, first + raw.length - have);
          byte[] sofar = session.bytes.toByteArray();
          if (sofar.length < total) {
            int kept = sofar.length / BLOCK * BLOCK;
            session.bytes.reset();
            session.bytes.write(sofar, 0, kept);
            if (kept > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (kept - 1));
            send(exchange, 308, new byte[0]);
            return;
          }
          sessions.remove(query.get("upload_id"));
          Node file = add(session.account, session.metadata, sofar);
          send(exchange, 200, describe(file, session.account));
          break;
        }
        default:
          fail(exchange, 400, "Not a request the stand-in knows: " + route);
      }
    }
    catch (JSONException | RuntimeException wrong) {
      fail(exchange, 400, String.valueOf(wrong));
    }
  }

  /** A new file or folder that the app made for account; its maker owns it. */
  Node add(String account, JSONObject metadata, byte[] bytes) throws JSONException {
    Node node = new Node();
    node.id = "f" + ++next;
    node.name = metadata.optString("name");
    node.mime = metadata.optString("mimeType", "application/octet-stream");
    JSONArray parents = metadata.optJSONArray("parents");
    node.parent = parents == null ? null : parents.getString(0);
    node.appProperties = metadata.optJSONObject("appProperties");
    node.bytes = bytes;
    node.roles.put(account, "owner");
    node.madeFor.add(account);
    files.put(node.id, node);
    return node;
  }

  /** The drive.file rule: a permission on it or above, and made by this app or picked, on it or above. */
  boolean reaches(String account, Node node) {
    boolean member = false, app = false;
    for (Node at = node; at != null; at = at.parent == null ? null : files.get(at.parent)) {
      member |= at.roles.containsKey(account);
      app |= at.madeFor.contains(account) || GoogleAccounts.granted(account, at.id);
    }
    return member && app;
  }

  /** Owners and writers of the file or a folder above it may add to it and share it. */
  boolean editable(String account, Node node) {
    for (Node at = node; at != null; at = at.parent == null ? null : files.get(at.parent)) {
      String role = at.roles.get(account);
      if ("owner".equals(role) || "writer".equals(role)) return true;
    }
    return false;
  }

  JSONObject describe(Node node, String account) throws JSONException {
    JSONObject result = new JSONObject().put("id", node.id).put("name", node.name)
        .put("mimeType", node.mime).put("trashed", false)
        .put("capabilities", new JSONObject().put("canAddChildren", FOLDER.equals(node.mime) && editable(account, node)));
    if (node.parent != null) result.put("parents", new JSONArray().put(node.parent));
    if (node.appProperties != null) result.put("appProperties", node.appProperties);
    if (node.mime.startsWith("image/")) result.put("thumbnailLink", base + "/thumbnails/" + node.id);
    return result;
  }

  static Map<String, String> query(String raw) {
    Map<String, String> result = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return result;
  }

  static void fail(HttpExchange exchange, int code, String message) throws IOException {
    try { send(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))); }
    catch (JSONException impossible) { throw new IOException(impossible); }
  }

  static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
