package com.jetbrains.php.debug.template;

import org.jetbrains.annotations.Nullable;

/**
 * Where a template language keeps its compiled templates (the cache folder PHP runs them from), which template
 * debugging maps back to the template files.
 */
public interface PhpTemplateDebugStateService {
  /**
   * Null or empty means debugging of this language's templates is not set up.
   */
  @Nullable String getCachePath();

  void setCachePath(@Nullable String cachePath);
}
