/*
 * Splits a braced group use statement into one use statement per declaration, so that `use A\{B, C
 * as D};` becomes separate imports of B and C (the latter keeping alias D) under the A prefix.
 * getPresentation offers the intention only for a non-trait use list that has a braces child and a
 * namespace reference. invoke locates the same use list and delegates to the public static
 * splitUseList. splitUseList builds the new statements, sorts them with the file's import
 * comparator, inserts them in place of the original and then deletes it.
 */
package com.jetbrains.php.lang.intentions.groupUse;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpImportOptimizer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSplitSelectedGroupUseStatementIntention extends PhpConvertUseIntentionBase {
  @Override
  protected @Nullable Presentation getPresentation(final @NotNull ActionContext context, final @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return null;
    final PhpUseList useList = PhpUseImpl.getUseList(element);
    if (useList != null &&
        !useList.isTraitImport() &&
        PhpPsiUtil.getChildOfType(useList, PhpElementTypes.USE_BRACES) != null) {
      return null != useList.getNamespaceReference() ?
             Presentation.of(getFamilyName()) : null;
    }
    return null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    final PhpUseList useList = PhpUseImpl.getUseList(element);
    // getPresentation only offers the intention when a use list is found, so a null here means
    // invoke ran without that check.
    assert null != useList;

    splitUseList(context.project(), useList);
  }

  public static void splitUseList(final @NotNull Project project, final PhpUseList useList) {
    final PsiElement useListParent = useList.getParent();
    assert null != useListParent;
    final PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
    // Each declaration's reference text is joined onto this prefix to form a full name; without a
    // namespace reference the prefix is empty and the reference text is used as it stands.
    final String basis = null == namespaceReference ? "" : PhpLangUtil.toFQN(namespaceReference.getFullName());

    final List<PhpUseList> uses = new SmartList<>();
    for (final PhpUse use : useList.getDeclarations()) {
      if (!useList.isTraitImport()) {
        // The keyword is looked up per declaration, so each split statement keeps its own kind
        // from the group.
        final String keyword = PhpGroupUseElement.getKeyword(use, useList);
        final String fqn = PhpLangUtil.concat(basis, PhpUseImpl.getReferenceText(use));
        final String alias = use.getAliasName();
        uses.add(PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias));
      }
      else {
        // Trait imports have no namespace prefix to join, so only the bare reference text is used.
        uses.add(PhpPsiElementFactory.createTraitClassImport(project, PhpUseImpl.getReferenceText(use)));
      }
    }

    // Ordering by the optimizer's comparator places the new statements in the order an import
    // optimization would give them; the comparator is fetched again on every comparison.
    ContainerUtil.sort(uses, (it1, it2) ->
      PhpImportOptimizer.getComparator(
        useList.getContainingFile())
                        .compare(PhpAliasImporter.getGroupUseElement(it1),
                                 PhpAliasImporter.getGroupUseElement(it2)));
    // Each statement is added directly before the original, which stays in place as the anchor, so
    // the sorted order carries over; the original may only be deleted afterwards.
    uses.forEach(it -> useListParent.addBefore(it, useList));
    useList.delete();
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("split.selected.group.use.statement");
  }
}
