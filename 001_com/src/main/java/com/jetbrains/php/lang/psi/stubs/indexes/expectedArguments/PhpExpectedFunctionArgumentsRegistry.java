/*
 * Supplies expected argument and return values from the expected-arguments indexes, with awareness
 * of the class a method is called on. fromMethodReference is the entry point: it resolves the
 * receiver's type to classes through PhpIndex and builds a registry holding them. Lookups then
 * query "ClassFQN.methodName" signatures first and the function's own FQN after. Closures skip the
 * index and read attributes on the parameter or function. The three shared instances hold no
 * classes, so they query only by FQN; two of them override a base hook to return nothing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows us to filter parameter list for functions like {@link PhpExpectedFunctionArgumentsIndex#KEY} does
 */
public class PhpExpectedFunctionArgumentsRegistry extends PhpAttributesRegistryBase<PhpExpectedFunctionArgument> {
  public static final PhpExpectedFunctionArgumentsRegistry INSTANCE =
    new PhpExpectedFunctionArgumentsRegistry(ContainerUtil.emptyList());
  /**
   * Same as INSTANCE, except that getExpectedValues always yields an empty list.
   */
  public static final PhpExpectedFunctionArgumentsRegistry INFERRED_VALUES_INSTANCE =
    new PhpExpectedFunctionArgumentsRegistry(ContainerUtil.emptyList()) {
      @Override
      protected @NotNull List<PhpExpectedFunctionArgument> getExpectedValues(@NotNull PsiElement element, boolean includeMethodReference) {
        return ContainerUtil.emptyList();
      }
    };
  /**
   * Same as INSTANCE, except that getValuesFromAssignedValue always yields an empty list.
   */
  public static final PhpExpectedFunctionArgumentsRegistry INSTANCE_WITHOUT_ASSIGNED_VALUES =
    new PhpExpectedFunctionArgumentsRegistry(ContainerUtil.emptyList()) {
      @Override
      protected @NotNull List<PhpExpectedFunctionArgument> getValuesFromAssignedValue(@Nullable Variable variable, PsiElement value) {
        return ContainerUtil.emptyList();
      }
    };
  private final Collection<PhpClass> myInstanceClasses;
  /**
   * When true, results found for the instance classes are merged with the FQN results instead of
   * replacing them. Only fromMethodReference sets it, after construction, so the shared instances
   * keep false.
   */
  private boolean myAmbiguousClassType;

  private PhpExpectedFunctionArgumentsRegistry(Collection<PhpClass> instanceClasses) {
    myInstanceClasses = instanceClasses;
  }

  public @NotNull
  static Collection<PhpAttributesRegistryBase<PhpExpectedFunctionArgument>> fromMethodReference(@Nullable PsiElement methodReference) {
    // Null and non-method elements get the default registry set, with no class awareness.
    if (!(methodReference instanceof MethodReference)) {
      return Arrays.asList(INSTANCE, new PhpArrayShapeExpectedArgumentsRegistry(), new PhpKeyOfExpectedArgumentRegistry(),
                           PhpEnumExpectedArgumentsRegistry.EMPTY_INSTANCE);
    }

    PhpIndex phpIndex = PhpIndex.getInstance(methodReference.getProject());
    // The type is made global so that getTypes yields fully qualified names that getAnyByFQN can
    // resolve.
    PhpType type = new PhpType().add(((MethodReference)methodReference).getClassReference()).global(methodReference.getProject());
    // distinct drops a class that is reached through more than one type string, so its entries are
    // not queried twice.
    List<PhpClass> instanceClasses = type
      .getTypes()
      .stream()
      .flatMap(fqn -> phpIndex.getAnyByFQN(fqn).stream())
      .distinct()
      .collect(Collectors.toList());

    PhpExpectedFunctionArgumentsRegistry specialCase = new PhpExpectedFunctionArgumentsRegistry(instanceClasses);
    // hasUnknown means part of the receiver type did not resolve, so class-specific entries alone
    // may be incomplete.
    specialCase.myAmbiguousClassType = type.hasUnknown();

    // The enum registry receives only the enum classes among those resolved.
    return Arrays.asList(specialCase,
                         new PhpEnumExpectedArgumentsRegistry(ContainerUtil.filter(instanceClasses, PhpClass::isEnum)));
  }

