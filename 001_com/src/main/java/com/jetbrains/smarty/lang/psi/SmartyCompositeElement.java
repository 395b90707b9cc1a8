/*
 * Base PSI element for composite Smarty nodes: it always reports the Smarty language, and its
 * debug string is the node's element type.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NotNull;

public class SmartyCompositeElement extends ASTWrapperPsiElement {
  public SmartyCompositeElement(@NotNull final ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return SmartyLanguage.INSTANCE;
  }

  @Override
  public String toString() {
    return getNode().getElementType().toString();
  }
}
