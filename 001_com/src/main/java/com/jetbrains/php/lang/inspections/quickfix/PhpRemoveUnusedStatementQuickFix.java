/*
 * Quick fix that removes an unused declaration. When a field or constant is the only entry in its
 * declaration, the removal widens to the whole declaration statement. getElementToRemove picks
 * that target, falling back to the nearest ancestor that matches the inherited condition. applyFix
 * takes the elements chosen by the inherited getElementsToRemove and switches to writable copies
 * through the updater. It removes each one, using a comma delivery for fields and constants, then
 * updates any doc comment the element carried.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveUnusedStatementQuickFix extends PhpRemoveStatementQuickFix {

  public PhpRemoveUnusedStatementQuickFix(@NotNull String name,
                                          @NotNull Condition<PsiElement> condition,
                                          @Nullable IElementType delivery) {
    super(name, condition, delivery);
  }

  @Override
  protected @Nullable PsiElement getElementToRemove(@Nullable PsiElement element) {
    PhpNamedElement fieldDeclaration = PhpPsiUtil.getParentOfClass(element, PhpNamedElement.class);
    PsiElement extraElement = getExtraElementToRemove(fieldDeclaration);

    // For `const A = 1, B = 2;`, removing A finds sibling B, so no extra element is returned and
    // the condition-based ancestor is removed. For `const A = 1;` the parent statement is removed
    // instead.
    return extraElement != null ? extraElement : PhpPsiUtil.getParentByCondition(element, false, condition);
  }

  protected @Nullable PsiElement getExtraElementToRemove(@Nullable PhpNamedElement element) {
    // Only a field or constant with no sibling of the same kind widens to its parent. Any other
    // named element, or null, gives null.
    if (element instanceof Field && !hasAnySiblingByCondition(element, Field.INSTANCEOF) ||
        element instanceof Constant && !hasAnySiblingByCondition(element, Constant.INSTANCEOF)) {
      return element.getParent();
    }
    return null;
  }

  private static boolean hasAnySiblingByCondition(@NotNull PsiElement element, @NotNull Condition<PsiElement> condition) {
    // Looks both before and after the element, so a lone entry is detected whatever its position.
    return PhpPsiUtil.getPrevSiblingByCondition(element, condition) != null || PhpPsiUtil.getNextSiblingByCondition(element, condition) != null;
  }

  @Override
  protected void applyFix(@NotNull Project project,
                          @NotNull PsiElement element,
                          @NotNull ModPsiUpdater updater) {
    List<PsiElement> conditionElements = getElementsToRemove(element);
    if (conditionElements == null) {
      return;
    }
    // Edits must go to the updater's writable copies, not to the originals the elements were found
    // on.
    List<PsiElement> writableElementToRemove =
      ContainerUtil.map(conditionElements, conditionElement -> updater.getWritable(conditionElement));

    for (PsiElement psiElement : writableElementToRemove) {
      // The doc comment is read before removal, while the element is still intact, and handed to
      // updatePhpDoc afterwards.
      PhpDocComment comment = psiElement instanceof PhpNamedElement namedElement ? namedElement.getDocComment() : null;
      // Fields and constants can share a comma-separated declaration, so the comma token type is
      // passed as the delivery. A widened parent statement is neither a field nor a constant, so
      // it gets null.
      PhpCodeEditUtil.removeStatementWithDelivery(psiElement, psiElement instanceof Field || psiElement instanceof Constant ? PhpTokenTypes.opCOMMA : null);
      if (comment != null) {
        updatePhpDoc(comment);
      }
    }
  }
}