  @Override
  public @NotNull List<PhpExpectedFunctionArgument> getParameterValuesInner(@NotNull Function function, int parameterIndex) {
    // Closures have no FQN to look up, so values come from attributes on the parameter itself.
    if (function.isClosure()) {
      Parameter parameter = function.getParameter(parameterIndex);

      return parameter != null
             ? PhpExpectedFunctionArgumentsIndex.unpackArguments(function.getProject(),
                                                                 PhpExpectedReturnValuesIndex
                                                                   .expectedValuesFromAttributes(parameter, parameterIndex))
             : ContainerUtil.emptyList();
    }

    // Index entries cover every parameter of the function, so only those for the requested index
    // are kept.
    return ContainerUtil.filter(getUnpackedArgumentsInstanceClassesAware(function, PhpExpectedFunctionArgumentsIndex.KEY),
                                argument -> argument.getArgumentIndex() == parameterIndex);
  }

  /**
   * @return a list of calculated expected arguments according to signature
   * For instance, in the next example signature will be "\A.foo": <code>
   *   class A {
   *     public function foo(int $x, #[ExpectedArguments(a, b)] string $y) {}
   *   }
   * </code>
   */
  private List<PhpExpectedFunctionArgument> getUnpackedArgumentsInstanceClassesAware(Function function,
                                                                                     @NonNls ID<String, Collection<PhpExpectedFunctionArgument>> key) {
    // A LinkedHashSet keeps first-seen order and drops duplicates when instance and FQN results
    // overlap.
    LinkedHashSet<PhpExpectedFunctionArgument> res = new LinkedHashSet<>();

    if (function instanceof Method) {
      List<PhpExpectedFunctionArgument> arguments = myInstanceClasses
        .stream()
        .flatMap(aClass -> PhpExpectedFunctionArgumentsIndex.getUnpackedArguments(function.getProject(),
                                                                                  createInstanceSignature(aClass, function),
                                                                                  key).stream())
        .collect(Collectors.toList());

      // Example: for $b->foo() with $b typed \B, entries under "\B.foo" replace those of the
      // method's own FQN. If $b's type is partly unknown, both sets are returned together.
      if (myAmbiguousClassType) {
        res.addAll(arguments);
      }
      else {
        if (!arguments.isEmpty()) {
          return arguments;
        }
      }
    }

    // Reached for plain functions, for ambiguous receiver types, and when no instance signature
    // had entries.
    res.addAll(PhpExpectedFunctionArgumentsIndex.getUnpackedArguments(function.getProject(), function.getFQN(), key));

    return new ArrayList<>(res);
  }

  private static String createInstanceSignature(@NotNull PhpClass aClass, Function function) {
    // For class \B and method foo this gives "\B.foo".
    return aClass.getFQN() + "." + function.getName();
  }

  @Override
  protected List<PhpExpectedFunctionArgument> getValues(MemberReference element, boolean includeMethodReference) {
    // The base class's raw values are unpacked into concrete expected arguments.
    return PhpExpectedFunctionArgumentsIndex.unpackArguments(element.getProject(),
                                                             super.getValues(element, includeMethodReference).stream());
  }

  @Override
  public @NotNull List<PhpExpectedFunctionArgument> getValuesInner(Function function) {
    if (function.isClosure()) {
      // Closure return values come from the closure's own attributes, passed with index 0.
      return PhpExpectedFunctionArgumentsIndex
        .unpackArguments(function.getProject(), PhpExpectedReturnValuesIndex.expectedValuesFromAttributes(function, 0));
    }

    // Same lookup order as for parameters, but against the return-values index and without
    // filtering by index.
    return getUnpackedArgumentsInstanceClassesAware(function, PhpExpectedReturnValuesIndex.KEY);
  }

  @Override
  public List<PhpExpectedFunctionArgument> getValues(@Nullable PsiElement element, boolean includeMethodReference) {
    List<PhpExpectedFunctionArgument> values = super.getValues(element, includeMethodReference);

    // fall back to the values expected for the referenced constant itself
    if (values.isEmpty() && element instanceof ConstantReference) {
      // The FQN is signed with the constant key so that it matches how constants are keyed in the
      // return-values index.
      String fqn = PhpTypeSignatureKey.CONSTANT.sign(((ConstantReference)element).getFQN());
      return PhpExpectedFunctionArgumentsIndex.getUnpackedArguments(element.getProject(),
                                                                    fqn,
                                                                    PhpExpectedReturnValuesIndex.KEY);
    }
    return values;
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getValues(Field field) {
    // Field values come only from the field's attributes, read with index 0.
    return PhpExpectedReturnValuesIndex.expectedValuesFromAttributes(field, 0).collect(Collectors.toList());
  }
}
