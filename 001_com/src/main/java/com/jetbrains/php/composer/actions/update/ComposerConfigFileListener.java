/*
 * Callbacks the Composer config and lock file tracker delivers to dependent services.
 */
package com.jetbrains.php.composer.actions.update;

public interface ComposerConfigFileListener {
  void composerConfigInitialized();

  void composerJsonChanged();

  default void composerLockChanged(boolean mayBeInDumbMode) {
  }
}
