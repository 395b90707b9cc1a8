/*
 * Puts a settings icon in the gutter of the Composer log, on the first summary token of each
 * message that carries a known settings id. The marker is built in the fast pass. It walks up to
 * the enclosing log message, reads the text of its settings id and resolves it with
 * Settings.findById. Clicking the icon calls show on the resolved Settings for the clicked
 * element's project.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSettingsId;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogText;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogSettingsLineMarkerProvider implements LineMarkerProvider {
  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    // A summary token with a previous sibling is skipped, so each summary gets at most one icon,
    // on its first token.
    if (node.getElementType() != ComposerLogTokenTypes.SUMMARY_TEXT || element.getPrevSibling() != null) {
      return null;
    }
    // strict is true, so the search starts at the parent and the token itself is never taken as
    // the message.
    PsiElement parent = PsiTreeUtil.findFirstParent(element, true, psi -> psi instanceof ComposerLogMessage);
    if (parent instanceof ComposerLogMessage composerLogMessage) {
      ComposerLogSettingsId composerLogSettingsId = composerLogMessage.getComposerLogSettingsId();
      // Messages without a settings id get no icon.
      if (composerLogSettingsId == null) {
        return null;
      }
      ComposerLogText composerLogText = composerLogSettingsId.getComposerLogText();
      String settingsId = composerLogText.getText();
      ComposerLogMessageBuilder.Settings settings = ComposerLogMessageBuilder.Settings.findById(settingsId);
      // An id text that findById does not know gives no icon rather than an error.
      if (settings == null) {
        return null;
      }
      LineMarkerInfo<PsiElement> markerInfo = new LineMarkerInfo<>(element,
                                                                   element.getTextRange(),
                                                                   AllIcons.General.Settings,
                                                                   s -> "Show affected settings",
                                                                   new SettingsGutterNavigationHandler(settings),
                                                                   GutterIconRenderer.Alignment.LEFT);
      return markerInfo;
    }
    return null;
  }

  /**
   * Holds the Settings resolved when the marker was built, so a click does not look up the id
   * again.
   */
  private static final class SettingsGutterNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final ComposerLogMessageBuilder.Settings mySettings;

    private SettingsGutterNavigationHandler(ComposerLogMessageBuilder.Settings settings) {
      mySettings = settings;
    }

    @Override
    public void navigate(MouseEvent e, PsiElement elt) {
      mySettings.show(elt.getProject());
    }
  }
}
