/*
 * The editor entry point finds a class from the data context or the caret, or shows an error hint,
 * and then calls the element-array entry point. That entry point opens the dialog with the class's
 * member infos from PhpMemberInfoStorage.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import org.jetbrains.annotations.NotNull;

/**
 * Extract interface: takes the class at the caret (or the chosen class) and opens the dialog that picks the interface's
 * name, place and members.
 */
public class PhpExtractInterfaceHandler implements RefactoringActionHandler {
  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // An element given in the data context takes priority. The caret position is used only when
    // there is none and both an editor and a file are present.
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    if (element == null && editor != null && file != null) {
      element = file.findElementAt(editor.getCaretModel().getOffset());
    }
    // The search is non-strict: the element may be the class itself, and a caret inside a method
    // body walks up to the enclosing class. A null element gives null.
    PhpClass phpClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    // No class, an interface and a trait all end here with the same error hint, and no dialog
    // opens.
    if (phpClass == null || phpClass.isInterface() || phpClass.isTrait()) {
      CommonRefactoringUtil.showErrorHint(project, editor, PhpBundle.message("refactoring.extract.interface.select.class"),
                                          getRefactoringName(), null);
      return;
    }
    invoke(project, new PsiElement[]{phpClass}, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // Anything other than exactly one PhpClass returns without a message, unlike the editor path.
    if (elements.length != 1 || !(elements[0] instanceof PhpClass phpClass)) return;
    new PhpExtractInterfaceDialog(project, phpClass, new PhpMemberInfoStorage(phpClass).getClassMemberInfos(phpClass)).show();
  }

  @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.interface.name");
  }
}
