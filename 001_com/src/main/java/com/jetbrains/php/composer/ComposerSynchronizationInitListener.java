package com.jetbrains.php.composer;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

/**
 * Told when the synchronization of the project's settings with composer.json is first set up.
 */
public interface ComposerSynchronizationInitListener extends EventListener {
  /**
   * Receives the synchronization state that was set up.
   */
  void syncInitialized(@NotNull ComposerDataService.SynchronizationState state);
}
