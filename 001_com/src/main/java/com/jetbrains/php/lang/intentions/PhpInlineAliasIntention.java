/*
 * Removes the alias from a PHP use import and rewrites every reference to that alias with a name
 * for the imported FQN. The caret may be on the use itself or on a reference that resolves to it.
 * The use must have an alias, must not be a trait import, and must have a scope for use operators.
 * invoke collects the alias references first. processImport then either rebuilds the import
 * without its alias or deletes it. Finally each reference is replaced with the name that
 * createQualifiedName builds for the scope.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.rename.PhpUseWithAliasRenameProcessor;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInlineAliasIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpInlineAliasIntention() {
    super(PsiElement.class);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpUse alias = findAlias(element);
    if (alias == null) return;
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return;

    // The references are gathered while the aliased use is still in the tree, because inlineAlias
    // replaces or deletes that use on the next line.
    Collection<PsiReference> references = PhpCodeInsightUtil.collectReferencesToAlias(alias);
    String name = inlineAlias(context.project(), alias, scope);
    references.forEach(r -> PhpReplaceWithAliasIntention.replaceReference(context.project(), r, name));
  }

  private static String inlineAlias(@NotNull Project project, @NotNull PhpUse alias, @NotNull PhpPsiElement scope) {
    String fqn = alias.getFQN();
    processImport(project, alias, scope, fqn);
    // This is called after processImport, so the name is built against the scope's imports as they
    // stand once the alias has been removed or the use deleted.
    return PhpCodeInsightUtil.createQualifiedName(scope, fqn, true, false);
  }

  private static void processImport(@NotNull Project project, @NotNull PhpUse alias, @NotNull PhpPsiElement scope, String fqn) {
    String keyword = getKeyword(alias);

    // An import of the same FQN without an alias counts only when it has the same keyword, for
    // example a function import does not match a class import.
    boolean alreadyImportedWithoutAlias = PhpCodeInsightUtil.findDeclarations(scope, fqn).stream()
      .filter(use -> StringUtil.equals(getKeyword(use), keyword))
      .anyMatch(use -> use.getAliasName() == null);
    String shortName = PhpLangUtil.toShortName(fqn);
    // Another import already using the short name makes dropping the alias a clash; the alias
    // itself is excluded through equals so it does not count against itself.
    boolean importWithSameNameExists = PhpUseWithAliasRenameProcessor.importsWithSameName(shortName, scope, keyword)
      .anyMatch(d -> !equals(d, alias));

    PhpUseList list = PhpUseImpl.getUseList(alias);
    // Without a use list the import is left untouched, but invoke still rewrites the references.
    if (list == null) return;
    boolean declarationWithSameNameExists = !PhpUseWithAliasRenameProcessor.getConflictDeclarations(list, scope, shortName).isEmpty();

    // The use is kept and rebuilt with a null alias only when no conflict of any of the three
    // kinds exists. Otherwise it is deleted, together with its list when deleteUseOrUseList
    // decides so, and the references carry whatever form createQualifiedName gives.
    if (!importWithSameNameExists && !alreadyImportedWithoutAlias && !declarationWithSameNameExists) {
      alias.replace(PhpReplaceWithAliasIntention.createUseWithAlias(project, alias, null));
    }
    else {
      PhpCodeEditUtil.deleteUseOrUseList(alias, list);
    }
  }

  /**
   * Two uses are treated as the same import when the keyword, the FQN compared as class names and
   * the alias name all match.
   */
  private static boolean equals(@NotNull PhpUse first, @NotNull PhpUse second) {
    return StringUtil.equals(getKeyword(first), getKeyword(second)) &&
           PhpLangUtil.equalsClassNames(first.getFQN(), second.getFQN()) &&
           StringUtil.equals(first.getAliasName(), second.getAliasName());
  }

  private static @NotNull String getKeyword(@NotNull PhpUse first) {
    return PhpGroupUseElement.getKeyword(first, PhpUseImpl.getUseList(first));
  }

  @Override
  protected boolean isElementApplicable(@NotNull PsiElement element, @NotNull ActionContext context) {
    if(!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return false;
    PhpUse useWithAlias = findAlias(element);
    // Only aliased, non-trait imports qualify, so a plain `use A\B;` is never offered.
    return useWithAlias != null && useWithAlias.getAliasName() != null && !useWithAlias.isTraitImport();
  }

  @Nullable
  private static PhpUse findAlias(@Nullable PsiElement element) {
    if (element == null) return null;
    // A use enclosing the caret wins, and the search stops at the enclosing Statement.
    PhpUse use = PhpPsiUtil.getParentByCondition(element, false, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
    if (use != null) return use;
    PsiReference reference = getReference(element);
    // Otherwise the reference under the caret is resolved to its target, which yields the alias
    // use when the reference names it.
    return reference != null ? PhpTargetElementEvaluator.getElementByReference(reference) : null;
  }

  @Nullable
  private static PsiReference getReference(@NotNull PsiElement element) {
    PsiElement namespaceReference = PhpPsiUtil.getParentOfClass(element, PhpNamespaceReference.class);
    PsiReference firstNamespaceReference = namespaceReference != null ?
                                           ArrayUtil.getFirstElement(namespaceReference.getReferences()) : null;

    // The namespace reference's first reference is used only when the caret element spans exactly
    // that reference's range, that is, the caret sits on that segment.
    if (firstNamespaceReference != null && element.getTextRangeInParent().equals(firstNamespaceReference.getRangeInElement())) {
      return firstNamespaceReference;
    }

    // As a fallback, the nearest ancestor that is itself a PsiReference is used, without crossing
    // the enclosing statement.
    return PhpPsiUtil.getParentByCondition(element, false, e -> e instanceof PsiReference, Statement.INSTANCEOF);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return getTitle();
  }

  public static @IntentionName @Nls String getTitle() {
    return PhpBundle.message("intention.inline.alias");
  }
}
