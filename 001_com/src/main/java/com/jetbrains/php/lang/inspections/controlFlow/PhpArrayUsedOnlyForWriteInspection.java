/*
 * Warns about a local array that is written but never read before it is overwritten or goes out of
 * scope. The visitor starts a check from two points. One is an assignment of an array value by
 * value. The other is the first element write such as `$a[] = 1` with no earlier access. check
 * filters out superglobals, top-level file code, referenced or static variables and non-arrays.
 * onlyWriteAccessesExists then walks successors, including closure bodies, looking for a read. It
 * reports when no read exists and at least one element write does.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpDangerousArrayInitializationInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayUsedOnlyForWriteInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // By-reference assignments and values whose resolved type is not an array are ignored.
        if (!arrayAssignmentByValue(assignmentExpression)) {
          return;
        }
        check(ObjectUtils.tryCast(assignmentExpression.getVariable(), Variable.class));
      }

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        final Variable variable = ObjectUtils.tryCast(expression.getValue(), Variable.class);
        // Only the first write to a not yet accessed variable starts a check, so each array is
        // analysed once rather than once per element write.
        if (variable != null && VariableImpl.isLocalWriteAccess(expression) && firstArrayWrite(variable)) {
          check(variable);
        }
      }

      private void check(@Nullable Variable variable) {
        if (variable == null || PhpLangUtil.isSuperGlobal(variable.getName())) return;
        // Variables in file-level code are skipped; another file may still read them.
        if (PhpPsiUtil.getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF) instanceof PhpFile) return;

        // Variables bound by reference, or with a static access instruction, can be read
        // elsewhere, so they are skipped.
        if (isReferenced(variable)) return;

        if (PhpArrayWriteIsNotUsedInspection.isNotArray(variable)) return;

        if (onlyWriteAccessesExists(variable)) {
          holder.registerProblem(variable, PhpBundle.message("array.only.updated.but.never.queried"));
        }
      }

      private boolean onlyWriteAccessesExists(Variable assignedVariable) {
        // Without an access instruction there is no starting point in the control flow graph, so
        // nothing is reported.
        final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(assignedVariable, PhpAccessVariableInstruction.class);
        if (instruction == null) return false;

        final Ref<Boolean> readAccessExists = new Ref<>(false);
        final Ref<Boolean> writeAccessExists = new Ref<>(false);
        final String assignedVariableName = assignedVariable.getName();

        PhpControlFlowUtil.processSuccessors(instruction, false, new PhpControlFlowUtil.PhpClosureVisitingInstructionProcessor() {
          @Override
          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
            final ArrayAccessExpression anchor = (ArrayAccessExpression)instruction.getAnchor();
            // If the walk meets the starting variable's own element access while the array is not
            // yet initialized, it continues without recording it, so `$a[] = 1;` alone sets no
            // write flag.
            if (anchor.getValue() == assignedVariable && !PhpDangerousArrayInitializationInspection.isAlreadyInitialized(assignedVariable)) {
              // first array access is always write (array can be initialized by var-thing), so just continue
              return true;
            }

            final CharSequence variableName = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
            // The base variable of an array access, e.g. `$a` in `$a[1][2]`, counts as a read
            // unless it sits inside another array access or the access is a write.
            if (isReadArrayAccess(instruction, variableName)) {
              readAccessExists.set(true);
              return false;
            }
            if (PhpLangUtil.equalsVariableNames(variableName, assignedVariableName)) {
              writeAccessExists.set(true);
            }
            return super.processArrayAccessInstruction(instruction);
          }

          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (isReadArrayAccess(instruction, instruction.getVariableName())) {
              readAccessExists.set(true);
              return false;
            }
            // Reassigning the whole variable ends this branch: later accesses belong to a new
            // value.
            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), assignedVariableName) && instruction.getAccess().isWrite()) {
              // assign variable with other data, stop processing this branch
              return false;
            }
            return super.processAccessVariableInstruction(instruction);
          }

          @Override
          public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
            // An include may read any local variable, so it is treated as a read.
            readAccessExists.set(true);
            return false;
          }

          // Name matches, the anchor is not the base of an element access (those come through
          // processArrayAccessInstruction) and the access is not a write.
          private boolean isReadArrayAccess(PhpAccessInstruction instruction, CharSequence variableName) {
            return PhpLangUtil.equalsVariableNames(variableName, assignedVariableName)
                   && !(instruction.getAnchor().getParent() instanceof ArrayAccessExpression)
                   && !instruction.getAccess().isWrite();
          }
        });
        // Example: `$a = []; $a['k'] = 1; return;` records a write and no read, so it reports;
        // adding `echo count($a);` records a read and suppresses it.
        return !readAccessExists.get() && writeAccessExists.get();
      }
    };
  }

  /**
   * True only when both a scope holder and an access instruction exist and the variable is either
   * referenced within that scope or has a static access instruction number other than -1.
   */
  public static boolean isReferenced(@NotNull Variable variable) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF);
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    return scopeHolder != null && instruction != null &&
           (PhpControlFlowUtil.isReferenced(scopeHolder, instruction) || PhpUnusedLocalVariableInspection.getStaticAccessInstructionNumber(instruction) != -1);
  }

  /**
   * The callback stops each branch at its first previous access. Only accesses with a lower
   * instruction number count, so a loop back edge reaching the same write from later code does not
   * count as an earlier access.
   */
  public static boolean firstArrayWrite(Variable variable) {
    final PhpAccessVariableInstruction originalInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (originalInstruction == null) return false;

    final Ref<Boolean> accessBeforeExists = new Ref<>(false);

    PhpControlFlowUtil.processPreviousVariableAccesses(originalInstruction, false, new PhpInstructionProcessor() {

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.num() < originalInstruction.num()) {
          accessBeforeExists.set(true);
        }
        return false;
      }
    });

    return !accessBeforeExists.get();
  }

  private static boolean arrayAssignmentByValue(AssignmentExpression assignmentExpression) {
    PhpTypedElement value = ObjectUtils.tryCast(assignmentExpression.getValue(), PhpTypedElement.class);
    if (value == null || PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) return false;
    final PhpType type = value.getType();
    // Accepts when the locally known type is unknown or an array, and the globally resolved type
    // is an array; e.g. `$a = []` qualifies but `$a = &$b` returns false earlier.
    return (type.filterUnknown().isEmpty() || PhpType.isArray(type.filterUnknown())) && PhpType.isArray(type.global(value.getProject()));
  }
}
