/*
 * Reports writes to a foreach value variable bound by reference when they happen after the loop,
 * because such a write still changes the last element of the iterated array. For each by-reference
 * foreach, it finds the loop's host instruction in the enclosing scope's control flow and walks
 * forward from each of its outgoing instructions. Writes found along the way are collected as
 * anchors. An unset, or a later by-reference rebinding of the same name, sets a shared flag. Only
 * if that flag stays false is every anchor reported, with a quick fix that inserts an unset before
 * the offending statement.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForeachHostInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpWriteAccessToReferencedArrayValueWithoutUnsetInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable value = foreach.getValue();
        // Only `foreach ($a as &$v)` qualifies; a by-value loop variable is a copy, so writing it
        // afterwards cannot touch the array.
        if (value != null && PhpCodeInsightUtil.getAccess(value).isWriteRef()) {
          // The control flow belongs to the nearest scope holder, such as a function or file, so
          // the loop's host instruction is looked up there by anchor identity.
          PhpScopeHolder scopeHolder = PhpPsiUtil.getParentByCondition(foreach, PhpScopeHolder.INSTANCE_OF);
          if (scopeHolder == null) return;
          final PhpForeachHostInstructionImpl instruction =
            ObjectUtils.tryCast(ContainerUtil.find(scopeHolder.getControlFlow().getInstructions(),
                                                   i -> i instanceof PhpForeachHostInstructionImpl && i.getAnchor() == foreach),
                                PhpForeachHostInstructionImpl.class);
          if (instruction == null) return;

          // One flag shared by all successor paths: an unset or rebinding seen on any path
          // suppresses every report for this loop.
          final Ref<Boolean> unsetAccessExists = new Ref<>(false);
          // A set, so an anchor reached along several paths is reported once.
          final Collection<PsiElement> writeAccessAnchors = new HashSet<>();

          // The out instructions are the loop's successors in the flow graph; each is walked
          // separately with the same flag and anchor set.
          for (PhpInstruction outInstruction : instruction.getOutInstructions()) {
            checkFollowingWriteAccess(value, unsetAccessExists, writeAccessAnchors, outInstruction);
          }

          if (!unsetAccessExists.get()) {
            for (PsiElement writeAccessAnchor : writeAccessAnchors) {
              holder.registerProblem(writeAccessAnchor,
                                     PhpBundle.message("inspection.message.write.access.to.variable.that.still.references.array.value"),
                                     new PhpInsertUnsetBeforeWriteQuickFix(value.getName()));
            }
          }
        }
      }

      // Walks forward from one loop successor. The first matching access on each path ends that
      // path: either it records a write anchor or it sets the flag.
      public void checkFollowingWriteAccess(final Variable value,
                                            final Ref<Boolean> resetVariableAccessExists,
                                            final Collection<PsiElement> writeAccessAnchors,
                                            final PhpInstruction outInstruction) {
        PhpControlFlowUtil.processSuccessors(outInstruction, true, new PhpInstructionProcessor() {

          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            // stop once the flow loops back to or before the loop exit
            if (instruction.num() <= outInstruction.num()) return false;
            if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), value.getName())) {
              PhpAccessInstruction.Access access = instruction.getAccess();
              if (access.isUnset()) {
                resetVariableAccessExists.set(true);
                return false;
              }
              // A read-by-reference or write-by-reference also counts, since `$x = &$v` or passing
              // `$v` by reference can lead to a write through the still-bound reference.
              if (access.isWrite() || access.isReadRef() || access.isWriteRef()) {
                // Before recording, it looks backwards for an unset on any path between the loop
                // and this write; finding one sets the flag instead of clearing this anchor.
                processPreviousVariablesAccessesForUnset(instruction, value.getName());
                writeAccessAnchors.add(instruction.getAnchor());
                return false;
              }
            }
            return super.processAccessVariableInstruction(instruction);
          }

          // Walks backwards without following back edges, so the loop's own body is not revisited.
          // The flag is set if an unset of the same name is found before the walk reaches the
          // starting out instruction.
          public void processPreviousVariablesAccessesForUnset(PhpInstruction instruction, final @Nullable CharSequence variableName) {
            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, new PhpInstructionProcessor() {
              @Override
              public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                if (instruction == outInstruction) return false;
                if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName) && instruction.getAccess().isUnset()) {
                  resetVariableAccessExists.set(true);
                  return false;
                }
                return super.processAccessVariableInstruction(instruction);
              }
            });
          }

          @Override
          public boolean processHostInstruction(PhpHostInstruction instruction) {
            // A later foreach reusing the same name rebinds the variable. A by-value `foreach ($b
            // as $v)` writes each element into the old reference and is recorded as a write. A
            // by-reference one rebinds it safely and sets the flag.
            if (instruction instanceof PhpForeachHostInstructionImpl) {
              ForeachStatement anchor = (ForeachStatement)instruction.getAnchor();
              Variable v = anchor != null ? anchor.getValue() : null;
              if (v != null && PhpLangUtil.equalsVariableNames(v.getName(), value.getName())) {
                if (!PhpCodeInsightUtil.getAccess(v).isWriteRef()) {
                  processPreviousVariablesAccessesForUnset(instruction, value.getName());
                  writeAccessAnchors.add(v);
                }
                else {
                  resetVariableAccessExists.set(true);
                }
                // Either way this path ends here, since after this loop the variable refers to
                // something else.
                return false;
              }
            }
            return super.processHostInstruction(instruction);
          }
        });
      }
    };
  }

  /**
   * Inserts `unset($name);` before the statement that holds the reported write. For example,
   * `foreach ($a as &$v) {} $v = 1;` gets `unset($v);` just before `$v = 1;`.
   */
  private static class PhpInsertUnsetBeforeWriteQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myVariableName;

    private PhpInsertUnsetBeforeWriteQuickFix(@NotNull @NlsSafe String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.insert.unset.before", myVariableName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The search starts at the element itself (strict is false), so an anchor that is a
      // statement is used directly. If no enclosing statement is found, nothing changes.
      PsiElement statement = PhpPsiUtil.getParentOfClass(element, false, Statement.class);
      if (statement == null) return;
      // The unset is built by parsing text, so the stored name must be the bare variable name
      // without `$`.
      statement.getParent().addBefore(PhpPsiElementFactory.createPhpPsiFromText(project, PhpUnset.class, "unset($" + myVariableName + ");"),
                                      statement);
    }
  }
}
