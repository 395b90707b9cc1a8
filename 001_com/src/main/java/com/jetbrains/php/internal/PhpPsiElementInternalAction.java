package com.jetbrains.php.internal;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An internal action on the PHP element of the given class at the editor's caret (the innermost one): it shows the
 * element's information hint, or the error hint where there is no such element or it has no information.
 */
public abstract class PhpPsiElementInternalAction<T extends PsiElement> extends AnAction {
  private final Class<T> myElementClass;

  protected PhpPsiElementInternalAction(@NotNull Class<T> elementClass) {
    myElementClass = elementClass;
  }

  protected abstract @Nullable String getInformationHint(@NotNull T element);

  protected abstract @NotNull String getErrorHint();

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Enabled only with both an editor and a PSI file; actionPerformed checks both again because
    // it reads the data anew.
    e.getPresentation().setEnabledAndVisible(e.getData(CommonDataKeys.EDITOR) != null && e.getData(CommonDataKeys.PSI_FILE) != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    if (editor == null || file == null) return;
    String hint = getHint(file, editor.getCaretModel().getOffset());
    if (hint != null) {
      HintManager.getInstance().showInformationHint(editor, hint);
    }
    else {
      // A missing element and an element with no information both end here, with the same error
      // text.
      HintManager.getInstance().showErrorHint(editor, getErrorHint());
    }
  }

  /** The information hint of the element at the offset of the file, null where there is none. */
  private @Nullable String getHint(@NotNull PsiFile file, int offset) {
    // strict is false, so the caret's own element counts when it is of the class. A null from
    // findElementAt, such as past the end of the text, gives null.
    T element = PsiTreeUtil.getParentOfType(file.findElementAt(offset), myElementClass, false);
    return element == null ? null : getInformationHint(element);
  }
}
