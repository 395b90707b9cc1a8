package com.jetbrains.php.refactoring.pullPush.pushDown;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.RefactoringBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Push members down: takes the class at the caret (the member at the caret starts checked) and opens the dialog that
 * picks the members to push into its subclasses.
 */
public class PhpPushDownHandler extends PhpPullPushBaseHandler {
  @Override
  protected String getNoClassMessage() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.push.members.from");
  }

  @Override
  protected String getTitle() {
    // The error hint shown when there is no class uses the same title as the dialog.
    return getRefactoringNameText();
  }

  @Override
  protected void showDialog(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PhpMemberInfoStorage storage) {
    // The storage's infos already mark the member at the caret as checked.
    new PhpPushDownDialog(project, phpClass, storage).show();
  }

  /**
   * This is static so callers can take the title without a handler instance.
   */
  @NlsContexts.DialogTitle
  public static String getRefactoringNameText() {
    return RefactoringBundle.message("push.members.down.title");
  }
}
