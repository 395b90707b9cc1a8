/*
 * Flags PHP ternary expressions with a boolean literal in one or both branches and offers a
 * simpler rewrite: the condition itself, its negation, a `||`/`&&` binary expression, or `true`.
 * The visitor sends full ternaries with literal-only branches to registerProblem, full ternaries
 * with a single literal branch to registerErrorReplaceWithBinary, and short `?:` ternaries to
 * handleShortExpression. Whether a `(bool)` cast is needed is decided by explicitTypeCastNeeded.
 * It skips the cast when the ternary's value is only consumed as a boolean, judged from the parent
 * node or from later reads of an assigned variable. Two quick fixes rewrite the PSI and then strip
 * parentheses that the unnecessary-parentheses inspection reports as redundant.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.inspections.codeStyle.PhpParenthesesPrecedenceAnalyzer.getPrecedence;
import static com.jetbrains.php.lang.inspections.codeStyle.PhpParenthesesPrecedenceAnalyzer.getUnaryOperationPrecedence;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT;
import static com.jetbrains.php.lang.psi.PhpPsiElementFactory.createPhpPsiFromText;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;

public final class PhpTernaryExpressionCanBeReplacedWithConditionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        PhpPsiElement condition = expression.getCondition();
        // A missing condition means the ternary is incomplete, so nothing is reported.
        if (condition == null) {
          return;
        }
        // The short form `$c ?: $f` has no true branch and yields `$c` itself when it is truthy,
        // so it is handled separately.
        if (expression.isShort()) {
          handleShortExpression(expression, condition);
          return;
        }

        PhpPsiElement trueVariant = expression.getTrueVariant();
        PhpPsiElement falseVariant = expression.getFalseVariant();
        if (trueVariant == null || falseVariant == null) {
          return;
        }

        final boolean trueTrue = PhpLangUtil.isTrue(trueVariant);
        final boolean falseFalse = PhpLangUtil.isFalse(falseVariant);
        final boolean trueFalse = PhpLangUtil.isFalse(trueVariant);
        final boolean falseTrue = PhpLangUtil.isTrue(falseVariant);
        // `$c ? true : false` becomes the condition, with a cast if needed, and `$c ? false :
        // true` becomes its negation.
        if (trueTrue && falseFalse) {
          registerProblem(expression, unparenthesize(condition), holder, false);
        }
        else if (trueFalse && falseTrue) {
          registerProblem(expression, unparenthesize(condition), holder, true);
        }
        else if (!explicitTypeCastNeeded(expression, trueVariant) && !explicitTypeCastNeeded(expression, falseVariant)) {
          if (trueFalse || falseFalse || trueTrue || falseTrue) {
            // Traces: `$c ? true : $x` gives "$c || $x"; `$c ? $x : false` gives "$c && $x"; `$c ?
            // false : $x` gives "!$c && $x"; `$c ? $x : true` gives "!$c || $x".
            String operationText = trueTrue || falseTrue ? " || " : " && ";
            // A null ternary is passed, so unwrapping a double negation here never adds a `(bool)`
            // cast.
            String left = trueFalse || falseTrue ? createNegationText(null, condition) : condition.getText();
            String right = falseFalse || falseTrue ? trueVariant.getText() : falseVariant.getText();
            registerErrorReplaceWithBinary(expression, operationText, left, right);
          }
        }
      }

      private void registerErrorReplaceWithBinary(TernaryExpression expression, String operationText, String left, String right) {
        String binaryExpressionText = left + operationText + right;
        // Every part is parenthesized so that reparsing keeps each operand's grouping. The fix
        // later removes whatever parentheses are unnecessary. The unparenthesized text is only
        // shown in the message.
        String binaryExpressionTextWithParens = String.format("((%s) %s (%s))", left, operationText, right);
        holder.registerProblem(
          expression,
          PhpBundle.message("inspection.message.can.be.replaced.with", binaryExpressionText),
          new PhpReplaceWithBinaryExpressionQuickFix(binaryExpressionText, binaryExpressionTextWithParens)
        );
      }

      private void handleShortExpression(TernaryExpression expression, @NotNull PhpPsiElement condition) {
        PhpPsiElement falseVariant = expression.getFalseVariant();
        if (falseVariant == null) {
          return;
        }
        boolean falseFalse = PhpLangUtil.isFalse(falseVariant);
        boolean falseTrue = PhpLangUtil.isTrue(falseVariant);
        // With a condition that is not already boolean and a result that is not consumed as a
        // boolean, `$c ?: x` can yield `$c` itself, so no rewrite is equivalent.
        if (explicitTypeCastNeeded(expression, condition) && !expressionIsImplicitlyCastedToBoolean(expression)) {
          return;
        }
        if (falseFalse || falseTrue) {
          // `$c ?: false` reduces to `$c`. `$c ?: true` is truthy on every path, so it is replaced
          // by `true` using the fix shared with PhpInstanceofIsAlwaysTrueInspection.
          if (falseFalse) {
            registerProblem(expression, unparenthesize(condition), holder, false);
          }
          else {
            holder.registerProblem(expression, PhpBundle.message("inspection.message.can.be.replaced.with", "true"),
                                   PhpInstanceofIsAlwaysTrueInspection.getFixInternal(PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE, expression));
          }
        }
        // The literal cases above do not return, so they also reach the binary suggestion when the
        // fallback needs no cast.
        if (explicitTypeCastNeeded(expression, falseVariant)) {
          return;
        }
        // `$c ?: $f` is offered as `$c || $f`.
        registerErrorReplaceWithBinary(expression, " || ", condition.getText(), falseVariant.getText());
      }
    };
  }

  /**
   * When the ternary is the value assigned to a plain variable, the later reads of that variable
   * decide the answer. In every other case, the ternary's own parent decides.
   */
  private static boolean expressionIsImplicitlyCastedToBoolean(@NotNull TernaryExpression ternaryExpression) {
    final PsiElement parent = ternaryExpression.getParent();
    if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getValue() == ternaryExpression) {
      final PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
      if (variable instanceof Variable) {
        return allUsagesOfVariableIsImplicitlyCastedToBoolean((Variable)variable);
      }
    }
    return expressionIsImplicitlyCastedToBooleanImpl(ternaryExpression);
  }

  /**
   * Walks control-flow successors from the variable's access instruction. A path stops at a
   * rewrite of the same name, because later reads see the new value. The first read outside a
   * boolean context marks failure and stops processing. The result is true only if at least one
   * read exists and none failed. For example, `$b = $x ?: false; if ($b) {}` gives true, while
   * adding `echo $b;` gives false. A variable that is never read gives false.
   */
  private static boolean allUsagesOfVariableIsImplicitlyCastedToBoolean(Variable variable) {
    Ref<Boolean> usageIsImplicitlyCasted = new Ref<>(false);
    Ref<Boolean> usageIsNotImplicitlyCasted = new Ref<>(false);
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction != null) {
      PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(variable.getName(), instruction.getVariableName())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            if (access.isWrite() || access.isWriteRef()) {
              return false;
            }
            if (!expressionIsImplicitlyCastedToBooleanImpl(instruction.getAnchor())) {
              usageIsNotImplicitlyCasted.set(true);
              return false;
            }
            usageIsImplicitlyCasted.set(true);
          }
          // Continues the walk past reads of other variables and past boolean reads.
          return super.processAccessVariableInstruction(instruction);
        }
      });
    }
    return usageIsImplicitlyCasted.get() && !usageIsNotImplicitlyCasted.get();
  }

  /**
   * Also used for variable-read anchors, not just ternaries. Enclosing parentheses are skipped, so
   * `if ((($x)))` still counts as a condition.
   */
  private static boolean expressionIsImplicitlyCastedToBooleanImpl(@NotNull PsiElement ternaryExpression) {
    final PsiElement expression = skipParentParenthesis(ternaryExpression);

    final PsiElement parent = expression.getParent();
    // A `case` value is compared and a `foreach` subject is iterated, so neither is a boolean use.
    if (parent instanceof PhpCase || parent instanceof ForeachStatement) {
      return false;
    }

    //if expression is in condition
    if (parent instanceof ControlStatement && ((ControlStatement)parent).getCondition() == expression) {
      return true;
    }

    //if expression is in binary operation with logical operation.
    if (parent instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)parent).getOperationType())) {
      // Either operand of a logical operator counts as a boolean use.
      return ((BinaryExpression)parent).getLeftOperand() == expression || ((BinaryExpression)parent).getRightOperand() == expression;
    }

    return false;
  }

  /**
   * Climbs to the outermost parenthesized wrapper. For `(($a ? true : false))` it returns the
   * outer parentheses, so a replacement removes them too.
   */
  public static @NotNull PsiElement skipParentParenthesis(@NotNull PsiElement expression) {
    while (expression.getParent() instanceof ParenthesizedExpression) {
      expression = expression.getParent();
    }
    return expression;
  }

  /**
   * `inverse` selects the negated condition. Nothing is reported when no replacement text can be
   * built.
   */
  private static void registerProblem(TernaryExpression expression, PsiElement condition, @NotNull ProblemsHolder holder, boolean inverse) {
    String text = getTextToReplace(expression, condition, inverse);
    if (text == null) {
      return;
    }
    holder.problem(expression, PhpBundle.message("ternary.condition.can.be.replaced.with.condition.expression", text))
          .fix(new PhpReplaceTernaryExpressionWithConditionQuickFix(expression, inverse))
          .register();
  }

  /**
   * In the non-inverse case, a condition typed as int, for example `$n`, becomes "(bool)$n". A
   * negation result needs no cast, so the inverse path adds one only when unwrapping a double
   * negation.
   */
  private static @Nullable String getTextToReplace(@Nullable TernaryExpression expression, @Nullable PsiElement condition, boolean inverse) {
    if (condition == null) {
      return null;
    }
    return inverse ? createNegationText(expression, condition)
                   : explicitTypeCastNeeded(expression, condition) ? "(bool)" + condition.getText() : condition.getText();
  }

  /**
   * `!$a` unwraps to `$a`. An operand binding tighter than `!` gets a bare prefix, so `$a` becomes
   * "!$a". Anything else is wrapped, so `$a && $b` becomes "!($a && $b)".
   */
  private static String createNegationText(@Nullable TernaryExpression expression, @NotNull PsiElement condition) {
    if (isNegation(condition)) {
      return getTextToReplace(expression, ((UnaryExpression)condition).getValue(), false);
    }
    else if (getPrecedence(condition) > getUnaryOperationPrecedence(opNOT)) {
      return "!" + condition.getText();
    }
    else {
      return "!(" + condition.getText() + ")";
    }
  }

  private static boolean isNegation(PsiElement condition) {
    return condition instanceof UnaryExpression && isOfType(((UnaryExpression)condition).getOperation(), opNOT);
  }

  /**
   * Null inputs and boolean-consumed results never need a cast. Otherwise, any condition not typed
   * purely boolean needs one. Boolean-typed variables and field references are also cast, while
   * other boolean-typed expressions such as comparisons are not.
   */
  private static boolean explicitTypeCastNeeded(TernaryExpression expression, PsiElement condition) {
    if (condition == null || expression == null || expressionIsImplicitlyCastedToBoolean(expression)) {
      return false;
    }
    // The type is inferred from the element and then resolved project-wide before the boolean
    // test.
    PhpType type = new PhpType().add(condition).global(condition.getProject());
    if (!type.isBoolean()) {
      return true;
    }
    PsiElement unparenthesized = unparenthesize(condition);
    return unparenthesized instanceof Variable || unparenthesized instanceof FieldReference;
  }

  /**
   * Replaces a ternary with a binary expression. The plain text names the fix, and the fully
   * parenthesized text is what gets parsed.
   */
  private static class PhpReplaceWithBinaryExpressionQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myText;
    private final String myBinaryExpressionTextWithParens;

    private PhpReplaceWithBinaryExpressionQuickFix(String text, String binaryExpressionTextWithParens) {
      myText = text;
      myBinaryExpressionTextWithParens = binaryExpressionTextWithParens;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.simplify.ternary.expression");
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("php.replace.with", myText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // After the swap, the outer parentheses are removed only if redundant in context, so the
      // result is either the binary expression or a parenthesized one wrapping it. Both cases are
      // handled before each operand's parentheses are stripped, so that `(($c) || ($x))` can end
      // as `$c || $x`.
      PsiElement replacedParenthesizedBinaryExpression = element
        .replace(createPhpPsiFromText(project, ParenthesizedExpression.class, myBinaryExpressionTextWithParens));
      PsiElement unwrapped = PhpNegateExpressionIntention.unwrapIfNecessary(replacedParenthesizedBinaryExpression);
      BinaryExpression binaryExpression = (unwrapped instanceof BinaryExpression) 
                                          ? (BinaryExpression)unwrapped 
                                          : ((BinaryExpression)((ParenthesizedExpression)unwrapped).getArgument());
      PhpNegateExpressionIntention.unwrapIfNecessary(binaryExpression.getLeftOperand());
      PhpNegateExpressionIntention.unwrapIfNecessary(binaryExpression.getRightOperand());
    }
  }

  /**
   * Replaces a ternary with its condition, or its negation when `myInverse` is set, matching the
   * flag used when the problem was registered.
   */
  private static final class PhpReplaceTernaryExpressionWithConditionQuickFix extends PsiUpdateModCommandAction<TernaryExpression> {
    private final boolean myInverse;

    private PhpReplaceTernaryExpressionWithConditionQuickFix(TernaryExpression expression, boolean inverse) {
      super(expression);
      myInverse = inverse;
    }

    @Override
    protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull TernaryExpression element) {
      PsiElement condition = unparenthesize(element.getCondition());
      // Shows the word "condition" when the condition has vanished since registration.
      return Presentation.of(PhpBundle.message("php.replace.with", condition == null ? "condition" 
                                                                                    : getTextToReplace(element, condition, myInverse)));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull TernaryExpression ternaryExpression, @NotNull ModPsiUpdater updater) {
      PsiElement condition = getConditionToReplace(context.project(), ternaryExpression);
      if (condition == null) {
        return;
      }
      // Replacing the outermost parenthesized wrapper leaves no stray parentheses around the new
      // condition. Any that remain are then dropped where the unnecessary-parentheses inspection
      // finds them redundant.
      PsiElement replacedCondition = skipParentParenthesis(ternaryExpression).replace(castToBooleanIfNeeded(ternaryExpression, condition));
      unwrapIfNecessary(replacedCondition);
    }

    /**
     * In inverse mode, `!$a` yields `$a`. Anything else is built as `!(cond)`, and the inner
     * parentheses are dropped if the inspection finds them redundant. The unary expression is
     * returned.
     */
    private @Nullable PsiElement getConditionToReplace(@NotNull Project project, TernaryExpression ternaryExpression) {
      PhpPsiElement condition = ternaryExpression.getCondition();
      if (myInverse && condition != null) {
        if (isNegation(condition)) {
          return ((UnaryExpression)condition).getValue();
        }
        UnaryExpression notExpression = createPhpPsiFromText(project, UnaryExpression.class, "!(" + condition.getText() + ")");
        return unwrapValue(notExpression);
      }
      return condition;
    }

    /**
     * Loops so that nested wrappers such as `((x))` are peeled one by one. It stops at the first
     * pair the inspection considers necessary.
     */
    private static @NotNull PsiElement unwrapIfNecessary(@NotNull PsiElement replacedCondition) {
      while (replacedCondition instanceof ParenthesizedExpression &&
             PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)replacedCondition)) {
        replacedCondition = replacedCondition.replace(((ParenthesizedExpression)replacedCondition).extract());
      }
      return replacedCondition;
    }

    /**
     * Builds `(bool)(cond)` and drops the inner parentheses if they are redundant, so `(bool)($n)`
     * ends as `(bool)$n`. A negated condition is boolean-typed and returns unchanged.
     */
    private static PsiElement castToBooleanIfNeeded(TernaryExpression ternaryExpression, PsiElement condition) {
      if (!explicitTypeCastNeeded(ternaryExpression, condition)) {
        return condition;
      }
      UnaryExpression unaryExpression = createPhpPsiFromText(condition.getProject(),
                                                             UnaryExpression.class,
                                                             String.format("(bool)(%s)", condition.getText()));
      return unwrapValue(unaryExpression);
    }

    /**
     * Precondition: the operand is parenthesized, which holds for both callers because their text
     * wraps it in `(...)`. The parent of the possibly unwrapped operand is the unary expression
     * itself.
     */
    private static PsiElement unwrapValue(UnaryExpression unaryExpression) {
      ParenthesizedExpression value = (ParenthesizedExpression)unaryExpression.getValue();
      return unwrapIfNecessary(value).getParent();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.simplify.ternary.expression");
    }
  }
}
