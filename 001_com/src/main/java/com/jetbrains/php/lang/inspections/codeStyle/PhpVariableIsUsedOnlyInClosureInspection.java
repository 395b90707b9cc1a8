/*
 * Reports a variable imported through a closure's use list when its only prior assignment holds a
 * value that can be evaluated inside the closure and nothing reads it after the closure. For each
 * closure, visitPhpFunction takes every imported variable, finds its control-flow access, and
 * calls getVariableAssignment to walk backward for exactly one assignment. It then calls
 * isReachableFromClosure to check the assigned value and isVariableAccessedOutsideClosure to walk
 * forward for later reads. The quick fix copies the assignment to the start of the closure body,
 * removes the variable from the use list, and then deletes the original statement.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelInspection;
import com.jetbrains.php.lang.inspections.codeStyle.namingConvention.PhpVariableNamingConventionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVariableIsUsedOnlyInClosureInspection extends PhpInspection {

  /**
   * Public so the options-pane checkbox, which names this field, can bind to it. With the default
   * true, closures with zero or one body statement are never reported.
   */
  @SuppressWarnings("WeakerAccess") public boolean highlightOnlyClosuresWithMultipleStatements = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder,
                                        boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Only closures are inspected; with the option on, a closure whose body has at most one
        // statement is skipped.
        if (!function.isClosure() || (highlightOnlyClosuresWithMultipleStatements && !functionContainsMultipleStatements(function))) {
          return;
        }

        Collection<Variable> variablesFromUseList = PhpPsiUtil.getUsedVariables(function);

        for (Variable variable : variablesFromUseList) {
          // Variables accepted by PhpWorkaroundUtil.isReadReference are not considered.
          if (PhpWorkaroundUtil.isReadReference(variable)) {
            continue;
          }

          PhpAccessVariableInstruction accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
          if (accessVariableInstruction == null) {
            continue;
          }

          AssignmentExpression assignment = getVariableAssignment(accessVariableInstruction);
          if (assignment == null) {
            continue;
          }

          PsiElement value = assignment.getValue();
          // Both conditions must hold: a value like a literal or superglobal can move into the
          // closure, and the outer variable must have no later reads that would lose it.
          if (isReachableFromClosure(value) && !isVariableAccessedOutsideClosure(variable, accessVariableInstruction)) {
            holder.problem(variable, PhpBundle.message("inspection.php.name.variable.is.used.only.inside.closure"))
              .fix(new PhpMoveVariableAssignmentInsideClosure(variable, assignment))
              .fix(new PhpNavigateToElementQuickFix(assignment, PhpBundle.message("inspection.php.navigate.to.variable.assignment")))
              .register();
          }
        }
      }
    };
  }

  /**
   * A function without a body group yields false; for example, the body { return $x; } has one
   * statement, so it also yields false.
   */
  public static boolean functionContainsMultipleStatements(@NotNull Function function) {
    final GroupStatement groupStatement = (GroupStatement) PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    if (groupStatement == null) {
      return false;
    }
    final PsiElement[] statements = groupStatement.getStatements();
    return statements.length > 1;
  }

  @NotNull
  @Override
  public OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("highlightOnlyClosuresWithMultipleStatements", PhpBundle.message("inspection.php.highlight.only.closures.with.multiple.statements.option")));
  }

  /**
   * Walks the control flow forward from the use-list access and compares names case-sensitively.
   * Only read-like accesses (read, light read, read-write, read-ref) of the same name set the
   * flag, so a later plain write such as $x = 2 does not count.
   */
  private static boolean isVariableAccessedOutsideClosure(@NotNull Variable variable, @NotNull PhpAccessVariableInstruction accessVariableInstruction) {
    final Ref<Boolean> variableReadOutsideClosure = new Ref<>(Boolean.FALSE);

    PhpControlFlowUtil.processSuccessors(accessVariableInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (variable.getNameCS().equals(instruction.getVariableName())) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isRead() || access.isLightRead() || access.isReadWrite() || access.isReadRef()) {
            variableReadOutsideClosure.set(true);
            // Returning false here stops processing once the first read is found.
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });

    return variableReadOutsideClosure.get();
  }

  /**
   * Walks back through earlier accesses of the variable and keeps the first one that lies inside
   * an assignment. Any other access, or a second assignment on another path, marks the result
   * ambiguous and stops the walk. For example, with if ($c) $x = 1; else $x = 2; the second branch
   * sets ambiguous and null is returned.
   */
  @Nullable
  private static AssignmentExpression getVariableAssignment(@NotNull PhpAccessVariableInstruction accessVariableInstruction) {
    final Ref<AssignmentExpression> assignment = new Ref<>(null);
    final Ref<Boolean> ambiguous = new Ref<>(Boolean.FALSE);

    PhpControlFlowUtil.processPreviousVariableAccesses(accessVariableInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        final PhpAccessVariableInstructionImpl variableInstruction = ObjectUtils.tryCast(instruction, PhpAccessVariableInstructionImpl.class);
        if (variableInstruction == null) return false;
        final AssignmentExpression instructionAssignment =
          PhpPsiUtil.getParentOfClass(variableInstruction.getAssignedValue(), AssignmentExpression.class);
        if (instructionAssignment != null && assignment.get() == null) {
          assignment.set(instructionAssignment);
          // Returning false keeps the walk from going past this assignment on this path.
          return false;
        }
        else {
          ambiguous.set(true);
          haltTraversal();
          return false;
        }
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the function entry means some path arrives at the closure without any
        // assignment, so no single source value exists.
        ambiguous.set(true);
        haltTraversal();
        return super.processEntryPointInstruction(instruction);
      }
    });

    return !ambiguous.get() ? assignment.get() : null;
  }

  /**
   * Null yields false. A magic constant such as __LINE__ is rejected because its value depends on
   * where it is written. A variable qualifies only as a superglobal or a $this reference, because
   * the closure can still reach those after the move. Any other value must be allowed as a static
   * value.
   */
  private static boolean isReachableFromClosure(@Nullable PsiElement expression) {
    if (expression == null) {
      return false;
    }

    expression = PhpPsiUtil.unparenthesize(expression);

    if (expression instanceof PhpPsiElement && PhpLanguageLevelInspection.isMagicConstant((PhpPsiElement) expression)) {
      return false;
    }

    Variable variable = ObjectUtils.tryCast(expression, Variable.class);

    if (variable != null) {
      String variableName = variable.getName();
      return PhpLangUtil.isSuperGlobal(variableName) ||
             PhpVariableNamingConventionInspection.isThisClassReference(variable);
    }

    return PhpCodeValidationUtil.isAllowedAsStaticValue(expression);
  }

  /**
   * Stores the assignment as a smart pointer so it can still be found after PSI edits between the
   * report and the fix.
   */
  private static class PhpMoveVariableAssignmentInsideClosure extends PsiUpdateModCommandAction<Variable> {
    private final SmartPsiElementPointer<AssignmentExpression> myAssignment;

    private PhpMoveVariableAssignmentInsideClosure(Variable variable, AssignmentExpression assignment) {
      super(variable);
      myAssignment = SmartPointerManager.getInstance(assignment.getProject()).createSmartPsiElementPointer(assignment);
    }

    @Override
    public @NotNull
    String getFamilyName() {
      return PhpBundle.message("inspection.php.move.variable.inside.closure");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Variable element, @NotNull ModPsiUpdater updater) {
      // The updater supplies a writable copy of the assignment; if the pointer no longer resolves,
      // the fix does nothing.
      final AssignmentExpression assignmentExpression = updater.getWritable(myAssignment.getElement());
      if (assignmentExpression == null) return;
      // The assignment's text is copied into the closure before its enclosing statement is deleted
      // on the next line, which relies on that text.
      modifyUseList(element, assignmentExpression, context.project());
      assignmentExpression.getParent().delete();
    }

    public void modifyUseList(Variable variable, AssignmentExpression assignmentExpression, Project project) {
      final PhpUseList useList = PhpPsiUtil.getParentOfClass(variable, PhpUseList.class);
      if (useList == null) return;
      final GroupStatement firstMethodReference = (GroupStatement) PhpPsiUtil.getNextSiblingByCondition(useList, GroupStatement.INSTANCEOF);
      if (firstMethodReference == null) return;
      // Inserting after the body's first child, the opening brace, makes the copied assignment the
      // first statement. For example, $a = 5; $f = function() use ($a) { f($a); return $a; };
      // becomes $f = function() { $a = 5; f($a); return $a; };
      firstMethodReference.addAfter(PhpPsiElementFactory.createStatement(project, assignmentExpression.getText() + ";"), firstMethodReference.getFirstChild());
      modifyUseList(useList, variable);
    }

    /**
     * If the use list holds exactly one variable, the whole use clause is deleted. Otherwise the
     * comma after the variable is removed, or, for the last variable, the comma before it. When
     * trailing commas in use lists are supported, that preceding comma is kept: use ($a, $b) minus
     * $b becomes use ($a,).
     */
    private static void modifyUseList(PhpUseList useList, Variable variable) {
      final PsiElement first = ContainerUtil.getOnlyItem(PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF));
      if (first != null) {
        useList.delete();
      }
      else {
        final PsiElement commaOrParenthesis = PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable, true);
        PsiElement commaBeforeClosureUsage = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true);
        if (PhpPsiUtil.isOfType(commaOrParenthesis, PhpTokenTypes.opCOMMA)) {
          commaOrParenthesis.delete();
        } else if (commaBeforeClosureUsage != null && !PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST.isSupported(useList.getProject())) {
          commaBeforeClosureUsage.delete();
        }
        variable.delete();
      }
    }
  }
}
