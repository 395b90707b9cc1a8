package com.jetbrains.php.refactoring.inline;

import com.intellij.lang.Language;
import com.intellij.lang.refactoring.InlineActionHandler;
import com.jetbrains.php.lang.PhpLanguage;

/** The PHP inline refactorings (variable, constant, function): each offered for elements of PHP files. */
public abstract class PhpInlineActionHandler extends InlineActionHandler {
  @Override
  public boolean isEnabledForLanguage(Language language) {
    // Compared by identity, so only the PHP language instance matches, not languages derived from
    // it.
    return language == PhpLanguage.INSTANCE;
  }
}
