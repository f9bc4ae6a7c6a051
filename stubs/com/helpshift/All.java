// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift;

/**
 * A single instance to hand to Core.init.
 */
public final class All implements Core.ApiProvider {
  private static final All INSTANCE = new All();

  private All() {
  }

  public static All getInstance() {
    return INSTANCE;
  }
}
