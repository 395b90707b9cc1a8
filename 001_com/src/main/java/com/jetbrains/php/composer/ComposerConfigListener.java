/*
 * Event listener whose callbacks all have empty default bodies, so an implementer overrides only
 * the Composer config changes it needs.
 */
package com.jetbrains.php.composer;

import java.util.EventListener;

import org.jetbrains.annotations.Nullable;

public interface ComposerConfigListener extends EventListener {
  default void configPathOrLibraryStatusChanged(boolean oldStatus, boolean newStatus) {
  }

  default void loadUpdateAvailabilityStatusChanged() {
  }

  default void notifyAboutMissingVendorChanged(boolean newStatus) {
  }

  default void configContentChanged(final boolean composerRequiresPhp) {
  }

  /**
   * Either path may be null, so implementers must handle both.
   */
  default void configPathChanged(@Nullable final String oldPath, @Nullable final String newPath, final boolean isWellConfigured) {
  }
}
