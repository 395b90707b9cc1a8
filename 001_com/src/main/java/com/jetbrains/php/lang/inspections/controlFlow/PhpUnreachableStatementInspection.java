/*
 * Reports statements that control flow cannot reach, in each PHP file, namespace, function and
 * method. For every statement instruction in a scope's flow, built with custom exit points, it
 * searches the predecessors for a statement, the entry point or a catch condition with a true
 * result. If none is found, the break and continue statements collected after it are each flagged
 * with a delete fix and greyed like unused code. The first statement past them is then reported
 * once per scope through a shared visited set, unless it is linked to the entry point.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnreachableStatementInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        analyzeScope(file, holder);
      }

      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder);
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        analyzeScope(namespace, holder);
      }
    };
  }

  /**
   * visited lives for one call, so registerProblem below reports a statement at most once within
   * the analysed scope.
   */
  private static void analyzeScope(@NotNull PhpScopeHolder scopeHolder, @NotNull ProblemsHolder holder) {
    Collection<Statement> visited = new HashSet<>();
    final var flow = PhpCustomExitPointRegistry.getControlFlow(scopeHolder);

    PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(@NotNull PhpStatementInstruction instruction) {
        // The flag starts false, so an instruction with no predecessors counts as unreachable
        // without any walk.
        var reachableRef = new Ref<>(false);
        if (!instruction.getPredecessors().isEmpty()) {
          // The walk stops at the first statement, entry point or catch condition with a true
          // result. Other instructions, including catch conditions with a false result, go to the
          // default handler.
          PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(@NotNull PhpStatementInstruction instruction) {
              reachableRef.set(true);
              return false;
            }

            @Override
            public boolean processEntryPointInstruction(@NotNull PhpEntryPointInstruction instruction) {
              reachableRef.set(true);
              return false;
            }

            @Override
            public boolean processCatchConditionInstruction(@NotNull PhpCatchConditionInstruction instruction) {
              if (instruction.getResult()) {
                reachableRef.set(true);
                return false;
              }

              return super.processCatchConditionInstruction(instruction);
            }
          });
        }

        if (!reachableRef.get()) {
          // Each collected break or continue gets its own problem with a delete fix, highlighted
          // like an unused symbol.
          var skippedStatementInstructions = collectSkippedStatementInstructions(instruction);
          for (var statementInstruction : skippedStatementInstructions) {
            holder.problem(statementInstruction.getStatement(), PhpBundle.message("inspection.unreachable.statement.problem"))
              .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
              .fix(new PhpDeleteElementQuickFix(statementInstruction.getStatement()))
              .register();
          }

          var lastSkippedInstruction = ContainerUtil.getLastItem(skippedStatementInstructions);
          // With nothing collected, the check falls back to the unreachable instruction itself;
          // otherwise it moves to the first statement after the last collected one.
          var nonSkippedStatementInstruction = lastSkippedInstruction != null ? getNextStatementInstruction(lastSkippedInstruction) : instruction;
          // The candidate is checked against the flow's entry point with isPredecessor, so a
          // statement the entry point still leads to is not reported here.
          if (nonSkippedStatementInstruction != null && !PhpControlFlowUtil.isPredecessor(nonSkippedStatementInstruction, flow.getEntryPoint())) {
            Statement statement = nonSkippedStatementInstruction.getStatement();
            // HashSet.add returns false for a statement already seen, which stops repeat reports
            // when several unreachable instructions lead to the same statement.
            if (visited.add(statement)) {
              holder.registerProblem(statement, PhpBundle.message("inspection.unreachable.statement.problem"));
            }
          }
        }

        // Returning true keeps processFlow going, so every statement instruction in the scope is
        // examined.
        return true;
      }
    });
  }

  @NotNull
  private static List<PhpStatementInstruction> collectSkippedStatementInstructions(@NotNull PhpStatementInstruction statementInstruction) {
    final var res = new ArrayList<PhpStatementInstruction>();

    PhpControlFlowUtil.processSuccessors(statementInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(@NotNull PhpStatementInstruction instruction) {
        Statement statement = instruction.getStatement();
        // A statement whose start offset is not below its end offset has no text, so it neither
        // ends the walk nor gets collected.
        if (isEmpty(statement)) return true;

        if (isSkippedStatement(statement)) {
          res.add(instruction);
          return true;
        }

        return false;
      }
    });
    return res;
  }

  private static boolean isSkippedStatement(@NotNull Statement statement) {
    return statement instanceof PhpBreak || statement instanceof PhpContinue;
  }

  private static boolean isEmpty(@NotNull Statement statement) {
    TextRange range = statement.getTextRange();
    return range.getStartOffset() >= range.getEndOffset();
  }

  @Nullable
  private static PhpStatementInstruction getNextStatementInstruction(@NotNull PhpStatementInstruction statementInstruction) {
    final var statementInstructionRef = new Ref<PhpStatementInstruction>();
    PhpControlFlowUtil.processSuccessors(statementInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(@NotNull PhpStatementInstruction instruction) {
        statementInstructionRef.set(instruction);
        return false;
      }
    });
    return statementInstructionRef.get();
  }
}
