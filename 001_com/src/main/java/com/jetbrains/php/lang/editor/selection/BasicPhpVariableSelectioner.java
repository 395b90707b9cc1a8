package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Selects a variable, and (as a subclass decides) its name without the dollar sign first.
 */
public abstract class BasicPhpVariableSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof Variable;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = super.select(e, editorText, cursorOffset, editor);
    // The subclass decides whether the name without '$' is added.
    selectVariableNameWithoutDollar(e, result);
    // The whole variable with its '$' is always added.
    result.add(e.getTextRange());
    return result;
  }

  /** Adds the range of the variable's name without its dollar sign, if wanted. */
  protected abstract void selectVariableNameWithoutDollar(PsiElement variableEl, List<TextRange> result);
}
