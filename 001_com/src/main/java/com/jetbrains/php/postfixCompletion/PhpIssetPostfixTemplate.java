/*
 * Turns a variable, field reference or array element into the condition isset(expr) inside an if
 * statement. IS_AVAIALABLE_AS_ISSET_ARGUMENT restricts the topmost-expression selector to those
 * three element kinds, so the template is not offered for other expressions.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.SurroundPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIssetPostfixTemplate extends SurroundPostfixTemplateBase implements DumbAware {

  /**
   * Matches when the element's type is one of the three below, for example $a, $a->b or $a['k']. A
   * call such as f() fails, so isset is not offered for it.
   */
  public static final Condition<PsiElement> IS_AVAIALABLE_AS_ISSET_ARGUMENT = element -> {
    return PhpPsiUtil.isOfType(element, PhpElementTypes.FIELD_REFERENCE)
           || PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_ACCESS_EXPRESSION)
           || PhpPsiUtil.isOfType(element, PhpStubElementTypes.VARIABLE);
  };

  protected PhpIssetPostfixTemplate() {
    // The filter is passed to the selector, so only matching expressions become candidates.
    super("isset", "if (isset(expr))", PhpPostfixUtils.PHP_PSI_INFO,
          PhpPostfixUtils.selectorTopmost(IS_AVAIALABLE_AS_ISSET_ARGUMENT), null);
  }

  @NotNull
  @Override
  protected String getHead() {
    // Head and tail enclose the expression text, so $a becomes isset($a) before the surrounder
    // adds the if around it.
    return "isset(";
  }

  @NotNull
  @Override
  protected String getTail() {
    return ")";
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
