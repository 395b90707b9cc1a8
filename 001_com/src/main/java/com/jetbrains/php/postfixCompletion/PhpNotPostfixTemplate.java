/*
 * Registers PHP's negation template under its default key and under any given alias. Both versions
 * consider every expression at the caret offset.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.NotPostfixTemplate;
import com.intellij.openapi.project.DumbAware;

public class PhpNotPostfixTemplate extends NotPostfixTemplate implements DumbAware {

  public PhpNotPostfixTemplate() {
    super(PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorAllExpressionsWithCurrentOffset(), null);
  }

  public PhpNotPostfixTemplate(String alias) {
    // The alias serves as both name and key, so the provider's "!" instance expands when ! is
    // typed.
    super(alias, alias, "!expr", PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorAllExpressionsWithCurrentOffset());
  }
}
