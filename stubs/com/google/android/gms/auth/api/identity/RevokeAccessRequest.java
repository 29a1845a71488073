/* Stand-in for Google Identity's RevokeAccessRequest. */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class RevokeAccessRequest {
  final Account account;

  RevokeAccessRequest(Account account) { this.account = account; }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    Account account;

    public Builder setAccount(Account value) { account = value; return this; }

    /**
     * Scopes are dropped here; Google's request keeps them.
     */
    public Builder setScopes(List<Scope> scopes) { return this; }

    public RevokeAccessRequest build() { return new RevokeAccessRequest(account); }
  }
}
