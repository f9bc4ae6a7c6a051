// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift.exceptions;

/**
 * A checked exception with a message only.
 */
public class InstallException extends Exception {
  public InstallException(String message) {
    super(message);
  }
}
