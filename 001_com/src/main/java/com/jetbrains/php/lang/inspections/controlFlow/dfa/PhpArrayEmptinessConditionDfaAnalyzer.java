/*
 * Reads a condition, taken with its result, for whether the tracked array variable is empty or
 * not. performDFA tries three forms in turn: the bare variable, empty() with one argument, and a
 * comparison checked by fromComparison, first as written and then with its operands swapped.
 * Anything else goes to the base analyzer. and and or merge the states of two sides through either
 * and both. States are named by myVariableName when it is set, otherwise by the element.
 * getEmpty's shared constant is the result when nothing definite is learned.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a condition, taken with a result, leaves an array empty or not: $a, empty($a), count($a) > 0,
 * $a === [] and their negations, joined by the logical operators.
 */
public class PhpArrayEmptinessConditionDfaAnalyzer
  extends PhpConditionDFAnalyzer<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState>> {
  /**
   * Pairs each comparison with its negation, used when the condition is false. Example: count($a)
   * < 1 taken as false is read as count($a) >= 1, which means not empty.
   */
  private static final Map<IElementType, IElementType> INVERTED = Map.of(
    PhpTokenTypes.opEQUAL, PhpTokenTypes.opNOT_EQUAL, PhpTokenTypes.opNOT_EQUAL, PhpTokenTypes.opEQUAL,
    PhpTokenTypes.opIDENTICAL, PhpTokenTypes.opNOT_IDENTICAL, PhpTokenTypes.opNOT_IDENTICAL, PhpTokenTypes.opIDENTICAL,
    PhpTokenTypes.opLESS, PhpTokenTypes.opGREATER_OR_EQUAL, PhpTokenTypes.opGREATER_OR_EQUAL, PhpTokenTypes.opLESS,
    PhpTokenTypes.opGREATER, PhpTokenTypes.opLESS_OR_EQUAL, PhpTokenTypes.opLESS_OR_EQUAL, PhpTokenTypes.opGREATER);
  /**
   * Swapping operands flips only the orderings. Equalities are symmetric and not listed, so
   * getOrDefault keeps them as they are. Example: 0 < count($a) becomes count($a) > 0.
   */
  private static final Map<IElementType, IElementType> MIRRORED = Map.of(
    PhpTokenTypes.opLESS, PhpTokenTypes.opGREATER, PhpTokenTypes.opGREATER, PhpTokenTypes.opLESS,
    PhpTokenTypes.opLESS_OR_EQUAL, PhpTokenTypes.opGREATER_OR_EQUAL, PhpTokenTypes.opGREATER_OR_EQUAL, PhpTokenTypes.opLESS_OR_EQUAL);

  /**
   * Null means any variable counts as the tracked array.
   */
  protected final @Nullable CharSequence myVariableName;

  public PhpArrayEmptinessConditionDfaAnalyzer(@Nullable CharSequence variableName) {
    myVariableName = variableName;
  }

  /** The comparison that holds when the given one does not (== gives !=, < gives >=); other operators stay. */
  public static IElementType invert(IElementType operationType) {
    return INVERTED.getOrDefault(operationType, operationType);
  }

  /** Whether the element is the tracked array. */
  protected boolean sameElement(PsiElement element) {
    // Only Variable elements can be the tracked array. Array elements, fields and calls never
    // match.
    return element instanceof Variable variable &&
           (myVariableName == null || PhpLangUtil.equalsVariableNames(variable.getName(), myVariableName));
  }

  @Override
  public @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> performDFA(@Nullable PsiElement condition,
                                                                                                     boolean result) {
    // Unwrapping the parentheses lets ($a) and (empty($a)) be read like $a and empty($a).
    PsiElement element = PhpPsiUtil.unparenthesize(condition);
    if (element != null && sameElement(element)) {
      // A bare $a that is true means not empty, and one that is false means empty.
      return state(element, result ? PhpArrayEmptinessState.NOT_EMPTY : PhpArrayEmptinessState.EMPTY);
    }
    // Only empty() with exactly one argument counts. empty($a, $b) falls through to the base
    // analyzer.
    if (element instanceof PhpEmpty empty && empty.getVariables().length == 1 && sameElement(empty.getVariables()[0])) {
      return state(empty.getVariables()[0], result ? PhpArrayEmptinessState.EMPTY : PhpArrayEmptinessState.NOT_EMPTY);
    }
    if (element instanceof BinaryExpression binary) {
      // For a false result the operator is inverted, so fromComparison always reasons about a
      // comparison that holds. Example: count($a) == 0 taken as false becomes !=, which gives
      // NOT_EMPTY.
      IElementType operation = result ? binary.getOperationType() : invert(binary.getOperationType());
      PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> state =
        fromComparison(binary.getLeftOperand(), binary.getRightOperand(), operation);
      // The second try handles the array or count() on the right, such as [] === $a or 0 <
      // count($a).
      if (state == null) state = fromComparison(binary.getRightOperand(), binary.getLeftOperand(), MIRRORED.getOrDefault(operation, operation));
      if (state != null) return state;
    }
    // Forms not recognized above are left to the base analyzer.
    return super.performDFA(condition, result);
  }

  /** count($a) compared with a number, or $a compared with []. */
  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> fromComparison(@Nullable PsiElement left,
                                                                                                         @Nullable PsiElement right,
                                                                                                         IElementType operation) {
    // A missing operand gives null, so performDFA tries the swapped order or the base analyzer.
    if (left == null || right == null) return null;
    // Only an empty literal [] counts. [1] has children and falls through to the count() test,
    // which then fails.
    if (sameElement(left) && right instanceof ArrayCreationExpression && right.getChildren().length == 0) {
      if (operation == PhpTokenTypes.opIDENTICAL || operation == PhpTokenTypes.opEQUAL) return state(left, PhpArrayEmptinessState.EMPTY);
      if (operation == PhpTokenTypes.opNOT_IDENTICAL || operation == PhpTokenTypes.opNOT_EQUAL) {
        return state(left, PhpArrayEmptinessState.NOT_EMPTY);
      }
      // Orderings against [] say nothing here.
      return null;
    }
    // The left operand must be count() or sizeof() and the right operand a number literal.
    if (!(left instanceof FunctionReference call) || !isCount(call) || !PhpPsiUtil.isOfType(right, PhpElementTypes.NUMBER)) return null;
    PsiElement[] arguments = call.getParameters();
    // Exactly one argument is required, and it must be the tracked array. A second argument such
    // as a counting mode is rejected.
    if (arguments.length != 1 || !sameElement(arguments[0])) return null;
    long number;
    try {
      // Text that is not a plain long, such as 1.5, 0x10 or a value beyond the long range, gives
      // no state.
      number = Long.parseLong(right.getText());
    }
    catch (NumberFormatException e) {
      return null;
    }
    boolean empty;
    // A count cannot be negative, so these all mean zero elements. Example: count($a) <= 0 holds
    // only for an empty array.
    if ((operation == PhpTokenTypes.opEQUAL || operation == PhpTokenTypes.opIDENTICAL) && number == 0 ||
        operation == PhpTokenTypes.opLESS && number == 1 || operation == PhpTokenTypes.opLESS_OR_EQUAL && number == 0) {
      empty = true;
    }
    else if ((operation == PhpTokenTypes.opNOT_EQUAL || operation == PhpTokenTypes.opNOT_IDENTICAL) && number == 0 ||
             operation == PhpTokenTypes.opGREATER && number >= 0 || operation == PhpTokenTypes.opGREATER_OR_EQUAL && number >= 1 ||
             (operation == PhpTokenTypes.opEQUAL || operation == PhpTokenTypes.opIDENTICAL) && number > 0) {
      empty = false;
    }
    else {
      // Comparisons such as count($a) < 5 or count($a) != 3 allow both outcomes, so they give no
      // state.
      return null;
    }
    return state(arguments[0], empty ? PhpArrayEmptinessState.EMPTY : PhpArrayEmptinessState.NOT_EMPTY);
  }

  private static boolean isCount(FunctionReference call) {
    // Both names are compared ignoring case, as PHP function names are.
    String name = call.getName();
    return "count".equalsIgnoreCase(name) || "sizeof".equalsIgnoreCase(name);
  }

  private PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> state(PsiElement element, PhpArrayEmptinessState state) {
    // A set myVariableName names every state. Otherwise the variable's own name is used, or the
    // element's text when it is not a Variable.
    CharSequence name = myVariableName != null ? myVariableName : element instanceof Variable variable ? variable.getName() : element.getText();
    return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<>(name, state);
  }

  /** A true conjunction holds what either side tells; a false one only what both sides tell alike. */
  @Override
  public @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> and(
    @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> leftOperand,
    @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> rightOperand,
    boolean result) {
    return result ? either(leftOperand, rightOperand) : both(leftOperand, rightOperand);
  }

  /** A false disjunction holds what either side tells; a true one only what both sides tell alike. */
  @Override
  public @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> or(
    @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> leftOperand,
    @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> rightOperand,
    boolean result) {
    return result ? both(leftOperand, rightOperand) : either(leftOperand, rightOperand);
  }

  private PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> either(
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> left,
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> right) {
    // An UNKNOWN side adds nothing, so the other side's state is taken. Two equal states keep the
    // left one, and conflicting states give no information.
    if (left.getState() == PhpArrayEmptinessState.UNKNOWN) return right;
    if (right.getState() == PhpArrayEmptinessState.UNKNOWN) return left;
    return left.getState() == right.getState() ? left : getEmpty();
  }

  private PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> both(
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> left,
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> right) {
    // Both sides must tell the same state about the same name. Example: $a || $b taken as true
    // gives NOT_EMPTY for two different names, so nothing is learned.
    return left.getState() == right.getState() && left.getVariableName().toString().contentEquals(right.getVariableName()) ? left : getEmpty();
  }

  @Override
  public PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessState> getEmpty() {
    // The shared constant is the result of either and both whenever nothing definite can be kept.
    return PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.EMPTY;
  }
}
