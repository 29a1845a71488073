/* Stand-in for Google Identity's AuthorizationResult: a token and scopes, or a screen to show first. */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.List;

public final class AuthorizationResult {
  final String token;
  final List<String> scopes;
  final Bundle params;
  final PendingIntent resolution;

  AuthorizationResult(String token, List<String> scopes, Bundle params, PendingIntent resolution) {
    this.token = token;
    this.scopes = scopes;
    this.params = params;
    this.resolution = resolution;
  }

  public String getAccessToken() { return token; }

  public List<String> getGrantedScopes() { return scopes; }

  public Bundle getTokenResponseParams() { return params; }

  public boolean hasResolution() { return resolution != null; }

  public PendingIntent getPendingIntent() { return resolution; }
}
