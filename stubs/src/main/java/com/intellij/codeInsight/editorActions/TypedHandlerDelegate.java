// Stand-in for the platform's TypedHandlerDelegate (extension "com.intellij.typedHandler"): takes part in typing a
// character into an editor, before it is inserted (it may insert it itself and stop the others) and after.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class TypedHandlerDelegate {
  public static final ExtensionPointName<TypedHandlerDelegate> EP_NAME = ExtensionPointName.create("com.intellij.typedHandler");

  public enum Result {
    /** The character was handled: no other delegate runs and it is not typed. */
    STOP,
    /** The next delegates run, then the character is typed. */
    CONTINUE,
    /** As CONTINUE. */
    DEFAULT
  }

  /** First, as a character is typed: may schedule a completion popup (STOP: the later delegates are not asked). */
  public Result checkAutoPopup(char charTyped, Project project, Editor editor, PsiFile file) {
    return Result.CONTINUE;
  }

  /** Whether the character may be painted before it is inserted (false when it may not be inserted at all). */
  public boolean isImmediatePaintingEnabled(Editor editor, char c, DataContext context) {
    return true;
  }

  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
    return Result.CONTINUE;
  }

  public Result charTyped(char c, Project project, Editor editor, PsiFile file) {
    return Result.CONTINUE;
  }
}
