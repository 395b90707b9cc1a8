/*
 * Builds folding regions for a Composer log file, making each message's output text collapsible
 * behind the placeholder " ...". Only messages that have both a command and an output get a
 * region. Success of the parent message decides the initial state: output of a successful command
 * starts folded, while a failed one stays open. Implementing DumbAware lets the platform run it
 * while indexes are being built.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerLogFoldingBuilder implements FoldingBuilder, DumbAware {

  @Override
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    var psi = node.getPsi();
    // Only a Composer log file root produces regions; any other node yields the shared empty
    // array.
    if (psi instanceof ComposerLogPsiFile) {
      var descriptors = new ArrayList<FoldingDescriptor>();
      var psiFile = (ComposerLogPsiFile)psi;

      var messages = psiFile.getMessages();

      for (var message : messages) {
        var composerLogCommand = message.getComposerLogCommand();
        // A message without a command is skipped even if it has output, so that output never
        // folds.
        if (composerLogCommand == null) {
          continue;
        }

        var composerLogOutput = message.getComposerLogOutput();
        if (composerLogOutput == null) {
          continue;
        }

        // The region covers the output element's whole text range and is keyed to its node, which
        // is the node later passed to isCollapsedByDefault.
        descriptors.add(new FoldingDescriptor(composerLogOutput.getNode(), composerLogOutput.getTextRange()));
      }

      return descriptors.toArray(FoldingDescriptor.EMPTY_ARRAY);
    }
    return FoldingDescriptor.EMPTY_ARRAY;
  }

  @Override
  public @Nullable String getPlaceholderText(@NotNull ASTNode node) {
    return " ...";
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    // Only output nodes can start collapsed; any other node type starts expanded.
    if (node.getElementType() != ComposerLogElementTypes.COMPOSER_LOG_OUTPUT) {
      return false;
    }

    var parent = node.getTreeParent().getPsi();
    // The collapsed state follows the enclosing message's success flag, so output of a failed
    // command is shown expanded.
    if (parent instanceof ComposerLogMessage) {
      return ((ComposerLogMessage)parent).isSuccessful();
    }

    return false;
  }
}
