/*
 * Gathers the call-site data needed to inline one function call, all computed once in the
 * constructor. It holds the target function, the call, and the arguments lined up with the
 * parameters, with any arguments for a trailing variadic parameter packed into a single array
 * literal. For method calls it also keeps the qualifier and, when that resolves to a class, the
 * class's superclass.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public class InlineInputData {
  /**
   * Set only for method calls. parentClass stays null unless this qualifier is a class reference
   * that resolves to a class with a superclass.
   */
  private PhpExpression myClassReference;
  private PhpClass parentClass;

  @NotNull
  public final Function myFunction;
  public final FunctionReference myFunctionReference;
  public final PsiElement[] parameterExpressions;

  public InlineInputData(FunctionReference functionReference, @NotNull Function function) {
    myFunction = function;
    Project project = myFunction.getProject();
    myFunctionReference = functionReference;
    PsiElement[] currentParameterExpressions = myFunctionReference.getParameters();
    final Parameter[] parameters = function.getParameters();
    // Example: with three parameters, the last one variadic, and arguments a, b, c, d, the first
    // two slots hold a and b and the array literal is built from c and d. With only one argument,
    // the range is empty so the literal is [], and copyOf pads the second slot with null.
    if (parameters.length > 0 && parameters[parameters.length - 1].isVariadic()) {
      // arguments passed to the variadic parameter are packed into a single array literal
      PsiElement arrayExpression =
        constructArray(project, Arrays.copyOfRange(currentParameterExpressions, Math.min(parameters.length - 1, currentParameterExpressions.length), currentParameterExpressions.length));
      parameterExpressions = ArrayUtil.mergeArrays(Arrays.copyOf(currentParameterExpressions, parameters.length - 1), arrayExpression);
    }
    else {
      parameterExpressions = currentParameterExpressions;
    }

    if (functionReference instanceof MethodReference) {
      myClassReference = ((MethodReference)myFunctionReference).getClassReference();
      if (myClassReference instanceof ClassReference) {
        PsiElement resolve = ((ClassReference)myClassReference).resolve();
        if (resolve instanceof PhpClass) {
          final PhpClass aClass =  (PhpClass)resolve;
          parentClass = aClass.getSuperClass();
        }
      }
    }
  }

  private static PsiElement constructArray(Project project, PsiElement[] elements) {
    // The literal is parsed from the arguments' source text joined by commas, so it is a new
    // element, not the original argument nodes.
    return PhpPsiElementFactory.createPhpPsiFromText(project, ArrayCreationExpression.class, "[" + StringUtil.join(elements, e -> e.getText(), ",") + "]");
  }

  public PhpExpression getClassReference() {
    return myClassReference;
  }

  public PhpClass getParentClass() {
    return parentClass;
  }
}
