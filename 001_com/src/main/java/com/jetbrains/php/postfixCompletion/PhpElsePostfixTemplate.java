/*
 * Supplies the PHP "else" postfix template, which reuses the platform's else-expression base with
 * the topmost expression. The wrapping is done by the PHP if-surrounder.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.ElseExpressionPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpElsePostfixTemplate extends ElseExpressionPostfixTemplateBase implements DumbAware {

  protected PhpElsePostfixTemplate() {
    super(PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost());
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    // A fresh surrounder is created on each call.
    return new PhpExpressionWithIfSurrounder();
  }
}
