// Stand-in for the platform's CodeInsightUtilCore: finishes the pending changes of an element's document and
// gives the element back.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class CodeInsightUtilCore {
  private CodeInsightUtilCore() {
  }

  public static <T extends PsiElement> T forcePsiPostprocessAndRestoreElement(T element) {
    if (element == null) return null;
    PsiFile file = element.getContainingFile();
    if (file == null) return element;
    PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    Document document = manager.getDocument(file);
    if (document != null) manager.doPostponedOperationsAndUnblockDocument(document);
    // A replaced element gives null here, where the platform restores it through a smart pointer.
    return element.isValid() ? element : null;
  }
}
