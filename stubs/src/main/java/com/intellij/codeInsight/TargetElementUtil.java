// Stand-in for the platform's TargetElementUtil: the element the caret of an editor points at: the target of the
// reference under it, or the declaration whose name it stands on.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;

public final class TargetElementUtil {
  /** Take the target the reference at the caret resolves to. */
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  /** Take the declaration whose name the caret stands on. */
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;

  private TargetElementUtil() {
  }

  private static PsiFile file(Editor editor) {
    return editor.getProject() == null ? null : PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
  }

  public static PsiReference findReference(Editor editor) {
    return findReference(editor, editor.getCaretModel().getOffset());
  }

  public static PsiReference findReference(Editor editor, int offset) {
    PsiFile file = file(editor);
    if (file == null) return null;
    PsiReference reference = file.findReferenceAt(offset);
    // a caret right after the name still counts as on it
    return reference != null || offset == 0 ? reference : file.findReferenceAt(offset - 1);
  }

  /**
   * No language evaluators are consulted here, unlike the platform, which asks each language's
   * TargetElementEvaluator.
   */
  public static PsiElement findTargetElement(Editor editor, int flags) {
    PsiFile file = file(editor);
    if (file == null) return null;
    int offset = editor.getCaretModel().getOffset();
    if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0) {
      PsiReference reference = findReference(editor, offset);
      PsiElement target = reference == null ? null : reference.resolve();
      if (target != null) return target;
    }
    if ((flags & ELEMENT_NAME_ACCEPTED) != 0) {
      for (int at : new int[]{offset, offset - 1}) {
        PsiElement leaf = at < 0 ? null : file.findElementAt(at);
        for (PsiElement parent = leaf == null ? null : leaf.getParent(); parent != null && parent != file; parent = parent.getParent()) {
          if (parent instanceof PsiNameIdentifierOwner owner && owner.getNameIdentifier() != null &&
              owner.getNameIdentifier().getTextRange().containsOffset(at)) {
            return parent;
          }
        }
      }
    }
    return null;
  }
}
