/*
 * Reports assertEquals calls whose first argument is the literal true or false and offers to
 * rewrite them as assertTrue or assertFalse on the remaining arguments. It fills in the hooks of
 * PhpUnitAssertInspectionBase: only ASSERT_EQUALS is supported, both target names are the
 * specialized methods, and declareProblemType picks one of two shared quick-fix instances from the
 * value of the first argument.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertEqualsCanBeReplacedWithAssertTrueOrFalseInspection extends PhpUnitAssertInspectionBase {
  private static final String ASSERT_TRUE_METHOD_NAME = "assertTrue";
  private static final String ASSERT_FALSE_METHOD_NAME = "assertFalse";

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType at) {
    return at == AssertType.ASSERT_EQUALS;
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return List.of(ASSERT_TRUE_METHOD_NAME, ASSERT_FALSE_METHOD_NAME);
  }

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder, @NotNull AssertType assertType) {
    PsiElement firstArg = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0);
    // Only the argument bound to the first parameter is tested, so a boolean in second position,
    // as in assertEquals($x, true), is not reported.
    if (PhpLangUtil.isTrue(firstArg)) {
      registerProblem(holder, methodReference,
                      PhpBundle.message("inspection.message.can.be.replaced.with.assert.true"),
                      PhpUnitReplaceWithAssertQuickFix.ASSERT_TRUE_INSTANCE);
    }
    else if (PhpLangUtil.isFalse(firstArg)) {
      registerProblem(holder, methodReference,
                      PhpBundle.message("inspection.message.can.be.replaced.with.assert.false"),
                      PhpUnitReplaceWithAssertQuickFix.ASSERT_FALSE_INSTANCE);
    }
  }

  private static class PhpUnitReplaceWithAssertQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    /**
     * One shared instance per target name, reused for every problem registered.
     */
    private static final PhpUnitReplaceWithAssertQuickFix ASSERT_TRUE_INSTANCE = new PhpUnitReplaceWithAssertQuickFix(ASSERT_TRUE_METHOD_NAME);
    private static final PhpUnitReplaceWithAssertQuickFix ASSERT_FALSE_INSTANCE = new PhpUnitReplaceWithAssertQuickFix(ASSERT_FALSE_METHOD_NAME);

    private PhpUnitReplaceWithAssertQuickFix(@NotNull String name) {
      super(name, 0);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
      // Drops the boolean and keeps every following argument in order, so assertEquals(true, $x,
      // 'msg') yields ($x, 'msg') for assertTrue; with a single argument the new list is empty.
      return parameters.length > 1 ? Arrays.copyOfRange(parameters, 1, parameters.length) : PsiElement.EMPTY_ARRAY;
    }
  }
}
