/*
 * Node types for the Composer log tree, and the factory that picks the PSI class for each node.
 * All eight types are ComposerLogTokenType instances. Factory compares a node's type against these
 * constants by identity and returns the matching implementation. The typed getters of the message
 * and settings-id elements cast their children on the strength of that mapping.
 */
package com.jetbrains.php.composer.actions.log.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes.ComposerLogTokenType;
import com.jetbrains.php.composer.actions.log.lang.psi.impl.ComposerLogMessageImpl;
import com.jetbrains.php.composer.actions.log.lang.psi.impl.ComposerLogPsiElementImpl;
import com.jetbrains.php.composer.actions.log.lang.psi.impl.ComposerLogSettingsIdImpl;
import com.jetbrains.php.composer.actions.log.lang.psi.impl.ComposerLogSummaryImpl;
import com.jetbrains.php.composer.actions.log.lang.psi.impl.ComposerLogTextImpl;

/**
 * The node types {@link ComposerLogGeneratedParser} marks, one per rule of the log's grammar, and the PSI of each.
 */
public interface ComposerLogElementTypes {
  /**
   * Command, command text, message id and output have no branch in Factory, so their nodes get the
   * plain ComposerLogPsiElementImpl.
   */
  IElementType COMPOSER_LOG_COMMAND = new ComposerLogTokenType("COMPOSER_LOG_COMMAND");
  IElementType COMPOSER_LOG_COMMAND_TEXT = new ComposerLogTokenType("COMPOSER_LOG_COMMAND_TEXT");
  IElementType COMPOSER_LOG_MESSAGE = new ComposerLogTokenType("COMPOSER_LOG_MESSAGE");
  IElementType COMPOSER_LOG_MESSAGE_ID = new ComposerLogTokenType("COMPOSER_LOG_MESSAGE_ID");
  IElementType COMPOSER_LOG_OUTPUT = new ComposerLogTokenType("COMPOSER_LOG_OUTPUT");
  IElementType COMPOSER_LOG_SETTINGS_ID = new ComposerLogTokenType("COMPOSER_LOG_SETTINGS_ID");
  IElementType COMPOSER_LOG_SUMMARY = new ComposerLogTokenType("COMPOSER_LOG_SUMMARY");
  IElementType COMPOSER_LOG_TEXT = new ComposerLogTokenType("COMPOSER_LOG_TEXT");

  /**
   * Factory's result is what ComposerLogPsiElementImpl.findChild gets back from child.getPsi().
   */
  final class Factory {
    public static PsiElement createElement(ASTNode node) {
      IElementType type = node.getElementType();
      // Each branch must stay in step with the casts in the PSI getters. For example,
      // ComposerLogMessageImpl casts a settings-id child to ComposerLogSettingsId, which holds
      // only because that type yields ComposerLogSettingsIdImpl here.
      if (type == COMPOSER_LOG_MESSAGE) return new ComposerLogMessageImpl(node);
      if (type == COMPOSER_LOG_SETTINGS_ID) return new ComposerLogSettingsIdImpl(node);
      if (type == COMPOSER_LOG_SUMMARY) return new ComposerLogSummaryImpl(node);
      if (type == COMPOSER_LOG_TEXT) return new ComposerLogTextImpl(node);
      // Any other type, including ones not declared in this interface, falls back to the generic
      // element.
      return new ComposerLogPsiElementImpl(node);
    }
  }
}
