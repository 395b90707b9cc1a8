/*
 * Offers exit-point highlighting when the element under the caret is a return, throw or yield
 * keyword, or the from word of yield from. It returns null for any other element.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpHighlightExitPointsHandlerFactory extends HighlightUsagesHandlerFactoryBase {
  @Override
  public HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile psiFile, @NotNull PsiElement target) {
    final ASTNode node = target.getNode();
    if (node != null) {
      final IElementType elementType = node.getElementType();
      // Only the token type is checked here; the handler separately checks the keyword's parent
      // before highlighting anything.
      if ((elementType == PhpTokenTypes.kwRETURN) ||
          (elementType == PhpTokenTypes.kwTHROW) ||
          (elementType == PhpTokenTypes.kwYIELD) ||
          isYieldFrom(node)) {
        return new PhpHighlightExitPointsHandler(editor, psiFile, target);
      }
    }
    return null;
  }

  private static boolean isYieldFrom(ASTNode node) {
    // The from word in yield from is an IDENTIFIER token. It counts only when the previous
    // sibling, skipping whitespace, is the yield keyword, so an identifier named from anywhere
    // else does not match.
    if (node.getElementType() == PhpTokenTypes.IDENTIFIER && node.getText().equals("from") ) {
      return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(node.getPsi(), true), PhpTokenTypes.kwYIELD);
    }
    return false;
  }
}
