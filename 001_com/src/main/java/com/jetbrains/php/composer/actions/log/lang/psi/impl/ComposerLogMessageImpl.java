/*
 * Message node of the log tree. Each getter looks up the first direct child node of one element
 * type and returns its PSI, which Factory creates.
 */
package com.jetbrains.php.composer.actions.log.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiElement;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiImplUtilClass;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSettingsId;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSummary;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes.*;

/**
 * Absent optional parts come back as null from findChild.
 */
public class ComposerLogMessageImpl extends ComposerLogPsiElementImpl implements ComposerLogMessage {
  public ComposerLogMessageImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull ComposerLogPsiElement getComposerLogMessageId() {
    // Finds only direct children; a message id nested deeper is not reached.
    return findChild(COMPOSER_LOG_MESSAGE_ID);
  }

  @Override
  public @Nullable ComposerLogSettingsId getComposerLogSettingsId() {
    // The cast holds because Factory builds ComposerLogSettingsIdImpl for this type; a null result
    // passes through the cast unchanged.
    return (ComposerLogSettingsId)findChild(COMPOSER_LOG_SETTINGS_ID);
  }

  @Override
  public @Nullable ComposerLogPsiElement getComposerLogCommand() {
    // Command and output children are plain elements, since Factory has no class of their own for
    // them.
    return findChild(COMPOSER_LOG_COMMAND);
  }

  @Override
  public @Nullable ComposerLogPsiElement getComposerLogOutput() {
    return findChild(COMPOSER_LOG_OUTPUT);
  }

  @Override
  public @Nullable ComposerLogSummary getComposerLogSummary() {
    // The cast holds because Factory builds ComposerLogSummaryImpl for COMPOSER_LOG_SUMMARY.
    return (ComposerLogSummary)findChild(COMPOSER_LOG_SUMMARY);
  }

  @Override
  public boolean isSuccessful() {
    // Uses the same helper, passing itself, as the summary's isSuccessful.
    return ComposerLogPsiImplUtilClass.isSuccessful(this);
  }
}
