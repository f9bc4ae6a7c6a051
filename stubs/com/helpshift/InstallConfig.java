// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift;

/**
 * The builder takes no options.
 */
public final class InstallConfig {
  private InstallConfig() {
  }

  public static class Builder {
    public InstallConfig build() {
      return new InstallConfig();
    }
  }
}
