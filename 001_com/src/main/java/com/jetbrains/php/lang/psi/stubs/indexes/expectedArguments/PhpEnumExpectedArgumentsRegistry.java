/*
 * Offers enum cases as expected values: a function return type, parameter or field whose type
 * resolves to enum classes yields one class-constant argument per case. The first argument of from
 * or tryFrom, declared on the implicit enum class, is special. It yields the backing values of the
 * enum classes given to the constructor, as int or string scalars. EMPTY_INSTANCE holds no
 * classes, so it produces no backing values for from/tryFrom but still resolves enum types.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.probablyBug.PhpCaseWithValueNotFoundInEnumInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEnumExpectedArgumentsRegistry extends PhpAttributesRegistryBase<PhpExpectedFunctionArgument> {
  public static final PhpEnumExpectedArgumentsRegistry EMPTY_INSTANCE = new PhpEnumExpectedArgumentsRegistry(Collections.emptyList());
  /**
   * Supplies the backing values offered for from/tryFrom; they are read from the classes' cases
   * only when those methods are queried.
   */
  private final Collection<PhpClass> myInstanceEnumClasses;

  public PhpEnumExpectedArgumentsRegistry(Collection<PhpClass> classes) {
    myInstanceEnumClasses = classes;
  }

  /**
   * Each case becomes a class-constant argument built from the enum's FQN and the case name; the
   * remaining constructor arguments are fixed.
   */
  private static Stream<PhpExpectedFunctionArgument> enumCasesArguments(PhpClass phpEnum) {
    return phpEnum.getEnumCases().stream().map(
      enumCase -> new PhpExpectedFunctionClassConstantArgument(phpEnum.getFQN(), enumCase.getName(), 0, 0, null, false, false));
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    // Only argument index 0 of a method named exactly from or tryFrom qualifies, and only when its
    // containing class's FQN is one PhpClassImpl treats as the implicit enum.
    if (argumentIndex == 0 && function instanceof Method && ("from".equals(function.getName()) || "tryFrom".equals(function.getName()))) {
      PhpClass containingClass = ((Method)function).getContainingClass();
      if (containingClass != null && PhpClassImpl.isImplicitEnumFQN(containingClass.getFQN())) {
        return PhpCaseWithValueNotFoundInEnumInspection
            .getDefaultValueDescriptors(myInstanceEnumClasses)
            .stream()
            .map(PhpEnumExpectedArgumentsRegistry::createExpectedArgument)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
      }
    }
    return getEnumsFromTypedElement(function.getParameter(argumentIndex));
  }

  /**
   * Descriptors of unknown kind return null and are filtered out by the caller. Int descriptors
   * are typed "int" and every other kind "string".
   */
  private static @Nullable PhpExpectedFunctionArgument createExpectedArgument(PhpEnumCase.PhpDefaultValueDescriptor descriptor) {
    if (descriptor instanceof PhpEnumCaseImpl.PhpUnknownDefaultValueDescriptor) return null;
    return new PhpExpectedFunctionScalarArgument(descriptor.getValue(), 0, 0, null, false,
                                                 descriptor instanceof PhpEnumCaseImpl.PhpIntDefaultValueDescriptor ? "int" : "string", false);
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getValuesInner(Function function) {
    return getEnumsFromTypedElement(function);
  }

  /**
   * Every class found for each FQN in the global type is checked, and non-enums are dropped.
   * distinct() removes cases that repeat when the same enum is reached twice. A null element, such
   * as a missing parameter, gives an empty list.
   */
  private static @NotNull List<PhpExpectedFunctionArgument> getEnumsFromTypedElement(@Nullable PhpTypedElement function) {
    if (function == null) return Collections.emptyList();
    PhpIndex index = PhpIndex.getInstance(function.getProject());
    return function.getGlobalType().getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .filter(PhpClass::isEnum)
      .flatMap(PhpEnumExpectedArgumentsRegistry::enumCasesArguments)
      .distinct()
      .collect(Collectors.toList());
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getValues(Field field) {
    return getEnumsFromTypedElement(field);
  }
}
