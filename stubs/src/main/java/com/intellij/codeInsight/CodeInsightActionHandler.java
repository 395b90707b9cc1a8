// Stand-in for the platform's CodeInsightActionHandler: what a code-insight action (generate, go to ...) does in an
// editor's file.
package com.intellij.codeInsight;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface CodeInsightActionHandler extends FileModifier {
  void invoke(Project project, Editor editor, PsiFile psiFile);
}
