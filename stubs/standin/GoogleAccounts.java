/*
 * Stand-in for Google's account system, shared by the sign-in stand-in (com.google.android.gms.*)
 * and the Drive server stand-in. One account is signed in on the phone: the system property
 * "gms.account". Tokens are issued for it, checked by the Drive stand-in and ended by clearToken or
 * revokeAccess. Files picked in the stand-in picker are granted to the app for that account, as
 * Google does for the drive.file scope.
 */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GoogleAccounts {
  private static final Map<String, String> tokens = new HashMap<>();
  private static final Set<String> picked = new HashSet<>();

  private GoogleAccounts() {}

  /** The account signed in on the phone, or null when none is set. */
  public static String account() { return System.getProperty("gms.account"); }

  public static synchronized String issue(String email) {
    String token = "ya29." + UUID.randomUUID();
    tokens.put(token, email);
    return token;
  }

  /** The account a live token belongs to, or null. */
  public static synchronized String owner(String token) { return token == null ? null : tokens.get(token); }

  public static synchronized void end(String token) { tokens.remove(token); }

  public static synchronized void revoke(String email) {
    tokens.values().removeIf(email::equals);
    picked.removeIf(key -> key.startsWith(email + "/"));
  }

  public static synchronized void grant(String email, String fileId) { picked.add(email + "/" + fileId); }

  public static synchronized boolean granted(String email, String fileId) { return picked.contains(email + "/" + fileId); }
}
