// Stand-in for the platform's ActionContext: the project, file, caret offset, selection and element an action runs on.
package com.intellij.modcommand;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public record ActionContext(Project project, PsiFile file, int offset, TextRange selection, PsiElement element) {
  public static ActionContext from(Editor editor, PsiFile file) {
    int start = editor.getSelectionModel().getSelectionStart();
    int end = editor.getSelectionModel().getSelectionEnd();
    return new ActionContext(file.getProject(), file, editor.getCaretModel().getOffset(), new TextRange(start, end), null);
  }

  public static ActionContext from(ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    TextRange range = element.getTextRange();
    return new ActionContext(element.getProject(), element.getContainingFile(), range.getStartOffset(), range, element);
  }

  /** The leaf at the caret offset. */
  public PsiElement findLeaf() {
    return file.findElementAt(offset);
  }

  /** The leaf just before the caret offset. */
  public PsiElement findLeafOnTheLeft() {
    return offset > 0 ? file.findElementAt(offset - 1) : null;
  }
}
