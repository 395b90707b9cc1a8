/*
 * Reports PHP assignments that write into an element of an array variable which has no earlier
 * write, and offers a quick fix that turns the write into an array literal assigned to the
 * variable. The visitor follows the assignment target down through nested element accesses to the
 * base variable. It then drops the case if the variable is a superglobal, a magic predefined
 * variable, a parameter, a closure use variable, or was written before in the control flow. It
 * also drops writes in a loop whose control flow comes back to the same access. The quick fix
 * rewrites a plain assignment or a list-style multi-assignment, using short or long array syntax
 * depending on the project's language level.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection detects an assignment of a value to an uninitialized array element.
 * <p>
 * Example:
 * <pre><code>
 * $arr[0] = "string"; //notice: Dangerous array initialization.
 * </code></pre>
 * <p>
 * After the quick-fix applied the code looks like that:
 *
 * <pre><code>
 * $arr = ["string"];
 * </code></pre>
 */
public final class PhpDangerousArrayInitializationInspection extends PhpInspection {

  /**
   * The visitor reacts only to assignment expressions; all other PSI elements are passed over.
   */
  @Override
  public @NotNull
  PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // The cast yields null for targets that are not element accesses, so `$a = 1` is never
        // checked.
        var arrayAccessExpression = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);

        if (arrayAccessExpression != null) {
          checkPhpArrayAccessExpression(arrayAccessExpression, assignmentExpression);
        }
      }

      // Recursion reaches the base: for `$a[0][1] = x` the value of `$a[0][1]` is `$a[0]`, whose
      // value is `$a`. The same assignment is passed down, so the problem is always registered on
      // the whole statement.
      private void checkPhpArrayAccessExpression(final @NotNull ArrayAccessExpression expression, final @NotNull AssignmentExpression assignmentExpression) {
        if (!expression.isWriteAccess()) {
          return;
        }
        // Compound forms such as `$a[0] .= x` read the element first, so they are not treated as
        // initialization.
        if (assignmentExpression instanceof SelfAssignmentExpression) {
          return;
        }

        if (expression.getValue() instanceof ArrayAccessExpression) {
          checkPhpArrayAccessExpression((ArrayAccessExpression) expression.getValue(), assignmentExpression);
          return;
        }

        // Without a right-hand side there is nothing the fix could move into a literal.
        if (assignmentExpression.getValue() == null) {
          return;
        }
        // Bases that are not plain variables, such as properties or call results, are never
        // reported.
        var variable = ObjectUtils.tryCast(expression.getValue(), Variable.class);
        if (variable == null || isAlreadyInitialized(variable)) {
          return;
        }
        // If the access can reach itself again inside a loop, later iterations write into the
        // array built by earlier ones. A literal assignment would then drop those earlier
        // elements.
        if (isRepeatable(expression, PhpArrayAccessInstruction.class)) {
          return;
        }

        var replaceWithArrayQuickFix =
          new ReplaceWithArrayQuickFix(PhpLanguageFeature.SHORT_ARRAY_SYNTAX.isSupported(assignmentExpression.getValue().getProject()));

        holder.registerProblem(
          assignmentExpression,
          PhpBundle.message("inspection.message.dangerous.array.initialization"),
          replaceWithArrayQuickFix);
      }
    };
  }

  /**
   * Returns true only when the expression sits inside a for, foreach, do or while, has a scope
   * holder and an instruction of the given class, and walking that instruction's successors leads
   * back to it.
   */
  public static boolean isRepeatable(@NotNull PhpPsiElement expression, Class<? extends PhpAccessInstruction> instructionClass) {
    var loopStatement = (Statement)PsiTreeUtil.getParentOfType(expression, For.class, ForeachStatement.class, DoWhile.class, While.class);
    if (loopStatement == null) {
      return false;
    }

    var scopeHolder = PhpPsiUtil.getScopeHolder(expression);
    if (scopeHolder == null) {
      return false;
    }
    // A Ref holds the result because the anonymous processor cannot assign a local variable.
    final Ref<Boolean> isRepeatable = new Ref<>(Boolean.FALSE);
    final var originalInstruction = scopeHolder.getControlFlow().getInstruction(expression, instructionClass);
    if (originalInstruction == null) {
      return false;
    }
    PhpControlFlowUtil.processSuccessors(originalInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // Returning false once the start instruction comes round again ends the walk early; other
        // instructions get the base processor's default handling.
        if (instruction == originalInstruction) {
          isRepeatable.set(Boolean.TRUE);
          return false;
        }
        return super.processInstruction(instruction);
      }
    });
    return isRepeatable.get();
  }

  /**
   * True means the write must not be reported. The cheap name checks run first, then local
   * resolution, then the closure's use list, and last the control-flow search.
   */
  public static boolean isAlreadyInitialized(final @NotNull Variable variable) {
    String variableName = variable.getName();

    if (PhpLangUtil.isSuperGlobal(variableName) || PhpLangUtil.isMagicPredefinedVariable(variableName)) {
      return true;
    }

    if (isParameter(variable)) {
      return true;
    }

    var scopeHolder = PhpPsiUtil.getScopeHolder(variable);
    //variables imported by a closure's use clause are already initialized
    if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {
      // Names are compared with equalsVariableNames, so a use-clause variable with the same name
      // counts as initialized.
      boolean fromUseStatement = ContainerUtil.exists(PhpPsiUtil.getUsedVariables(((Function)scopeHolder)),
                                                      v -> PhpLangUtil.equalsVariableNames(variable.getName(), v.getName()));

      if (fromUseStatement) {
        return true;
      }
    }

    return !isFirstArrayWrite(variable);
  }

  /**
   * True when any target that the variable resolves to locally is a Parameter.
   */
  public static boolean isParameter(@NotNull Variable variable) {
    return ContainerUtil.exists(variable.resolveLocal(), v -> v instanceof Parameter);
  }

  /**
   * Walks the accesses that come before this occurrence. A write or by-reference write to the same
   * name counts, whether it is to the whole variable or to one of its elements. With no access
   * instruction it returns false, so the caller treats the variable as initialized and reports
   * nothing.
   */
  private static boolean isFirstArrayWrite(@NotNull Variable variable) {
    var originalInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (originalInstruction == null) {
      return false;
    }

    final Ref<Boolean> writeAccessBeforeExists = new Ref<>(false);
    PhpControlFlowUtil.processPreviousVariableAccesses(originalInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        return processAccessInstruction(instruction);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        // Element accesses of other variables are passed over and the walk goes on.
        if (PhpLangUtil.equalsVariableNames(variable.getName(), instruction.getVariableName())) {
          return processAccessInstruction(instruction);
        }
        return true;
      }

      private boolean processAccessInstruction(PhpAccessInstruction instruction) {
        // For `$a = []; $a[0] = 1;` the earlier `$a = []` is a write. It stops the walk, so `$a[0]
        // = 1` is not a first write.
        if (instruction.getAccess().isWrite() || instruction.getAccess().isWriteRef()) {
          writeAccessBeforeExists.set(true);
          return false;
        }
        return true;
      }
    });

    return !writeAccessBeforeExists.get();
  }

  /**
   * myIsShortSyntax selects `[...]` or `array(...)`, both for the fix's family name and for the
   * generated code.
   */
  public static class ReplaceWithArrayQuickFix extends PsiUpdateModCommandQuickFix {
    private final boolean myIsShortSyntax;

    public ReplaceWithArrayQuickFix(boolean isShortSyntax) {
      myIsShortSyntax = isShortSyntax;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message(myIsShortSyntax ? "replace.with.array.short.syntax" : "replace.with.array");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      var assignmentExpression = ObjectUtils.tryCast(element, AssignmentExpression.class);
      if (assignmentExpression == null) {
        return;
      }
      // A multi-assignment takes its values from an array literal on the right, so it is rewritten
      // element by element.
      if (assignmentExpression instanceof MultiassignmentExpression) {
        replaceMultiassignment((MultiassignmentExpression)assignmentExpression);
        return;
      }
      if (assignmentExpression.getValue() == null) {
        return;
      }

      // The first child that is an element access is the target. For `$a[0][1] = x` this is the
      // outer access, so the result is `$a[0] = [1 => x]`.
      var arrayAccessExpression = (ArrayAccessExpression)PsiTreeUtil.getChildOfType(assignmentExpression, ArrayAccessExpression.class);
      if (arrayAccessExpression == null) {
        return;
      }

      replace(arrayAccessExpression, assignmentExpression.getValue());
    }

    /**
     * The literal is built from the value's text and the index before the tree changes. Then the
     * access is replaced by its base and the value by the literal. With an index, `$arr[0] = "s"`
     * becomes `$arr = [0 => "s"]`.
     */
    private void replace(@NotNull ArrayAccessExpression arrayAccessExpression, @NotNull PsiElement value) {
      var newExpression = createArrayCreationExpression(value, arrayAccessExpression);

      if (arrayAccessExpression.getValue() == null) {
        return;
      }

      // A copy of the base is inserted because the base itself lives inside the node being
      // replaced.
      arrayAccessExpression.replace(arrayAccessExpression.getValue().copy());
      value.replace(newExpression);
    }

    /**
     * Pairs the i-th literal element with the i-th unpacked target, up to the shorter list. Pairs
     * whose target is not an element access, or whose element has no first child, are left
     * unchanged.
     */
    private void replaceMultiassignment(@NotNull MultiassignmentExpression expression) {
      if (expression.getValue() == null) return;
      // Nothing is rewritten unless the right-hand side's first child is an array literal.
      var arrayCreation = ObjectUtils.tryCast(expression.getValue().getFirstPsiChild(), ArrayCreationExpression.class);
      if (arrayCreation == null) return;

      var values = ContainerUtil.newArrayList(ArrayCreationExpressionImpl.children(arrayCreation));
      var variables = new ArrayList<>(MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(expression));
      for (int i = 0; i < Math.min(values.size(), variables.size()); i++) {
        var arrayAccessExpression = ObjectUtils.tryCast(variables.get(i), ArrayAccessExpression.class);
        var value = values.get(i).getFirstPsiChild();
        if (arrayAccessExpression != null && value != null) {
          replace(arrayAccessExpression, value);
        }
      }
    }

    private @NotNull ArrayCreationExpression createArrayCreationExpression(@NotNull PsiElement element,
                                                                           @NotNull ArrayAccessExpression arrayAccessExpression) {
      PhpPsiElement indexValue = getIndexValue(arrayAccessExpression);
      String content =
        indexValue == null ? element.getText() : String.format("%s => %s", indexValue.getText(), element.getText());
      // The literal is parsed from a throwaway `$a=...` assignment and extracted by type. The
      // assert relies on that text always parsing.
      String newExpressionTemplate = myIsShortSyntax ? "$a=[%s]" : "$a=array(%s)";
      var newExpression = PhpPsiElementFactory.createFirstFromText(element.getProject(), ArrayCreationExpression.class,
                                                                         String.format(newExpressionTemplate, content));
      assert newExpression != null;

      return newExpression;
    }

    /**
     * Null when the access has no index node; otherwise whatever the index's value is, which may
     * itself be null, giving a literal with the value alone.
     */
    private static @Nullable PhpPsiElement getIndexValue(@NotNull ArrayAccessExpression exp) {
      if (exp.getIndex() == null) {
        return null;
      }

      return exp.getIndex().getValue();
    }
  }
}
