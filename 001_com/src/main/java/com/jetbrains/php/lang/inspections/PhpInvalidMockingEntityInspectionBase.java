/*
 * For each PHP string literal that the subclass's provider recognizes as a mocked-method
 * reference, asks the subclass for problem descriptors, resolves the reference to methods and
 * reports the first descriptor whose predicate holds for every resolved method. Subclasses supply
 * both the provider and the descriptors, and a descriptor pairs a message with a method predicate
 * and can add quick fixes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Base inspection that reports string literals referring to mocked methods which cannot be mocked.
 */
public abstract class PhpInvalidMockingEntityInspectionBase<T extends PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference> extends PhpInspection {

  /**
   * Supplies the provider that maps a string literal to a mocked-method reference; the visitor
   * treats a null result as "not a mock reference" and ignores the literal.
   */
  protected abstract PhpUnitMockMethodReferenceContributor.PhpMockMethodReferenceProvider<T> getReferenceProvider();

  /**
   * Descriptors are tried in the collection's iteration order, and an empty collection ends the
   * check before the reference is resolved.
   */
  protected abstract Collection<PhpMockProblemDescriptor> getInvalidForMockingMethodsDescriptors(T mockedReference);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        final T mockedReference = getReferenceProvider().getMockReference(expression);
        if (mockedReference != null) {
          final Collection<PhpMockProblemDescriptor> descriptors = getInvalidForMockingMethodsDescriptors(mockedReference);
          if (!descriptors.isEmpty()) {
            // Only resolve results that are Method elements are kept, so a reference that resolves
            // to nothing or to other elements gives an empty set and is never reported.
            final Set<Method> resolvedMockedMethods = StreamEx.of(mockedReference.multiResolve(false))
              .map(ResolveResult::getElement)
              .select(Method.class)
              .collect(Collectors.toSet());

            if (!resolvedMockedMethods.isEmpty()) {
              for (PhpMockProblemDescriptor descriptor : descriptors) {
                // allMatch means every resolved candidate must satisfy the predicate, so one
                // acceptable overload prevents the report; the return keeps it to at most one
                // problem per literal, from the first matching descriptor.
                if (resolvedMockedMethods.stream().allMatch(descriptor.getMethodPredicate())) {
                  holder.registerProblem(expression, descriptor.getMessage(), descriptor.getFixes());
                  return;
                }
              }
            }
          }
        }
      }
    };
  }


  public static class PhpMockProblemDescriptor {
    protected final @Nls String myMessage;
    protected final Predicate<Method> myMethodPredicate;

    public PhpMockProblemDescriptor(@Nls String message, Predicate<Method> predicate) {
      myMessage = message;
      myMethodPredicate = predicate;
    }

    public @Nls String getMessage() { return myMessage; }

    public Predicate<Method> getMethodPredicate() {
      return myMethodPredicate;
    }

    /**
     * Default offers no quick fixes; subclasses override this to attach some.
     */
    public LocalQuickFix[] getFixes() {
      return LocalQuickFix.EMPTY_ARRAY;
    }
  }

  public static class PhpMethodVisibilityMockProblemDescriptor extends PhpMockProblemDescriptor {
    public PhpMethodVisibilityMockProblemDescriptor(@Nls String visibility, Predicate<Method> predicate) {
      // The visibility text is inserted into the bundled message, while the predicate decides
      // which methods it applies to.
      super(PhpBundle.message("inspection.message.methods.cannot.be.mocked", visibility), predicate);
    }
  }
}
