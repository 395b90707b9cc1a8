/*
 * Flags assertContains and assertNotContains calls whose needle and haystack both have string type
 * and suggests the dedicated string assertions instead. The type check in declareProblemType runs
 * first and delegates to the base class only when it passes. The remaining overrides supply the
 * acceptable argument count, the one optional argument (ignore-case) that may carry a non-default
 * value and its position, and the quick fix that fits each set of non-default arguments. When only
 * ignore-case is set the fix targets the IgnoringCase variant; any other non-empty combination
 * yields no fix.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitDropOptionalParametersQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertContainsInspection extends PhpUnitAssertInspectionBase {
  private static final Set<String> SPECIALIZED_ASSERT_METHOD_NAMES = Set
    .of("assertStringContainsString", "assertStringNotContainsString", "assertStringContainsStringIgnoringCase", "assertStringNotContainsStringIgnoringCase");

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType at) {
    return (at == AssertType.ASSERT_CONTAINS || at == AssertType.ASSERT_NOT_CONTAINS);
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_METHOD_NAMES;
  }

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder, @NotNull AssertType assertType) {
    var needle = ObjectUtils.tryCast(PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0), PhpTypedElement.class);
    var haystack = ObjectUtils.tryCast(PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 1), PhpTypedElement.class);
    // tryCast yields null for arguments that are not typed elements, so a missing or untyped
    // needle or haystack ends the check; both must be string-typed for the base check to run.
    if (needle != null && haystack != null && isString(needle) && isString(haystack)) {
      super.declareProblemType(methodReference, holder, assertType);
    }
  }

  private static boolean isString(PhpTypedElement element) {
    return PhpType.globalTypeEquals(element, PhpType.STRING);
  }

  @Override
  protected boolean suitableNumberOfParameters(PsiElement[] parameters) {
    // Any call with at least one argument is accepted.
    return parameters.length > 0;
  }

  @Override
  protected @NotNull Stream<AssertParameter> possibleNonDefaultParameters() {
    return StreamEx.of(AssertParameter.IGNORE_CASE);
  }

  @Override
  protected int getParameterIndex(AssertParameter nonDefaultParameter) {
    // The argument position is the enum ordinal, so reordering the AssertParameter constants
    // changes which argument is inspected.
    return nonDefaultParameter.ordinal();
  }

  @Override
  protected @Nullable LocalQuickFix getAssertEqualsQuickFix(@NotNull Set<AssertParameter> nonDefaultParametersSet,
                                                            @NotNull AssertType assertType) {
    var newMethodName = addStringPartsToName(assertType.toString());
    // No optional argument is set: drop the optional ones and rename, for example
    // assertNotContains to assertStringNotContainsString.
    if (nonDefaultParametersSet.isEmpty()) {
      return new PhpUnitDropOptionalParametersQuickFix(
        newMethodName,
        PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", newMethodName));
    }
    else if (ContainerUtil.getOnlyItem(nonDefaultParametersSet) == AssertParameter.IGNORE_CASE) {
      return new PhpUnitReplaceAssertMethodReferenceQuickFix(newMethodName + AssertParameter.IGNORE_CASE.getMethodNameSuffix(), 3);
    }

    return null;
  }

  private static String addStringPartsToName(String methodName) {
    // Only the negation is read from the original name: a name starting with assertNot maps to the
    // Not form, and every other name maps to the positive form.
    return methodName.startsWith("assertNot") ? "assertStringNotContainsString" : "assertStringContainsString";
  }
}
