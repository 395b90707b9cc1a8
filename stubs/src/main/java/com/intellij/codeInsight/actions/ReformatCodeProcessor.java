// Stand-in for the platform's ReformatCodeProcessor: reformats a file (or a range of it) through the CodeStyleManager,
// as one write command.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

public class ReformatCodeProcessor {
  private final Project myProject;
  private final PsiFile myFile;
  private final TextRange myRange;

  /**
   * processChangedTextOnly is ignored in this stub; the platform's processor then reformats only
   * the text changed under version control.
   */
  public ReformatCodeProcessor(Project project, PsiFile file, TextRange range, boolean processChangedTextOnly) {
    myProject = project;
    myFile = file;
    myRange = range;
  }

  public void run() {
    if (myFile == null) return;
    WriteCommandAction.runWriteCommandAction(myProject, () -> {
      if (myRange == null) {
        CodeStyleManager.getInstance(myProject).reformat(myFile);
      }
      else {
        CodeStyleManager.getInstance(myProject).reformatText(myFile, myRange.getStartOffset(), myRange.getEndOffset());
      }
    });
  }
}
