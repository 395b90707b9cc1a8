/*
 * Finds constructor statements such as `$this->x = $x;` in which x is a promoted parameter, so the
 * assignment repeats what promotion already does. processAssignmentsDuplicatingPromotedField walks
 * the constructor's control flow in order, keeping a set of promoted names whose variable still
 * holds the original argument. A write or by-reference read of that variable drops the name, so
 * later copies of a changed value are not matched. Each match goes to a caller-supplied consumer.
 * The visitor turns a match into an unused-style highlight and offers a delete fix when the
 * assignment is a statement by itself.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantAssignmentToPromotedFieldInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        if (method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) return;
        // Only promoted parameters are checked. A constructor without any of them is skipped
        // before the control-flow walk.
        Collection<Parameter> promotedFields = ContainerUtil.filter(method.getParameters(), p -> p.isPromotedField());
        if (promotedFields.isEmpty()) return;

        processAssignmentsDuplicatingPromotedField(method, promotedFields, (instruction, assignment) -> {
          PsiElement parent = assignment.getParent();
          // For `$this->x = $x;` the parent is a statement with one child, so the whole statement
          // is highlighted and can be deleted. In `$a = $this->x = $x;` the parent is another
          // assignment, so only the inner assignment is marked and no fix is offered.
          boolean singleStatement = isSingleStatement(parent);
          ModCommandAction fix = singleStatement ? new PhpDeleteElementQuickFix(parent, PhpBundle.message("remove.assignment")) : null;
          holder.problem(singleStatement ? parent : assignment, PhpBundle.message("inspection.message.redundant.assignment"))
            .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
            .maybeFix(fix)
            .register();
        });
      }
    };
  }

  /**
   * True only for a statement wrapping exactly one child element. A null parent yields false.
   */
  public static boolean isSingleStatement(@Nullable PsiElement parent) {
    return parent instanceof Statement && parent.getChildren().length == 1;
  }

  /**
   * The consumer receives the field-write instruction and its enclosing assignment. This method
   * only detects matches; it never reports or changes anything itself.
   */
  public static void processAssignmentsDuplicatingPromotedField(
    Method constructor,
    Collection<Parameter> parametersToCheck,
    BiConsumer<PhpAccessFieldByVariableInstruction, AssignmentExpression> consumer
  ) {
    // A fresh HashSet owned by this traversal, because names are removed from it as the walk goes
    // on.
    Set<String> promotedFieldsSet = new HashSet<>(ContainerUtil.map2Set(parametersToCheck, Parameter::getName));
    PhpControlFlowUtil.processSuccessors(constructor.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Example: in `$x = trim($x); $this->x = $x;` the first statement writes x and removes it
        // from the set, so the later assignment copies a changed value and is not reported.
        removePromotedFieldNameIfChanged(instruction, instruction.getVariableName());
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        // Writing an element, as in `$x[] = 1`, changes the base variable x, so it counts the same
        // as a direct write.
        removePromotedFieldNameIfChanged(instruction, PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction));
        return super.processArrayAccessInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        // A match needs three things: a write, made through `$this`, to a field whose name is
        // still in the set.
        if (instruction.getAccess().isWrite() &&
            PhpLangUtil.isThisReference(instruction.getVariableName()) &&
            promotedFieldsSet.contains(instruction.getFieldName())) {
          AssignmentExpression assignment =
            PhpPsiUtil.getParentOfClass(instruction.getAnchor(), AssignmentExpression.class);
          // A write with no enclosing assignment expression cannot be a plain copy, so the walk
          // just moves on.
          if (assignment == null) {
            return true;
          }
          Variable assignedVariable = ObjectUtils.tryCast(assignment.getValue(), Variable.class);
          // The assigned value must be exactly the same-named variable. `$this->x = $x + 1` or
          // `$this->x = $y` never matches.
          if (assignedVariable != null && PhpLangUtil.equalsVariableNames(assignedVariable.getName(), instruction.getFieldName())) {
            consumer.accept(instruction, assignment);
          }
        }

        // The walk always continues so that every later assignment is still checked.
        return true;
      }

      private void removePromotedFieldNameIfChanged(PhpAccessInstruction instruction, @Nullable CharSequence name) {
        if (name == null) return;
        PhpAccessInstruction.Access access = instruction.getAccess();
        // A by-reference read, such as passing x to a by-reference parameter, may change the
        // variable later. So it is treated like a write.
        if (access.isWrite() || access.isReadRef()) promotedFieldsSet.remove(name);
      }
    });
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800; // promoted fields can be used in PHP8+ only
  }
}
