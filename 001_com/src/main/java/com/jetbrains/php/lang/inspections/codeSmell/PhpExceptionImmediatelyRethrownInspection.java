/*
 * Reports catch clauses whose body only rethrows the caught variable, like `catch (E $e) { throw
 * $e; }`. After confirming that body shape, the visitor checks that no later catch of the same try
 * has exception types related to this one, since removing the clause would then send the exception
 * to that later handler. The fix unwraps the whole try when this is its only catch and there is no
 * finally block, and otherwise deletes just this catch.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.unwrap.PhpTryUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpUnwrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExceptionImmediatelyRethrownInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpCatch(Catch phpCatch) {
        // The body must reduce to one statement; otherwise the helper gives null and the check
        // ends.
        Statement onlyStatement = PhpInvertIfIntention.getOnlyStatement(phpCatch.getStatement());
        if (onlyStatement == null) return;

        Variable exception = phpCatch.getException();
        // A catch without a variable, which PHP 8 allows, has no name to compare the thrown value
        // against.
        if (exception == null) return;

        PhpThrowExpression throwExpression = getOnlyThrowExpressionChild(onlyStatement);
        PhpExpression throwArgument = throwExpression != null ? throwExpression.getArgument() : null;
        // The throw must be the statement's only child and its argument a variable named like the
        // caught one, so `throw new E($e)` or `throw $other` is not reported.
        if (!(throwArgument instanceof Variable &&
              PhpLangUtil.equalsVariableNames(throwArgument.getName(), exception.getName())) ||
            !exceptionTypesInDifferentHierarchiesWithFollowingCatches(phpCatch)) {
          return;
        }

        // The enclosing try is needed to count its catches and look for a finally block.
        Try parentTry = PhpPsiUtil.getParentOfClass(phpCatch, Try.class);
        if (parentTry == null) return;

        // Unwrapping is offered only for a sole catch with no finally; otherwise the try must stay
        // and only this catch is removed.
        ModCommandAction fix = parentTry.getCatchClauses().length <= 1 && parentTry.getFinallyBlock() == null ?
                               new PhpUnwrapTryQuickFix(parentTry) :
                               new PhpDeleteElementQuickFix(phpCatch, PhpBundle.message("delete.catch.statement"));

        // The problem is placed on the rethrowing statement rather than on the whole catch.
        holder.problem(onlyStatement, PhpBundle.message("inspection.message.exception.immediately.rethrown")).fix(fix).register();
      }
    };
  }

  /**
   * True when no later catch exists, or when neither this catch's types nor the collected later
   * types are convertible from the other; a later catch of a related type gives false.
   */
  private static boolean exceptionTypesInDifferentHierarchiesWithFollowingCatches(Catch aCatch) {
    Catch nextCatch = aCatch;
    PhpType followingCatchesType = new PhpType();
    // Gathers the exception types of every consecutive following catch into one PhpType; the loop
    // stops at the first sibling that isn't a catch.
    while ((nextCatch = ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(nextCatch, true), Catch.class)) != null) {
      nextCatch.getExceptionTypes().forEach(followingCatchesType::add);
    }
    if (followingCatchesType.isEmpty()) return true;

    PhpType currentCatchType = new PhpType();
    aCatch.getExceptionTypes().forEach(currentCatchType::add);

    Project project = aCatch.getProject();
    // Both sets are resolved globally and then compared through the project index.
    currentCatchType = currentCatchType.global(project);
    followingCatchesType = followingCatchesType.global(project);
    PhpIndex index = PhpIndex.getInstance(project);
    return !currentCatchType.isConvertibleFrom(followingCatchesType, index) &&
           !followingCatchesType.isConvertibleFrom(currentCatchType, index);
  }

  /**
   * Null when the statement has no single PhpThrowExpression child.
   */
  private static @Nullable PhpThrowExpression getOnlyThrowExpressionChild(Statement statement) {
    return PhpPsiUtil.getOnlyPsiChild(statement, PhpThrowExpression.class);
  }

  /**
   * Bound to the try it was built with; invoking it runs PhpTryUnwrapper on that try.
   */
  private static final class PhpUnwrapTryQuickFix extends PsiUpdateModCommandAction<Try> {
    private PhpUnwrapTryQuickFix(Try aTry) {
      super(aTry);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("unwrap.try");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Try element, @NotNull ModPsiUpdater updater) {
      new PhpTryUnwrapper().unwrapElement(element, new PhpUnwrapper.Context(true));
    }
  }
}
