/*
 * Swaps key and value expressions in PHP code, either across every entry of an array literal or
 * for one pair taken from an array entry or a foreach header. getPresentation and invoke resolve
 * pairs in the same order, so the title shown always matches the edit made: the whole array first,
 * then a single pair. The whole-array mode is all-or-nothing, so one unsuitable entry disables it.
 * Each resolved pair is handed to flip, which exchanges the two PSI elements in place.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.type.PhpIllegalArrayKeyTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Swaps key and value in keys/values array intention.
 *
 */
public final class PhpFlipKeyValueIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpFlipKeyValueIntention() {
    // Any element type is accepted here; the private lookup helpers alone decide whether the caret
    // position qualifies.
    super(PsiElement.class);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("flip.key.value.intention.family.name");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // The whole-array flip is checked first so its title wins whenever both modes would apply,
    // matching the order used by invoke.
    Collection<Pair<PsiElement, PsiElement>> keyValuesToFlip = getKeyValuePairsFromAnArray(element);
    if (!keyValuesToFlip.isEmpty()) {
      return Presentation.of(PhpBundle.message("flip.key.value.intention.message.all.in.array"));
    }
    keyValuesToFlip = getSingleKeyValuePair(element);
    if (!keyValuesToFlip.isEmpty()) {
      return Presentation.of(PhpBundle.message("flip.key.value.intention.message.single"));
    }
    // Returning null hides the intention at this caret position.
    return null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Same lookup order as getPresentation, so the performed edit is the one the user saw offered.
    Collection<Pair<PsiElement, PsiElement>> keyValuesToFlip = getKeyValuePairsFromAnArray(element);
    if (keyValuesToFlip.isEmpty()) {
      keyValuesToFlip = getSingleKeyValuePair(element);
    }
    // Pairs from the whole-array mode are distinct entries, so flipping them one by one does not
    // disturb each other.
    for (Pair<PsiElement, PsiElement> pair : keyValuesToFlip) {
      flip(pair.first, pair.second);
    }
  }

  @NotNull
  private static Collection<Pair<PsiElement, PsiElement>> getSingleKeyValuePair(@NotNull PsiElement element) {
    // The first non-empty source wins: an array entry, then the foreach keyword, then the foreach
    // key, value or arrow.
    Collection<Pair<PsiElement, PsiElement>> keyValueToFlip = getKeyValuePairFromAnArrayElement(element);
    if (keyValueToFlip.isEmpty()) {
      keyValueToFlip = getKeyValueFromForeach(element);
    }
    if (keyValueToFlip.isEmpty()) {
      keyValueToFlip = getKeyValueFromForeachHash(element);
    }
    return keyValueToFlip;
  }

  private static Collection<Pair<PsiElement, PsiElement>> getKeyValuePairsFromAnArray(PsiElement element) {
    // The caret must be on the array keyword or a bracket, or right after one, in which case the
    // previous leaf is used.
    element = getCurrentOrPrevKwArrayOrSquareBracket(element);
    if (element == null) {
      return Collections.emptyList();
    }

    ArrayCreationExpressionImpl arrayCreationExpression = PhpPsiUtil.getParentOfClass(element, ArrayCreationExpressionImpl.class);
    if (arrayCreationExpression == null) {
      return Collections.emptyList();
    }

    // An empty literal such as [] has no children and offers nothing.
    PsiElement[] arrayElements = arrayCreationExpression.getChildren();
    if (arrayElements.length == 0) {
      return Collections.emptyList();
    }

     Collection<Pair<PsiElement, PsiElement>> results = new ArrayList<>();
    for (PsiElement arrayElement : arrayElements) {
      ArrayHashElement hashElement = ObjectUtils.tryCast(arrayElement, ArrayHashElement.class);
      // A single non-hash element or unflippable value cancels the whole list, so ['a' => 1, 2]
      // offers nothing in this mode.
      if (hashElement == null || !canBeFlipped(hashElement)) {
        return Collections.emptyList();
      }
      results.add(new Pair<>(hashElement.getKey(), hashElement.getValue()));
    }
    return results;
  }

  private static boolean canBeFlipped(ArrayHashElement arrayHashElement) {
    // Only the value is checked because it becomes the new key: it must be typed, not a
    // by-reference foreach variable, and pass the array key type check.
    PhpTypedElement value = ObjectUtils.tryCast(arrayHashElement.getValue(), PhpTypedElement.class);
    return value != null &&
           !isValuePassedByReference(value) &&
           PhpIllegalArrayKeyTypeInspection.isValidArrayKeyType(value);
  }

  @Nullable
  private static PsiElement getCurrentOrPrevKwArrayOrSquareBracket(PsiElement element) {
    if (isKwArrayOrSquareBracket(element)) {
      return element;
    }
    final PsiElement prevLeaf = PsiTreeUtil.prevLeaf(element);
    if (isKwArrayOrSquareBracket(prevLeaf)) {
      return prevLeaf;
    }
    return null;
  }

  private static boolean isKwArrayOrSquareBracket(PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpTokenTypes.kwARRAY, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET);
  }

  private static Collection<Pair<PsiElement, PsiElement>> getKeyValuePairFromAnArrayElement(PsiElement element) {
    ArrayHashElement arrayHashElement = PhpPsiUtil.getParentOfClass(element, ArrayHashElement.class);
    // The hash entry must sit directly in an array literal, not in some other construct using key
    // => value syntax.
    if (arrayHashElement == null || !(arrayHashElement.getParent() instanceof ArrayCreationExpression)) {
      return Collections.emptyList();
    }
    return canBeFlipped(arrayHashElement) ? Collections.singletonList(new Pair<>(arrayHashElement.getKey(), arrayHashElement.getValue()))
                                          : Collections.emptyList();
  }

  private static boolean isValuePassedByReference(PsiElement element) {
    // Only references can be assigned by reference, so other elements skip the foreach check.
    return element instanceof PhpReference && PhpCodeInsightUtil.isForeachKeyOrValueAssignedByReference((PhpReference)element);
  }

  private static Collection<Pair<PsiElement, PsiElement>> getKeyValueFromForeach(PsiElement element) {
    // This source applies only when the caret is on the foreach keyword itself.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFOREACH)) {
      return Collections.emptyList();
    }
    final ForeachStatement foreachStatement = PhpPsiUtil.getParentOfClass(element, ForeachStatement.class);
    if (foreachStatement == null) {
      return Collections.emptyList();
    }
    // A loop without a key, such as foreach ($a as $v), has nothing to swap.
    return foreachStatement.getKey() != null && foreachStatement.getValue() != null
           ? Collections.singletonList(new Pair<>(foreachStatement.getKey(), foreachStatement.getValue()))
           : Collections.emptyList();
  }

  private static Collection<Pair<PsiElement, PsiElement>> getKeyValueFromForeachHash(PsiElement element) {
    // With the caret on whitespace, for example after the arrow, the leaf before it is tested
    // instead.
    if (element instanceof PsiWhiteSpace) {
      element = PsiTreeUtil.prevLeaf(element);
    }
    // The search stops at a GroupStatement, so a caret inside the loop body does not reach the
    // enclosing foreach.
    final ForeachStatement foreach = PsiTreeUtil.getParentOfType(element, ForeachStatement.class, true, GroupStatement.class);
    if (foreach == null) {
      return Collections.emptyList();
    }
    final Variable value = foreach.getValue();
    final Variable key = foreach.getKey();
    // The caret must be on the arrow or inside the key or value variable of this foreach.
    return value != null && key != null && (PhpPsiUtil.isOfType(element, PhpTokenTypes.opHASH_ARRAY) ||
                                            PhpPsiUtil.areElementsEquivalent(element.getParent(), value) ||
                                            PhpPsiUtil.areElementsEquivalent(element.getParent(), key))
           ? Collections.singletonList(new Pair<>(foreach.getKey(), foreach.getValue()))
           : Collections.emptyList();
  }

  private static void flip(@Nullable PsiElement key, @Nullable PsiElement value) {
    // A missing side, such as an entry without a key, leaves the code unchanged.
    if (key == null || value == null) {
      return;
    }
    // The key is copied before it is replaced, because afterwards the original key is no longer in
    // the tree; the value is then replaced by that copy.
    PsiElement keyCopy = key.copy();
    key.replace(value);
    value.replace(keyCopy);
  }
}
