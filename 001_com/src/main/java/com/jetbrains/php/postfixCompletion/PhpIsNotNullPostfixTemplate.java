/*
 * Wraps the topmost expression in an if statement whose condition is expr !== null. The surround
 * base adds the tail to the expression before the PHP if-surrounder builds the statement.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.SurroundPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIsNotNullPostfixTemplate extends SurroundPostfixTemplateBase implements DumbAware {

  public PhpIsNotNullPostfixTemplate() {
    // Default key; the provider also registers a second instance under the alias "nn".
    this("notnull");
  }

  public PhpIsNotNullPostfixTemplate(String alias) {
    super(alias, "if (expr !== null)", PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost(), null);
  }

  @NotNull
  @Override
  protected String getTail() {
    // A strict comparison, so false or 0 still passes the check and only null fails.
    return "!== null";
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
