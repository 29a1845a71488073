/* Stand-in for Google Play services' Scope (sign-in is not rebuilt; see standin.GoogleAccounts). */
package com.google.android.gms.common.api;

public final class Scope {
  final String uri;

  public Scope(String uri) { this.uri = uri; }

  public String getScopeUri() { return uri; }
}
