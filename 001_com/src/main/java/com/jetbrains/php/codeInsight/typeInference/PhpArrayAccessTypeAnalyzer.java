package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Infers the type of one element of an array ($a['key']) by walking the control flow back from
 * its read: a write of the same element gives its value's type and ends the path, a write of
 * another or an unknown element adds its type, a write of the whole array ends the path, and a
 * condition on the element narrows it. The subclass says which array is tracked.
 */
public abstract class PhpArrayAccessTypeAnalyzer extends PhpTypeAnalyzerProcessor {
  @Nullable
  private final PsiElement myKey;
  /**
   * Set when a write of, or a condition on, the exact tracked key gave the type. It is cleared
   * again if the walk reaches a write of the whole array.
   */
  private boolean myFoundExactArrayIndexType;

  protected PhpArrayAccessTypeAnalyzer(@Nullable PsiElement key) {
    myKey = key;
  }

  /** Whether the array access instruction accesses the tracked array. */
  protected abstract boolean isSameValue(PhpArrayAccessInstruction curInstruction);

  @NotNull
  protected abstract PhpArrayAccessTypeDFAnalyzer createAnalyzer(@Nullable PsiElement key);

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    // Reads of the element, and accesses to other arrays, leave the walk going.
    if (!isSameValue(instruction) || !instruction.getAccess().isWrite()) {
      return true;
    }
    PsiElement key = instruction.getKey();
    String writtenKey = getKey(key);
    // Tracking $a['x']: a write to $a['y'] is skipped, while $a[$k] = 1 or $a[] = 1 adds int and
    // the walk continues.
    String trackedKey = getKey(myKey);
    // A write of another constant key leaves the tracked element as it was.
    if (writtenKey != null && trackedKey != null && !writtenKey.equals(trackedKey)) {
      return true;
    }
    // The type is added before the key check, so an uncertain write still contributes. A write
    // that is not a plain assignment adds nothing.
    setType(getAssignedType(instruction.getAnchor()));
    // A null key is "$a[] = ...", which never counts as the tracked key.
    if (key != null && sameArrayKeys(myKey, key)) {
      myFoundExactArrayIndexType = true;
      return false;
    }
    // "$a[] = ..." or a computed key may or may not have written the tracked element.
    return true;
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // A new analyzer for each condition, so results of one condition do not carry into the next.
    PhpArrayAccessTypeDFAnalyzer analyzer = createAnalyzer(myKey);
    PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());
    // A condition that says nothing about the element neither changes the type nor stops the walk.
    if (type.isEmpty()) {
      return true;
    }
    setType(type);
    if (analyzer.foundExactArrayIndex()) {
      myFoundExactArrayIndexType = true;
    }
    // The path ends only when the condition gave the complete type. A partial narrowing keeps the
    // walk going.
    return !analyzer.completeTypeComputed();
  }

  /** Whether the access replaces the whole array (and so every element of it). */
  protected boolean elementOverwritten(@NotNull PhpAccessInstruction.Access access, @Nullable PhpPsiElement anchor) {
    // "$a = ..." and a by-reference write replace the array. A compound assignment such as "$a .=
    // ..." reads it too, so it does not. Without an anchor nothing counts.
    return anchor != null && (access.isWriteRef() || access.isWrite() && !access.isReadWrite());
  }

  /**
   * The walk stopped before any write of the element, at a write of the whole array: what the
   * element holds comes from the array's own type, so no element type found so far is exact.
   */
  protected void handlePreliminaryTraversalEnd() {
    myFoundExactArrayIndexType = false;
  }

  /** Whether a write of exactly the tracked key (or a condition on it) gave the type. */
  public boolean foundExactArrayIndexType() {
    return myFoundExactArrayIndexType;
  }

  @NotNull
  private static PhpType getAssignedType(@Nullable PsiElement arrayAccess) {
    // Only an access on the left of an assignment gives a type. For "$b = $a['x']" the access is
    // the value and nothing is taken.
    if (arrayAccess != null && arrayAccess.getParent() instanceof AssignmentExpression assignment &&
        assignment.getVariable() == arrayAccess && assignment.getValue() instanceof PhpTypedElement value) {
      return value.getType();
    }
    return PhpType.EMPTY;
  }

  /**
   * The key an index names when it is a literal: the contents of a string, the text of a number;
   * null for a computed key or no key.
   */
  @Nullable
  public static String getKey(@Nullable PsiElement key) {
    PsiElement element = PhpPsiUtil.unparenthesize(key);
    if (element instanceof StringLiteralExpression string) {
      // Example: 'x' gives "x", and both '1' and 1 give "1", so they count as the same key.
      return string.getContents();
    }
    if (element != null && PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      return element.getText();
    }
    return null;
  }

  /** Two indexes name the same key: the same literal, or the same expression. */
  public static boolean sameArrayKeys(@Nullable PsiElement key1, @Nullable PsiElement key2) {
    String literal1 = getKey(key1);
    String literal2 = getKey(key2);
    // A literal key never equals a computed one, even one that would evaluate to the same value.
    if (literal1 != null || literal2 != null) {
      return literal1 != null && literal1.equals(literal2);
    }
    // Both keys computed: they match when structurally equivalent, e.g. $a[$i] and $a[$i].
    return PhpPsiUtil.areElementsEquivalent(key1, key2);
  }
}
