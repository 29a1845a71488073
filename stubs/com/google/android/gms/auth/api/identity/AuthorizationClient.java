/*
 * Stand-in for Google Identity's AuthorizationClient (Google sign-in is not rebuilt). It answers for
 * the one account of standin.GoogleAccounts: a plain request is granted at once with a fresh access
 * token; a picker request comes back as a resolution whose PendingIntent stands for Google's
 * picker. The picker's result intent carries the user's pick in "picked_file_ids" (comma
 * separated), which getAuthorizationResultFromIntent grants to the app and hands on.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import standin.GoogleAccounts;

public final class AuthorizationClient {
  /** The action of the stand-in picker's intent; its extra "scopes" lists what was asked for. */
  public static final String PICKER = "standin.google.PICKER";

  final Context context;

  AuthorizationClient(Context context) { this.context = context; }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    String account = GoogleAccounts.account();
    // 4 is Google's SIGN_IN_REQUIRED.
    if (account == null) return Task.failed(new ApiException(4, "no Google account on this phone"));
    ArrayList<String> scopes = new ArrayList<>();
    for (Scope scope : request.scopes) scopes.add(scope.getScopeUri());
    if ("true".equals(request.resources.get(AuthorizationRequest.ResourceParameter.PICKER_OAUTH_TRIGGER))) {
      Intent picker = new Intent(PICKER).setPackage(context.getPackageName()).putStringArrayListExtra("scopes", scopes);
      return Task.done(new AuthorizationResult(null, scopes, null,
          PendingIntent.getActivity(context, 0, picker, PendingIntent.FLAG_IMMUTABLE)));
    }
    return Task.done(new AuthorizationResult(GoogleAccounts.issue(account), scopes, null, null));
  }

  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    String account = GoogleAccounts.account();
    // 8 is Google's INTERNAL_ERROR.
    if (account == null || data.getStringArrayListExtra("scopes") == null) throw new ApiException(8, "not a picker result");
    String picked = data.getStringExtra("picked_file_ids");
    Bundle params = new Bundle();
    if (picked != null) {
      for (String id : picked.split(",")) GoogleAccounts.grant(account, id);
      params.putString("picked_file_ids", picked);
    }
    return new AuthorizationResult(GoogleAccounts.issue(account), data.getStringArrayListExtra("scopes"), params, null);
  }

  public Task<Void> clearToken(ClearTokenRequest request) {
    GoogleAccounts.end(request.token);
    return Task.done(null);
  }

  public Task<Void> revokeAccess(RevokeAccessRequest request) {
    GoogleAccounts.revoke(request.account.name);
    return Task.done(null);
  }
}
