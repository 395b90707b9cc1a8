// Stand-in for the platform's ShowIntentionActionsHandler: runs an intention the user chose in an editor.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public final class ShowIntentionActionsHandler {
  private ShowIntentionActionsHandler() {
  }

  /** Runs the action under the command name given where it is available in the file; whether it ran. */
  public static boolean chooseActionAndInvoke(PsiFile file, Editor editor, IntentionAction action, String commandName) {
    if (!action.isAvailable(file.getProject(), editor, file)) return false;
    // The action is invoked as is, unlike the platform, which runs it inside a write action when
    // startInWriteAction() says so.
    CommandProcessor.getInstance().executeCommand(file.getProject(), () -> action.invoke(file.getProject(), editor, file), commandName, null);
    return true;
  }
}
