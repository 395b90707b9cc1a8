/*
 * Reports foreach loops over an array literal holding exactly one element and offers a quick fix
 * that replaces the loop with assignments of that element's key and value followed by the loop
 * body. Before reporting, the enclosing scope's control flow is searched for a break or continue
 * aimed at this loop: the foreach start host instruction reached from the statement's instruction
 * is located first, then its successors are walked up to the matching foreach end host
 * instruction. When any of those instructions cannot be found the loop is treated as containing
 * break or continue and nothing is reported.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpForeachEndHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpForeachStartHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.unwrap.PhpForeachUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpUnwrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpForeachOverSingleElementArrayLiteralInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        PsiElement array = foreach.getArray();
        if (array instanceof ArrayCreationExpression) {
          // limit(2) stops counting after two children, which is enough to tell one element from
          // many: `[1, 2, 3]` yields 2 and `[]` yields 0, so neither is reported.
          if (ArrayCreationExpressionImpl.children((ArrayCreationExpression)array).limit(2).size() == 1 &&
              !containsBreakOrContinue(foreach)) {
            // The problem is anchored on the loop's first child rather than the whole statement.
            holder.problem(foreach.getFirstChild(), PhpBundle.message("inspection.message.foreach.over.array.literal.with.single.element"))
              .fix(new PhpUnwrapForeachQuickFix(foreach))
              .register();
          }
        }
      }
    };
  }

  /**
   * Returns true, which suppresses the warning, whenever the scope holder, the foreach statement
   * instruction or a single start instruction cannot be resolved.
   */
  private boolean containsBreakOrContinue(ForeachStatement foreach) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(foreach);
    if (scopeHolder == null) {
      return true;
    }

    PhpStatementInstruction instruction = PhpControlFlowUtil.getStatementInstruction(scopeHolder.getControlFlow(), foreach);
    if (instruction == null) {
      return true;
    }

    PhpForeachStartHostInstructionImpl foreachStartInstruction = findForeachStartInstruction(instruction);
    if (foreachStartInstruction == null) {
      return true;
    }

    // A Ref holder lets the anonymous processor record the result, since a plain local cannot be
    // reassigned from inside it.
    Ref<Boolean> containsBreakOrContinue = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(foreachStartInstruction, false, new PhpInstructionProcessor() {
      @SuppressWarnings("SuspiciousMethodCalls")
      @Override
      public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
        // A break or continue whose target is another loop, such as `break 2` aimed at an outer
        // loop, is ignored.
        if (instruction.getTargetStatement() != foreach) return true;

        containsBreakOrContinue.set(true);
        // Returning false ends the walk from this instruction once a break or continue for this
        // loop is seen.
        return false;
      }

      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        // The walk halts at this foreach's own end instruction so that statements after the loop
        // are not scanned.
        if (instruction instanceof PhpForeachEndHostInstructionImpl && instruction.getAnchor() == foreach) {
          return false;
        }

        return super.processHostInstruction(instruction);
      }
    });

    return containsBreakOrContinue.get();
  }

  /**
   * Collects the first foreach start host instruction on each path from the statement instruction,
   * not going past it; getOnlyItem returns null unless exactly one was collected, and the caller
   * then treats the loop as unsafe.
   */
  private PhpForeachStartHostInstructionImpl findForeachStartInstruction(PhpStatementInstruction statementInstruction) {
    Collection<PhpForeachStartHostInstructionImpl> res = new ArrayList<>();
    PhpControlFlowUtil.processSuccessors(statementInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        if (instruction instanceof PhpForeachStartHostInstructionImpl) {
          res.add((PhpForeachStartHostInstructionImpl)instruction);
          return false;
        }

        return super.processHostInstruction(instruction);
      }
    });

    return ContainerUtil.getOnlyItem(res);
  }

  /**
   * ModCommand action bound to the reported foreach; invoke receives that foreach along with an
   * updater.
   */
  private static class PhpUnwrapForeachQuickFix extends PsiUpdateModCommandAction<ForeachStatement> {
    private PhpUnwrapForeachQuickFix(ForeachStatement foreach) {
      super(foreach);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull ForeachStatement foreach, @NotNull ModPsiUpdater updater) {
      // The cast holds because the fix is only registered when the array is an
      // ArrayCreationExpression.
      ArrayCreationExpression array = (ArrayCreationExpression)foreach.getArray();
      if (array == null) return;

      // The first child is the single element counted by the visitor.
      PhpPsiElement arrayElement = ArrayCreationExpressionImpl.children(array).first().orNull();
      if (arrayElement == null) return;

      Variable key = foreach.getKey();
      Variable value = foreach.getValue();
      // Assignments are inserted before the foreach while it still exists, so they end up ahead of
      // the unwrapped body.
      addAssignmentsFromArrayElement(foreach, arrayElement, key, value);

      new PhpForeachUnwrapper().unwrapElement(foreach, new PhpUnwrapper.Context(true));
    }

    private static void addAssignmentsFromArrayElement(@NotNull PsiElement foreach,
                                                       PhpPsiElement arrayElement,
                                                       Variable key,
                                                       Variable value) {
      // For a hash element like `'k' => 1` key and value come from the pair; for a plain element
      // like `[1]` the value is its first PSI child and there is no key.
      PhpPsiElement elementValue = arrayElement instanceof ArrayHashElement ? ((ArrayHashElement)arrayElement).getValue()
                                                                            : arrayElement.getFirstPsiChild();
      PhpPsiElement elementKey = arrayElement instanceof ArrayHashElement ? ((ArrayHashElement)arrayElement).getKey()
                                                                          : null;
      PsiElement anchor = putAssignmentBefore(foreach, value, elementValue != null ? elementValue.getText() : null);
      // The key assignment goes before the value assignment just added, and an unkeyed element
      // gets key 0: `foreach (['k' => 1] as $i => $v)` becomes `$i = 'k'; $v = 1;` then the body.
      putAssignmentBefore(anchor, key, elementKey != null ? elementKey.getText() : "0");
    }

    private static @NotNull PsiElement putAssignmentBefore(@NotNull PsiElement anchor,
                                                           @Nullable Variable variable,
                                                           @Nullable @NlsSafe String valueText) {
      // A loop without that variable, such as one with no key, or an element without value text
      // adds nothing and returns the old anchor, so later inserts still go before the foreach.
      if (variable == null || valueText == null) return anchor;

      Statement statement = PhpPsiElementFactory.createStatement(variable.getProject(),
                                                                 String.format("%s = %s;", variable.getText(), valueText));
      // The inserted statement is returned so the next assignment can be placed before it.
      return anchor.getParent().addBefore(statement, anchor);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.foreach");
    }
  }
}
