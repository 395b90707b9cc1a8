/*
 * Completes method names inside string literals that name methods to be mocked, for the two
 * mocked-method reference kinds handled below. First, each method of the resolved classes is
 * offered once per name, unless an invalid-mocking descriptor for that reference matches it, and
 * the offered names are recorded. Next, names from data-flow analysis of each reference's class
 * reference are added, with the recorded names passed along to that analysis.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitInvalidMockingEntityInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.mockery.PhpMockeryExpectedMethodReferenceContributor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpTestMockMethodCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    StringLiteralExpression stringLiteral = PhpPsiUtil.getParentOfClass(parameters.getPosition(), StringLiteralExpression.class);
    if (stringLiteral == null)
      return;

    // Only the literal's references of the mocked-method type are used. When there are none, both
    // passes add nothing.
    List<PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference> phpUnitMockReferences =
      ContainerUtil.filterIsInstance(stringLiteral.getReferences(), PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference.class);

    // Filled during the first pass and then read by the second pass, so the two streams must stay
    // in this order.
    Collection<String> visitedMethodNames = new HashSet<>();

    // Duplicate names are dropped before lookups are built, so when several classes or references
    // supply the same name, only the first method found is offered.
    StreamEx.of(phpUnitMockReferences)
            .flatMap(PhpTestMockMethodCompletionProvider::methodValidForMocking)
            .distinct(PhpNamedElement::getName)
            .map(PhpClassAndMethodNamesInStringLiteralCompletionProvider::createLookupElementWithoutHandler)
            .forEach(r -> {
              result.addElement(r);
              // A lookup with no named element adds nothing to the visited set.
              PhpNamedElement element = r.getNamedElement();
              if (element != null) {
                visitedMethodNames.add(element.getName());
              }
            });

    // The data-flow pass uses each reference's class reference together with the names already
    // offered.
    phpUnitMockReferences.stream()
                         .flatMap(r -> PhpCompletionContributor.getMethodsNamesFromDfa(r.getClassReference(), visitedMethodNames).stream())
                         .forEach(result::addElement);
  }

  /**
   * Methods from every class that the reference resolves to are included, filtered one by one
   * through the mocking checks.
   */
  private static @NotNull Stream<Method> methodValidForMocking(PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference ref) {
    return ref.resolveClassReference().stream()
              .flatMap(e -> e.getMethods().stream())
              .filter(m -> isValidForMocking(ref, m));
  }

  /**
   * A method is valid when none of the reference's descriptor predicates match it. With no
   * descriptors, every method is valid.
   */
  private static boolean isValidForMocking(PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference ref, Method m) {
    return !ContainerUtil.exists(getInvalidForMockingMethodsPredicates(ref), (descriptor) -> descriptor.getMethodPredicate().test(m));
  }

  /**
   * Chooses the descriptor set that matches the reference kind, PHPUnit or Mockery.
   */
  private static Collection<PhpInvalidMockingEntityInspectionBase.PhpMockProblemDescriptor> getInvalidForMockingMethodsPredicates(
    PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference reference) {

    if (reference instanceof PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference) {
      return PhpUnitInvalidMockingEntityInspection.getPhpUnitInvalidForMockingMethodsDescriptors(
        (PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference)reference);
    }
    else if (reference instanceof PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference) {
      return PhpMockeryInvalidMockingMethodInspection.getMockeryInvalidForMockingMethodsDescriptors(
        (PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference)reference);
    }
    // Any other reference kind gets no restrictions.
    return Collections.emptyList();
  }
}
