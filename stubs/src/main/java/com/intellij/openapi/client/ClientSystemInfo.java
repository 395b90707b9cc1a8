// Stand-in for the platform's ClientSystemInfo: the operating system of the machine the user works on (this one).
package com.intellij.openapi.client;

public final class ClientSystemInfo {
  private ClientSystemInfo() {
  }

  public static boolean isMac() {
    // This is always the operating system of this JVM, even for a remote client, unlike the
    // platform.
    return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("mac");
  }
}
