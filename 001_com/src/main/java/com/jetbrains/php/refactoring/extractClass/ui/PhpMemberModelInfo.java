package com.jetbrains.php.refactoring.extractClass.ui;

import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.extractClass.PhpExtractMembersToClassDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The member model of the extract class dialog: the table's own model decides (all members when it has none), and each
 * change of the choice updates the dialog's preview of the new class.
 */
public class PhpMemberModelInfo implements MemberInfoModel<PhpClassMember, PhpMemberInfo> {
  private final @Nullable MemberInfoModel<PhpClassMember, PhpMemberInfo> myDelegate;
  private final @Nullable PhpClass myContainingClass;
  private final @NotNull PhpExtractMembersToClassDialog myDialog;

  public PhpMemberModelInfo(@Nullable MemberInfoModel<PhpClassMember, PhpMemberInfo> delegate, @Nullable PhpClass containingClass,
                            @NotNull PhpExtractMembersToClassDialog dialog) {
    myDelegate = delegate;
    myContainingClass = containingClass;
    myDialog = dialog;
  }

  /** A member of another class (inherited) does not move with the class's own. */
  @Override
  public boolean isMemberEnabled(PhpMemberInfo member) {
    // The check is by identity: only members declared in this very class instance are enabled.
    if (myContainingClass != null && member.getMember().getContainingClass() != myContainingClass) return false;
    return myDelegate == null || myDelegate.isMemberEnabled(member);
  }

  @Override
  public boolean isAbstractEnabled(PhpMemberInfo member) {
    // Without a delegate, no member can be made abstract.
    return myDelegate != null && myDelegate.isAbstractEnabled(member);
  }

  @Override
  public int checkForProblems(PhpMemberInfo member) {
    // Without a delegate, every member counts as OK.
    return myDelegate == null ? OK : myDelegate.checkForProblems(member);
  }

  @Override
  public void memberInfoChanged(MemberInfoChange<PhpClassMember, PhpMemberInfo> event) {
    // The delegate is told first, then the preview is rebuilt; this happens on every change.
    if (myDelegate != null) myDelegate.memberInfoChanged(event);
    myDialog.updateSignaturePreview();
  }
}
