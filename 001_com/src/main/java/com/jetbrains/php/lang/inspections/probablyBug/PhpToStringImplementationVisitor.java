/*
 * Finds the expressions PHP implicitly converts to string: echo and print arguments, both operands
 * of concatenation and of .=, (string) casts, strval arguments, arguments formatted with %s,
 * variables interpolated into string literals, and variables nested in variables. Each candidate
 * passes through checkToStringImplementation, which drops nulls and string literals. It then hands
 * the element to the abstract checkImplementation, which a subclass supplies.
 * getToStringElementType gives subclasses the type to test, with special handling for .= targets.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersHandlerFactory;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersUsagesHandler;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.type.PhpArithmeticTypeCheckInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks elements which can implicitly call __toString, e.g. string concatenation, string cast, etc.
 */
public abstract class PhpToStringImplementationVisitor extends PhpElementVisitor {
  @Override
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    final PhpPsiElement[] arguments = echoStatement.getArguments();
    for (PhpPsiElement argument : arguments) {
      checkToStringImplementation(argument);
    }
  }

  @Override
  public void visitPhpPrint(final PhpPrintExpression printExpression) {
    checkToStringImplementation(printExpression.getArgument());
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    if (expression.getOperationType() == PhpTokenTypes.opCONCAT) {
      checkToStringImplementation(expression.getLeftOperand());
      checkToStringImplementation(expression.getRightOperand());
    }
  }

  @Override
  public void visitPhpUnaryExpression(final UnaryExpression expr) {
    if (PhpPsiUtil.isOfType(expr.getOperation(), PhpTokenTypes.opSTRING_CAST)) {
      checkToStringImplementation(expr.getValue());
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    // Method references are excluded so that a method named strval does not match; the leading
    // backslash restricts the check to the global function.
    if (!(reference instanceof MethodReference) && ("\\strval".equals(reference.getFQN()))) {
      // getParameter(0) may return null for strval() called with no arguments;
      // checkToStringImplementation ignores null.
      checkToStringImplementation(reference.getParameter(0));
    }

    // Runs for every function call, including method calls, since format functions are found
    // through the factory rather than by name here.
    checkFormatFunctionParameters(reference);
  }

  private void checkFormatFunctionParameters(FunctionReference reference) {
    // A negative index means the call is not a recognized format function; an index past the
    // argument list also skips the check.
    int formatStringIndex = PhpHighlightFormatStringParametersHandlerFactory.getFormatStringIndex(reference.getProject(), reference);
    PsiElement[] parameters =
      PhpStrictTypeCheckingInspection.unwrapSpreadOperator((reference).getParameters()).toArray(PsiElement.EMPTY_ARRAY);
    if (formatStringIndex >= 0 && formatStringIndex < parameters.length) {
      PsiElement formatStringReference = parameters[formatStringIndex];
      final List<StringLiteralExpression> literals =
        PhpHighlightFormatStringParametersUsagesHandler.getLiterals(formatStringReference);
      MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification> specificationsWithIndices =
        PhpHighlightFormatStringParametersUsagesHandler.getSpecificationsWithIndices(literals);
      // Null means the format specifications could not be determined, for example when the format
      // string is not made of literals, so no argument is checked.
      if (specificationsWithIndices == null) return;
      for (Map.Entry<Integer, Collection<PhpConversionSpecificationParser.ConversionSpecification>> entry : specificationsWithIndices
        .entrySet()) {
        Integer index = entry.getKey();
        // Only specifications of type s convert their argument to string. In sprintf('%d %s', $a,
        // $b), only the index carrying %s leads to a check.
        if (ContainerUtil.exists(entry.getValue(),
                                 c -> c.getType() == 's')) {
          final PsiElement parameter =
            PhpHighlightFormatStringParametersUsagesHandler.getParameter(parameters, index);
          // Unpacked arguments (...$args) are skipped, because no single element stands for the
          // converted value.
          if (parameter != null && !PhpPsiUtil.isArgumentUnpacking(parameter)) {
            checkToStringImplementation(parameter);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
    PsiElement operation = expression.getOperation();
    // For $a .= $b, both sides are converted: the existing value of $a and the appended $b.
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
      checkToStringImplementation(expression.getVariable());
      checkToStringImplementation(expression.getValue());
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
    // Only variables interpolated directly into the literal are checked; the literal's text itself
    // needs no conversion.
    for (PsiElement variable : PhpPsiUtil.getChildren(expression, Variable.INSTANCEOF)) {
      checkToStringImplementation(variable);
    }
  }

  @Override
  public void visitPhpVariable(final Variable variable) {
    // In a variable variable such as $$name, the inner variable's value is used as a name, so it
    // is converted to string.
    for (PsiElement child : variable.getChildren()) {
      if (child instanceof Variable) {
        checkToStringImplementation(child);
      }
    }
  }

  private void checkToStringImplementation(@Nullable PsiElement element) {
    // Literals are already strings, and null arises from missing operands or arguments; neither
    // needs a check.
    if (!(element instanceof StringLiteralExpression) && element != null) {
      checkImplementation(element);
    }
  }


  protected abstract void checkImplementation(@NotNull final PsiElement element);

  /**
   * For the variable of a .= assignment, the type is taken without the current expression's
   * contribution, since that assignment makes the variable a string. For example, in $s .= 'x'
   * after $s = $obj, the type comes from $obj. All other elements use their own inferred type.
   */
  protected @NotNull PhpType getToStringElementType(@NotNull PsiElement toStringElement) {
    return PhpVariableInferredTypeAnalyzerProcessor.isSelfAssignmentVariable(toStringElement, PhpTokenTypes.opCONCAT_ASGN)
           ? PhpArithmeticTypeCheckInspection.getTypeFromSelfAssignmentVariableWithoutCurrentExpression(toStringElement)
           : new PhpType().add(toStringElement);
  }
}
