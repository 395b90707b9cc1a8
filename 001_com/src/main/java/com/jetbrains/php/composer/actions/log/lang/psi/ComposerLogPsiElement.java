package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.psi.PsiElement;

/**
 * A part of the Composer log's tree: the file, a message or one of a message's parts.
 */
public interface ComposerLogPsiElement extends PsiElement {
}
