/*
 * Wraps an expression in parentheses, choosing from every expression at the caret offset rather
 * than only the topmost one.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.ParenthesizedPostfixTemplate;
import com.intellij.openapi.project.DumbAware;

public class PhpParenPostfixTemplate extends ParenthesizedPostfixTemplate implements DumbAware {

  public PhpParenPostfixTemplate() {
    super(PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorAllExpressionsWithCurrentOffset(), null);
  }
}
