/*
 * Reports a read of $arr[$k] inside foreach ($arr as $k => $v) and offers to replace it with $v.
 * The visitor first calls findWrittenVariable, which walks control flow backwards from the index
 * to confirm that the index variable's sole reaching write is a foreach key. It then calls
 * isResolvedToForeachArray to confirm that the subscripted variable still holds the array foreach
 * iterates, and haveOffsetGet to rule out array types with an offsetGet method. Only when all
 * three pass is a problem registered, with a quick fix carrying the value variable's text.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.lang.PhpArrayOffsetMethodsReferenceContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayAccessCanBeReplacedWithForeachValueInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(@NotNull ArrayAccessExpression expression) {
        // Write targets such as $arr[$k] = 1 are skipped, since swapping them for the value
        // variable would no longer update the array.
        if (expression.isWriteAccess()) return;

        PhpPsiElement value = expression.getValue();
        Variable foreachKey = findWrittenVariable(expression);

        if (value != null && foreachKey != null) {
          // The flow analysis may find a writer anywhere, so the identity test against getKey
          // below keeps only a writer that is the key slot of its enclosing foreach.
          ForeachStatement anForeach = PhpPsiUtil.getParentOfClass(foreachKey, ForeachStatement.class);

          if (anForeach == null) return;

          PsiElement array = anForeach.getArray();
          Variable foreachValue = anForeach.getValue();
          // Example: in foreach ($arr as $k => $v) { echo $arr[$k]; } the key is $k, the array
          // $arr and the value $v, so the read is flagged with the text $v.
          if (array != null && anForeach.getKey() == foreachKey && foreachValue != null &&
              isResolvedToForeachArray(value, array, foreachValue) &&
              !haveOffsetGet(array)) {
            String valueText = foreachValue.getText();

            holder.registerProblem(expression,
                                   PhpBundle.message("inspection.message.can.be.replaced.with", valueText),
                                   new PhpReplaceWithExpressionQuickFix(valueText));
          }
        }
      }
    };
  }

  /**
   * Resolves the array expression's type to global FQNs and looks each one up in the index. It
   * returns true if any class found has an offsetGet method, so the inspection stays silent when
   * element reads may run through that method.
   */
  private static boolean haveOffsetGet(@NotNull PsiElement array) {
    PhpIndex index = PhpIndex.getInstance(array.getProject());
    return new PhpType().add(array).global(array.getProject()).getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .anyMatch(c -> PhpArrayOffsetMethodsReferenceContributor.findArrayAccessOffsetMethod(c, "offsetGet") != null);
  }

  /**
   * Needs both the subscripted value and the foreach array to be plain variables with the same
   * name. Every backward path from the read must then reach the foreach header's array before any
   * write to that variable or to the value variable. Reaching the function entry on any path gives
   * false.
   */
  private boolean isResolvedToForeachArray(@NotNull PhpPsiElement variable, @NotNull PsiElement foreachArray, @NotNull Variable foreachValue) {
    if (variable instanceof Variable && foreachArray instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)foreachArray).getName(), variable.getName())) {
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (instruction == null) return false;
      Ref<Boolean> ambiguous = new Ref<>(false);
      Ref<Boolean> resolvedToArrayVariable = new Ref<>(false);
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          boolean isArray = PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName());
          // The foreach header's own write to the value variable is excluded, or every path would
          // look ambiguous.
          boolean isArrayValue = instruction.getAnchor() != foreachValue &&
                                 PhpLangUtil.equalsVariableNames(instruction.getVariableName(), foreachValue.getName());
          // Returning false ends only this path at the header, while haltTraversal below stops the
          // whole walk.
          if (isArray && instruction.getAnchor() == foreachArray) {
            resolvedToArrayVariable.set(true);
            return false;
          }
          else if ((isArray || isArrayValue) && isWrite(instruction.getAccess())) {
            ambiguous.set(true);
            haltTraversal();
            return false;
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          // Reaching the entry means some path never passes the foreach header, so the array
          // cannot be proven to be the iterated one.
          ambiguous.set(true);
          haltTraversal();
          return super.processEntryPointInstruction(instruction);
        }
      });
      return !ambiguous.get() && resolvedToArrayVariable.get();
    }

    return false;
  }

  /**
   * Returns the one Variable that wrote the index on the backward paths from the read. It returns
   * null when the index is not a plain variable, when zero or several writers are found, when a
   * path reaches the entry, or when the same array is written in between.
   */
  private Variable findWrittenVariable(ArrayAccessExpression expression) {
    ArrayIndex index = expression.getIndex();
    PhpPsiElement expressionValue = expression.getValue();
    PhpPsiElement value = index != null ? index.getValue() : null;
    if (value instanceof Variable) {
      Collection<Variable> res = new HashSet<>();
      Ref<Boolean> ambiguous = new Ref<>(false);
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(value, PhpAccessVariableInstruction.class);
      if (instruction != null) {
        PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (isWrite(instruction.getAccess())) {
              // The writer's anchor becomes a candidate. The set counts the same foreach key
              // reached along several paths only once.
              ContainerUtil.addIfNotNull(res, ObjectUtils.tryCast(instruction.getAnchor(), Variable.class));
              return false;
            }
            return super.processAccessVariableInstruction(instruction);
          }

          @Override
          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            PhpPsiElement anchor = instruction.getAnchor();
            // A write such as $arr[$k] = 2 or unset($arr[$k]) between the key write and the read
            // may change the element, leaving the value variable stale.
            if (isWrite(access) && sameValue(anchor, expressionValue)) {
              ambiguous.set(true);
              haltTraversal();
              return false;
            }
            return super.processArrayAccessInstruction(instruction);
          }

          @Override
          public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
            ambiguous.set(true);
            haltTraversal();
            return super.processEntryPointInstruction(instruction);
          }
        });
      }
      // Example: $k written by a foreach on one branch and by $k = 0 on another yields two
      // writers, so the result is null.
      return ambiguous.get() ? null : ContainerUtil.getOnlyItem(res);
    }
    return null;
  }

  /**
   * Unset counts as a write; otherwise any access that is neither a read nor a light read is
   * treated as a write.
   */
  private static boolean isWrite(PhpAccessInstruction.Access access) {
    return access.isUnset() || !(access.isRead() || access.isLightRead());
  }

  /**
   * Strips nested subscripts down to the base, so $arr[$i][$j] compares $arr with the expression
   * value. A null base counts as a match, which marks the walk ambiguous.
   */
  private static boolean sameValue(PsiElement anchor, PsiElement expressionValue) {
    while (anchor instanceof ArrayAccessExpression) {
      anchor = ((ArrayAccessExpression)anchor).getValue();
    }

    return anchor == null || PhpPsiUtil.areElementsEquivalent(anchor, expressionValue);
  }

  private static class PhpReplaceWithExpressionQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myExpressionText;

    private PhpReplaceWithExpressionQuickFix(String expressionText) {
      myExpressionText = expressionText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myExpressionText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The flagged array access is replaced by an expression parsed from the stored text, turning
      // $arr[$k] into $v.
      element.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, myExpressionText));
    }
  }
}
