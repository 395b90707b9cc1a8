package com.jetbrains.php.refactoring.pullPush;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the pull members up and push members down dialogs: the members of the class in a table, of which the
 * checked ones (that the model lets be chosen) move.
 */
public abstract class PhpPullPushBaseDialog extends RefactoringDialog {
  /**
   * The subclass sets these. getSelectedMemberInfos needs myMemberInfos set before it is called.
   */
  protected List<PhpMemberInfo> myMemberInfos;
  protected MemberInfoModel<PhpClassMember, PhpMemberInfo> myMemberInfoModel;

  protected PhpPullPushBaseDialog(@NotNull Project project, boolean canBeParent) {
    super(project, canBeParent);
  }

  /** The members checked in the table. */
  public @NotNull List<PhpMemberInfo> getSelectedMemberInfos() {
    List<PhpMemberInfo> selected = new ArrayList<>();
    for (PhpMemberInfo info : myMemberInfos) {
      // A null model lets every checked member through. Once a model exists, a checked but
      // disabled member is left out.
      if (info.isChecked() && (myMemberInfoModel == null || myMemberInfoModel.isMemberEnabled(info))) selected.add(info);
    }
    return selected;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // This keeps OK refused while nothing is chosen.
    return getSelectedMemberInfos().isEmpty() ? new ValidationInfo(RefactoringBundle.message("no.members.selected")) : null;
  }
}
