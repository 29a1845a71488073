/* Stand-in for Google Identity's AuthorizationRequest: the scopes asked for and the picker switches. */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class AuthorizationRequest {
  public enum ResourceParameter { PICKER_OAUTH_TRIGGER, PICKER_ALLOW_FOLDER_SELECTION, PICKER_MIMETYPES }

  final List<Scope> scopes;
  final Map<ResourceParameter, String> resources;

  AuthorizationRequest(List<Scope> scopes, Map<ResourceParameter, String> resources) {
    this.scopes = scopes;
    this.resources = resources;
  }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    final List<Scope> scopes = new ArrayList<>();
    final Map<ResourceParameter, String> resources = new EnumMap<>(ResourceParameter.class);

    public Builder setRequestedScopes(List<Scope> requested) { scopes.addAll(requested); return this; }

    /**
     * The prompt is dropped by this stub; Google's request carries it.
     */
    public Builder setPrompt(int prompt) { return this; }

    public Builder addResourceParameter(ResourceParameter key, String value) { resources.put(key, value); return this; }

    public AuthorizationRequest build() { return new AuthorizationRequest(scopes, resources); }
  }
}
