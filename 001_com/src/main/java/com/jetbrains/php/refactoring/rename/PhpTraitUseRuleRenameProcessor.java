/*
 * Handles renaming of the fake renameable element that stands for a trait use rule. Each operation
 * is redirected to the parent PhpTraitUseRule. Renaming is refused when that rule has no name
 * node. Both the rename and the reference search run on the parent, so usages of the rule itself
 * are found and updated.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTraitUseRuleRenameProcessor extends PhpRenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement;
  }

  @Nullable
  @Override
  public PsiElement substituteElementToRename(@NotNull PsiElement element, @Nullable Editor editor) {
    // The parent is cast to PhpTraitUseRule. A rule with no name node has nothing to rename, so
    // null is returned and no element is substituted.
    if (element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement &&
        ((PhpTraitUseRule)element.getParent()).getNameNode() == null) {
      return null;
    }

    return super.substituteElementToRename(element, editor);
  }

  @Override
  public void renameElement(@NotNull PsiElement element,
                            @NotNull String newName,
                            UsageInfo @NotNull [] usages,
                            @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
    // The parent rule is renamed, not the fake element passed in.
    super.renameElement(element.getParent(), newName, usages, listener);
  }

  @Override
  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element,
                                                          @NotNull SearchScope searchScope,
                                                          boolean searchInCommentsAndStrings) {
    // References are searched for the parent rule. The searchInCommentsAndStrings flag is not used
    // here.
    return ReferencesSearch.search(element.getParent(), searchScope).findAll();
  }
}
