/*
 * Reports array keys that are not among the keys recorded for an array shape, for PHP 8.0 and
 * later. The visitor checks two places: read accesses such as $arr[KEY], and the explicit keys of
 * array literals. Both collect the allowed keys from PhpArrayShapeRegistry and drop keys that
 * stand for any expression. Each candidate key is filtered through isPossibleArrayShapeIndex and
 * passed to doCheckAllowedArrayKey, which registers a "should be one of" problem when no allowed
 * key matches.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeRegistry;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayKeyDoesNotMatchArrayShapeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        ArrayIndex arrayIndex = expression.getIndex();
        // An access without an index, such as $arr[], has nothing to check.
        if (arrayIndex == null) {
          return;
        }
        PhpPsiElement arrayKey = arrayIndex.getValue();
        // Only constant-like or static index values are checked. Write accesses such as $arr[K] =
        // $v are skipped, so only reads get reported.
        if (!isPossibleArrayShapeIndex(arrayKey) || expression.isWriteAccess()) {
          return;
        }

        // Entries from unsealed shapes are dropped here, so a key missing from such a shape is not
        // reported on access.
        List<PhpExpectedFunctionArgument> allowedKeys =
          PhpArrayShapeRegistry.INSTANCE.getValues(expression.getValue(), false).stream()
            .filter(e -> !e.isUnsealedShape())
            .map(PhpShapeEntriesIndex.PhpShapeEntry::getKey)
            .filter(key -> !(key instanceof PhpAnyExpressionArgument))
            .collect(Collectors.toList());

        doCheckAllowedArrayKey(arrayKey, allowedKeys);
      }

      public void doCheckAllowedArrayKey(PhpPsiElement arrayKey, List<PhpExpectedFunctionArgument> allowedKeys) {
        // A constant or class-constant key is accepted without matching as soon as any allowed key
        // is a scalar argument.
        if (arrayKey instanceof ConstantReference || arrayKey instanceof ClassConstantReference) {
          if (ContainerUtil.exists(allowedKeys, key -> key instanceof PhpExpectedFunctionScalarArgument)) {
            return;
          }
        }
        // An empty list means no shape keys are known, so nothing is reported. Otherwise the key
        // is reported when none of the allowed keys matches it.
        if (!allowedKeys.isEmpty() && !ContainerUtil.exists(allowedKeys, key -> key.matches(arrayKey))) {
          holder.registerProblem(arrayKey, PhpExpectedValuesShouldBeUsedInspection.createShouldBeOneOfMessage(allowedKeys));
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Unlike the access case, entries from unsealed shapes are not filtered out for array
        // literals.
        List<PhpExpectedFunctionArgument> allowedKeys = PhpArrayShapeRegistry.INSTANCE.getValues(expression, false)
          .stream()
          .map(PhpShapeEntriesIndex.PhpShapeEntry::getKey)
          .filter(key -> !(key instanceof PhpAnyExpressionArgument))
          .collect(Collectors.toList());

        if (allowedKeys.isEmpty()) {
          return;
        }

        checkArrayLiteralKeys(expression, allowedKeys);
      }

      private void checkArrayLiteralKeys(ArrayCreationExpression expression, List<PhpExpectedFunctionArgument> allowedKeys) {
        // Only hash elements (entries with an explicit key) are examined. Keys rejected by
        // isPossibleArrayShapeIndex are skipped.
        for (ArrayHashElement element: expression.getHashElements()) {
          PhpPsiElement key = element.getKey();
          if (isPossibleArrayShapeIndex(key)) {
            doCheckAllowedArrayKey(key, allowedKeys);
          }
        }
      }
    };
  }

  /**
   * A class constant counts only when its qualifier is a ClassReference rather than some other
   * expression. A null value fails every instanceof test and the static-index check, which the
   * contract records as false.
   */
  @Contract("null -> false")
  public static boolean isPossibleArrayShapeIndex(PhpPsiElement indexValue) {
    if (indexValue instanceof ClassConstantReference) {
      return ((ClassConstantReference)indexValue).getClassReference() instanceof ClassReference;
    }
    return indexValue instanceof ConstantReference || PhpDfaBasedArrayAnalyzerProcessor.isStaticIndexValue(indexValue);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The inspection is offered only for PHP 8.0 and later.
    return PhpLanguageLevel.PHP800;
  }
}
