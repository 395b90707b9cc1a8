/*
 * Flags PHP for-loops of the shape `for ($i = start; $i < limit; $i++) $arr[$i] = value;` and
 * offers a quick fix that replaces them with one `array_fill` call. The visitor reads the three
 * header parts through getInitialVariable, getConditionalVariable and getIncrementedVariable, and
 * requires the same variable name in each. It then checks the body with isArrayFillingByIndex,
 * which uses isScalarOrVariable to reject values that mention the index or array or contain calls.
 * The quick fix derives the same pieces again from the tree, builds the new statement, replaces
 * the loop and deletes the array declaration before it.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayMapQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopCanBeConvertedToArrayFillInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFor(For forStatement) {
        // A null result means the header has no single `$var = number` or `$var = $other`
        // initializer, so nothing is reported.
        final Variable variable = getInitialVariable(forStatement);

        if (variable == null) {
          return;
        }

        final Variable conditionalVariable = getConditionalVariable(forStatement);
        final String variableName = variable.getName();

        // The three header parts must name one variable; for example `for ($i = 0; $j < 10; $i++)`
        // is rejected because `$j` differs from `$i`.
        if (conditionalVariable == null || !StringUtil.equals(variableName, conditionalVariable.getName())) {
          return;
        }

        final Variable incrementedVariable = getIncrementedVariable(forStatement);
        if (incrementedVariable == null || !StringUtil.equals(variableName, incrementedVariable.getName())) {
          return;
        }

        // This may be null when no suitable array precedes the loop, and isArrayFillingByIndex
        // then returns false.
        final String arrayName = PhpLoopCanBeConvertedToArrayFilterInspection.getEmptyArrayNameDeclaredBeforeLoop(forStatement);

        if (isArrayFillingByIndex(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(forStatement.getStatement()), variableName, arrayName)) {
          // The problem is anchored on the loop's first child rather than on the whole loop, so
          // the quick fix climbs back to the enclosing For itself.
          holder.registerProblem(
            forStatement.getFirstChild(),
            PhpBundle.message("inspection.loop.can.be.converted.to.arrayfill"),
            PhpConvertLoopToArrayFillQuickFix.INSTANCE
          );
        }
      }
    };
  }

  /**
   * Only the first PSI child of the unwrapped body is examined. It must be a plain `=` assignment
   * to `arrayName[indexName]` whose value passes isScalarOrVariable with both names forbidden. For
   * example `$arr[$i] = 0` matches, `$arr[$i] = $i` fails because the index is used, and `$arr[$i]
   * .= 'x'` fails as a self-assignment.
   */
  private static boolean isArrayFillingByIndex(@Nullable Statement statement, @NotNull String indexName, @Nullable String arrayName) {
    if (statement == null || arrayName == null) {
      return false;
    }

    final AssignmentExpression assignmentExpression = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
    if (assignmentExpression == null || assignmentExpression instanceof SelfAssignmentExpression) {
      return false;
    }

    final ArrayAccessExpression fromArray = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);

    return PhpLoopCanBeConvertedToArrayFilterInspection.hasName(fromArray, arrayName) &&
           PhpLoopCanBeConvertedToArrayFilterInspection.accessByVariableName(fromArray, indexName) &&
           isScalarOrVariable(assignmentExpression.getValue(), 0, indexName, arrayName);
  }

  /**
   * Recursion depth is counted in stack, and past 200 levels the value is treated as unsuitable.
   * Anything that is not a PhpPsiElement, including null, also fails. Any other PhpPsiElement not
   * matched by the branches below passes unless it is a ParameterListOwner.
   */
  public static boolean isScalarOrVariable(@Nullable PsiElement value, int stack, String @NotNull ... forbiddenVariableNames) {
    if (stack > 200 || !(value instanceof PhpPsiElement)) {
      return false;
    }

    if (value instanceof Variable) {
      // A new set of forbidden names is built for each variable visited, so duplicate names in the
      // varargs do no harm.
      return !ContainerUtil.newHashSet(forbiddenVariableNames).contains(((PhpPsiElement)value).getName());
    }

    if (value instanceof ArrayCreationExpression) {
      // Each array value, and each key and value of a hash element, is wrapped, so the first PSI
      // child of every wrapper is checked.
      return StreamEx.of(value.getChildren())
                     .select(PhpPsiElement.class)
                     .flatMap(c -> c instanceof ArrayHashElement ? StreamEx.of(c.getChildren()).select(PhpPsiElement.class) : StreamEx.of(c))
                     .map(c -> c.getFirstPsiChild())
                     .allMatch(c -> isScalarOrVariable(c, stack + 1, forbiddenVariableNames));
    }

    // Both the array base and the first child of the index must pass. For example `$other[$k]`
    // passes, while `$arr[0]` fails on the forbidden base and `$other[$i]` fails on the index.
    if (value instanceof ArrayAccessExpression) {
      final ArrayIndex index = ((ArrayAccessExpression)value).getIndex();
      return index != null &&
             isScalarOrVariable(((ArrayAccessExpression)value).getValue(), stack + 1, forbiddenVariableNames) &&
             isScalarOrVariable(index.getFirstPsiChild(), stack + 1, forbiddenVariableNames);
    }

    // Both operands are checked, so `$x * 2` passes and `$i * 2` fails when `$i` is forbidden.
    if (value instanceof BinaryExpression) {
      return isScalarOrVariable(((BinaryExpression)value).getLeftOperand(), stack + 1, forbiddenVariableNames) &&
             isScalarOrVariable(((BinaryExpression)value).getRightOperand(), stack + 1, forbiddenVariableNames);
    }

    // All three parts must pass, so any part that is null fails the whole check.
    if (value instanceof TernaryExpression) {
      return isScalarOrVariable(((TernaryExpression)value).getTrueVariant(), stack + 1, forbiddenVariableNames) &&
             isScalarOrVariable(((TernaryExpression)value).getFalseVariant(), stack + 1, forbiddenVariableNames) &&
             isScalarOrVariable(((TernaryExpression)value).getCondition(), stack + 1, forbiddenVariableNames);
    }

    return !(value instanceof ParameterListOwner); // closures, function and method calls
  }

  @Nullable
  public static Variable getIncrementedVariable(@NotNull For forStatement) {
    // The repeated part must be exactly one expression, so `$i++, $j++` is rejected.
    final PhpPsiElement[] expressions = forStatement.getRepeatedExpressions();
    if (expressions.length != 1) {
      return null;
    }

    // Only a unary expression with the `++` operator is accepted; `$i += 1` is not unary and
    // yields null.
    final UnaryExpression expression = ObjectUtils.tryCast(expressions[0], UnaryExpression.class);
    if (expression == null || !PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opINCREMENT)) {
      return null;
    }

    return ObjectUtils.tryCast(expression.getValue(), Variable.class);
  }

  @Nullable
  public static Variable getInitialVariable(@NotNull For forStatement) {
    // Exactly one initializer is required. Its value must be a number literal or a variable, so
    // `$i = 0` and `$i = $start` qualify, but `$i = 1 + 1` does not.
    final PhpPsiElement[] expressions = forStatement.getInitialExpressions();
    if (expressions.length != 1) {
      return null;
    }

    final AssignmentExpression expression = ObjectUtils.tryCast(expressions[0], AssignmentExpression.class);
    if (expression == null || !PhpPsiUtil.isOfType(expression.getValue(), PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE)) {
      return null;
    }

    return ObjectUtils.tryCast(expression.getVariable(), Variable.class);
  }

  @Nullable
  public static Variable getConditionalVariable(@NotNull For forStatement) {
    // Exactly one condition is required: a `<` or `<=` comparison with a variable on the left and
    // a number or variable on the right. For example `$i < 10` qualifies, but `$i > 0` and `10 >
    // $i` do not.
    final PhpPsiElement[] expressions = forStatement.getConditionalExpressions();
    if (expressions.length != 1) {
      return null;
    }

    final BinaryExpression expression = ObjectUtils.tryCast(expressions[0], BinaryExpression.class);
    if (expression == null || !PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opLESS, PhpTokenTypes.opLESS_OR_EQUAL) ||
        !PhpPsiUtil.isOfType(expression.getRightOperand(), PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE)) {
      return null;
    }

    return ObjectUtils.tryCast(expression.getLeftOperand(), Variable.class);
  }

  private static class PhpConvertLoopToArrayFillQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix keeps no state, so one shared instance serves every reported problem.
     */
    private static final PhpConvertLoopToArrayFillQuickFix INSTANCE = new PhpConvertLoopToArrayFillQuickFix();

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.convert.loop.to.arrayfilll");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the child the problem was registered on, so the For is found by walking up
      // from it, counting the element itself.
      final For forStatement = PhpPsiUtil.getParentOfClass(element, false, For.class);

      if (forStatement == null) {
        return;
      }

      // The declaration is expected to be the nearest preceding Statement sibling, and it is
      // removed at the end once the loop has been replaced.
      final Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(forStatement, Statement.INSTANCEOF);

      final AssignmentExpression emptyArrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
      final PhpPsiElement resultArray = emptyArrayDeclaration != null ? emptyArrayDeclaration.getVariable() : null;
      final String resultArrayName = resultArray != null ? resultArray.getName() : null;

      if (resultArrayName == null) {
        return;
      }

      final Variable initialVariable = getInitialVariable(forStatement);

      // The initial value and the condition are taken from the parents of the variables returned
      // by the same helpers the visitor used, so the fix sees the same header shape.
      final AssignmentExpression initialAssignment =
        initialVariable != null ? ObjectUtils.tryCast(initialVariable.getParent(), AssignmentExpression.class) :
                                  null;

      final PhpPsiElement initialValue = initialAssignment != null ? initialAssignment.getValue() : null;

      if (initialValue == null) {
        return;
      }

      final Variable conditionalVariable = getConditionalVariable(forStatement);

      final BinaryExpression condition =
        conditionalVariable != null ? ObjectUtils.tryCast(conditionalVariable.getParent(), BinaryExpression.class) :
                                      null;

      if (condition == null) {
        return;
      }

      // With `<=` the limit itself is filled too, which adds one element to the count.
      final boolean includingLimit = PhpPsiUtil.isOfType(condition.getOperation(), PhpTokenTypes.opLESS_OR_EQUAL);
      final PsiElement limitValue = condition.getRightOperand();

      if (limitValue == null) {
        return;
      }

      // Any step that finds nothing makes the fix return without changing the file.
      final PsiElement pushValue = PhpConvertLoopToArrayMapQuickFix.getArrayPushValue(forStatement.getStatement());

      if (pushValue == null) {
        return;
      }

      final Statement arrayFillStatement =
        createArrayFillStatement(project, pushValue.getText(), resultArrayName, initialValue.getText(), limitValue.getText(), includingLimit);

      if (arrayFillStatement != null) {
        // Comments are copied out before the replace, while the loop is still in the tree.
        PhpLangUtil.addCopiedCommentsBeforeElement(forStatement);
        forStatement.replace(arrayFillStatement);
        // The separate declaration is deleted because the new statement assigns the whole array
        // itself.
        prevStatement.delete();
      }
    }

    /**
     * Returns null when a numeric bound is not a Java int, such as `1.5`, `0x10` or a value beyond
     * int range, so applyFix leaves the code unchanged. For example, start `2` with `<=` limit `5`
     * gives 5 − 2 + 1 = 4 and produces `$a = array_fill(2, 4, value);`.
     */
    @Nullable
    private static Statement createArrayFillStatement(@NotNull Project project,
                                                      @NotNull String pushValue,
                                                      @NotNull String arrayName,
                                                      @NotNull String initialValueText,
                                                      @NotNull String limitValueText,
                                                      boolean includeLimit) {
      try {
        final String num;

        // If either bound is a variable, the count is kept as PHP text instead of being computed.
        // For example `$n` and `0` with `<` become `$n-0`, and with `<=` they become `$n-0+1`.
        if (limitValueText.startsWith("$") || initialValueText.startsWith("$")) {
          num = limitValueText + "-" + initialValueText + (includeLimit ? "+1" : "");
        }
        else {
          num = String.valueOf(Integer.parseInt(limitValueText) - Integer.parseInt(initialValueText) + (includeLimit ? 1 : 0));
        }

        return PhpPsiElementFactory.createStatement(project, String.format("$%s = array_fill(%s, %s, %s);",
                                                                                   arrayName, initialValueText, num, pushValue));
      }
      catch (NumberFormatException exception) {
        return null;
      }
    }
  }
}
