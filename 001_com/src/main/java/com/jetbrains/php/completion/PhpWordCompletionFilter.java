/*
 * Turns off word-based completion for PHP while the IDE is in dumb mode.
 */
package com.jetbrains.php.completion;

import com.intellij.lang.DefaultWordCompletionFilter;

public final class PhpWordCompletionFilter extends DefaultWordCompletionFilter {
  @Override
  public boolean isWordCompletionInDumbModeEnabled() {
    return false;
  }
}
