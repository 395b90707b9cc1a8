/*
 * Reports a foreach key or value variable that overwrites a variable which held a non-primitive
 * value before the loop and is read again after it. For each loop variable, the foreach
 * statement's instruction and its foreach host instruction are located in the enclosing scope's
 * control flow. A report needs two findings. A forward walk from the host's exits must meet a read
 * of the name before any other access to it. A backward walk from the statement must meet an
 * earlier assignment of a non-primitive value or a same-named parameter of the enclosing function.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForeachHostInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpForeachVariableOverwritesAlreadyDefinedVariableInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable key = foreach.getKey();
        Variable value = foreach.getValue();
        // Nothing to check when the foreach binds neither a key nor a value.
        if (key == null && value == null) return;
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(foreach);
        if (scopeHolder == null) {
          return;
        }

        // Any of the three lookups can fail, and a failure skips the loop without a report.
        PhpStatementInstruction statementInstruction = PhpControlFlowUtil.getStatementInstruction(scopeHolder.getControlFlow(), foreach);
        if (statementInstruction == null) {
          return;
        }

        PhpForeachHostInstructionImpl foreachHostInstruction = findForeachHostInstruction(statementInstruction);
        if (foreachHostInstruction == null) {
          return;
        }

        doCheck(key, statementInstruction, foreachHostInstruction);
        doCheck(value, statementInstruction, foreachHostInstruction);
      }

      // Called once for the key and once for the value, both through the parameter named key; null
      // skips the check.
      private void doCheck(Variable key,
                           PhpStatementInstruction statementInstruction,
                           PhpForeachHostInstructionImpl foreachHostInstruction) {
        if (key != null && readAfterForeachExists(key, statementInstruction, foreachHostInstruction) &&
            definitionBeforeForeachWithNonPrimitiveType(key, statementInstruction)) {
          holder.registerProblem(key, PhpBundle.message(
            "inspection.php.foreach.variable.overwrite.already.defined.variable"));
        }
      }

      // Walks forward from each exit of the foreach host. On each path the first access to the
      // name decides and counts only when it is a read. The outer loop stops once a read is found.
      private boolean readAfterForeachExists(Variable key,
                                             PhpStatementInstruction statementInstruction,
                                             PhpForeachHostInstructionImpl foreachHostInstruction) {
        // A Ref holds the flag because the anonymous processor below can only write through an
        // effectively final holder.
        Ref<Boolean> readBeforeWriteExists = new Ref<>(false);
        for (PhpInstruction outInstruction : foreachHostInstruction.getOutInstructions()) {
          if (readBeforeWriteExists.get()) break;
          PhpControlFlowUtil.processSuccessors(outInstruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processInstruction(PhpInstruction instruction) {
              // Instructions numbered below the foreach statement are not followed, so a path
              // leading back to code before the loop stops instead of counting reads there.
              if (instruction.num() < statementInstruction.num()) {
                return false;
              }
              return super.processInstruction(instruction);
            }

            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              if (!super.processAccessVariableInstruction(instruction)) {
                return false;
              }

              CharSequence name = instruction.getVariableName();
              if (PhpLangUtil.equalsVariableNames(name, key.getName())) {
                PhpAccessInstruction.Access access = instruction.getAccess();
                if (access.isRead()) {
                  readBeforeWriteExists.set(true);
                }
                // Any access to the name ends this path: when a write comes first, the value left
                // by the loop is never read.
                return false;
              }

              return super.processAccessVariableInstruction(instruction);
            }
          });
        }
        return readBeforeWriteExists.get();
      }

      // Walks backwards from the foreach statement without following loop back edges, and the
      // nearest write to the name ends each path. A write counts as a definition when its value's
      // globally resolved type is non-empty and not a non-extendable primitive: $x = new Foo()
      // counts, while an int literal does not.
      private boolean definitionBeforeForeachWithNonPrimitiveType(Variable key, PhpStatementInstruction statementInstruction) {
        Ref<Boolean> definitionBeforeForeachExists = new Ref<>(false);
        PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(statementInstruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
            // Reaching the entry point means no write was met on that path; a same-named parameter
            // of the enclosing function still counts as a definition, whatever its declared type.
            Function function = PhpPsiUtil.getParentOfClass(key, Function.class);
            if (function != null && ContainerUtil.exists(function.getParameters(),
                                           (parameter -> PhpLangUtil.equalsParameterNames(key.getName(), parameter.getName())))) {
              definitionBeforeForeachExists.set(true);
            }
            return super.processEntryPointInstruction(instruction);
          }

          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            if (instruction.getAccess().isWrite() || instruction.getAccess().isWriteRef()) {
              CharSequence name = instruction.getVariableName();
              if (PhpLangUtil.equalsVariableNames(name, key.getName())) {
                // A write whose assigned value is null still ends the path but marks no
                // definition.
                PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
                if (value != null) {
                  PhpType assignedType = new PhpType()
                                                .add(value)
                                                .global(holder.getProject());
                  if (!assignedType.isEmpty() && !assignedType.isNotExtendablePrimitiveType()) {
                    definitionBeforeForeachExists.set(true);
                  }
                }
                return false;
              }
            }
            return true;
          }
        });
        return definitionBeforeForeachExists.get();
      }
    };
  }

  /**
   * Searches the successors of the statement's instruction for a foreach host anchored to that
   * same statement, so a nested foreach's host is not taken. The search stops at the first match
   * and gives null when none is reached.
   */
  private static @Nullable PhpForeachHostInstructionImpl findForeachHostInstruction(PhpStatementInstruction statementInstruction) {
    Ref<PhpForeachHostInstructionImpl> res = new Ref<>(null);
    Statement foreachStatement = statementInstruction.getStatement();
    PhpControlFlowUtil.processSuccessors(statementInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        if (instruction instanceof PhpForeachHostInstructionImpl
            && instruction.getAnchor() == foreachStatement) {
          res.set(((PhpForeachHostInstructionImpl)instruction));
          return false;
        }
        return super.processHostInstruction(instruction);
      }
    });
    return res.get();
  }
}
