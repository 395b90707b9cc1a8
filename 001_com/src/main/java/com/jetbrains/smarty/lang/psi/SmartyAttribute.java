/*
 * PSI element for a Smarty tag attribute: it takes the name from the leading non-whitespace
 * children and returns the child node of the attribute-value type.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyAttribute extends SmartyCompositeElement {
  public SmartyAttribute(@NotNull final ASTNode node) {
    super(node);
  }

  @NotNull
  public String getName() {
    PsiElement psiChild = getFirstChild();
    if (psiChild == null) return "";

    // Whitespace children are skipped so that the identifier and '=' tokens can be checked by
    // position even when spaces surround them.
    final List<PsiElement> result = new ArrayList<>();
    for (; psiChild != null; psiChild = psiChild.getNextSibling()) {
      if (!(psiChild instanceof PsiWhiteSpace)) {
        result.add(psiChild);
      }
    }
    // the name is only present in the form "identifier = value"
    if (result.size() >= 2) {
      final ASTNode firstChild = result.get(0).getNode();
      final ASTNode secondChild = result.get(1).getNode();
      if (firstChild != null && firstChild.getElementType() == SmartyTokenTypes.IDENTIFIER && secondChild != null && secondChild.getElementType() == SmartyTokenTypes.EQ) {
        return firstChild.getText();
      }
    }
    // A bare value, or any other form without a leading 'identifier =' pair, yields an empty name
    // instead of null.
    return "";
  }

  @Nullable
  public PsiElement getValue() {
    // Returns null when the attribute has no child of the value type.
    return findChildByType(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
  }
}
