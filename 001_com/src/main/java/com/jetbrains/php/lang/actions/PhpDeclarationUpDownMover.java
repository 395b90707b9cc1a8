/*
 * Moves whole PHP declarations (methods, classes, namespaces, class field lists, and comments or
 * use lists directly inside a class) up or down, swapping with the adjacent declaration together
 * with its doc comment. configureMoveRange lifts the selected elements to a parent they cannot be
 * separated from and maps each end to its declaration. It then widens the moved line range to
 * cover them and computes the target range from the neighboring sibling. A brace of a
 * declaration's body or a doc comment resolves to the owning declaration, so selecting either
 * moves the whole declaration.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeclarationUpDownMover extends PhpStatementUpDownBaseMover {

  @Override
  protected boolean configureMoveRange(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info,
                                       @NotNull final PsiElement firstElement, @NotNull final PsiElement lastElement, final boolean down) {

    // Field and PhpUse items cannot move apart from their lists, so the common parent is lifted
    // above them before the range ends are computed.
    final PsiElement commonParent = expandToInseparableParent(PsiTreeUtil.findCommonParent(firstElement, lastElement));
    final Pair<PsiElement, PsiElement> elementRange = getElementRange(commonParent, firstElement, lastElement);

    final PsiElement first = getParentDeclarationElement(elementRange.getFirst());
    final PsiElement last = getParentDeclarationElement(elementRange.getSecond());
    // Both ends must resolve to a declaration; otherwise false is returned and info is left
    // untouched.
    if (first != null && last != null) {
      info.toMove = expandLineRangeToPsi(info.toMove, editor, file, first, last);
      // toMove2 may be null when no adjacent declaration exists, yet true is still returned.
      info.toMove2 = configureTargetRange(info.toMove, editor, down);
      return true;
    }

    return false;
  }

  /**
   * Lifts an element to a parent it cannot move without. A Field or PhpUse goes to its parent, and
   * a child of one goes two levels up. Anything inside a PhpModifierList goes to the element
   * owning that list. Null stays null.
   */
  @Nullable
  private static PsiElement expandToInseparableParent(@Nullable PsiElement first) {
    final PsiElement firstElementParent = first == null ? null : first.getParent();
    if (first instanceof Field || first instanceof PhpUse) {
      return firstElementParent;
    }
    else if (firstElementParent instanceof Field || firstElementParent instanceof PhpUse) {
      return firstElementParent.getParent();
    }
    else {
      final PsiElement modifiedList = first == null ? null : PhpPsiUtil.getParentOfClass(first, false, PhpModifierList.class);
      return modifiedList != null ? modifiedList.getParent() : first;
    }
  }

  /**
   * A brace of a declaration's body maps to the declaration owning the GroupStatement. Otherwise
   * the element itself, or failing that its parent, must be a declaration, else the result is
   * null.
   */
  @Nullable
  private PsiElement getParentDeclarationElement(@NotNull final PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACE) || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRBRACE)) {
      final PsiElement groupStatement = PhpPsiUtil.getParentOfClass(element, GroupStatement.class);
      if (groupStatement != null && isDeclaration(groupStatement.getParent())) {
        return groupStatement.getParent();
      }
    }

    final PsiElement statement = getDeclarationElement(element);
    return statement != null ? statement : element.getParent() != null ? getDeclarationElement(element.getParent()) : null;
  }

  private PsiElement getDeclarationElement(@NotNull PsiElement element) {
    // A doc comment stands for its owner, and a Field owner is replaced by its parent so the whole
    // field list moves. A comment without an owner is tested as itself.
    if (element instanceof PhpDocComment) {
      PsiElement parent = ((PhpDocComment)element).getOwner();
      element = parent != null ? parent instanceof Field ? parent.getParent() : parent : element;
    }

    return isDeclaration(element) ? element : null;
  }

  /**
   * Comments and use lists count only directly inside a class; methods, classes, namespaces and
   * field lists count anywhere.
   */
  public static boolean isDeclaration(@NotNull PsiElement element) {
    return element instanceof Method ||
           element instanceof PhpClass ||
           element instanceof PhpNamespace ||
           (element instanceof PsiComment && element.getParent() instanceof PhpClass) ||
           (element instanceof PhpUseList && element.getParent() instanceof PhpClass) ||
           element instanceof PhpClassFieldsList;
  }

  @Nullable
  private LineRange configureTargetRange(@NotNull LineRange toMove, @NotNull Editor editor, boolean down) {
    final PsiElement nextElement = down
                                   ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(toMove.lastElement, true)
                                   : PhpPsiUtil.getPrevSiblingIgnoreWhitespace(toMove.firstElement, true);
    PsiElement toSwap = nextElement == null ? null : getDeclarationElement(nextElement);
    if (toSwap != null) {
      // The end is captured from the declaration before toSwap may switch to its doc comment, so
      // the range spans comment through body.
      LogicalPosition end = editor.offsetToLogicalPosition(toSwap.getTextRange().getEndOffset());
      final PsiElement phpDocComment = getElementPhpDoc(toSwap);
      toSwap = phpDocComment != null ? phpDocComment : toSwap;
      LogicalPosition start = editor.offsetToLogicalPosition(toSwap.getTextRange().getStartOffset());
      // The exclusive end line is one past the last line, capped at the document's line count.
      return new LineRange(start.line, Math.min(editor.getDocument().getLineCount(), end.line + 1));
    }

    return null;
  }
}
