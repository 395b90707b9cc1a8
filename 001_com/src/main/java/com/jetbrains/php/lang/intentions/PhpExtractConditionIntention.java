/*
 * Offers and performs an intention that splits one operand out of an if condition built from && or
 * || chains. getPresentation and invoke both find the If around the caret element, flatten its
 * condition with getLogicalOperands, and use findOperand to pick the operand that contains the
 * caret. For a conjunction, the picked operand becomes the condition and the rest of the condition
 * moves into a nested if around the original body. For a disjunction, the rest moves into a new
 * elseif placed right after the if body. The remaining condition is built on a copy of the If, so
 * that copy must be made before the original is changed.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtractConditionIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpExtractConditionIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    If anIf = PhpPsiUtil.getParentOfClass(element, If.class);
    if (anIf == null) {
      return null;
    }
    var expression = ObjectUtils.tryCast(anIf.getCondition(), BinaryExpression.class);
    // With a null parent token, a condition that is not && or || yields an empty list, so the
    // intention shows only for logical chains with at least two operands.
    Collection<PhpExpression> operands = getLogicalOperands(expression, null);
    if (operands.size() <= 1) {
      return null;
    }
    PhpExpression operand = findOperand(element, operands);
    if (operand == null) {
      return null;
    }
    return Presentation.of(PhpBundle.message("intention.name.extract.if",
                                        PhpTrimRendererVisitor.getTrimmedText(operand, 100, 4)));
  }

  /**
   * @return operand of {@code binaryExpression} if it contains {@code element}.
   */
  private static @Nullable PhpExpression findOperand(@Nullable PsiElement element,
                                                     PhpExpression binaryExpression) {
    return findOperand(element, getLogicalOperands(binaryExpression, null));
  }

  /**
   * @return operand in {@code operands} if it contains {@code element}.
   */
  private static @Nullable PhpExpression findOperand(@Nullable PsiElement element, Collection<PhpExpression> operands) {
    if (element == null) {
      return null;
    }
    // The ancestor check is not strict, so the element may be the operand itself. The first
    // operand in flattening order that contains it wins.
    return ContainerUtil.find(operands, operand -> PsiTreeUtil.isAncestor(operand, element, false));
  }

  /**
   * Flattens a chain of && or || into its operands, left to right. Nested binaries of either
   * logical type are split further. Every other expression is one operand.
   */
  private static @NotNull Collection<PhpExpression> getLogicalOperands(@Nullable PhpExpression expression,
                                                                       @Nullable IElementType parentTokenType) {
    var binaryExpression = ObjectUtils.tryCast(expression, BinaryExpression.class);
    if (binaryExpression == null) {
      // A null expression gives an empty list. A non-binary expression is one leaf operand.
      return ContainerUtil.createMaybeSingletonList(expression);
    }
    IElementType type = binaryExpression.getOperationType();
    if (!Holder.SUPPORTED_LOGICAL_TOKENS.contains(type)) {
      // A non-logical binary yields nothing at the top level, but inside a logical chain it is
      // kept whole as one operand.
      return parentTokenType == null ? Collections.emptyList() : Collections.singletonList(expression);
    }
    // An && nested under || stays whole, so that separating it keeps its meaning: `$a || $b && $c`
    // flattens to [$a, `$b && $c`].
    if (type == PhpTokenTypes.opAND && parentTokenType == PhpTokenTypes.opOR) {
      return Collections.singletonList(expression);
    }
    // Each side is flattened with this expression's own token. So the left-nested `$a && $b && $c`
    // gives [$a, $b, $c].
    Collection<PhpExpression> expressions = new SmartList<>();
    expressions.addAll(getLogicalOperands(ObjectUtils.tryCast(binaryExpression.getLeftOperand(), PhpExpression.class),
                                          type));
    expressions.addAll(getLogicalOperands(ObjectUtils.tryCast(binaryExpression.getRightOperand(), PhpExpression.class),
                                          type));
    return expressions;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    final If anIf = PhpPsiUtil.getParentOfClass(element, If.class);
    PhpExpression expression = anIf == null ? null : ObjectUtils.tryCast(anIf.getCondition(), PhpExpression.class);
    if (expression == null) {
      return;
    }
    PhpExpression operand = findOperand(element, expression);
    if (operand == null) {
      return;
    }
    // The operand's direct parent is the pair that gets split, and it must itself be && or ||.
    BinaryExpression binaryExpression = ObjectUtils.tryCast(operand.getParent(), BinaryExpression.class);
    if (binaryExpression == null ||
        !Holder.SUPPORTED_LOGICAL_TOKENS.contains(binaryExpression.getOperationType())) {
      return;
    }
    if (binaryExpression.getOperationType() == PhpTokenTypes.opAND) {
      extractOperandFromConjunction(anIf, binaryExpression, operand);
    }
    else {
      extractOperandFromDisjunction(anIf, binaryExpression, operand);
    }
  }

  /**
   * @param operand should be contained in {@code operandExpression}.
   */
  private static void extractOperandFromConjunction(final @NotNull If anIf,
                                                    @NotNull BinaryExpression operandExpression,
                                                    @NotNull PhpExpression operand) {
    // This is built before the condition is replaced, because it finds the operand's pair by
    // offsets inside the unchanged condition.
    If ifWithoutOperandInCondition = createIfWithoutOperandInCondition(anIf, operandExpression, operand);
    var condition = anIf.getCondition();
    var statement = anIf.getStatement();
    if (condition == null || statement == null) {
      return;
    }
    condition.replace(PhpPsiUtil.unparenthesize(operand));
    // Example: `if ($a && $b) { foo(); }` with the caret in $a becomes `if ($a) { if ($b) { foo();
    // } }`.
    statement.replace(createInnerStatement(anIf.getProject(), ifWithoutOperandInCondition, statement));
  }

  private static PsiElement createInnerStatement(Project project, If ifWithoutOperandInCondition, Statement statement) {
    // A braced body gets the nested if wrapped in new braces. A single-statement body is replaced
    // by the nested if directly.
    return statement instanceof GroupStatement ?
           PhpPsiElementFactory.createPhpPsiFromText(project, GroupStatementImpl.class, "{" + ifWithoutOperandInCondition.getText() + "}") :
           ifWithoutOperandInCondition;
  }

  /**
   * @param operand should be contained in {@code operandExpression}.
   */
  private static @NotNull If createIfWithoutOperandInCondition(@NotNull If anIf,
                                                               @NotNull BinaryExpression operandExpression,
                                                               @NotNull PhpExpression operand) {
    If copiedIf = (If)anIf.copy();
    var condition = anIf.getCondition();
    assert condition != null;
    // Offsets measured from the condition start are the same in the copy, because its text is
    // identical. That lets the matching binary expression be found there.
    TextRange operandExpressionRangeInsideCondition = getRangeInsideCondition(operandExpression, condition);
    var copiedCondition = copiedIf.getCondition();
    assert copiedCondition != null;
    BinaryExpression operandExpressionCopy = findConditionBinaryExpression(copiedCondition).stream()
      .filter(binaryExpression -> getRangeInsideCondition(binaryExpression, copiedCondition).equals(operandExpressionRangeInsideCondition))
      .findFirst().orElseThrow(() -> new IllegalStateException("Invalid condition: " + copiedCondition.getText()));
    // The operand is a direct child of operandExpression, so the leaf at its offset in the copy
    // lies inside the copied operand.
    PhpExpression operandCopy = findOperand(operandExpressionCopy.findElementAt(operand.getStartOffsetInParent()), operandExpressionCopy);
    assert operandCopy != null;
    PsiElement oppositeOperandCopy =
      operandExpressionCopy.getLeftOperand() == operandCopy ? operandExpressionCopy.getRightOperand() :
      operandExpressionCopy.getLeftOperand();
    assert oppositeOperandCopy != null;
    // Example: with condition `$a && $b && $c` and operand `$b` inside `$a && $b`, that pair is
    // replaced by `$a`, leaving `$a && $c` in the copy.
    operandExpressionCopy.replace(PhpPsiUtil.unparenthesize(oppositeOperandCopy));
    return copiedIf;
  }

  /**
   * @return {@link BinaryExpression}s inside {@code condition}.
   */
  private static @NotNull Collection<BinaryExpression> findConditionBinaryExpression(PhpPsiElement condition) {
    List<BinaryExpression> result = new ArrayList<>(PsiTreeUtil.findChildrenOfType(condition, BinaryExpression.class));
    // The cast assumes the condition is itself a BinaryExpression. It is added by hand because
    // findChildrenOfType does not include the root it is given.
    result.add((BinaryExpression)condition);
    return result;
  }

  /**
   * @return {@code operandExpression} text range shifted to achieve origin at {@code condition} start.
   */
  private static @NotNull TextRange getRangeInsideCondition(@NotNull BinaryExpression operandExpression,
                                                            @NotNull PhpPsiElement condition) {
    return operandExpression.getTextRange().shiftLeft(condition.getTextRange().getStartOffset());
  }

  /**
   * @param operand should be contained in {@code binaryExpression}.
   */
  private static void extractOperandFromDisjunction(final @NotNull If anIf,
                                                    @NotNull BinaryExpression binaryExpression,
                                                    @NotNull PhpExpression operand) {
    var condition = anIf.getCondition();
    if (condition == null) {
      return;
    }
    // The elseif is built before the condition changes, for the same offset reason as the
    // conjunction case. Example: `if ($a || $b) foo();` with the caret on $a becomes `if ($a)
    // foo(); elseif ($b) foo();`.
    addElseIfBranch(anIf, createElseIfWithoutOperandInCondition(anIf, binaryExpression, operand));
    condition.replace(PhpPsiUtil.unparenthesize(operand));
  }

  private static void addElseIfBranch(@NotNull If anIf, @NotNull ElseIf elseIfWithoutOperandInCondition) {
    ElseIf[] elseIfBranches = anIf.getElseIfBranches();
    Else elseBranch =
      anIf.getElseBranch();
    // The new branch goes ahead of any existing elseif or else. It is then tested right after the
    // if, in the same order as the original ||.
    if (elseIfBranches.length > 0) {
      anIf.addBefore(elseIfWithoutOperandInCondition, elseIfBranches[0]);
    }
    else if (elseBranch != null) {
      anIf.addBefore(elseIfWithoutOperandInCondition, elseBranch);
    }
    else {
      anIf.add(elseIfWithoutOperandInCondition);
    }
  }

  /**
   * @param operand should be contained in {@code operandExpression}.
   */
  private static @NotNull ElseIf createElseIfWithoutOperandInCondition(@NotNull If anIf,
                                                                       @NotNull BinaryExpression operandExpression,
                                                                       @NotNull PhpExpression operand) {
    If ifWithoutOperand = createIfWithoutOperandInCondition(anIf, operandExpression, operand);
    String textWithoutIfKeyword = getTextAfterFirstChild(ifWithoutOperand);
    // The text is parsed after a placeholder `if (true) {}` so that the parser yields an ElseIf
    // node, which is then taken from it.
    return PhpPsiElementFactory.createPhpPsiFromText(anIf.getProject(), If.class, "if (true) {} elseif " + textWithoutIfKeyword)
      .getElseIfBranches()[0];
  }

  /**
   * @return all text in {@code ifWithoutOperand} after its first child.
   */
  public static @NotNull String getTextAfterFirstChild(@NotNull PsiElement ifWithoutOperand) {
    // This slices the text from the end of the first child. For `if ($b) foo();` it returns ` ($b)
    // foo();`.
    return ifWithoutOperand.getText().substring(ifWithoutOperand.getFirstChild().getTextRangeInParent().getEndOffset());
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("extract.condition");
  }

  /**
   * Holds the && and || token set. The set is created the first time this nested class is used.
   */
  private static class Holder {
    private static final TokenSet SUPPORTED_LOGICAL_TOKENS = TokenSet.create(PhpTokenTypes.opAND, PhpTokenTypes.opOR);
  }
}
