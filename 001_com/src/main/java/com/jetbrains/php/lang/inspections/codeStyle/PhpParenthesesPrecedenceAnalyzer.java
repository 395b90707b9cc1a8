/*
 * Ranks PHP PSI expressions by operator precedence and associativity, so callers can tell whether
 * parentheses around a child expression only restate the grouping the operators already imply.
 * Static tables map binary operator tokens, unary operator tokens and whole element types to a
 * (precedence, associativity) pair, where a higher number binds tighter. getPrecedence and
 * getAssociativity each run a fresh visitor over one element and read back the field it set. An
 * element matched by no table keeps Integer.MAX_VALUE and NON_ASSOCIATIVE.
 * precedenceMatchesParenthesesGrouping compares parent and child ranks and, on a tie, runs the
 * associativity visitor on the parent to see which operand the parenthesized child is.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParenthesesPrecedenceAnalyzer {
  /**
   * Keyed by the operator token of a binary expression and read only through getBinaryPrecedence.
   */
  private static final Map<IElementType, Pair<Integer, Associativity>> ourBinaryOperationsPrecedence = new HashMap<>();
  private static final Map<IElementType, Pair<Integer, Associativity>> ourUnaryOperationsPrecedence = new HashMap<>();
  /**
   * Keyed by the element type of the whole expression, for constructs such as assignment, ternary,
   * yield and new that are not ranked through an operator token here.
   */
  private static final Map<IElementType, Pair<Integer, Associativity>> ourElementsOperationsPrecedence = new HashMap<>();
  /**
   * Concatenation ranks depend on the language level: 155 places it between comparisons (150) and
   * shifts (160), while 170 ties it with plus and minus.
   */
  private static final Pair<Integer, Associativity> CONCATENATION_AFTER_8_PRECEDENCE;
  private static final Pair<Integer, Associativity> CONCATENATION_BEFORE_8_PRECEDENCE;

  static {
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opLIT_OR, Pair.create(10, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opLIT_XOR, Pair.create(20, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opLIT_AND, Pair.create(30, Associativity.LEFT));
    // Plain yield gets 40; the precedence visitor adds one for "yield from", giving 41.
    ourElementsOperationsPrecedence.put(PhpElementTypes.YIELD, Pair.create(40, Associativity.RIGHT));

    ourElementsOperationsPrecedence.put(PhpElementTypes.ASSIGNMENT_EXPRESSION, Pair.create(60, Associativity.RIGHT));
    ourElementsOperationsPrecedence.put(PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION, Pair.create(60, Associativity.RIGHT));
    ourElementsOperationsPrecedence.put(PhpElementTypes.TERNARY_EXPRESSION, Pair.create(70, Associativity.LEFT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opCOALESCE, Pair.create(80, Associativity.RIGHT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opOR, Pair.create(90, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opAND, Pair.create(100, Associativity.LEFT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opBIT_OR, Pair.create(110, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opBIT_XOR, Pair.create(120, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opBIT_AND, Pair.create(130, Associativity.LEFT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opEQUAL, Pair.create(140, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opNOT_EQUAL, Pair.create(140, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opIDENTICAL, Pair.create(140, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opNOT_IDENTICAL, Pair.create(140, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opSPACESHIP, Pair.create(140, Associativity.NON_ASSOCIATIVE));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opLESS, Pair.create(150, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opLESS_OR_EQUAL, Pair.create(150, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opGREATER, Pair.create(150, Associativity.NON_ASSOCIATIVE));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opGREATER_OR_EQUAL, Pair.create(150, Associativity.NON_ASSOCIATIVE));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opSHIFT_RIGHT, Pair.create(160, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opSHIFT_LEFT, Pair.create(160, Associativity.LEFT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opPLUS, Pair.create(170, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opMINUS, Pair.create(170, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opCONCAT, Pair.create(170, Associativity.LEFT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opMUL, Pair.create(180, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opDIV, Pair.create(180, Associativity.LEFT));
    ourBinaryOperationsPrecedence.put(PhpTokenTypes.opREM, Pair.create(180, Associativity.LEFT));

    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opNOT, Pair.create(190, Associativity.RIGHT));

    ourBinaryOperationsPrecedence.put(PhpTokenTypes.kwINSTANCEOF, Pair.create(200, Associativity.NON_ASSOCIATIVE));

    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opINCREMENT, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opDECREMENT, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opINTEGER_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opFLOAT_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opSTRING_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opARRAY_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opOBJECT_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opBOOLEAN_CAST, Pair.create(210, Associativity.RIGHT));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opSILENCE, Pair.create(210, Associativity.RIGHT));

    ourUnaryOperationsPrecedence.put(PhpTokenTypes.opEXP, Pair.create(220, Associativity.RIGHT));

    ourElementsOperationsPrecedence.put(PhpElementTypes.ARRAY_CREATION_EXPRESSION, Pair.create(230, Associativity.LEFT));

    ourElementsOperationsPrecedence.put(PhpElementTypes.NEW_EXPRESSION, Pair.create(240, Associativity.NON_ASSOCIATIVE));
    ourUnaryOperationsPrecedence.put(PhpTokenTypes.kwCLONE, Pair.create(240, Associativity.NON_ASSOCIATIVE));
    ourElementsOperationsPrecedence.put(PhpStubElementTypes.INCLUDE_EXPRESSION, Pair.create(240, Associativity.NON_ASSOCIATIVE));

    CONCATENATION_AFTER_8_PRECEDENCE = Pair.create(155, Associativity.LEFT);
    CONCATENATION_BEFORE_8_PRECEDENCE = Pair.create(170, Associativity.LEFT);
  }

  /**
   * Returns null for a null or unknown operation type, and the visitors then leave their defaults
   * unchanged.
   */
  @Nullable
  public static Pair<Integer, Associativity> getBinaryPrecedence(@NotNull Project project, IElementType operationType) {
    // Concatenation skips the static table because its rank comes from the project's language
    // level.
    if (operationType == PhpTokenTypes.opCONCAT) {
      return getPrecedenceOfConcatOperation(project);
    }
    return operationType != null ? ourBinaryOperationsPrecedence.get(operationType) : null;
  }

  /**
   * For "a" . $x + 1, PHP 8 gives 155 against 170 for plus, so the addition groups first; below
   * PHP 8 both are 170 and left associativity groups the concatenation first.
   */
  @NotNull
  public static Pair<Integer, Associativity> getPrecedenceOfConcatOperation(@NotNull Project project) {
    // since PHP 8 the T_CONCAT precedence was changed
    return PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)
           ? CONCATENATION_AFTER_8_PRECEDENCE : CONCATENATION_BEFORE_8_PRECEDENCE;
  }

  /**
   * True when dropping the parentheses keeps the same grouping: in $a + ($b * $c) the child's 180
   * beats the parent's 170, giving true; in ($a + $b) * $c the child's 170 is below 180, giving
   * false.
   */
  public static boolean precedenceMatchesParenthesesGrouping(@NotNull PsiElement parent, @NotNull ParenthesizedExpression parenthesizedChild) {
    final PhpPsiElement child = parenthesizedChild.extract();
    // Empty parentheses have nothing to extract and count as not matching.
    if (child == null) {
      return false;
    }
    // (new Foo)->bar() keeps its parentheses whatever the ranks say.
    if (child instanceof NewExpression && parent instanceof MemberReference) {
      return false;
    }
    int parentPrecedence = getPrecedence(parent);
    int childPrecedence = getPrecedence(child);
    // On a tie, concatenation under plus or minus never matches; for $a - ($b . $c) below PHP 8
    // both rank 170, yet the result is false.
    return childPrecedence > parentPrecedence || (childPrecedence == parentPrecedence && !isArithmeticWithConcatenation(parent, child) &&
                                                  associativityPrecedenceMatchesParenthesesGrouping(parent, parenthesizedChild));
  }

  /**
   * Passes the parenthesized node itself, not its content, because the visitor compares it by
   * identity with the parent's operands.
   */
  private static boolean associativityPrecedenceMatchesParenthesesGrouping(PsiElement parent, ParenthesizedExpression child) {
    final PhpAssociativityVisitor visitor = new PhpAssociativityVisitor(child);
    parent.accept(visitor);
    return visitor.myPrecedenceMatchesParenthesesGrouping;
  }

  private static boolean isArithmeticWithConcatenation(PsiElement parent, PsiElement child) {
    return child instanceof ConcatenationExpression && parent instanceof BinaryExpression && PhpPsiUtil.isOfType(
      ((BinaryExpression)parent).getOperation(), PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS);
  }

  /**
   * The element is passed as the visitor's child only to satisfy the constructor; only the
   * associativity it sets is read.
   */
  @NotNull
  public static Associativity getAssociativity(@NotNull PsiElement element) {
    PhpAssociativityVisitor visitor = new PhpAssociativityVisitor(element);
    element.accept(visitor);
    return visitor.myAssociativity;
  }

  /**
   * Leaves such as variables and literals match no table and get Integer.MAX_VALUE, so they never
   * need parentheses to bind.
   */
  public static int getPrecedence(PsiElement element) {
    PhpPrecedenceVisitor visitor = new PhpPrecedenceVisitor();
    element.accept(visitor);
    return visitor.myPrecedence;
  }

  private static class PhpPrecedenceVisitor extends PhpElementVisitor {
    private int myPrecedence = Integer.MAX_VALUE;

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expr) {
      IElementType operationType = PsiUtilCore.getElementType(expr.getOperation());
      // The containsKey check is required, since getUnaryOperationPrecedence dereferences the map
      // entry and would throw on an unknown token.
      if (operationType != null && ourUnaryOperationsPrecedence.containsKey(operationType)) {
        myPrecedence = getUnaryOperationPrecedence(operationType);
      }
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
      Pair<Integer, Associativity> precedence = getBinaryPrecedence(expression.getProject(), expression.getOperationType());
      if (precedence != null) {
        myPrecedence = precedence.first;
      }
    }

    @Override
    public void visitPhpElement(PhpPsiElement element) {
      IElementType type = PsiUtilCore.getElementType(element);
      if (type != null && ourElementsOperationsPrecedence.containsKey(type)) {
        myPrecedence = ourElementsOperationsPrecedence.get(type).first;
      }
    }

    /**
     * The increment runs after the super call, so it applies to the yield rank set there, turning
     * 40 into 41.
     */
    @Override
    public void visitPhpYield(PhpYield element) {
      super.visitPhpYield(element);
      LeafPsiElement from = PhpYieldImpl.getFrom(element);
      if (from != null) {
        // "yield from" binds one step tighter than plain "yield"
        myPrecedence++;
      }
    }
  }

  /**
   * Precondition: the token must be a key of the unary table, otherwise get returns null and
   * reading first throws.
   */
  public static Integer getUnaryOperationPrecedence(IElementType operationType) {
    return ourUnaryOperationsPrecedence.get(operationType).first;
  }

  private static final class PhpAssociativityVisitor extends PhpElementVisitor {
    /**
     * Defaults stay in place when the visited element matches none of the overrides below.
     */
    Associativity myAssociativity = Associativity.NON_ASSOCIATIVE;
    private boolean myPrecedenceMatchesParenthesesGrouping = false;
    /**
     * Compared with == against the parent's operands, so it must be the exact node that appears as
     * the parent's operand.
     */
    @NotNull
    private final PsiElement myParenthesizedChild;

    private PhpAssociativityVisitor(@NotNull PsiElement parenthesizedChild) {
      myParenthesizedChild = parenthesizedChild;
    }

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expr) {
      IElementType operationType = PsiUtilCore.getElementType(expr.getOperation());
      if (operationType != null && ourUnaryOperationsPrecedence.containsKey(operationType)) {
        myAssociativity = ourUnaryOperationsPrecedence.get(operationType).second;
        // Right-associative operators match for prefix forms (infix and infix-write types), and
        // left-associative ones match only for postfix forms.
        myPrecedenceMatchesParenthesesGrouping =
          myAssociativity == Associativity.RIGHT && PhpPsiUtil.isOfType(expr, PhpElementTypes.INFIX_EXPRESSION) ||
          myAssociativity == Associativity.RIGHT && PhpPsiUtil.isOfType(expr, PhpElementTypes.INFIX_WRITE_EXPRESSION) ||
          myAssociativity == Associativity.LEFT && PhpPsiUtil.isOfType(expr, PhpElementTypes.POSTFIX_EXPRESSION);
      }
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
      Pair<Integer, Associativity> precedence =
        getBinaryPrecedence(expression.getProject(), expression.getOperationType());
      if (precedence != null) {
        myAssociativity = precedence.second;
        // Equal-rank non-associative chains such as ($a == $b) == $c leave the flag false, so
        // their parentheses stay.
        if (myAssociativity == Associativity.NON_ASSOCIATIVE) {
          return;
        }
        // if expression precedence is left or right associative, we should skip parentheses only for left or right operand respectively
        final PsiElement leftOperand = expression.getLeftOperand();
        final PsiElement rightOperand = expression.getRightOperand();

        // Unwraps the child to find out whether it uses the same operator as the parent.
        final BinaryExpression myBinaryExpressionChild = ObjectUtils.tryCast(
            PhpPsiUtil.unparenthesize(myParenthesizedChild), BinaryExpression.class);

        final IElementType type = expression.getOperationType();
        // $a . ($b . $c) matches because concatenation is always fully associative, even on the
        // right; $a - ($b - $c) falls through, and since minus is LEFT and the child is the right
        // operand the result is false.
        if (myBinaryExpressionChild != null &&
            myBinaryExpressionChild.getOperationType() == type &&
            isFullyAssociativeOperation(type, leftOperand, rightOperand)) {
          myPrecedenceMatchesParenthesesGrouping = true;
        } else {
          myPrecedenceMatchesParenthesesGrouping =
            myAssociativity == Associativity.LEFT && leftOperand == myParenthesizedChild ||
            myAssociativity == Associativity.RIGHT && rightOperand == myParenthesizedChild;
        }
      }
    }

    /**
     * Operators whose result does not depend on grouping when the same operator is repeated, so
     * either side may drop its parentheses.
     */
    private static final TokenSet ourAlwaysFullyAssociativeOperators =
      TokenSet.create(PhpTokenTypes.opCONCAT, PhpTokenTypes.opBIT_AND, PhpTokenTypes.opBIT_OR, PhpTokenTypes.opBIT_XOR,
                      PhpTokenTypes.opCOALESCE, PhpTokenTypes.opAND, PhpTokenTypes.opOR, PhpTokenTypes.opLIT_AND,
                      PhpTokenTypes.opLIT_OR, PhpTokenTypes.opLIT_XOR);

    /**
     * Operators that count as fully associative only when both direct operands have exactly the
     * listed type.
     */
    private static final Map<IElementType, PhpType> ourFullyAssociatveForOperandTypeOperators = new HashMap<>();

    static {
      // For $a + ($b + $c) both operands must report PhpType.INT; any other type, or a mix, falls
      // back to the left-operand rule.
      ourFullyAssociatveForOperandTypeOperators.put(PhpTokenTypes.opPLUS, PhpType.INT);
      ourFullyAssociatveForOperandTypeOperators.put(PhpTokenTypes.opMUL, PhpType.INT);
    }

    /**
     * The operands are the parent's direct children, so one of them is the parenthesized child,
     * and its type is the type of the whole parenthesized expression.
     */
    private static boolean isFullyAssociativeOperation(IElementType operatorType, PsiElement leftOperand, PsiElement rightOperand) {
      if (ourAlwaysFullyAssociativeOperators.contains(operatorType)) {
        return true;
      }
      // some operators are associative only when both operands have the required type
      return ourFullyAssociatveForOperandTypeOperators.containsKey(operatorType) &&
             leftOperand instanceof PhpTypedElement &&
             ourFullyAssociatveForOperandTypeOperators.get(operatorType).equals(((PhpTypedElement)leftOperand).getType()) &&
             rightOperand instanceof PhpTypedElement &&
             ourFullyAssociatveForOperandTypeOperators.get(operatorType).equals(((PhpTypedElement)rightOperand).getType());
    }

    @Override
    public void visitPhpYield(PhpYield element) {
      super.visitPhpYield(element);
      // At equal rank, any parenthesized child of a yield counts as matching.
      myPrecedenceMatchesParenthesesGrouping = true;
    }

    @Override
    public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
      super.visitPhpAssignmentExpression(assignmentExpression);
      // Only the value side matches, so $a = ($b = 1) may drop its parentheses while an equal-rank
      // child on the other side keeps them.
      myPrecedenceMatchesParenthesesGrouping = assignmentExpression.getValue_2() == myParenthesizedChild;
    }

    @Override
    public void visitPhpElement(PhpPsiElement element) {
      IElementType type = PsiUtilCore.getElementType(element);
      // Sets associativity only; the grouping flag keeps its false default, so a tie under a
      // parent handled only here keeps its parentheses.
      if (ourElementsOperationsPrecedence.containsKey(type)) {
        myAssociativity = ourElementsOperationsPrecedence.get(type).second;
      }
    }
  }

  @ApiStatus.Internal
  public enum Associativity {
    LEFT,
    RIGHT,
    NON_ASSOCIATIVE,
  }
}
