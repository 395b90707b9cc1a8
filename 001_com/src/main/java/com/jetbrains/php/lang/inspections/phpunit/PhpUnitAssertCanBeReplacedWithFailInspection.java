/*
 * Flags assertTrue calls whose first argument is the literal false, and assertFalse calls whose
 * first argument is the literal true, since such an assertion can only fail, and offers to rewrite
 * them as fail. The class fills in the hooks of PhpUnitAssertInspectionBase: the supported assert
 * types, the specialized method name, and the check in declareProblemType that registers the
 * problem with a shared quick-fix instance.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertCanBeReplacedWithFailInspection extends PhpUnitAssertInspectionBase {
  private static final String FAIL_METHOD_NAME = "fail";

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return assertType == AssertType.ASSERT_TRUE || assertType == AssertType.ASSERT_FALSE;
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return Collections.singleton(FAIL_METHOD_NAME);
  }

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder, @NotNull AssertType assertType) {
    PsiElement firstArg = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0);
    // && binds tighter than ||, so each literal is paired with the opposite assert;
    // assertTrue(true) or assertFalse(false) is not reported here.
    if (PhpLangUtil.isTrue(firstArg) && assertType == AssertType.ASSERT_FALSE || PhpLangUtil.isFalse(firstArg) && assertType == AssertType.ASSERT_TRUE) {
      registerProblem(holder, methodReference,
                      PhpBundle.message("inspection.message.can.be.replaced.with.fail", FAIL_METHOD_NAME),
                      PhpUnitReplaceWithFailQuickFix.INSTANCE);
    }
  }

  private static class PhpUnitReplaceWithFailQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    /**
     * A single shared instance serves every problem this inspection registers.
     */
    private static final PhpUnitReplaceWithFailQuickFix INSTANCE = new PhpUnitReplaceWithFailQuickFix();

    private PhpUnitReplaceWithFailQuickFix() {
      super(FAIL_METHOD_NAME, 0);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
      // Drops the constant first argument and keeps only the second, so assertFalse(true, 'msg')
      // gets the argument list ('msg') for fail; with one argument the new list is empty, giving
      // fail().
      return parameters.length > 1 ? new PsiElement[]{parameters[1]} : PsiElement.EMPTY_ARRAY;
    }
  }
}
