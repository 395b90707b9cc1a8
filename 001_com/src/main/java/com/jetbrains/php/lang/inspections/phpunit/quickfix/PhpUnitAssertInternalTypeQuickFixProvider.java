/*
 * Offers a quick fix for calls to PHPUnit's deprecated assertInternalType and
 * assertNotInternalType. createFixes picks the assertIs or assertIsNot prefix from the deprecated
 * element's fully qualified name and requires the reference to sit inside a test class. It builds
 * a fix only when the call has two or three arguments and the first is a string literal naming a
 * known type. The fix reuses the rename-and-truncate logic of
 * PhpUnitReplaceAssertMethodReferenceQuickFix, finds the name token among the reference's
 * children, and drops the leading type argument.
 */
package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.PhpDeprecationQuickFixesProvider;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitAssertUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertInternalTypeQuickFixProvider implements PhpDeprecationQuickFixesProvider {
  private static final String PHPUNIT_ASSERT_INTERNAL_TYPE_FQN = "\\PHPUnit\\Framework\\Assert.assertInternalType";
  private static final String PHPUNIT_ASSERT_NOT_INTERNAL_TYPE_FQN = "\\PHPUnit\\Framework\\Assert.assertNotInternalType";

  /**
   * Types that have an assertIs counterpart; the lookup is case-sensitive, so a literal such as
   * 'Int' or 'integer' gets no fix.
   */
  private static final Set<String> KNOWN_PHPUNIT_ASSERT_INTERNAL_TYPES = Set.of("array", "bool", "callable", "float", "int", "iterable",
                                                                                "numeric", "object", "resource", "scalar", "string");

  @Override
  public @NotNull Collection<? extends LocalQuickFix> createFixes(final @NotNull PsiElement deprecatedReference,
                                                                  final @NotNull PhpNamedElement deprecatedElement) {
    final String deprecatedElementFQN = deprecatedElement.getFQN();
    final String methodNamePrefix;
    // The names are compared ignoring case, so a differently cased FQN still selects a prefix; any
    // other deprecated element gets an empty list.
    if (StringUtil.equalsIgnoreCase(PHPUNIT_ASSERT_INTERNAL_TYPE_FQN, deprecatedElementFQN)) {
      methodNamePrefix = "assertIs";
    }
    else if (StringUtil.equalsIgnoreCase(PHPUNIT_ASSERT_NOT_INTERNAL_TYPE_FQN, deprecatedElementFQN)) {
      methodNamePrefix = "assertIsNot";
    }
    else {
      return ContainerUtil.emptyList();
    }

    if (!PhpUnitAssertUtil.isInsideTestClass(deprecatedReference)) {
      return ContainerUtil.emptyList();
    }

    final LocalQuickFix quickFix = getAlternativeAssertMethodQuickFix(deprecatedReference, methodNamePrefix);
    return quickFix != null ? List.of(quickFix) : ContainerUtil.emptyList();
  }

  private static @Nullable LocalQuickFix getAlternativeAssertMethodQuickFix(final @NotNull PsiElement deprecatedReference,
                                                                            final @NotNull String methodNamePrefix) {
    final MethodReference methodReference = ObjectUtils.tryCast(deprecatedReference, MethodReference.class);
    if (methodReference == null) {
      return null;
    }
    final PsiElement[] parameters = methodReference.getParameters();
    final int parametersNumber = parameters.length;
    // The count is handed to the fix so that it keeps the same number of arguments before the type
    // argument is dropped.
    if (parametersNumber != 2 && parametersNumber != 3) {
      return null;
    }

    final StringLiteralExpression firstStringParameter = ObjectUtils.tryCast(parameters[0], StringLiteralExpression.class);
    if (firstStringParameter == null) {
      return null;
    }
    // getContents gives the literal's text without its quotes, so the call argument 'int' is
    // checked as int.
    final String expectedType = firstStringParameter.getContents();
    if (!KNOWN_PHPUNIT_ASSERT_INTERNAL_TYPES.contains(expectedType)) {
      return null;
    }
    // Example: assertNotInternalType('int', $x) gives the new name assertIsNotInt with
    // parametersNumber 2.
    return new PhpUnitAssertInternalTypeQuickFix(methodNamePrefix + StringUtil.capitalize(expectedType), parametersNumber);
  }

  private static final class PhpUnitAssertInternalTypeQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    private PhpUnitAssertInternalTypeQuickFix(final @NotNull String newMethodName, final int parametersNumber) {
      super(newMethodName, parametersNumber);
    }

    @Override
    protected @Nullable PsiElement getMethodIdentifierFromProblemDescriptor(final @NotNull PsiElement startElement) {
      // Searches the start element's children for the name token instead of requiring the start
      // element itself to be the identifier, as the base class does.
      return PhpPsiUtil.getChildOfType(startElement, PhpTokenTypes.IDENTIFIER);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(final PsiElement @NotNull [] parameters) {
      final PsiElement[] newParametersArray = super.createNewParameters(parameters);
      if (newParametersArray == null) {
        return null;
      }
      // Drops the first kept argument, the type string: for ('int', $x, 'msg') the base keeps all
      // three and this returns ($x, 'msg').
      return Arrays.copyOfRange(newParametersArray, 1, newParametersArray.length);
    }
  }
}
