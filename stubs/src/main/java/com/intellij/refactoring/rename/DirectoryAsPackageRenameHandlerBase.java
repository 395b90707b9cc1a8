// Stand-in for the platform's DirectoryAsPackageRenameHandlerBase: renames a folder that stands for a package (as the
// subclass reads it) by the subclass's processor: the new name comes from the data context (as a script gives it), else
// an input dialog asks; a name the subclass does not take for an identifier is refused.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.util.IncorrectOperationException;

public abstract class DirectoryAsPackageRenameHandlerBase<T extends PsiElement> implements RenameHandler {
  protected abstract VirtualFile[] occursInPackagePrefixes(T aPackage);

  protected abstract boolean isIdentifier(String name, Project project);

  protected abstract String getQualifiedName(T aPackage);

  protected abstract T getPackage(PsiDirectory psiDirectory);

  protected abstract BaseRefactoringProcessor createProcessor(String newQName, Project project, PsiDirectory[] dirsToRename,
                                                              boolean searchInComments, boolean searchInNonJavaFiles);

  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return CommonDataKeys.PSI_ELEMENT.getData(dataContext) instanceof PsiDirectory directory && getPackage(directory) != null;
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, new PsiElement[]{CommonDataKeys.PSI_ELEMENT.getData(dataContext)}, dataContext);
  }

  @Override
  public void invoke(Project project, PsiElement[] elements, DataContext dataContext) {
    if (elements.length != 1 || !(elements[0] instanceof PsiDirectory directory)) return;
    T aPackage = getPackage(directory);
    if (aPackage == null) return;
    String newName = PsiElementRenameHandler.DEFAULT_NAME.getData(dataContext);
    if (newName == null) newName = Messages.showInputDialog(project, "Rename package " + getQualifiedName(aPackage) + " to:", "Rename", null);
    if (newName == null) return;
    if (!isIdentifier(newName, project)) throw new IncorrectOperationException("'" + newName + "' is not a valid package name");
    String packageName = StringUtil.getPackageName(getQualifiedName(aPackage));
    // Comments and text occurrences are never searched here, unlike the platform's handler, which
    // takes both choices from its rename dialog.
    createProcessor(packageName.isEmpty() ? newName : packageName + "." + newName, project, new PsiDirectory[]{directory}, false, false).run();
  }
}
