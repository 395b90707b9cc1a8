/*
 * Settings-id node, which exposes its text child through Factory's typed PSI.
 */
package com.jetbrains.php.composer.actions.log.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSettingsId;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogText;

import org.jetbrains.annotations.NotNull;

import static com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes.COMPOSER_LOG_TEXT;

public class ComposerLogSettingsIdImpl extends ComposerLogPsiElementImpl implements ComposerLogSettingsId {
  public ComposerLogSettingsIdImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull ComposerLogText getComposerLogText() {
    // Looks up only a direct child, and the cast relies on Factory mapping COMPOSER_LOG_TEXT to
    // ComposerLogTextImpl.
    return (ComposerLogText)findChild(COMPOSER_LOG_TEXT);
  }
}
