/*
 * Quick fix that deletes PSI elements chosen by a subclass, removing each statement with the
 * configured delivery element type. A named element's doc comment is handled after its statement
 * is removed. applyFix, the mod-command path, swaps each element for the updater's writable copy
 * before removal. remove is a direct entry point; it first prepares the files for writing unless
 * any element is a preview element. Subclasses supply getElementsToRemove and may override
 * updatePhpDoc.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoveAllStatementsQuickFix extends PsiUpdateModCommandQuickFix {
  private final @IntentionFamilyName String name;
  /**
   * Passed unchanged to removeStatementWithDelivery for every element; may be null.
   */
  private final @Nullable IElementType delivery;

  public PhpRemoveAllStatementsQuickFix(@NotNull String name, @Nullable IElementType delivery) {
    // The family name is the localized "remove" message built around the given name, computed once
    // here.
    this.name = PhpBundle.message("intention.family.name.remove", name);
    this.delivery = delivery;
  }

  @NotNull
  @Override
  public final String getFamilyName() {
    return name;
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    List<PsiElement> conditionElements = getElementsToRemove(element);
    // A null list from the subclass means nothing is removed.
    if (conditionElements != null) {
      removeElements(ContainerUtil.map(conditionElements, updater::getWritable));
    }
  }

  public void remove(@Nullable PsiElement element) {
    List<PsiElement> conditionElements = getElementsToRemove(element);
    if (conditionElements != null) {
      // If any element belongs to a preview, write preparation is skipped; if preparation is
      // refused, nothing is removed.
      if (!ContainerUtil.exists(conditionElements, IntentionPreviewUtils::isPreviewElement) &&
          !FileModificationService.getInstance().preparePsiElementsForWrite(conditionElements)) {
        return;
      }
      removeElements(conditionElements);
    }
  }

  private void removeElements(List<PsiElement> conditionElements) {
    for (PsiElement psiElement : conditionElements) {
      // The doc comment is read before the statement is removed, so it can still be handled after
      // its owner is gone.
      PhpDocComment comment = psiElement instanceof PhpNamedElement namedElement ? namedElement.getDocComment() : null;
      PhpCodeEditUtil.removeStatementWithDelivery(psiElement, delivery);
      if (comment != null) {
        updatePhpDoc(comment);
      }
    }
  }

  protected void updatePhpDoc(@NotNull PhpDocComment comment) {
    // By default the whole doc comment is deleted; subclasses may override to keep or edit it.
    comment.delete();
  }

  protected abstract @Nullable List<PsiElement> getElementsToRemove(@Nullable PsiElement element);
}
