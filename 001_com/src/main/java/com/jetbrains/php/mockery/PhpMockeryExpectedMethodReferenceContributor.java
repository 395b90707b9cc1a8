/*
 * Adds method-name references to string literals passed to Mockery calls, so that the names in
 * expectations such as allows, expects and the should* family link to methods of the mocked class.
 * The contributor registers a single provider for three PSI positions of a string literal under a
 * method call. For each match, the provider decides whether the call is a Mockery expectation and,
 * if so, builds a reference. That reference resolves the name against the type returned by
 * PhpMockeryTypeInferenceUtil rather than against the mock object's own type.
 */
package com.jetbrains.php.mockery;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpDeprecationInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public final class PhpMockeryExpectedMethodReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    final PsiReferenceProvider provider = new PhpMockeryExpectedMethodReferenceProvider();

    // Direct argument case: the literal's grandparent is the method call itself.
    registrar.registerReferenceProvider(
      psiElement(StringLiteralExpression.class).withSuperParent(2, psiElement(MethodReference.class)),
      provider);

    // Method names given as array keys or array values of a method call argument
    registrar.registerReferenceProvider(
      psiElement(StringLiteralExpression.class).withParent(psiElement(PhpElementTypes.ARRAY_KEY).withSuperParent(4, psiElement(MethodReference.class))),
      provider
    );
    // The value pattern climbs three levels from the ARRAY_VALUE element to the call, one fewer
    // than the key pattern does from ARRAY_KEY.
    registrar.registerReferenceProvider(
      psiElement(StringLiteralExpression.class).withParent(psiElement(PhpElementTypes.ARRAY_VALUE).withSuperParent(3, psiElement(MethodReference.class))),
      provider
    );
  }

  /**
   * Reuses the PHPUnit mocked-method reference and overrides only how the target class type is
   * obtained from the receiver's type.
   */
  public static class PhpMockeryExpectedMethodReference extends PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference {
    private PhpMockeryExpectedMethodReference(final PhpType classReferenceType, final PhpExpression classReference, final @NotNull PsiElement methodNameRef) {
      super(methodNameRef, classReferenceType, classReference);
    }

    @Override
    protected PhpType getMockedType(final PhpType classReferenceType) {
      return PhpMockeryTypeInferenceUtil.getMockedType(classReferenceType);
    }
  }

  public static class PhpMockeryExpectedMethodReferenceProvider extends PhpUnitMockMethodReferenceContributor.PhpMockMethodReferenceProvider<PhpMockeryExpectedMethodReference> {
    @Override
    protected @Nullable PhpMockeryExpectedMethodReference getTargetMockReference(final @NotNull MethodReference methodReference, final @NotNull StringLiteralExpression target) {
      final String methodName = methodReference.getName();
      if (PhpLangUtil.equalsMethodNames(methodName, "allows") || PhpLangUtil.equalsMethodNames(methodName, "expects")) {
        final PhpExpression classReference = methodReference.getClassReference();
        if (classReference != null && PhpType.intersectsGlobal(methodReference.getProject(), PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE, methodReference.getType())) {
          final PhpType classRefType = PhpType.global(classReference);
          return new PhpMockeryExpectedMethodReference(classRefType, classReference, target);
        }
      }
      else if (methodName != null && StringUtil.startsWith(methodName, "should") && !"shouldAllowMockingMethod".equals(methodName) && resolveToMockeryMethodParameter(methodReference, target)) {
        final PhpExpression classReference = methodReference.getClassReference();
        if (classReference != null) {
          return new PhpMockeryExpectedMethodReference(PhpType.global(classReference), classReference, target);
        }
      }
      return null;
    }

    /**
     * Requires every resolved declaration to live in the Mockery namespace; an unresolved call
     * yields false. For each declaration, it maps the literal's argument index to a parameter via
     * resolveParameter, and all of them must map to a parameter whose name starts with "method".
     */
    private static boolean resolveToMockeryMethodParameter(final MethodReference reference, final StringLiteralExpression target) {
      final Collection<Function> functions = reference.multiResolveStrict(Function.class);
      if (!functions.isEmpty() && ContainerUtil.all(functions, f -> PhpMockeryTypeInferenceUtil.isMockeryNamespace(f.getNamespaceName()))) {
        final List<List<Parameter>> parameters = ContainerUtil.map(functions, f -> Arrays.asList(f.getParameters()));
        final int index = PhpCodeInsightUtil.getParameterIndex(target);
        // A negative index means the literal's argument position could not be determined, so no
        // parameter can be matched.
        if (index < 0) {
          return false;
        }

        final List<PsiElement> arguments = Arrays.asList(reference.getParameters());

        return !parameters.isEmpty() && ContainerUtil.all(parameters, p -> {
          Parameter parameter = PhpDeprecationInspection.resolveParameter(arguments, p, index);
          return parameter != null && StringUtil.startsWith(parameter.getName(), "method");
        });
      }
      return false;
    }
  }
}
