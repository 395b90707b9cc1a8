/*
 * Reads the NoReturn attribute named by EXIT_POINT_ATTRIBUTE_FQN on functions and methods and
 * turns each occurrence into exit-point data for that function. It reuses the superclass's
 * expected-arguments machinery to pull out the attribute's arguments. anyExpectedArgument accepts
 * class-constant arguments whose class is that same attribute. getExitDataFromAttributes filters a
 * function's attributes by FQN before building one record per match.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PhpAttributeExpectedArgumentsProvider extends PhpMetaExpectedArgumentsProvider {

  public static final PhpAttributeExpectedArgumentsProvider INSTANCE = new PhpAttributeExpectedArgumentsProvider();
  public static final String EXIT_POINT_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\NoReturn";

  /**
   * An argument counts as matching anything only when it is a class-constant argument whose class
   * FQN equals the attribute FQN. The comparison goes through equalsClassNames rather than plain
   * string equality.
   */
  @Override
  protected boolean anyExpectedArgument(PhpExpectedFunctionArgument argument) {
    return argument instanceof PhpExpectedFunctionClassConstantArgument &&
           PhpLangUtil.equalsClassNames(((PhpExpectedFunctionClassConstantArgument)argument).getClassFqn(), EXIT_POINT_ATTRIBUTE_FQN);
  }

  /**
   * For a method the record carries the containing class's short name; for a plain function, or a
   * method with no class, that slot is null. The flag is always true here, and the expected
   * arguments come from the attribute itself.
   */
  private PhpExitPointFunctionData create(Function function, @NotNull PhpAttribute attribute) {
    PhpClass containingClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
    return new PhpExitPointFunctionData(containingClass != null ? containingClass.getName() : null,
                                        function.getName(),
                                        function.getNamespaceName(),
                                        true,
                                        getExpectedArguments(attribute));
  }

  /**
   * Yields one record per matching attribute. A function carrying the attribute twice gives two
   * records, and one without it gives an empty list.
   */
  public Collection<PhpExitPointFunctionData> getExitDataFromAttributes(Function function) {
    return function.getAttributes().stream()
      .filter(a -> PhpLangUtil.equalsClassNames(a.getFQN(), EXIT_POINT_ATTRIBUTE_FQN))
      .map(attribute -> create(function, attribute))
      .collect(Collectors.toList());
  }
}
