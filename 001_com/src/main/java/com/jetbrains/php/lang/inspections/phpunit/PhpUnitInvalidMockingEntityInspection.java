/*
 * Reports PHPUnit mocking calls that cannot work: creating a double of a class that is final or an
 * enum, and method lists for a mock builder that name the same method twice. The visitor forwards
 * generic PHP elements to the base inspection's visitor and adds its own checks for method
 * references. Calls whose names start with getMock or createMock, made on a test case or mock
 * builder, have their first argument resolved to classes, and each class predicate is applied to
 * them. Other calls that resolve into a mock builder have their array argument grouped by key, and
 * each group of two or more is reported. The base class gets this inspection's reference provider
 * and the private, final and static checks for mocked methods.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpDuplicateArrayKeysInspection;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitInvalidMockingEntityInspection
  extends PhpInvalidMockingEntityInspectionBase<PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference> {

  /**
   * Union of the PHPUnit test-case base type and the mock builder type. A getMock or createMock
   * call is checked only when its receiver type converts to this, so methods with the same name on
   * unrelated classes are ignored.
   */
  @NotNull
  private static final PhpType MOCK_CAPABLE_CLASS_REFERENCE =
    PhpType.from(PhpUnitUtil.PHPUNIT_TEST_CLASS_BASE_TYPE, PhpUnitMockMethodReferenceContributor.MOCK_OBJECT_BUILDER);

  /**
   * One shared provider instance, handed to the base class through getReferenceProvider.
   */
  public static final PhpUnitMockMethodReferenceContributor.PhpUnitMockMethodReferenceProvider PROVIDER =
    new PhpUnitMockMethodReferenceContributor.PhpUnitMockMethodReferenceProvider();

  /**
   * Maps the localized label used in the problem message to the test that makes a class impossible
   * to double. Map.of has no fixed iteration order, so when several predicates fire, their
   * problems come in no set order.
   */
  private static @NotNull Map<@Nls String, Predicate<PhpClass>> getInvalidForMockingClassesPredicates() {
    return Map.of(
      PhpBundle.message("final"), PhpClass::isFinal,
      PhpBundle.message("enum"), PhpClass::isEnum
    );
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // The base visitor keeps the base class checks. Generic PHP elements are forwarded to it
    // through visitPhpElement.
    final PsiElementVisitor superVisitor = super.buildVisitor(holder, isOnTheFly);
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        element.accept(superVisitor);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        String name = reference.getName();
        if (name == null) return;
        // Matching by prefix gives every getMock and createMock variant the target class check.
        // Any other call is checked for duplicates only when its target mock type is a method
        // reference inside a builder.
        if (StringUtil.startsWith(name, "getMock") || StringUtil.startsWith(name, "createMock")) {
          checkTargetMockClass(reference);
        }
        else if (PhpUnitMockMethodReferenceContributor.getTargetMockType(reference, reference)
                 instanceof PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodInBuilderReference) {
          checkDuplicateTargetMockMethods(reference);
        }
      }

      // Only a literal array passed as the first argument is examined. A variable or any other
      // expression holding the method list is not traced.
      private void checkDuplicateTargetMockMethods(MethodReference reference) {
        PsiElement element = reference.getParameter(0);
        if (element instanceof ArrayCreationExpression arrayCreationExpression) {
          Map<PhpDuplicateArrayKeysInspection.KeyDescriptor, List<PhpPsiElement>> duplicateElements =
            getKeyValueToValueElementMap(arrayCreationExpression);
          for (Map.Entry<PhpDuplicateArrayKeysInspection.KeyDescriptor, List<PhpPsiElement>> entry : duplicateElements.entrySet()) {
            highlightDuplicates(entry);
          }
        }
      }

      private void highlightDuplicates(Map.Entry<PhpDuplicateArrayKeysInspection.KeyDescriptor, List<PhpPsiElement>> entry) {
        List<PhpPsiElement> duplicates = entry.getValue();
        // A group of one is not a duplicate. In a group of two or more, every member is reported,
        // not only the later ones.
        if (duplicates.size() < 2) return;
        PhpDuplicateArrayKeysInspection.KeyDescriptor key = entry.getKey();
        // A key with neither a signature nor an actual value cannot be compared reliably, so its
        // group is not reported.
        if (key.getSignature() == null && key.getActualValue() == null) return;
        for (int i = 0; i < duplicates.size(); i++) {
          holder.problem(duplicates.get(i), PhpBundle.message("inspection.message.cannot.stub.or.mock.using.method.list.that.contains.duplicates"))
            .maybeFix(getFix(duplicates, i))
            .register();
        }
      }

      private @Nullable ModCommandAction getFix(List<PhpPsiElement> duplicates, int i) {
        if (isOnTheFly) {
          // The fix moves to the next duplicate in the group and wraps around at the end. With
          // three duplicates, index 2 gives (2 + 1) % 3 = 0, the first one. Runs that are not on
          // the fly get no fix.
          PhpPsiElement nextElement = duplicates.get((i + 1) % duplicates.size());
          return new PhpNavigateToElementQuickFix(nextElement, PhpBundle.message("intention.family.name.navigate.to.duplicate.method.name"));
        }
        return null;
      }

      private void checkTargetMockClass(MethodReference reference) {
        // Unknown and mixed parts are removed, so only concrete receiver types are compared. An
        // empty result means the receiver type cannot be told, and the call is skipped.
        PhpType classPhpType = PhpType.global(reference.getClassReference())
          .filterUnknown()
          .filter(PhpType.MIXED);

        if (classPhpType.isEmpty() || !MOCK_CAPABLE_CLASS_REFERENCE.isConvertibleFrom(holder.getProject(), classPhpType)) {
          return;
        }

        PsiElement parameter = reference.getParameter(0);
        // The first argument's type signature is looked up as a fully qualified name, and that
        // lookup may return several classes.
        Collection<PhpClass> targetClasses = resolveClasses(parameter);
        if (parameter == null || targetClasses.isEmpty()) {
          return;
        }

        for (Map.Entry<@Nls String, Predicate<PhpClass>> entry : getInvalidForMockingClassesPredicates().entrySet()) {
          // A problem is raised only when every resolved candidate matches. One candidate that
          // does not match keeps the call silent, and a set of classes matching both predicates
          // gets two problems.
          if (targetClasses.stream().allMatch(entry.getValue())) {
            holder.registerProblem(parameter, PhpBundle.message("inspection.message.classes.cannot.be.doubled", entry.getKey()));
          }
        }
      }
    };
  }

  @Override
  protected PhpUnitMockMethodReferenceContributor.PhpUnitMockMethodReferenceProvider getReferenceProvider() {
    return PROVIDER;
  }

  @Override
  protected Collection<PhpMockProblemDescriptor> getInvalidForMockingMethodsDescriptors(PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference reference) {
    return getPhpUnitInvalidForMockingMethodsDescriptors(reference);
  }

  public static @NotNull Collection<PhpMockProblemDescriptor> getPhpUnitInvalidForMockingMethodsDescriptors(PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference reference) {
    // Method lists inside a mock builder get no method checks here. The visitor checks them for
    // duplicates instead.
    if (reference instanceof PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodInBuilderReference) {
      return Collections.emptyList();
    }
    // A mocked method is reported when it is private, final or static, and each case has its own
    // label in the message.
    return List.of(
      new PhpMethodVisibilityMockProblemDescriptor(PhpBundle.message("fields.default.visibility.private"), m -> m.getAccess().isPrivate()),
      new PhpMethodVisibilityMockProblemDescriptor(PhpBundle.message("final"), Method::isFinal),
      new PhpMethodVisibilityMockProblemDescriptor(PhpBundle.message("checkbox.static"), Method::isStatic)
    );
  }

  /**
   * Groups the plain values of an array literal by the key descriptor computed from each value.
   * For example, ['foo', 'bar', 'foo'] gives two groups, and the 'foo' group holds two elements.
   * Only ARRAY_VALUE children are read, values without a descriptor are dropped, and each value
   * gets a fresh cache map.
   */
  public static Map<PhpDuplicateArrayKeysInspection.KeyDescriptor, List<PhpPsiElement>>
  getKeyValueToValueElementMap(ArrayCreationExpression expression) {
    Map<PhpDuplicateArrayKeysInspection.KeyDescriptor, List<PhpPsiElement>> keyValueToKeyElement = new HashMap<>();
    for (PhpPsiElement element : ArrayCreationExpressionImpl.children(expression)) {
      if (PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE)) {
        PhpPsiElement valueElement = element.getFirstPsiChild();
        PhpDuplicateArrayKeysInspection.KeyDescriptor keyValueWithSignature = valueElement != null
          ? PhpDuplicateArrayKeysInspection.getKeyValueWithSignature(valueElement, new HashMap<>()) : null;
        if (keyValueWithSignature != null) {
          keyValueToKeyElement.computeIfAbsent(keyValueWithSignature, key -> new SmartList<>()).add(valueElement);
        }
      }
    }
    return keyValueToKeyElement;
  }

  private static @NotNull Collection<PhpClass> resolveClasses(PsiElement parameter) {
    // Returns an empty list when there is no argument or when no signature can be derived from it.
    String signature = parameter != null ? PhpUnitMockBuilderTP.getParameterSignature(parameter) : null;
    return signature != null ? PhpIndex.getInstance(parameter.getProject()).getAnyByFQN(signature) : Collections.emptyList();
  }
}
