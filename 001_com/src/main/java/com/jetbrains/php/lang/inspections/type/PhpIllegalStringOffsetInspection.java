/*
 * Reports an offset used on a string value when the offset is neither an integer nor of ambiguous
 * type. For example, $s['a'] is reported when $s is a string. The visitor reports on the index,
 * using isStringType for the value and isIntTypeOrAmbiguous for the index. isStringType is public
 * and tests a value on its own.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIllegalStringOffsetInspection extends PhpInspection {
  @Override
  public @NotNull
  PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(@NotNull ArrayAccessExpression element) {
        PsiElement value = element.getValue();
        // In a chain like $a['x']['y'], the outer access has an access as its value and is
        // skipped. Only the innermost access, whose value is not an access, is examined.
        if (value instanceof ArrayAccessExpression) return;
        ArrayIndex index = element.getIndex();

        // An index with an empty text range has nothing to check and is skipped.
        if (index != null && !index.getTextRange().isEmpty() &&
            !isIntTypeOrAmbiguous(index.getValue()) && isStringType(value)) {
          holder.registerProblem(index,
                                 PhpBundle.message("inspection.illegal.string.offset.problem", index.getText()));
        }
      }
    };
  }

  public static boolean isStringType(@Nullable PsiElement value) {
    if (PhpPsiUtil.isOfType(value, PhpElementTypes.STRING)) {
      return true;
    }

    if (value instanceof PhpTypedElement) {
      // Only a value whose resolved type is exactly string counts. A value typed string|null or
      // mixed is therefore never reported.
      PhpType valueType = ((PhpTypedElement)value).getGlobalType().filterUnknown();

      if (PhpType.STRING.equals(valueType)) {
        return true;
      }
    }

    return false;
  }

  private static boolean isIntTypeOrAmbiguous(@Nullable PsiElement index) {
    // A string literal index counts as int only when it is an integer numeric string like "1".
    // Otherwise it is reported when the value is a string.
    if (PhpPsiUtil.isOfType(index, PhpElementTypes.STRING)) {
      // The pattern must match the whole content, so "10" and "-3" pass while "1.5", "+1" and " 1"
      // do not.
      return index instanceof StringLiteralExpression &&
             ((StringLiteralExpression)index).getContents().matches("-?\\d+");
    }
    if (PhpPsiUtil.isOfType(index, PhpElementTypes.NUMBER)) {
      return true;
    }
    if (index instanceof PhpTypedElement) {
      PhpType valueType = ((PhpTypedElement)index).getType();
      // Any overlap with int suffices, so an index typed int|string is accepted.
      if (PhpType.intersectsGlobal(index.getProject(), valueType, PhpType.INT)) {
        return true;
      }
      else if (valueType.global(index.getProject()).isAmbiguous()) {
        return true;
      }
    }
    return false;
  }
}
