/*
 * Summary node, whose success check is delegated to the helper that the message also calls.
 */
package com.jetbrains.php.composer.actions.log.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiImplUtilClass;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSummary;

public class ComposerLogSummaryImpl extends ComposerLogPsiElementImpl implements ComposerLogSummary {
  public ComposerLogSummaryImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean isSuccessful() {
    return ComposerLogPsiImplUtilClass.isSuccessful(this);
  }
}
