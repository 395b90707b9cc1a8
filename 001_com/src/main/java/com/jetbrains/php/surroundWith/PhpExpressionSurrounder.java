/*
 * Adapts the platform Surrounder to a single expression. The element-array check passes only a
 * one-element selection that is a PhpExpression and that also passes the subclass's own check.
 * surroundElements then hands that element to surroundExpression and returns the range it gives
 * back.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Surrounds one selected PHP expression; the subclass says where it applies and builds the code around it.
 */
public abstract class PhpExpressionSurrounder implements Surrounder {
  protected abstract boolean isApplicable(@NotNull PhpExpression expression);

  @NotNull
  protected abstract TextRange surroundExpression(@NotNull Project project, @NotNull Editor editor, @NotNull PhpExpression expression);

  @Override
  public boolean isApplicable(PsiElement @NotNull [] elements) {
    return elements.length == 1 && elements[0] instanceof PhpExpression expression && isApplicable(expression);
  }

  @Override
  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement @NotNull [] elements) {
    // The cast depends on isApplicable having accepted the selection first; if any other element
    // type arrived here, it would throw ClassCastException.
    return surroundExpression(project, editor, (PhpExpression)elements[0]);
  }
}
