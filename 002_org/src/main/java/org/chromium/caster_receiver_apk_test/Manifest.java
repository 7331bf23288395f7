/*
 * Holds the sandbox permission name as a string constant.
 */
package org.chromium.caster_receiver_apk_test;

public final class Manifest {
  public static final class permission {
    public static final String SANDBOX="org.chromium.content_shell.permission.SANDBOX";
  }
}
