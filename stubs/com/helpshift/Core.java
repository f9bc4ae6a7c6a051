// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift;

import android.app.Application;
import com.helpshift.exceptions.InstallException;

/**
 * install throws InstallException unless init has first stored a non-null provider, or when the
 * key, domain or app id is blank.
 */
public final class Core {
  private static ApiProvider apiProvider;

  private Core() {
  }

  public static void init(ApiProvider provider) {
    apiProvider = provider;
  }

  /** Checks the credentials are there; the support service itself is not reached. */
  public static void install(Application application, String apiKey, String domain, String appId, InstallConfig config) throws InstallException {
    if (apiProvider == null) throw new InstallException("Core.init must be called before Core.install");
    if (isBlank(apiKey) || isBlank(domain) || isBlank(appId)) throw new InstallException("Helpshift api key, domain and app id are required");
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public interface ApiProvider {
  }
}
