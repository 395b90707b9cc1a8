/*
 * Exposes a PhpDoc link tag's URL, the text after it, and file-path references built from URL
 * tokens. getURL and getTagValue look only at the first PSI child and act only when it is a
 * tag-value element; getTagValue strips the URL's length from the front of that text. The static
 * reference helper is also used by PhpDocTagImpl for tags named "@see".
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkTagImpl extends PhpDocTagImpl implements PhpDocLinkTag {

  public PhpDocLinkTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocLinkTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }

  @Override
  public @Nullable @NlsSafe String getURL() {
    // Null when the first child is missing or is not a tag value, or when that value has no
    // DOC_URL token.
    final PsiElement value = getFirstPsiChild();
    if (PhpPsiUtil.isOfType(value, PhpDocElementTypes.phpDocTagValue)) {
      final PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
      return url != null ? url.getText() : null;
    }
    return null;
  }

  @Override
  public @NotNull @NlsSafe String getTagValue() {
    PsiElement value = getFirstPsiChild();
    if (PhpPsiUtil.isOfType(value, PhpDocElementTypes.phpDocTagValue)) {
      String url = getURL();
      return url != null ? value.getText().substring(url.length()).trim() : value.getText();
    }
    return "";
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    return getDocUrlReferences(this);
  }

  static PsiReference @NotNull [] getDocUrlReferences(@NotNull PhpDocTag tag) {
    // Keeps direct children whose first child is a DOC_URL token and flattens each one's path
    // references into one array.
    final List<PsiElement> docUrls = PhpPsiUtil.getChildren(tag, c -> PhpPsiUtil.isOfType(c.getFirstChild(), PhpDocTokenTypes.DOC_URL));
    return docUrls.stream().flatMap(url -> Arrays.stream(PhpFilePathUtils.getReferences(tag, (PhpPsiElement)url))).toArray(PsiReference[]::new);
  }
}
