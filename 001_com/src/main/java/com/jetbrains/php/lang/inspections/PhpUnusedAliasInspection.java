/*
 * Flags top-level use imports of a PHP file that nothing in their scope references, plus those
 * PhpCodeInsightUtil considers unnecessary, and offers to remove them. The visitor keeps only
 * imports with a target reference and groups them by the scope each use operator applies to. For
 * each scope it walks every element, keying imports by lowercased alias or name and striking off
 * each one a reference is confirmed to point at. What remains is reported as unused.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ContributedReferenceHost;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpUnusedAliasInspection extends PhpInspection {
  /**
   * These are the element kinds whose references can point at an import. ContributedReferenceHost
   * elements get their references through the reference service rather than getReferences.
   */
  private static final Set<Class<? extends PsiElement>> REF_CLASSES = Set.of(
    FunctionReference.class,
    ConstantReference.class,
    ClassReference.class,
    PhpNamespaceReference.class,
    ContributedReferenceHost.class);
  private static final LocalQuickFix[] FIXES = {PhpRemoveStatementQuickFix.REMOVE_USE};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        Collection<PhpNamedElement> definitions = phpFile.getTopLevelDefs().values();
        // Imports with no target reference are skipped entirely.
        List<PhpUse> phpUses = StreamEx.of(definitions)
          .select(PhpUse.class).filter(u -> u.getTargetReference() != null).toList();

        Collection<PhpUse> unusedUses = filterUnused(phpUses);

        for (PhpUse use : phpUses) {
          // An unused import is reported with the unused message and never again as unnecessary,
          // so each import gets at most one problem.
          if (unusedUses.contains(use)) {
            holder.registerProblem(use, PhpBundle.message("inspection.php.unused.alias.description2"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
          }
          else if (PhpCodeInsightUtil.isUnnecessary(use)) {
            holder.registerProblem(use, PhpBundle.message("inspection.php.unused.alias.description"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
          }
        }
        super.visitPhpFile(phpFile);
      }
    };
  }

  private static Collection<PhpUse> filterUnused(@NotNull Collection<PhpUse> phpUses) {
    // Each scope's imports are checked only against references inside that same scope, and the
    // per-scope results are merged into one set.
    return StreamEx.of(phpUses)
      .groupingBy((u) -> PhpCodeInsightUtil.findScopeForUseOperator(u))
      .entrySet().stream()
      .flatMap(entry -> filterUnused(entry.getKey(), entry.getValue()).stream())
      .collect(Collectors.toSet());
  }

  /**
   * From the use statements provided, this method returns the set of use statements that is not actually used in PHP file.
   *
   * @param scope Element which contains all possible usages of use statement provided
   * @param allUses Collection of all use statements that should be checked for usages
   * @return Filtered collection containing elements from {@code allUses} that doesn't has any usages
   */
  public static Set<PhpUse> filterUnused(@NotNull PsiElement scope,
                                         @NotNull Collection<PhpUse> allUses) {
    MultiMap<String, PhpUse> usesByName = new MultiMap<>();
    // Imports whose target resolves to nothing are dropped here, so this method never returns them
    // as unused.
    List<PhpUse> resolvedUses = ContainerUtil.filter(allUses,
                                                     use -> use.getTargetReference() != null &&
                                                            use.getTargetReference().multiResolve(true).length != 0);

    for (PhpUse use : resolvedUses) {
      // The alias wins over the imported name, and keys are lowercased so that matching ignores
      // case. "use A\B as Helper" is stored under "helper".
      String name = use.getAliasName() != null ? use.getAliasName() : use.getName();
      usesByName.putValue(StringUtil.toLowerCase(name), use);
    }
    // Every resolved import starts as unused, and each confirmed reference removes one.
    final Set<PhpUse> unusedUses = new HashSet<>(resolvedUses);

    PsiReferenceService referenceService = PsiReferenceService.getService();

    // PhpDoc identifiers are visited too, so an import referenced only in a doc comment still
    // counts as used.
    SyntaxTraverser.psiTraverser(scope).traverse()
      .filter(element -> ContainerUtil.exists(REF_CLASSES, type -> type.isInstance(element)) ||
                         PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER))
      .flatMap((element) -> Arrays.asList(
        !(element instanceof ContributedReferenceHost) && !PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER)
        ? element.getReferences()
        : referenceService.getContributedReferences(element)))
      .forEach((reference) -> {
        // Once every import is used the traversal still runs to the end, but each reference
        // returns at once.
        if (unusedUses.isEmpty()) return;
        String name = PhpTargetElementEvaluator.getName(reference);
        // Several imports can share one key, such as a class and a function imported under the
        // same name. Each of them is checked separately.
        Collection<PhpUse> uses = usesByName.get(StringUtil.toLowerCase(name));
        for (PhpUse use : uses) {
          if (unusedUses.contains(use)) {
            // A matching name alone is not enough; the reference must also be confirmed to target
            // this particular import.
            if (isReferenceToUse(reference, use)) {
              unusedUses.remove(use);
            }
          }
        }
      });
    return unusedUses;
  }

  private static boolean isReferenceToUse(PsiReference reference, PhpUse use) {
    String aliasedName = use.getAliasName() != null ? use.getAliasName() : use.getName();
    // The final flag is false only for constant imports, so the alias check is run differently for
    // them.
    return PhpTargetElementEvaluator.isReferenceToUse(reference, reference.getElement(), use) &&
           PhpCodeInsightUtil.isReferenceToAlias(reference, aliasedName, !PhpUseImpl.isOfConst(use));
  }
}
