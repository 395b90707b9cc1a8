package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.RefactoringBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Pull members up: takes the class at the caret (the member at the caret starts checked) and opens the dialog that
 * picks the members and the superclass or interface to pull them into.
 */
public class PhpPullUpHandler extends PhpPullPushBaseHandler {
  @Override
  protected String getNoClassMessage() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.pull.members.from");
  }

  @Override
  protected String getTitle() {
    // The error hint shown when there is no class uses the same title as the dialog.
    return getRefactoringNameText();
  }

  @Override
  protected void showDialog(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PhpMemberInfoStorage storage) {
    new PhpPullUpDialog(project, phpClass, storage).show();
  }

  /**
   * This is static so the dialog can take the same title without a handler instance.
   */
  @NlsContexts.DialogTitle
  public static String getRefactoringNameText() {
    return RefactoringBundle.message("pull.members.up.title");
  }
}
