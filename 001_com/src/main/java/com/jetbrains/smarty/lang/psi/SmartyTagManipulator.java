package com.jetbrains.smarty.lang.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Change string value inside template code
 */
public final class SmartyTagManipulator extends AbstractElementManipulator<SmartyTag> {

  /**
   * Replaces the first STRING_LITERAL token inside the value of the first SmartyAttribute found
   * anywhere below the tag, searching depth-first. The range argument is not used.
   */
  @Override
  public SmartyTag handleContentChange(@NotNull SmartyTag element, @NotNull TextRange range, String newContent)
    throws IncorrectOperationException {

    SmartyAttribute attribute = PsiTreeUtil.findChildOfType(element, SmartyAttribute.class);
    PsiElement property = attribute == null ? null : attribute.getValue();
    if (property != null) {
      for (PsiElement childElement = property.getFirstChild(); childElement != null; childElement = childElement.getNextSibling()) {
        if (PhpPsiUtil.isOfType(childElement, SmartyTokenTypes.STRING_LITERAL)) {
          PsiElement newStringLiteral = new SmartyElementCreator(element.getProject()).createStringLiteral(newContent);
          // If the factory cannot build a literal, the loop moves on to later string literals of
          // the same attribute. If none is replaced, the tag comes back unchanged.
          if (newStringLiteral != null) {
            childElement.replace(newStringLiteral);
            return element;
          }
        }
      }
    }
    return element;
  }
}
