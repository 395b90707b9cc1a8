/*
 * Reports spread operands, in PHP array literals and in function or method call arguments, whose
 * resolved type cannot be converted to iterable. The array, function-call and method-call visitor
 * hooks all end in checkUnpackedArgumentType, each passing the operand together with its `...`
 * token. Array literals are checked only when the project's language level supports spread in
 * arrays, while call arguments are always checked. The warning spans from the operator to the end
 * of the operand.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnpackedArgumentTypeMismatchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        Project project = expression.getProject();
        // When the configured language level lacks spread in arrays, the whole literal is skipped;
        // this gate does not apply to calls.
        if (!PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(project)) {
          return;
        }
        for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression)) {
          // Key-value entries are excluded; for an unpacked element, its first PSI child is passed
          // as the operand and its first raw child as the operator token.
          if (!(child instanceof ArrayHashElement) && ArrayCreationExpressionImpl.isUnpackedArrayArgument(child)) {
            checkUnpackedArgumentType(project, child.getFirstPsiChild(), child.getFirstChild());
          }
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkUnpackedFunctionCallArgument(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkUnpackedFunctionCallArgument(reference);
      }

      private void checkUnpackedFunctionCallArgument(FunctionReference reference) {
        ParameterList argumentList = reference.getParameterList();
        if (argumentList == null) {
          return;
        }
        Project project = argumentList.getProject();
        for (PsiElement argument : argumentList.getParameters()) {
          // An argument counts as unpacked only when the nearest preceding non-whitespace sibling
          // is the variadic token.
          PsiElement unpackingOperator = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(argument, true);
          if (PhpPsiUtil.isOfType(unpackingOperator, PhpTokenTypes.opVARIADIC)) {
            checkUnpackedArgumentType(project, argument, unpackingOperator);
          }
        }
      }

      private void checkUnpackedArgumentType(@NotNull Project project, PsiElement argument, PsiElement unpackingOperator) {
        // Operands without a type cannot be compared against iterable and are skipped.
        if (!(argument instanceof PhpTypedElement)) {
          return;
        }
        PhpType type = ((PhpTypedElement)argument).getType();
        // A problem is reported only when the global type is neither convertible to iterable nor
        // ambiguous, so an unresolved type stays silent while, for example, an operand typed as
        // int is reported.
        if (!PhpType.ITERABLE.isConvertibleFromGlobal(project, type) && !type.global(project).isAmbiguous()) {
          // In both callers the operator is a sibling of the operand, so both offsets are relative
          // to the same parent the problem is registered on.
          TextRange highlightingRange = new TextRange(unpackingOperator.getStartOffsetInParent(),
                                                      argument.getTextRangeInParent().getEndOffset());
          holder.registerProblem(argument.getParent(),
                                 highlightingRange,
                                 PhpBundle.message("inspection.unpacked.argument.type.mismatch", type.global(project).toStringResolved()));
        }
      }
    };
  }
}
