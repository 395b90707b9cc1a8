package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes the statement the problem is in: the nearest enclosing element that meets the condition, with the
 * delivery token (such as the comma of a list) that goes with it.
 */
public class PhpRemoveStatementQuickFix extends PhpRemoveAllStatementsQuickFix {
  /**
   * Removes an import of a "use" list.
   */
  public static final PhpRemoveStatementQuickFix REMOVE_USE = new PhpRemoveStatementQuickFix("use", PhpUse.INSTANCEOF, PhpTokenTypes.opCOMMA);

  protected final @NotNull Condition<PsiElement> condition;

  public PhpRemoveStatementQuickFix(@NotNull String name, @NotNull Condition<PsiElement> condition) {
    this(name, condition, null);
  }

  public PhpRemoveStatementQuickFix(@NotNull String name, @NotNull Condition<PsiElement> condition, @Nullable IElementType delivery) {
    super(name, delivery);
    this.condition = condition;
  }

  protected @Nullable PsiElement getElementToRemove(@Nullable PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, false, condition);
  }

  @Override
  protected @Nullable List<PsiElement> getElementsToRemove(@Nullable PsiElement element) {
    PsiElement elementToRemove = getElementToRemove(element);
    // Null, not an empty list, when no enclosing element meets the condition.
    return elementToRemove != null ? List.of(elementToRemove) : null;
  }
}
