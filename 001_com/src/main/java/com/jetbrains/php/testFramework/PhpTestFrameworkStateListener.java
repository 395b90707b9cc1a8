package com.jetbrains.php.testFramework;

/**
 * Told when the stored test framework configurations have changed.
 */
public interface PhpTestFrameworkStateListener {
  /**
   * Called after the stored configurations change, with no details of what changed.
   */
  void onSettingsUpdate();
}
