/*
 * Builds a readable label for a function or method, used in inline refactoring messages. The label
 * is a localized kind word and a space, then for a method with a class the class name and "::",
 * and finally the function name. The flag picks the capitalized bundle key over the lowercase one.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpInlineFunctionPresenter {
  @NotNull
  public static @Nls String getElementDescription(Function function, boolean capitalizeFirstLetter) {
    String description;
    if (function instanceof Method) {
      description = capitalizeFirstLetter ? PhpBundle.message("inspection.naming.convention.element.description." + "method") : PhpBundle.message("method1");
      description += " ";
      PhpClass containingClass = ((Method)function).getContainingClass();
      // For example, method run in class Job yields the method word followed by " Job::run"; a
      // method without a class gets no prefix.
      if (containingClass != null) {
        description += containingClass.getName();
        description += "::";
      }
    }
    else {
      description = capitalizeFirstLetter ? PhpBundle.message("inspection.naming.convention.element.description." + "function") : PhpBundle.message("function");
      description += " ";
    }
    description += function.getName();
    return description;
  }
}
