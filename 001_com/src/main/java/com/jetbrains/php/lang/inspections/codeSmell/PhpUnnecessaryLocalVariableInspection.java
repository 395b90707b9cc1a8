/*
 * Flags PHP local variables that could be inlined. A variable qualifies when a value assigned in
 * its own statement is immediately returned, thrown or yielded, or when the variable is used only
 * once after it is set. There are two entry points. visitPhpVariable takes each variable
 * occurrence that is not the left side of its enclosing assignment and resolves it to a
 * declaration. visitPhpAssignmentExpression takes each plain assignment. Both skip superglobals,
 * magic predefined variables and non-local variables, then use static helpers that walk the
 * successors or predecessors of an access instruction in the enclosing scope's control flow. Each
 * report carries a quick fix that hands the variable to the inline-variable refactoring.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpPassByRefInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpDangerousArrayInitializationInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.inline.PhpInlineVariableHandler;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.PhpLangUtil.isMagicPredefinedVariable;
import static com.jetbrains.php.lang.PhpLangUtil.isSuperGlobal;

public final class PhpUnnecessaryLocalVariableInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // Reports from this path are made only during on-the-fly highlighting; batch inspection
        // runs return here.
        if (!isOnTheFly) {
          return;
        }
        AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(variable, AssignmentExpression.class);
        // The left side of an assignment is handled by visitPhpAssignmentExpression, so that
        // occurrence is not examined here.
        if (assignmentExpression != null && assignmentExpression.getVariable() == variable) {
          return;
        }
        if (isSuperGlobal(variable.getName()) || isMagicPredefinedVariable(variable.getName())) {
          return;
        }
        // Only occurrences whose resolve() result is a Variable go further; a null result or any
        // other element type ends the check.
        final Variable resolvedVariable = tryCast(variable.resolve(), Variable.class);
        if (resolvedVariable == null) {
          return;
        }
        if (PhpLangUtil.isThisReference(resolvedVariable)) {
          return;
        }
        // Declarations outside a Function, or inside a global statement, are never reported; see
        // isLocal.
        if (!isLocal(resolvedVariable)) {
          return;
        }
        // Usage is counted by walking control flow forward from the declaration's access
        // instruction.
        if (!hasOnlyOneUsage(resolvedVariable)) {
          return;
        }

        // INFORMATION level offers the inline fix without showing a visible warning.
        holder.registerProblem(variable, PhpBundle.message("unnecessary.local.variable"), ProblemHighlightType.INFORMATION,
                               new PhpInlineVariableQuickFix(variable));
      }

      @Override
      public void visitPhpAssignmentExpression(final AssignmentExpression assignmentExpression) {
        // Compound forms such as $a += 1 are skipped. So are assignments nested in a larger
        // expression, e.g. the inner part of $a = $b = 1 or foo($x = 2), whose parent is not a
        // Statement.
        if (assignmentExpression instanceof SelfAssignmentExpression || !isSingleStatement(assignmentExpression)) {
          return;
        }
        final Variable variable = tryCast(assignmentExpression.getVariable(), Variable.class);
        if (variable == null) {
          return;
        }
        if (!variable.getDocType().isEmpty()) {
          //phpDoc can change type of variable;
          return;
        }
        if (isSuperGlobal(variable.getName()) || isMagicPredefinedVariable(variable.getName())) {
          return;
        }
        PsiElement resolvedAssignmentVariable = variable.resolve();
        Parameter parameter = tryCast(resolvedAssignmentVariable, Parameter.class);
        // Reassigning a by-reference parameter changes the caller's variable, so such a target is
        // never reported.
        if (parameter != null && parameter.isPassByRef()) {
          return;
        }
        // Unresolved targets, and targets that are not local, stay unreported.
        if (resolvedAssignmentVariable == null || !isLocal(resolvedAssignmentVariable)) {
          return;
        }

        if ((resolvedAssignmentVariable instanceof Variable) && (PhpPsiUtil.getParentOfClass(resolvedAssignmentVariable, PhpStaticStatement.class) != null) &&
            variableReadAccessBeforeAssignmentExists((Variable)resolvedAssignmentVariable, variable)) {
          // we can't say exactly which static variable overwrite (so static variables can't be in the middle)
          return;
        }

        // If the next statement is return and the enclosing function returns by reference,
        // inlining would return the value expression itself. The report is then dropped unless
        // PhpPassByRefInspection.canBePassByReference accepts that value; a null value is dropped
        // too.
        Variable nextExitInstructionArgumentVariable = getNextExitInstructionArgumentVariable(variable);
        if (nextExitInstructionArgumentVariable != null && nextExitInstructionArgumentVariable.getParent() instanceof PhpReturn) {
          Function function = PhpPsiUtil.getParentOfClass(nextExitInstructionArgumentVariable, Function.class);
          if (function != null && function.isReturningByReference()) {
            PhpPsiElement value = assignmentExpression.getValue_2();
            if (value == null || !PhpPassByRefInspection.canBePassByReference(value)) {
              return;
            }
          }
        }

        // Main case: the very next statement is return, throw or yield of a variable with the same
        // name, and nothing accesses it afterwards, e.g. $r = compute(); return $r;. This report
        // uses the default highlight and is made in batch runs too.
        if (isImmediatelyUsedInExitInstruction(variable, nextExitInstructionArgumentVariable) &&
            !followingVariableAccessExists(nextExitInstructionArgumentVariable)) {
          holder.registerProblem(variable, PhpBundle.message("unnecessary.local.variable"), new PhpInlineVariableQuickFix(variable));
          return;
        }
        // Fallback, editor only: a variable that is not a parameter and has exactly one later
        // access gets an INFORMATION-level hint.
        if (isOnTheFly && (parameter == null) && hasOnlyOneUsage(resolvedAssignmentVariable)) {
          holder.registerProblem(variable, PhpBundle.message("unnecessary.local.variable"), ProblemHighlightType.INFORMATION,
                                 new PhpInlineVariableQuickFix(variable));
        }
      }
    };
  }

  /**
   * Starts at the exit argument's own access instruction and walks forward. The first same-named
   * access on any other anchor sets the flag and stops the walk, so a single later read or write
   * is enough to return true. If the variable has no instruction, the result is false.
   */
  private boolean followingVariableAccessExists(@NotNull final Variable variable) {
    final Ref<Boolean> res = new Ref<>(false);

    final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return false;
    }

    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName()) &&
            instruction.getAnchor() != variable) {
          res.set(true);
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res.get();
  }

  /**
   * Walks forward from the static declaration to the first access named like the assigned
   * variable. Returning false from the processor ends that path, so only that first access counts,
   * and the result is true only when it is a read. E.g. static $c = 0; echo $c; $c = 1; gives
   * true, and the assignment is not reported. A missing instruction on either side gives false.
   */
  private boolean variableReadAccessBeforeAssignmentExists(final Variable staticWriteVariable, final Variable variable) {
    final PhpAccessVariableInstruction variableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (variableInstruction == null) {
      return false;
    }
    final PhpAccessVariableInstruction staticWriteVariableInstruction = PhpControlFlowUtil.getAccessInstruction(staticWriteVariable, PhpAccessVariableInstruction.class);
    if (staticWriteVariableInstruction == null) {
      return false;
    }

    final Ref<Boolean> variableAccessBeforeAssignmentExists = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(staticWriteVariableInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName())) {
          if (!instruction.getAccess().isWrite()) {
            variableAccessBeforeAssignmentExists.set(true);
          }
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return variableAccessBeforeAssignmentExists.get();
  }

  /**
   * Elements that PhpDangerousArrayInitializationInspection.isRepeatable marks as repeatable are
   * never single-use. Otherwise the element's access instruction is looked up in its scope
   * holder's control flow, and its successors are counted. A missing scope holder or instruction
   * gives false.
   */
  private static boolean hasOnlyOneUsage(@NotNull final PsiElement element) {
    final PhpPsiElement phpElement = tryCast(element, PhpPsiElement.class);
    if (phpElement != null && PhpDangerousArrayInitializationInspection.isRepeatable(phpElement, PhpAccessVariableInstruction.class)) {
      return false;
    }
    final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(phpElement);
    if (holder != null) {
      PhpAccessVariableInstruction instruction = (PhpAccessVariableInstruction)holder.getControlFlow().getInstruction(phpElement, PhpAccessVariableInstruction.class);
      return instruction != null && hasOnlyOneFollowingUsage(instruction);
    }

    return false;
  }

  /**
   * The first same-named access visited sets first, and the walk continues past it. The next one
   * visited sets second and stops the walk. So the result is true only when exactly one such
   * access is reached.
   */
  private static boolean hasOnlyOneFollowingUsage(PhpAccessVariableInstruction instruction) {
    final Ref<Boolean> first = new Ref<>(false);
    final Ref<Boolean> second = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction i) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), i.getVariableName())) {
          if (!first.get()) {
            first.set(true);
            return true; // don't skip this instruction, it can be loop, for example.
          }
          else {
            second.set(true);
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });

    return first.get() && !second.get();
  }

  /**
   * A Function ancestor is required, so variables in file-level code count as non-local. A
   * variable whose parent is a global statement names a global.
   */
  private static boolean isLocal(@NotNull final PsiElement variable) {
    if (PhpPsiUtil.getParentOfClass(variable, Function.class) == null) {
      return false;
    }
    if (variable.getParent() instanceof Global) {
      return false;
    }

    return true;
  }

  /**
   * Return and yield are matched by type; a throw is recognised by the statement's first child
   * being a throw expression.
   */
  private static boolean isExitStatement(StatementWithArgument s) {
    return s instanceof PhpReturn ||
           s.getFirstChild() instanceof PhpThrowExpression ||
           s instanceof PhpYield;
  }

  /**
   * True only when the assignment's parent is a Statement whose sole child is the assignment, as
   * in $a = 1;.
   */
  private static boolean isSingleStatement(AssignmentExpression parentAssignmentExpression) {
    PsiElement parentStatement = parentAssignmentExpression.getParent();
    if (!(parentStatement instanceof Statement)) {
      return false;
    }
    PsiElement[] children = parentStatement.getChildren();
    return children.length == 1 && children[0] == parentAssignmentExpression;
  }

  @Nullable
  private static Variable getNextExitInstructionArgumentVariable(@NotNull final PsiElement variable) {
    // Looks only at the statement right after the one holding the variable. A result comes back
    // only when that is a return, throw or yield whose argument is a bare Variable, so return $a +
    // 1 gives null.
    PsiElement statement = PhpPsiUtil.getParentOfClass(variable, Statement.class);
    StatementWithArgument nextStatementWithArgument = getNextStatementWithArgument(statement);
    if (nextStatementWithArgument != null && isExitStatement(nextStatementWithArgument)) {
      return tryCast(nextStatementWithArgument.getArgument(), Variable.class);
    }
    return null;
  }

  @Nullable
  private static StatementWithArgument getNextStatementWithArgument(@Nullable PsiElement statement) {
    if (statement == null) {
      return null;
    }

    // Skips whitespace and comments between statements. A null sibling at the end of a block ends
    // the loop and leads to null.
    do {
      statement = statement.getNextSibling();
    }
    while (statement instanceof PsiWhiteSpace || statement instanceof PsiComment);

    if (statement instanceof StatementWithArgument) {
      return (StatementWithArgument)statement;
    }
    // A StatementImpl with exactly one child is unwrapped, so an argument-bearing element inside
    // it is still found.
    if ((statement instanceof StatementImpl) && statement.getChildren().length == 1) {
      return tryCast(statement.getChildren()[0], StatementWithArgument.class);
    }
    return null;
  }

  private static boolean isImmediatelyUsedInExitInstruction(@NotNull final Variable variable,
                                                            final Variable exitInstructionArgumentVariable) {
    // A null argument means no exit statement follows. Otherwise both the name comparison and
    // isResolvedToVariable must pass.
    return exitInstructionArgumentVariable != null &&
           PhpLangUtil.equalsClassNames(exitInstructionArgumentVariable.getName(), variable.getName()) &&
           isResolvedToVariable(exitInstructionArgumentVariable, variable);
  }

  private static boolean isResolvedToVariable(Variable exitInstructionArgumentVariable, final Variable variable) {
    PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(exitInstructionArgumentVariable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return false;
    }
    final Ref<Boolean> res = new Ref<>(true);
    // Walks backward over earlier variable accesses. Reads are passed over, and the first write on
    // a path ends that path.
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (instruction.getAccess().isWrite()) {
          if (instruction.getAnchor() != variable) {
            res.set(true);
          }
          return false;
        }
        else {
          return super.processAccessVariableInstruction(instruction);
        }
      }
    });
    return res.get();
  }

  /**
   * LocalQuickFixOnPsiElement keeps the variable as myStartElement. invoke re-reads it and does
   * nothing if it is gone or is not a Variable.
   */
  private static final class PhpInlineVariableQuickFix extends LocalQuickFixOnPsiElement {
    private PhpInlineVariableQuickFix(Variable variable) {
      super(variable);
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      final Variable variable = tryCast(myStartElement.getElement(), Variable.class);
      if (variable == null) {
        return;
      }

      try {
        // Runs the inline-variable refactoring with no editor. A PhpRefactoringErrorException is
        // swallowed, so a refused inline leaves the code unchanged.
        PhpInlineVariableHandler.invoke(project, null, variable);
      }
      catch (PhpRefactoringErrorException ignored) {
      }
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("php.inline.variable.quick.fix.family.name");
    }
  }
}
