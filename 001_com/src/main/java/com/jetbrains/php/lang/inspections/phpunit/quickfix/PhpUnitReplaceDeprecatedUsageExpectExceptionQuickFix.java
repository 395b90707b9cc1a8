/*
 * Quick fix that renames a deprecated PHPUnit exception-expectation call to a given method,
 * empties its argument list, and removes the matching import if it becomes unused. The class FQN
 * is read from the original argument before any edit, because the argument is gone afterwards. The
 * import cleanup then starts from the newly inserted identifier.
 */
package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpUnusedAliasInspection;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitDeprecatedExpectExceptionInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnitReplaceDeprecatedUsageExpectExceptionQuickFix extends PsiUpdateModCommandQuickFix {
  private final String myNewMethodName;

  public PhpUnitReplaceDeprecatedUsageExpectExceptionQuickFix(final @NotNull String newMethodName) {
    myNewMethodName = newMethodName;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", myNewMethodName);
  }

  protected void applyFix(final @NotNull Project project, final @NotNull PsiElement methodIdentifier, final @NotNull ModPsiUpdater updater) {
    // The fix runs on the method name token, and its enclosing MethodReference supplies the
    // argument list.
    final MethodReference reference = PhpPsiUtil.getParentOfClass(methodIdentifier, MethodReference.class);
    if (reference == null) {
      return;
    }

    final ParameterList parametersList = reference.getParameterList();
    if (parametersList == null) {
      return;
    }

    // Must be read before the arguments are replaced; if it is null, the whole fix is skipped,
    // including the rename.
    final String removedParameterFqn = PhpUnitDeprecatedExpectExceptionInspection.getClassFqnOfDeprecatedParameter(reference);
    if (removedParameterFqn == null) {
      return;
    }

    // replace returns the inserted identifier, which serves as the anchor because the old token is
    // no longer in the tree.
    final PsiElement anchor = methodIdentifier.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, myNewMethodName));
    parametersList.replace(PhpPsiElementFactory.createParameterList(project, ""));
    removeUnusedStatements(removedParameterFqn, anchor);
  }

  private static void removeUnusedStatements(final @NotNull String removedParameterFqn, PsiElement anchor) {
    // Imports are searched in the scope that holds use statements for the anchor; if there is no
    // such scope, nothing is removed.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(anchor);
    if (scope == null) return;

    Collection<PhpUse> phpUses = PhpCodeInsightUtil.collectImports(scope).stream()
      .flatMap(useList -> Arrays.stream(useList.getDeclarations())).toList();
    // Deletes only imports that are unused after the edit and whose target matches the removed
    // class, compared ignoring case; other unused imports are kept.
    for (PhpUse use : PhpUnusedAliasInspection.filterUnused(scope, phpUses)) {
      if (use.getTargetReference() != null && removedParameterFqn.equalsIgnoreCase(use.getTargetReference().getFQN())) {
        PhpRemoveStatementQuickFix.REMOVE_USE.remove(use);
      }
    }
  }
}
