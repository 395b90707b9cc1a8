/*
 * Offers the "null" postfix template. It turns the topmost expression into the condition expr ===
 * null and wraps it in an if statement with the PHP if-surrounder.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.SurroundPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIsNullPostfixTemplate extends SurroundPostfixTemplateBase implements DumbAware {

  public PhpIsNullPostfixTemplate() {
    super("null", "if (expr === null)", PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost(), null);
  }

  @NotNull
  @Override
  protected String getTail() {
    // Strict comparison, so only null matches; false or 0 do not.
    return "=== null";
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
