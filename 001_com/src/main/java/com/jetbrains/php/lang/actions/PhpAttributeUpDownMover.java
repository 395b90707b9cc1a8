/*
 * Moves a PHP attribute list up or down by swapping its lines with the nearest attribute list or
 * doc comment in the move direction. It acts only when the last non-whitespace element of the
 * selected lines is an attribute list. When moving up past the first attribute of a declaration or
 * function, it swaps with the doc comment just above that owner.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;

import org.jetbrains.annotations.NotNull;

public final class PhpAttributeUpDownMover extends LineMover {
  /**
   * Neighbors an attribute list may trade places with: another attribute list or a doc comment.
   */
  private static final Condition<PsiElement> ELEMENT_TO_SWAP =
    element -> element instanceof PhpAttributesList || element instanceof PhpDocComment;

  @Override
  public boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down) {
    // The base check runs first, and info.toMove is read right after it.
    if (file instanceof PhpFile && super.checkAvailable(editor, file, info, down)) {
      Pair<PsiElement, PsiElement> range =
        PhpStatementUpDownBaseMover.getNonWhiteElementRange(editor, file, info.toMove);
      if (range == null) {
        return false;
      }

      // Only the last element of the range decides; a selection ending on anything other than an
      // attribute list makes this mover decline.
      PhpAttributesList attributesList = ObjectUtils.tryCast(range.getSecond(), PhpAttributesList.class);
      if (attributesList == null) {
        return false;
      }

      PsiElement nextElement = down
                               ? PhpPsiUtil.getNextSiblingByCondition(attributesList, ELEMENT_TO_SWAP)
                               : PhpPsiUtil.getPrevSiblingByCondition(attributesList, ELEMENT_TO_SWAP);

      final PsiElement parent = attributesList.getParent();
      if (nextElement == null && !down && (PhpDeclarationUpDownMover.isDeclaration(parent) || parent instanceof Function)) {
        nextElement = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true), PhpDocComment.class);
      }

      if (nextElement != null) {
        info.toMove2 = new LineRange(nextElement);
        return true;
      }

      // An attribute list with no swappable neighbor reaches this point and the move is prohibited
      // through info.
      return info.prohibitMove();
    }

    return false;
  }
}
