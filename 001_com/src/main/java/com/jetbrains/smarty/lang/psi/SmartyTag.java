/*
 * Models a Smarty tag in the PSI tree: it reads the tag's name from its leading tokens, looks up
 * attribute values, and acts as a language-injection host. The injectable content is the first
 * TEMPLATE_HTML_TEXT child, which isValidHost, updateText and the escaper all find through
 * getContentElement. A tag without such a child reports itself as an invalid host, and updateText
 * or getRelevantTextRange would then trip their assertions. The escaper copies text verbatim, so
 * decoded offsets map to host offsets by a plain shift.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyRecursiveElementVisitor;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyTag extends SmartyCompositeElement implements PsiLanguageInjectionHost {
  public SmartyTag(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Only the second child is checked, and the first child's type is never tested, unlike in
   * getTagName.
   */
  public boolean isFunction() {
    final PsiElement firstChild = getFirstChild();
    if (firstChild == null) return false;
    PsiElement element = firstChild.getNextSibling();
    if (element == null) return false;
    final ASTNode node = element.getNode();
    if (node == null) return false;
    return node.getElementType() == SmartyTokenTypes.PREDEFINED_FUNCTION;
  }


  @NotNull
  public String getName() {
    // Any direct PREDEFINED_FUNCTION child counts, wherever it sits, and a missing one yields an
    // empty string rather than null.
    PsiElement nameNode = findChildByType(SmartyTokenTypes.PREDEFINED_FUNCTION);
    return nameNode == null ? "" : nameNode.getText() == null ? "" : nameNode.getText();
  }


  @Nullable
  public String getTagName() {
    PsiElement child = getFirstChild();
    // The name must come right after START_TAG_START; either a PREDEFINED_FUNCTION or an
    // IDENTIFIER is accepted, anything else gives null.
    if (PhpPsiUtil.isOfType(child, SmartyTokenTypes.START_TAG_START)) {
      child = child.getNextSibling();
      if (child != null && PhpPsiUtil.isOfType(child, SmartyTokenTypes.PREDEFINED_FUNCTION, SmartyTokenTypes.IDENTIFIER)) {
        return child.getText();
      }
    }
    return null;
  }


  /**
   * Return Value of attribute if attribute exists or null. Return null when Value is absent: {smarty attribute="" attribute2}
   */
  @Nullable
  public PsiElement getAttributeValue(@NotNull String attributeName) {
    // Only direct attribute children are searched; with duplicate names the first one wins, and
    // its value may itself be null.
    SmartyAttribute[] attributes = findChildrenByClass(SmartyAttribute.class);
    for (SmartyAttribute attr : attributes) {
      if (attributeName.equals(attr.getName())) {
        return attr.getValue();
      }
    }
    return null;
  }


  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Smarty recursive visitors get the dedicated callback; all other visitors take the generic
    // path.
    if (visitor instanceof SmartyRecursiveElementVisitor) {
      ((SmartyRecursiveElementVisitor)visitor).visitSmartyTag(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean isValidHost() {
    PsiElement content = getContentElement(this);
    return content != null;
  }

  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    PsiElement content = getContentElement(this);
    assert content != null : "No content element for Smarty literal tag: " + getText();
    // A non-leaf content element is left untouched, so the text is dropped and the tag is returned
    // unchanged.
    if (content instanceof LeafElement) {
      ((LeafElement)content).rawReplaceWithText(text);
    }
    return this;
  }

  @NotNull
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return new SmartyTextEscaper(this);
  }

  @Nullable
  private static PsiElement getContentElement(@NotNull final SmartyTag smartyTag) {
    for (PsiElement element = smartyTag.getFirstChild(); element != null; element = element.getNextSibling()) {
      if (PhpPsiUtil.isOfType(element, SmartyElementTypes.TEMPLATE_HTML_TEXT)) {
        return element;
      }
    }
    return null;
  }

  private static class SmartyTextEscaper extends LiteralTextEscaper<SmartyTag> {
    protected SmartyTextEscaper(@NotNull final SmartyTag host) {
      super(host);
    }

    public boolean decode(@NotNull final TextRange rangeInsideHost, @NotNull final StringBuilder outChars) {
      // The text is copied with no unescaping, so decoding never reports failure.
      outChars.append(rangeInsideHost.substring(myHost.getText()));
      return true;
    }

    public int getOffsetInHost(final int offsetInDecoded, @NotNull final TextRange rangeInsideHost) {
      // For example, a range starting at 10 and decoded offset 3 give host offset 13.
      return rangeInsideHost.getStartOffset() + offsetInDecoded;
    }

    @NotNull
    public TextRange getRelevantTextRange() {
      PsiElement contentElement = getContentElement(myHost);
      assert contentElement != null : "No content element for Smarty literal tag: " + myHost.getText();
      // The range is relative to the tag: content at offset 5 with length 20 gives the range 5 to
      // 25.
      int contentOffset = contentElement.getStartOffsetInParent();
      return new TextRange(contentOffset, contentOffset + contentElement.getTextLength());
    }

    public boolean isOneLine() {
      return false;
    }
  }

}
