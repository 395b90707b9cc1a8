/*
 * Only decides which elements this handler accepts; canSelect is its one rule, and the ranges come
 * from the inherited select and from subclasses.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the parts of a namespace declaration's name (the qualifier and the name); subclasses add the ranges.
 */
public abstract class BasicPhpNamespaceNameSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    PsiElement parent = e.getParent();
    // Two cases pass: a namespace reference directly inside a namespace declaration, or an
    // identifier token directly under a namespace or a namespace reference; && binds tighter than
    // ||, so each parent check pairs with its own type check.
    return e instanceof PhpNamespaceReference && parent instanceof PhpNamespace ||
           PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER) && (parent instanceof PhpNamespace || parent instanceof PhpNamespaceReference);
  }
}
