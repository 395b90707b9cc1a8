/*
 * Reports `instanceof` checks whose operand has a primitive-only type, using a PHP element visitor
 * that looks at every binary expression. Each operand is checked separately against
 * isPrimitiveTypedElement. A bad left operand gets a weak warning; a bad right operand gets the
 * default highlight. Neither report offers a quick fix.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpInvalidInstanceofInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Only `instanceof` expressions go on; every other binary operator leaves the visitor at
        // once.
        if (expression.getOperationType() != PhpTokenTypes.kwINSTANCEOF) return;

        PsiElement leftOperand = expression.getLeftOperand();
        // The left side is checked whenever it has a type, for example `$count instanceof Foo`
        // where `$count` is typed int.
        if (leftOperand instanceof PhpTypedElement && isPrimitiveTypedElement((PhpTypedElement)leftOperand)) {
          holder.registerProblem(leftOperand, PhpBundle
                                   .message("inspection.message.primitive.types.can.t.be.used.as.instanceof.argument",
                                            ((PhpTypedElement)leftOperand).getGlobalType()),
                                 ProblemHighlightType.WEAK_WARNING, LocalQuickFix.EMPTY_ARRAY);
        }

        PsiElement rightOperand = expression.getRightOperand();
        // A class reference on the right, as in `$x instanceof Foo`, is skipped even if its type
        // would pass the primitive test, so only expressions such as variables are checked there.
        if (rightOperand instanceof PhpTypedElement && !(rightOperand instanceof ClassReference) &&
            isPrimitiveTypedElement((PhpTypedElement)rightOperand)) {
          holder.registerProblem(rightOperand, PhpBundle
            .message("inspection.message.primitive.types.can.t.be.used.as.instanceof.argument",
                     ((PhpTypedElement)rightOperand).getGlobalType()), LocalQuickFix.EMPTY_ARRAY);
        }
      }
    };
  }

  /**
   * True when the whole global type, with null removed, is unambiguous and made up only of
   * non-extendable primitives, arrays or plural types.
   */
  private static boolean isPrimitiveTypedElement(@NotNull PhpTypedElement rightOperand) {
    PhpType classReferenceType = rightOperand.getGlobalType().filterNull();
    // filterOut drops each type part that is not a string and is primitive, array or plural, so an
    // empty remainder means nothing else was left: `int|array` empties and returns true, while
    // `int|string` keeps `string` and returns false.
    return !classReferenceType.isAmbiguous() &&
           classReferenceType.filterOut((String type) -> !PhpType.isString(type) &&
                                                         (PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type)))
             .isEmpty();
  }
}
