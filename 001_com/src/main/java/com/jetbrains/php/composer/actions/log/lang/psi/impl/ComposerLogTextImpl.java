/*
 * PSI class Factory creates for COMPOSER_LOG_TEXT nodes; it adds no members.
 */
package com.jetbrains.php.composer.actions.log.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogText;

public class ComposerLogTextImpl extends ComposerLogPsiElementImpl implements ComposerLogText {
  public ComposerLogTextImpl(ASTNode node) {
    super(node);
  }
}
