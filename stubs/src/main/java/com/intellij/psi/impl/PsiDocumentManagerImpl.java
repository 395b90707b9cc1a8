// Stand-in for the platform's PsiDocumentManagerImpl: the project's PSI document manager, with the check that a
// committed document and its file's tree have the same text.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public class PsiDocumentManagerImpl extends PsiDocumentManager {
  public PsiDocumentManagerImpl(Project project) {
    super(project);
  }

  /** Whether the file's text is the document's (a committed document must match its tree). */
  public static boolean checkConsistency(PsiFile file, Document document) {
    return file.getText().contentEquals(document.getCharsSequence());
  }
}
