/*
 * Adds a clickable run icon in the gutter of the Composer log, next to the command text of each
 * message that has a stored rerun generator. Markers are built only in the slow pass. For each
 * command-text token, the enclosing message's id text is used to look up a generator in the
 * project's ComposerLogService. Clicking the icon calls that generator to build a new executor and
 * runs it. Any ExecutionException is reported back through the same service as an error
 * notification.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogRerunLineMarkerProvider implements LineMarkerProvider {
  /**
   * Always returns null, so the fast pass adds nothing and every rerun marker comes from
   * collectSlowLineMarkers.
   */
  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    for (PsiElement element : elements) {
      ASTNode node = element.getNode();
      // Only command-text tokens get a marker, so each message gets the icon on its command text
      // and nowhere else.
      if (node.getElementType() != ComposerLogTokenTypes.COMMAND_TEXT) {
        continue;
      }
      ComposerLogMessage logMessage = PhpPsiUtil.getParentOfClass(element, ComposerLogMessage.class);
      if (logMessage == null) {
        continue;
      }
      // The full text of the id element, prefix included, must equal a key stored by putRerunData,
      // which stores the prefix plus the id symbols.
      String messageId = logMessage.getComposerLogMessageId().getText();
      ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> executor = ComposerLogService.getInstance(
        element.getProject()).getExecutor(messageId);
      // Messages with no registered generator, including ones whose entries cleanRerunMap has
      // already removed, get no icon.
      if (executor == null) {
        continue;
      }
      LineMarkerInfo<PsiElement> markerInfo = new LineMarkerInfo<>(element,
                                                                              element.getTextRange(),
                                                                              AllIcons.RunConfigurations.TestState.Run,
                                                                              s -> "Run command",
                                                                              new RerunGutterNavigationHandler(executor),
                                                                              GutterIconRenderer.Alignment.LEFT);
      result.add(markerInfo);
    }
  }

  /**
   * Keeps the generator rather than a ready executor, so each click builds a new
   * ComposerCommandExecutor for the project the clicked element belongs to.
   */
  public static class RerunGutterNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final ThrowableNotNullFunction<? super Project, ? extends ComposerCommandExecutor, ? extends ExecutionException> myExecutorGenerator;

    public RerunGutterNavigationHandler(ThrowableNotNullFunction<? super Project, ? extends ComposerCommandExecutor, ? extends ExecutionException> executor)
    {
      myExecutorGenerator = executor;
    }

    @Override
    public void navigate(MouseEvent e, PsiElement elt) {
      Project project = elt.getProject();
      try {
        // Both building and running the executor are inside the try, so an ExecutionException from
        // either one is reported instead of being thrown.
        ComposerCommandExecutor executor = myExecutorGenerator.fun(project);
        executor.execute();
      }
      catch (ExecutionException ex) {
        String message = ex.getMessage();
        // A null or blank exception message gives just "Failed to rerun command."; a message such
        // as "x" gives "Failed to rerun command. x".
        if (StringUtil.isEmptyOrSpaces(message)) {
          message = "Failed to rerun command.";
        }
        else{
          message = "Failed to rerun command. " + message;
        }
        // Reported with no settings, marked as unsuccessful, with ERROR type, and with a
        // notification shown.
        ComposerLogService.getInstance(project).report(
          message,
          null,
          false,
          NotificationType.ERROR,
          true);
      }
    }
  }
}
