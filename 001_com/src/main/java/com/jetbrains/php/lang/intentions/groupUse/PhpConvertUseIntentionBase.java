/*
 * Provides shared helpers for intentions that rewrite PHP use declarations starting from the PSI
 * element at the caret. findNearestUse finds the use declaration the caret belongs to.
 * getElementToConvert picks the name segment inside it where the namespace prefix should end.
 * getName reads the text from that segment to the end of the reference as a plain name. The
 * group-use intention calls them in that order.
 */
package com.jetbrains.php.lang.intentions.groupUse;

import com.intellij.lang.ASTNode;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for intentions that convert use statements.
 */
public abstract class PhpConvertUseIntentionBase extends PsiUpdateModCommandAction<PsiElement> {
  /**
   * Registers PsiElement as the accepted type, so whatever element is at the caret is handed to
   * subclasses.
   */
  public PhpConvertUseIntentionBase() {
    super(PsiElement.class);
  }

  protected @Nullable PhpUse findNearestUse(@NotNull PsiElement element) {
    // With the caret on a comma, semicolon or whitespace just after a declaration, the declaration
    // is the previous sibling rather than a parent.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opCOMMA, PhpTokenTypes.opSEMICOLON, TokenType.WHITE_SPACE)) {
      PsiElement use = element.getPrevSibling();
      if (use instanceof PhpUse) {
        return (PhpUse)use;
      }
    }

    PsiElement parent = element.getParent();
    if (parent instanceof PhpUse) {
      return (PhpUse)parent;
    }

    // A qualified name nests a namespace reference inside the reference, so one extra level is
    // climbed before looking for the use.
    if (parent instanceof PhpNamespaceReference) {
      parent = parent.getParent();
    }

    if (parent instanceof PhpReference) {
      PsiElement use = parent.getParent();
      if (use instanceof PhpUse) {
        return (PhpUse)use;
      }
    }

    return null;
  }

  protected @Nullable PsiElement getElementToConvert(@NotNull PsiElement element, @NotNull PhpUse use) {
    PsiElement parent = element.getParent();

    // Inside a name, a separator token maps to the segment before it, or after it when it is a
    // leading backslash; any other token is itself the segment.
    if (parent instanceof PhpNamespaceReference || parent instanceof PhpReference) {
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opCOMMA, PhpTokenTypes.opSEMICOLON)) {
        return element.getPrevSibling();
      }

      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.NAMESPACE_RESOLUTION)) {
        PsiElement elementToConvert = element.getPrevSibling(); // something like "\C\F"
        return elementToConvert != null ? elementToConvert : element.getNextSibling();
      }

      return element;
    }

    // With the caret elsewhere in the declaration, such as on the use keyword, the target
    // reference's name node is used instead.
    PhpReference targetReference = use.getTargetReference();
    if (targetReference != null) {
      ASTNode nameNode = targetReference.getNameNode();
      if (nameNode != null) {
        return nameNode.getPsi();
      }
    }

    return null;
  }

  /**
   * The range runs from the end of element to the end of the reference; when element is the last
   * segment the range is empty, and if the normalized name comes out empty the element's own text
   * is returned instead.
   */
  protected @NotNull String getName(@NotNull PsiElement element, @NotNull PhpReference reference, @NotNull Document document) {
    int startOffset = element.getTextRange().getEndOffset();
    int endOffset = reference.getTextRange().getEndOffset();
    String text = document.getText(TextRange.create(startOffset, endOffset));
    String name = PhpLangUtil.toName(text);

    return StringUtil.isNotEmpty(name) ? name : element.getText();
  }
}
