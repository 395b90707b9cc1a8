/*
 * Turns expected-argument entries into completion items, and decides which PSI elements at an
 * argument position can match such entries. create resolves the argument to a named element and
 * picks an item in a fixed order: class constants and enum cases first, then global constants,
 * then scalar values, and otherwise null. accept and createValidParameterPredicate check whether
 * the element at the argument position fits the kind of expected argument.
 * ELEMENT_CAN_BE_EXPECTED_ARGUMENT is a wider filter over element kinds that may stand as an
 * argument, and it includes variables.
 */
package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpExpectedFunctionArgumentLookupElement {
  /**
   * isCandidateArgumentElement wrapped as a platform Condition, for callers that expect that type.
   */
  Condition<? super PsiElement> ELEMENT_CAN_BE_EXPECTED_ARGUMENT = PhpExpectedFunctionArgumentLookupElement::isCandidateArgumentElement;

  @Nullable
  static LookupElement create(Project project, PsiElement parameter, @NotNull PhpExpectedFunctionArgument argument) {
    // Resolution runs before the scalar check, so a scalar argument that resolves to a constant is
    // shown as that constant and not as raw text.
    PhpNamedElement element = argument.getNamedElement(project);

    // Because && binds tighter than ||, this reads as a constant Field or an enum case, and a
    // non-constant Field falls through. The last flag tells the item whether the caret is already
    // inside a Class::CONST reference.
    if (element instanceof Field && ((Field)element).isConstant() || element instanceof PhpEnumCase) {
      return new PhpExpectedFunctionClassConstantArgumentLookupElement((PhpClassMember)element, argument.getOrder(),
                                                                       parameter instanceof ClassConstantReference);
    }
    if (element instanceof Constant) {
      return new PhpExpectedFunctionConstantArgumentLookupElement((Constant)element, argument.getOrder());
    }
    // Reached only when no constant was resolved; the inside-literal flag lets the item drop its
    // quotes when it is typed into an existing string.
    if (argument instanceof PhpExpectedFunctionScalarArgument scalarArgument) {
      return new PhpExpectedFunctionScalarArgumentLookupElement(argument.getValue(), argument.getOrder(), isInsideStringLiteral(parameter),
                                                                scalarArgument.isStringLiteral(), scalarArgument.getType());
    }

    // Null means this argument yields no item, for example a class-constant argument whose
    // constant does not resolve.
    return null;
  }

  int getOrder();

  /**
   * A raw string-literal token inside a string expression, or any constant reference, is accepted
   * whatever the argument kind; in every other case the argument-specific predicate decides.
   */
  static boolean accept(PhpExpectedFunctionArgument argument, PsiElement parameter) {
    return isInsideStringLiteral(parameter) && PhpPsiUtil.isOfType(parameter, PhpTokenTypes.STRING_LITERAL) ||
           parameter instanceof ConstantReference ||
           createValidParameterPredicate(argument).test(parameter);
  }

  private static boolean isInsideStringLiteral(PsiElement parameter) {
    // The search is not strict, so the parameter itself counts when it is a
    // StringLiteralExpression.
    return PhpPsiUtil.getParentOfClass(parameter, false, StringLiteralExpression.class) != null;
  }

  /**
   * Scalar arguments match either a string literal or a number, depending on their own literal
   * flag. Constant arguments match any ConstantReference. Every other argument is treated as a
   * class-constant argument and matches only a Class::CONST reference whose class FQN equals the
   * argument's class.
   */
  static Predicate<PsiElement> createValidParameterPredicate(PhpExpectedFunctionArgument argument) {
    if (argument instanceof PhpExpectedFunctionScalarArgument) {
      // Read once here, so the returned lambda captures a plain boolean.
      boolean isStringLiteral = ((PhpExpectedFunctionScalarArgument)argument).isStringLiteral();
      return p -> isStringLiteral ? p instanceof StringLiteralExpression : PhpPsiUtil.isOfType(p, PhpElementTypes.NUMBER);
    }
    if (argument instanceof PhpExpectedFunctionConstantArgument) {
      return ConstantReference.class::isInstance;
    }
    return e -> {
      if (e instanceof ClassConstantReference) {
        PhpExpression reference = ((ClassConstantReference)e).getClassReference();
        // If the qualifier is not a ClassReference, the element fails this test.
        if (reference instanceof ClassReference) {
          return PhpLangUtil.equalsClassNames(((ClassReference)reference).getFQN(),
                                              ((PhpExpectedFunctionClassConstantArgument)argument).getClassFqn());
        }
      }
      return false;
    };
  }

  /**
   * Wider than the predicates: variables pass here, although no predicate above accepts them.
   */
  private static boolean isCandidateArgumentElement(PsiElement e) {
    return e instanceof ConstantReference || e instanceof ClassConstantReference || e instanceof Variable ||
           e instanceof StringLiteralExpression || PhpPsiUtil.isOfType(e, PhpElementTypes.NUMBER);
  }
}
