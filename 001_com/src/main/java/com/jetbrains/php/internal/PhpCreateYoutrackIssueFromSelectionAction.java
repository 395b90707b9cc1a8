/*
 * Posts only the selected editor text through the file action's upload and open helpers, then
 * shows the returned link on a new-issue page. update shows the action only in internal PhpStorm
 * mode, and only while the editor has a selection.
 */
package com.jetbrains.php.internal;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.PlatformUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the selected text to 3v4l, prepending the PHP opening tag when it is missing.
 * When the response is received, it opens a YouTrack issue with the returned link in a browser.
 */
public class PhpCreateYoutrackIssueFromSelectionAction extends DumbAwareAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    if (PlatformUtils.isPhpStorm() && ApplicationManager.getApplication().isInternal()) {
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      if (editor != null && editor.getSelectionModel().hasSelection()) {
        e.getPresentation().setEnabledAndVisible(true);
        return;
      }
    }

    e.getPresentation().setEnabledAndVisible(false);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update reads the editor's selection model, so it runs on the event dispatch thread.
    return ActionUpdateThread.EDT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Editor editor = e.getData(CommonDataKeys.EDITOR);
    if (editor != null) {
      SelectionModel model = editor.getSelectionModel();
      // The selection is checked again because it may have changed between update and the action's
      // invocation.
      if (editor.getSelectionModel().hasSelection()) {
        String text = editor.getDocument().getText(TextRange.create(model.getSelectionStart(), model.getSelectionEnd()));
        // Text that does not start with the PHP opening tag gets one and a newline in front: "echo
        // 1;" becomes "<?php\necho 1;". Leading whitespace before an existing tag counts as
        // missing, so the tag is added again.
        PhpCreateYoutrackIssueFromFileAction.openIssue(PhpCreateYoutrackIssueFromFileAction.create3v4lEntry(
          text.startsWith("<?php") ? text : "<?php\n" + text));
      }
    }
  }
}
