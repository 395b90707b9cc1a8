/*
 * Infers PHP types for PHPUnit mock-building code from three shapes seen in getType. A variable
 * assigned from a mock-creating call takes that call's type. A `$this->getMockBuilder(...)` call
 * gets a builder signature made of the containing class FQN and the class argument. Any call
 * chained on something that traces back to such a builder keeps the builder signatures, or
 * re-signs them under this provider's key when the call is a mock-init method. complete later
 * turns those re-signed strings into the argument type intersected with MockObject when the
 * containing class is a PHPUnit class.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitMockBuilderTP implements PhpTypeProvider4 {
  /**
   * Case-insensitive names of calls on a builder chain whose builder signatures are re-signed as
   * mock signatures; also accepted in the variable-assignment branch.
   */
  private static final Collection<String> MOCK_INIT_METHODS = CollectionFactory.createCaseInsensitiveStringSet(
    Arrays.asList("getMock", "getMockForAbstractClass", "getMockForTrait"));
  /**
   * Only read in the variable-assignment check, which tests both sets together, so a name listed
   * in both sets behaves the same as one listed once.
   */
  private static final Collection<String> MOCK_INIT_METHODS_WITH_META_METHODS =
    CollectionFactory.createCaseInsensitiveStringSet(Arrays.asList("createMock", "createStub", "createConfiguredMock",
                                                                                 "createPartialMock",
                                                                                 "createTestProxy",
                                                                                 "getMockForAbstractClass"));
  /**
   * Prefix key of the mock signatures built in getType; getKey exposes it so those signatures are
   * routed back to complete.
   */
  private static final PhpCharBasedTypeKey MOCK_TYPE_KEY = new PhpCharTypeKey('m');
  public static final String MOCK_BUILDER_METHOD_NAME = "getMockBuilder";

  @Override
  public char getKey() {
    return MOCK_TYPE_KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // The variable must be the assignment's target, not something on its right-hand side.
    if (element instanceof Variable && element.getParent() instanceof AssignmentExpression assignmentExpression &&
        assignmentExpression.getVariable() == element &&
        assignmentExpression.getValue() instanceof MethodReference methodReference &&
        (MOCK_INIT_METHODS.contains(methodReference.getName()) || MOCK_INIT_METHODS_WITH_META_METHODS.contains(methodReference.getName()))) {
        // The variable takes the call's own type, so whatever type the mock call resolves to flows
        // to the variable.
        return PhpType.from(assignmentExpression.getValue());
    }
    else if (element instanceof MethodReference) {
      final PhpExpression classReference = ((MethodReference)element).getClassReference();
      // Calls without a receiver, such as plain function calls, get no type here.
      if (classReference == null) return null;
      if (PhpLangUtil.isThisReference(classReference) && PhpLangUtil.equalsMethodNames(((MethodReference)element).getName(),
                                                                                       MOCK_BUILDER_METHOD_NAME)) {
        // Only the first argument counts: a string literal or a `Foo::class` constant; anything
        // else gives null and the call gets no type from this provider.
        String parameterSignature = getParameterSignature(((MethodReference)element).getParameter(0));
        if (parameterSignature != null) {
          // The containing class is encoded because complete only produces a mock type when that
          // class is a PHPUnit class.
          final PhpClass containingClass = PhpClassImpl.getContainingClass(element);
          if (containingClass != null) {
            return new PhpType().add(
              PhpUnitMockBuilderProxyTP.BUILDER_TYPE_KEY.sign(containingClass.getFQN() + "." + parameterSignature));
          }
        }
      }
      else if (mayReferenceToBuilderDeclaration(classReference, new HashSet<>())) {
        PhpType classReferenceType = classReference.getType();
        // Keeps only the receiver's builder signatures ("#" followed by the builder proxy key
        // char).
        List<String> buildTypes = ContainerUtil.filter(
          classReferenceType.getTypes(),
          type -> isBuilderType(type)
        );
        if (!buildTypes.isEmpty()) {
          // substring(2) drops "#" and the builder key char, so "#" + builder key +
          // "\Tests\FooTest.\App\Foo" becomes a mock signature over "\Tests\FooTest.\App\Foo".
          if (MOCK_INIT_METHODS.contains(((MethodReference)element).getName())) {
            PhpType result = new PhpType();
            for (String s : buildTypes) {
              result.add(MOCK_TYPE_KEY.sign(s.substring(2)));
            }
            return result;
          }
          // Any other method on the chain passes the builder signatures through unchanged, so
          // fluent calls keep the builder type.
          return PhpType.fromStrings(buildTypes);
        }
      }
    }
    return null;
  }

  /**
   * Walks receivers back through method calls. It is true for `$this`, or for a variable all of
   * whose local declarations are builder assignments. It is false for null, for a revisited
   * element (which breaks cycles such as `$a = $a->f()`), and for variables with no local
   * declarations.
   */
  private static boolean mayReferenceToBuilderDeclaration(PsiElement reference, @NotNull Collection<PsiElement> visited) {
    if (reference == null || !visited.add(reference)) return false;
    if (reference instanceof MethodReference) {
      return mayReferenceToBuilderDeclaration(((MethodReference)reference).getClassReference(), visited);
    }
    if (reference instanceof Variable) {
      if (PhpLangUtil.isThisReference(reference)) {
        return true;
      }
      Collection<? extends PhpNamedElement> elements = ((Variable)reference).resolveLocal();
      if (!elements.isEmpty()) {
        return elements.stream().allMatch(e -> isBuilderDeclaration(e, visited));
      }
    }
    return false;
  }

  /**
   * A declaration counts only as the target of an assignment whose value is either a `$this` call
   * typed with a builder signature or a call on another variable that itself passes
   * mayReferenceToBuilderDeclaration.
   */
  private static boolean isBuilderDeclaration(PhpNamedElement e, Collection<PsiElement> visited) {
    final AssignmentExpression expression = ObjectUtils.tryCast(e.getParent(), AssignmentExpression.class);
    if (expression == null) {
      return false;
    }
    final PhpPsiElement value = expression.getValue();
    if (value instanceof MethodReference) {
      final PhpExpression cr = ((MethodReference)value).getClassReference();
      if (PhpLangUtil.isThisReference(cr)) {
        return ((MethodReference)value).getType().getTypes().stream().anyMatch(PhpUnitMockBuilderTP::isBuilderType);
      }
      else if (cr instanceof Variable) {
        return mayReferenceToBuilderDeclaration(cr, visited);
      }
    }
    return false;
  }

  /**
   * Builder signatures are "#" followed by the builder proxy key char; the rest is
   * "containingClassFQN.argumentFQN".
   */
  public static boolean isBuilderType(String typeString) {
    return typeString.startsWith("#") && PhpUnitMockBuilderProxyTP.BUILDER_TYPE_KEY.is(typeString.charAt(1));
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // The first dot splits the containing class from the argument, because PHP FQNs use
    // backslashes. With no dot, the string is not one built here and null is returned.
    int i = expression.indexOf('.');
    if (i == -1) return null;
    // substring(2) skips "#" and this provider's key char: "\Tests\FooTest.\App\Foo" gives
    // "\App\Foo&\PHPUnit\Framework\MockObject\MockObject".
    String containingClass = expression.substring(2, i);
    String argumentSignature = expression.substring(i + 1);
    if (PhpUnitFiledInitializedInSetUpMethodsTP.isPhpUnitClass(project, containingClass)) {
      return new PhpType().add(argumentSignature + "&\\PHPUnit\\Framework\\MockObject\\MockObject");
    }
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Mock signatures resolve to no declarations here.
    return null;
  }

  /**
   * Normalizes a class argument to an FQN: string contents go through PhpLangUtil.toFQN. For
   * `X::class` constants, only a plain class reference is accepted, so `$obj::class` and other
   * shapes give null.
   */
  public static @Nullable String getParameterSignature(@Nullable PsiElement parameter) {
      if (parameter instanceof StringLiteralExpression) {
        return PhpLangUtil.toFQN(((StringLiteralExpression)parameter).getContents());
      }
      if (parameter instanceof ClassConstantReference && StringUtil.equals("class", ((ClassConstantReference)parameter).getNameCS())) {
        ClassReference reference = ObjectUtils.tryCast(((ClassConstantReference)parameter).getClassReference(), ClassReference.class);
        if (reference != null) {
          return reference.getFQN();
        }
      }
    return null;
  }
}
