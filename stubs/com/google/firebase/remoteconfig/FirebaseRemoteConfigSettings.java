// Stand-in for Firebase Remote Config (not served; no server here).
package com.google.firebase.remoteconfig;

/**
 * The builder ignores developer mode, and the settings carry nothing.
 */
public class FirebaseRemoteConfigSettings {
  private FirebaseRemoteConfigSettings() {
  }

  public static class Builder {
    public Builder setDeveloperModeEnabled(boolean enabled) {
      return this;
    }

    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings();
    }
  }
}
