package com.jetbrains.php.config;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How much the PHP extension an element belongs to is used: a priority for ordering completion, and usage figures.
 */
public interface PhpExtensionStatisticsManager {
  /**
   * Used to order completion items by how much their extension is used.
   */
  enum Priority {
    HIGH, LOW
  }

  /** The priority of the element's extension, or null if the element is in none. */
  @Nullable
  Priority getPriority(@NotNull PhpNamedElement namedElement);

  /** The usage figures of the element's extension, or null if there are none. */
  @Nullable
  PhpExtensionUsageStatistics getUsageStatistics(@NotNull PhpNamedElement namedElement);
}
