/*
 * Reports a constant declaration that can be reached from an earlier declaration of the same
 * constant within one scope. For each `Constant`, it finds the declaration instruction for that
 * very element in its scope holder's control flow. It then walks backwards through the
 * predecessors. A predecessor declaring an equal FQN marks a reassignment, while a condition whose
 * `defined` analysis proves the constant undefined stops that path. The name identifier is
 * highlighted, with a shared remove-statement fix.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstantDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpSimpleFunctionDefinedDFAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpConstantReassignmentInspection extends PhpInspection {
  /**
   * One static fix array is reused by every report.
   */
  private static final LocalQuickFix[] FIXES =
    {new PhpRemoveStatementQuickFix("constant assignment", Constant.INSTANCEOF, PhpTokenTypes.opCOMMA)};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstant(Constant constant) {
        PsiElement namePsiElement = constant.getNameIdentifier();
        // Without a name identifier there is nothing to highlight, so the constant is skipped.
        if (namePsiElement == null) return;

        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constant);
        if (scopeHolder == null) return;

        PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();

        // Instructions are matched to the visited constant by identity, so only declarations of
        // this exact PSI element start an analysis.
        for (PhpInstruction instruction : instructions) {
          if (instruction instanceof PhpConstantDeclarationInstruction && constant == ((PhpConstantDeclarationInstruction)instruction).getConstant()) {
            analyseConstant(instruction, namePsiElement, constant.getFQN());
          }
        }
      }

      private void analyseConstant(@NotNull PhpInstruction instruction, @NotNull PsiElement namePsiElement, String constantFqn) {
        // The anonymous processor writes its finding through a Ref, because a captured local must
        // be effectively final.
        final Ref<Boolean> res = new Ref<>(false);

        PhpInstructionProcessor processor = new PhpInstructionProcessor() {
          @Override
          public boolean processConditionInstruction(PhpConditionInstruction instruction) {
            // Runs the `defined` data-flow analysis at each condition met while walking back from
            // the declaration.
            PhpSimpleFunctionDefinedDFAnalyzer analyzer = new PhpSimpleFunctionDefinedDFAnalyzer("defined");
            PhpReachingDefinitionsDFAnalyzer.Result result = analyzer.performDFA(instruction);

            final Ref<Boolean> canBeDefined = new Ref<>(false);
            final Ref<Boolean> canBeUndefined = new Ref<>(false);
            // The analysis result is queried by the constant's short name, not by its FQN.
            result.apply(PhpLangUtil.toShortName(constantFqn), canBeDefined, canBeUndefined);

            // a "defined" check guarantees the constant is undefined on this path, so stop here
            if (!canBeDefined.get() && canBeUndefined.get()) {
              return false;
            }
            // In every other case the condition gets the default processing and the walk goes on.
            return super.processConditionInstruction(instruction);
          }

          @Override
          public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction internal) {
            // A predecessor declaring an equal FQN records the reassignment and returns false to
            // end the walk; other declarations return true.
            if (PhpLangUtil.equalsConstantNames(constantFqn, internal.getConstant().getFQN())) {
              res.set(true);
              return false;
            }
            return true;
          }
        };

        // The walk starts at the declaration's instruction and hands every predecessor reached to
        // the processor above.
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);

        // At most one problem is registered per declaration instruction, however many earlier
        // declarations exist.
        if(res.get()) {
          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.message.constant.reassignment"), FIXES);
        }
      }
    };
  }
}
