/*
 * Reports PHP string offsets used in ways the language rejects, and assignments to a string offset
 * whose string-literal value is not exactly one character long. For an array access, the enclosing
 * syntax picks a message, and a problem is registered only if the accessed value's type is string,
 * as decided by the helper of the empty-index inspection. For an assignment, the literal's length
 * chooses between an error for an empty string and a weak warning that only the first byte is
 * stored.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.lang.inspections.codeStyle.PhpStrFunctionsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInvalidStringOffsetUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression arrayAccess) {
        final ArrayIndex index = arrayAccess.getIndex();
        final PhpPsiElement indexValue = index != null ? index.getValue() : null;
        // An access with no index, such as $s[], has no index value and is left alone here.
        if (indexValue == null) return;

        @InspectionMessage String message = getInvalidStringOffsetUsageMessage(arrayAccess);
        // The message is computed before the type check, so the type lookup runs only when the
        // context is already one of the rejected forms.
        if (message != null && PhpApplyingEmptyIndexOperatorOnStringInspection.isRealValueTypeEqualsString(arrayAccess)) {
          holder.registerProblem(arrayAccess, message);
        }
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        ArrayAccessExpression variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);
        StringLiteralExpression value = ObjectUtils.tryCast(assignmentExpression.getValue(), StringLiteralExpression.class);
        if (value == null || variable == null) {
          return;
        }
        // The length comes from the escape-aware counter of the string-functions inspection, and
        // exactly 1 is the valid case, which returns before any type lookup.
        int length = PhpStrFunctionsInspection.countEscapedLength(value);
        if (length == 1) {
          return;
        }
        if (PhpApplyingEmptyIndexOperatorOnStringInspection.isRealValueTypeEqualsString(variable)) {
          // For $s[0] = '' the whole assignment gets an error, while for $s[0] = 'ab' (length 2)
          // only the literal gets a weak warning.
          if (length == 0) {
            holder.registerProblem(assignmentExpression, PhpBundle.message("inspection.message.cannot.assign.empty.string.to.string.offset"));
          }
          else {
            holder.registerProblem(
              value,
              PhpBundle.message("inspection.message.only.first.byte.will.be.assigned.to.string.offset"),
              ProblemHighlightType.WEAK_WARNING
            );
          }
        }
      }
    };
  }

  /**
   * Tests the parent context in a fixed order and returns the first matching message, or null when
   * the offset is used in an allowed way.
   */
  private static @InspectionMessage @Nullable String getInvalidStringOffsetUsageMessage(final ArrayAccessExpression arrayAccess) {
    @InspectionMessage String message;
    PsiElement parent = arrayAccess.getParent();
    // Matches a write through the offset used as an object, as in $s[0]->x = 1.
    if (parent instanceof FieldReference && ((FieldReference)parent).getClassReference() == arrayAccess && ((FieldReference)parent).isWriteAccess()) {
      message = PhpBundle.message("inspection.message.cannot.use.string.offset.as.object");
    } else if (parent instanceof ArrayAccessExpression &&  ((ArrayAccessExpression)parent).getValue() == arrayAccess && ((ArrayAccessExpression)parent).isWriteAccess() &&
               getInvalidStringOffsetUsageMessage((ArrayAccessExpression)parent) == null) {
      // Matches a nested write such as $s[0][1] = 'x'; the recursive call suppresses this message
      // when the outer access yields a message of its own, so only the outer access is flagged, as
      // in $s[0][1]->x = 1.
      message = PhpBundle.message("inspection.message.cannot.use.string.offset.as.array");
    } else if (parent instanceof SelfAssignmentExpression && ((SelfAssignmentExpression)parent).getVariable() == arrayAccess) {
      // Compound assignment like $s[0] .= 'x' has the offset as its variable.
      message = PhpBundle.message("inspection.message.cannot.use.assign.op.operators.with.string.offsets");
    } else if (parent instanceof PhpUnset && ArrayUtil.indexOfIdentity(((PhpUnset)parent).getArguments(), arrayAccess) >= 0) {
      // The identity search matches only this exact element among the unset arguments, as in
      // unset($s[0]).
      message = PhpBundle.message("inspection.message.cannot.unset.string.offsets");
    } else if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)parent).getOperation(), INCREMENT_DECREMENT)) {
      // Covers both prefix and postfix ++ and -- through the token set below.
      message = PhpBundle.message("inspection.message.cannot.increment.decrement.string.offsets");
    } else if (PhpCodeInsightUtil.isPassByRefParameter(arrayAccess, true)) {
      // The offset is passed as an argument to a by-reference parameter.
      message = PhpBundle.message("inspection.message.only.variables.can.be.passed.by.reference");
    } else {
      // The control-flow access instruction catches any remaining case where a reference is taken
      // to or from the offset.
      final PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(arrayAccess, PhpArrayAccessInstruction.class);
      if (instruction != null && (instruction.getAccess().isWriteRef() || instruction.getAccess().isReadRef())) {
        message = PhpBundle.message("inspection.message.cannot.create.references.to.from.string.offsets");
      } else {
        message = null;
      }
    }
    return message;
  }

  /**
   * Both increment and decrement tokens, used by the unary-expression branch above.
   */
  private static final @NotNull TokenSet INCREMENT_DECREMENT = TokenSet.create(PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT);
}
