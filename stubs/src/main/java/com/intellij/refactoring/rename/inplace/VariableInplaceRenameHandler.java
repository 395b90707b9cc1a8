// Stand-in for the platform's VariableInplaceRenameHandler: the rename handler that renames the element at the editor's
// caret in place, where the handler says it applies; where the renamer cannot start, the rename dialog's way is left
// to the caller (this host shows no dialog).
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.RenameHandler;

public class VariableInplaceRenameHandler implements RenameHandler {
  @Override
  public final boolean isAvailableOnDataContext(DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    return editor != null && file != null && isAvailable(CommonDataKeys.PSI_ELEMENT.getData(dataContext), editor, file);
  }

  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    // Any named element passes here; the platform also asks the language's refactoring support.
    return element instanceof PsiNamedElement && editor.getSettings().isVariableInplaceRenameEnabled();
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    if (element != null) doRename(element, editor, dataContext);
  }

  @Override
  public void invoke(Project project, PsiElement[] elements, DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (elements.length == 1 && editor != null) doRename(elements[0], editor, dataContext);
  }

  /** Starts the in-place rename; null when it could not start. */
  public InplaceRefactoring doRename(PsiElement elementToRename, Editor editor, DataContext dataContext) {
    VariableInplaceRenamer renamer = createRenamer(elementToRename, editor);
    return renamer != null && renamer.performInplaceRename() ? renamer : null;
  }

  protected VariableInplaceRenamer createRenamer(PsiElement elementToRename, Editor editor) {
    return new VariableInplaceRenamer((PsiNamedElement)elementToRename, editor);
  }
}
