package com.jetbrains.php.composer.actions.log.lang.psi;

/**
 * The text of a settings id.
 */
public interface ComposerLogText extends ComposerLogPsiElement {
}
