// Stand-in for the platform's PsiElementRenameHandler: the rename handler of the rename dialog: the element of the data
// context is renamed to the name the context gives (DEFAULT_NAME), else the element's rename processor's dialog asks.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiElementRenameHandler implements RenameHandler {
  public static final DataKey<String> DEFAULT_NAME = DataKey.create("DEFAULT_NAME");

  public static PsiElement getElement(DataContext dataContext) {
    return CommonDataKeys.PSI_ELEMENT.getData(dataContext);
  }

  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return getElement(dataContext) != null;
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = getElement(dataContext);
    if (element == null) return;
    String newName = DEFAULT_NAME.getData(dataContext);
    if (newName != null) rename(element, project, element, editor, newName);
    else invoke(element, project, element, editor);
  }

  @Override
  public void invoke(Project project, PsiElement[] elements, DataContext dataContext) {
    if (elements.length == 1) invoke(project, CommonDataKeys.EDITOR.getData(dataContext), null, dataContext);
  }

  /** Asks for the new name in the element's rename dialog, which renames on OK. */
  public static void invoke(PsiElement element, Project project, PsiElement nameSuggestionContext, Editor editor) {
    RenamePsiElementProcessor.forElement(element).createRenameDialog(project, element, nameSuggestionContext, editor).show();
  }

  /** Renames the element to the name given, with its processor's search choices. */
  public static void rename(PsiElement element, Project project, PsiElement nameSuggestionContext, Editor editor, String newName) {
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(element);
    new RenameProcessor(project, element, newName, processor.isToSearchInComments(element), processor.isToSearchForTextOccurrences(element)).run();
  }
}
