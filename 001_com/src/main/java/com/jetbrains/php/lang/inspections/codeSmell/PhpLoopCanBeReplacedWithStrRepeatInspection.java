/*
 * Flags PHP for loops shaped like `for ($i = 0; $i < N; $i++) $s .= expr;` and offers a fix that
 * turns them into a str_repeat call. The loop is reported only when the concatenated value does
 * not use the counter or the target variable and has no side effects. The visitor and the quick
 * fix each work out the same facts from the PSI, using getCountLoopVariableName, getLimitText and
 * getSingleExpression. No state passes from detection to the fix. The fix also absorbs an earlier
 * empty-string initializer of the target when the implode inspection's getPrevAssignment helper
 * allows it.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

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
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopCanBeReplacedWithStrRepeatInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // Both checks must pass. The problem is anchored on the loop's first child, and applyFix
      // depends on this because it casts that element's parent to For.
      public void visitPhpFor(For forStatement) {
        if (isCountLoop(forStatement)
            && getConcatenatedVariableName(forStatement) != null) {
          holder.registerProblem(forStatement.getFirstChild(),
                                 PhpBundle.message("inspection.message.for.loop.can.be.replaced.with.str.repeat"),
                                 PhpReplaceWithStrRepeatCallQuickFix.INSTANCE);
        }
      }
    };
  }

  @Nullable
  private static String getConcatenatedVariableName(@NotNull For forStatement) {
    // The result is null unless the body is one statement whose only child is a self-assignment.
    // The counter name passed on is non-null here, because visitPhpFor has already run
    // isCountLoop.
    SelfAssignmentExpression singleExpression = getSingleExpression(forStatement, SelfAssignmentExpression.class);
    return singleExpression != null ? getImpotentlyConcatenatedVariable(getCountLoopVariableName(forStatement), singleExpression) : null;
  }

  private static class PhpReplaceWithStrRepeatCallQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * A single shared instance is used; the fix keeps no fields.
     */
    static final LocalQuickFix INSTANCE = new PhpReplaceWithStrRepeatCallQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.str.repeat.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The cast works because the problem was registered on the loop's first child. The counter,
      // limit and body are read again from the current PSI, and any mismatch ends the fix without
      // changes.
      final For statement = (For)element.getParent();
      @NlsSafe final String countVariableName = getCountLoopVariableName(statement);

      if (countVariableName == null) return;

      final String limitText = getLimitText(statement, countVariableName);
      if (limitText == null) return;

      final SelfAssignmentExpression expression = getSingleExpression(statement, SelfAssignmentExpression.class);
      if (expression == null) return;

      PhpPsiElement variable = expression.getVariable();
      PhpPsiElement value = expression.getValue();

      if (variable == null || value == null) return;

      // The flag starts false and is read only after getPrevAssignment has had the chance to set
      // it. If it is true, the earlier assignment stays in place.
      final Ref<Boolean> leaveInitializer = new Ref<>(Boolean.FALSE);
      final AssignmentExpression assignment =
        PhpLoopCanBeReplacedWithImplodeInspection.getPrevAssignment(variable, expression, leaveInitializer);

      final PsiElement statementToReplace;
      if (!leaveInitializer.get() && assignment != null && PhpConcatenationWithEmptyStringCanBeInlinedInspection.isEmptyStringLiteral(
        assignment.getValue())) {
        // This deletes the whole initializer statement, not just the expression. For example, `$s
        // = ''; for ($i = 0; $i < $n; $i++) $s .= 'ab';` becomes `$s = str_repeat('ab', $n);`.
        assignment.getParent().delete();

        // Taking getParent of the parsed expression yields the full statement, including its
        // semicolon, so the loop is replaced by a complete statement.
        statementToReplace = PhpPsiElementFactory
          .createPhpPsiFromText(project, AssignmentExpression.class,
                                String.format("%s = str_repeat(%s, %s);",
                                              variable.getText(),
                                              value.getText(),
                                              limitText)).getParent();
      }
      else {
        // Without a removable empty initializer, `.=` keeps whatever $s already holds. The example
        // above then gives `$s .= str_repeat('ab', $n);`.
        statementToReplace = PhpPsiElementFactory
          .createPhpPsiFromText(project, SelfAssignmentExpression.class,
                                String.format("%s .= str_repeat(%s, %s);",
                                              variable.getText(),
                                              value.getText(),
                                              limitText)).getParent();
      }

      statement.replace(statementToReplace);
    }
  }

  /**
   * Any ControlStatement is accepted. A braced body is unwrapped through getOnlyStatement. The
   * result must be a Statement with exactly one child that is an instance of clazz; otherwise null
   * is returned.
   */
  public static <C> @Nullable C getSingleExpression(@NotNull ControlStatement forStatement, Class<C> clazz) {
    Statement statement = forStatement.getStatement();
    PsiElement innerStatement = statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;
    return innerStatement instanceof Statement ? getOnlyItem(innerStatement.getChildren(), clazz) : null;
  }

  /**
   * The update part must be exactly one unary expression on the same counter with the increment
   * operator. Only the operator type is checked, so both `$i++` and `++$i` pass.
   */
  private static boolean isCountLoop(@NotNull For statement) {
    @NlsSafe String countVariableName = getCountLoopVariableName(statement);
    if (countVariableName == null) return false;
    if (getLimitText(statement, countVariableName) == null) return false;

    final UnaryExpression repeatedExpression = getOnlyItem(statement.getRepeatedExpressions(), UnaryExpression.class);
    if (repeatedExpression == null) return false;

    final PhpPsiElement value = repeatedExpression.getValue();
    return value instanceof Variable && PhpLangUtil
      .equalsVariableNames(value.getName(), countVariableName) && PhpPsiUtil.isOfType(repeatedExpression.getOperation(), PhpTokenTypes.opINCREMENT);
  }

  /**
   * The initializer must be exactly one assignment to a plain variable of a NUMBER literal whose
   * text is exactly "0". For example, `$i = 00` or `$i = 1` gives null.
   */
  private static String getCountLoopVariableName(@NotNull For statement) {
    final AssignmentExpression assignmentExpression = getOnlyItem(statement.getInitialExpressions(), AssignmentExpression.class);
    if (assignmentExpression == null) return null;

    final Variable variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), Variable.class);
    final PhpPsiElement value = assignmentExpression.getValue();
    if (variable != null && PhpPsiUtil.isOfType(value, PhpElementTypes.NUMBER) && "0".equals(value.getText())) {
      return variable.getName();
    }

    return null;
  }

  @SuppressWarnings("DuplicatedCode")
  private static String getLimitText(@NotNull For statement, @NotNull @NlsSafe String countVariableName) {
    // There must be a single condition with the counter on the left. A reversed form such as `$n >
    // $i` is not recognized.
    final BinaryExpression condition = getOnlyItem(statement.getConditionalExpressions(), BinaryExpression.class);
    if (condition == null) return null;

    final IElementType type = condition.getOperationType();
    // Only < and <= are accepted. For example, `$i <= 4` yields "4 + 1", which matches the five
    // iterations 0 through 4.
    if (type != PhpTokenTypes.opLESS && type != PhpTokenTypes.opLESS_OR_EQUAL) return null;

    final PsiElement left = condition.getLeftOperand();
    if (!(left instanceof Variable) || !PhpLangUtil.equalsVariableNames(((Variable)left).getName(), countVariableName)) return null;

    final PsiElement right = condition.getRightOperand();
    // The right operand is copied into the str_repeat call and evaluated once instead of on every
    // iteration, so it must be free of side effects.
    if (PhpSideEffectDetector.canContainSideEffect(right)) return null;

    @NlsSafe final String rightText = right != null ? right.getText() : null;
    if (rightText == null) return null;

    // the loop counts from 0, so "<=" runs one extra iteration
    return type == PhpTokenTypes.opLESS ? rightText : rightText + " + 1";
  }

  /**
   * Returns the sole element cast to clazz. The result is null for an empty array, more than one
   * element, or an element of another type.
   */
  public static <T, C> @Nullable C getOnlyItem(T @NotNull [] values, Class<C> clazz) {
    return values.length == 1 ? ObjectUtils.tryCast(values[0], clazz) : null;
  }

  /**
   * Only the `.=` operator qualifies. The value must not mention the counter, since each pass
   * would then add something different. It must not mention the target variable either, and it
   * must have no side effects. On success the target variable's name is returned.
   */
  private static @NlsSafe String getImpotentlyConcatenatedVariable(@NotNull @NlsSafe String countLoopVariableName,
                                                                   @NotNull SelfAssignmentExpression singleExpression) {
    if (singleExpression.getOperationType() != PhpTokenTypes.opCONCAT_ASGN) return null;

    final PhpPsiElement variable = singleExpression.getVariable();
    return variable instanceof Variable && !canContainSideEffect(singleExpression.getValue(), countLoopVariableName, variable.getName())
           ? variable.getName()
           : null;
  }

  private static boolean canContainSideEffect(@Nullable PhpPsiElement value, @NotNull @NlsSafe String... variableNames) {
    // Every Variable anywhere inside the value is compared by name, using PHP variable-name
    // equality, against the given names. The value's own side effects are checked as well.
    final Collection<Variable> variables = PsiTreeUtil.findChildrenOfType(value, Variable.class);
    return ContainerUtil.exists(variables, v -> isDependentVariable(v.getName(), variableNames))
           || PhpSideEffectDetector.canContainSideEffect(value);
  }

  private static boolean isDependentVariable(@Nullable @NlsSafe String name, @NotNull @NlsSafe String[] dependentVariableNames) {
    return ContainerUtil.exists(dependentVariableNames, n -> PhpLangUtil.equalsVariableNames(name, n));
  }
}
