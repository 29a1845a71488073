/* Stand-in for Google Identity's ClearTokenRequest. */
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
  final String token;

  ClearTokenRequest(String token) { this.token = token; }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    String token;

    public Builder setToken(String value) { token = value; return this; }

    public ClearTokenRequest build() { return new ClearTokenRequest(token); }
  }
}
