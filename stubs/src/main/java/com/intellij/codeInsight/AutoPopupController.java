// Stand-in for the platform's AutoPopupController: schedules the completion and parameter-info popups after typing.
// This host shows no popups, so a request has nothing to open.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class AutoPopupController {
  private static final AutoPopupController INSTANCE = new AutoPopupController();

  public static AutoPopupController getInstance(Project project) {
    return INSTANCE;
  }

  public void scheduleAutoPopup(Editor editor) {
  }

  public void autoPopupMemberLookup(Editor editor, Condition<? super PsiFile> condition) {
  }

  public void autoPopupParameterInfo(Editor editor, PsiElement highlightedMethod) {
  }
}
