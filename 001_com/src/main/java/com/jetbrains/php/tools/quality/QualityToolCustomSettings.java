package com.jetbrains.php.tools.quality;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * A tool's own part of its configuration form (such as the path of a second executable), with its own validation.
 */
public abstract class QualityToolCustomSettings implements Configurable {
  /** Whether the part is valid, with the text to show. */
  public abstract @NotNull Pair<Boolean, String> validate();
}
