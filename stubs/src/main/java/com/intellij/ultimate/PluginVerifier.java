// Stand-in for the platform's PluginVerifier: the check that a plug-in of the paid edition is a verified, licensed one.
// No licence can be had here, so it always refuses.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  /** Refuses: the plug-in is not verified as a licensed one. */
  public static void verifyUltimatePlugin() {
    throw new IllegalStateException("The plug-in is not verified as a licensed one");
  }
}
