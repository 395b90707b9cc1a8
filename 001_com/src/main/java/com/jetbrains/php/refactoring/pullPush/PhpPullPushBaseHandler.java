/*
 * Resolves the class to act on from the data context or the caret, builds the member infos of that
 * class, marks the member the request started from, and hands the storage to the subclass's
 * dialog. The editor entry point only finds the element and then falls through to the
 * element-array entry point, which is also where the work starts when elements come in directly.
 * Subclasses supply the hint, its title and the dialog.
 */
package com.jetbrains.php.refactoring.pullPush;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The pull-up and push-down handlers' shared part: takes the class at the caret (the member at the caret starts
 * checked) and opens the handler's dialog, which picks the members and where they go.
 */
public abstract class PhpPullPushBaseHandler implements RefactoringActionHandler {
  /** The hint shown when the caret stands in no class. */
  protected abstract String getNoClassMessage();

  /**
   * Title of the error hint; both handlers shown return their refactoring name here.
   */
  protected abstract String getTitle();

  /**
   * Called last, with the infos of phpClass in this storage already carrying the checked member;
   * the pull-up dialog reads its infos through getClassMemberInfos on this same storage.
   */
  protected abstract void showDialog(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PhpMemberInfoStorage storage);

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    // The data context's element comes first; the caret leaf is only the fallback, and only when
    // both editor and file exist.
    if (element == null && editor != null && file != null) {
      element = file.findElementAt(editor.getCaretModel().getOffset());
    }
    PhpClassMember member = PsiTreeUtil.getNonStrictParentOfType(element, PhpClassMember.class);
    // Outside any member, the enclosing class itself is taken.
    PhpClass phpClass = member != null ? member.getContainingClass() : PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    // Anonymous classes get the same hint as no class at all.
    if (phpClass == null || phpClass.isAnonymous()) {
      CommonRefactoringUtil.showErrorHint(project, editor, getNoClassMessage(), getTitle(), null);
      return;
    }
    // Passing the member rather than its class lets the second invoke check that member in the
    // table.
    invoke(project, member != null ? new PsiElement[]{member} : new PsiElement[]{phpClass}, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // Only a single element is handled; any other count returns without a hint.
    if (elements.length != 1) return;
    // Anything that is not a member is cast to PhpClass, so callers must pass a member or a class.
    PhpClass phpClass = elements[0] instanceof PhpClassMember member ? member.getContainingClass() : (PhpClass)elements[0];
    if (phpClass == null) return;
    PhpMemberInfoStorage storage = new PhpMemberInfoStorage(phpClass);
    List<PhpMemberInfo> infos = storage.getClassMemberInfos(phpClass);
    // Compared by identity with the passed element; when that element is the class itself, nothing
    // matches and no member starts checked.
    for (PhpMemberInfo info : infos) {
      if (info.getMember() == elements[0]) info.setChecked(true);
    }
    showDialog(project, phpClass, storage);
  }
}
