/*
 * Reports assertTrue calls whose first argument has a definite type that shares nothing with bool,
 * and offers a fix that casts the argument to bool. It overrides declareProblemType, so the base
 * argument-count and optional-parameter checks do not run. Its empty specialized-name set lets the
 * base visitor run whenever some Assert class has any own method.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitAssertTrueWithIncompatibleTypeArgumentInspection extends PhpUnitAssertInspectionBase {
  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return assertType == AssertType.ASSERT_TRUE;
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return Collections.emptyList();
  }

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder,
                                    @NotNull AssertType assertType) {
    PsiElement firstArgument = methodReference.getParameter(0);
    if (firstArgument == null) return;
    // The argument's type is made global in the project before it is tested for ambiguity and
    // overlap with bool.
    PhpType type = new PhpType().add(firstArgument).global(holder.getProject());
    // Calls whose resolved first parameter type would refuse the argument are left out of this
    // report.
    if (!type.isAmbiguous() && !PhpType.intersects(PhpType.BOOLEAN, type) && isCompatibleByParamType(methodReference, type)) {
      PhpParamsInspection.PhpReplaceArgumentWithCastQuickFix fix =
        new PhpParamsInspection.PhpReplaceArgumentWithCastQuickFix(firstArgument, PhpType.BOOLEAN);
      holder.problem(firstArgument, PhpBundle.message("inspection.message.assert.always.will.be.false"))
        .fix(fix)
        .register();
    }
  }

  private static boolean isCompatibleByParamType(@NotNull MethodReference methodReference, PhpType type) {
    Set<PhpType> declaredTypes = methodReference.multiResolveStrict(Function.class).stream()
      .map(f -> f.getParameter(0))
      .filter(Objects::nonNull)
      .map(Parameter::getDeclaredType)
      .collect(Collectors.toSet());
    // When nothing resolves, or no resolved function has a first parameter, the parameter is taken
    // to be bool.
    if (declaredTypes.isEmpty()) {
      declaredTypes = Collections.singleton(PhpType.BOOLEAN);
    }
    // All resolved declarations must accept the argument type, so a single declaration that
    // refuses it suppresses the warning.
    return ContainerUtil.all(declaredTypes,
                             declaredType -> declaredType.isConvertibleFrom(type, PhpIndex.getInstance(methodReference.getProject())));
  }
}
