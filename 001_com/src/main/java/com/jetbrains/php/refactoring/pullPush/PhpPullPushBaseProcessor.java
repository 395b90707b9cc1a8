package com.jetbrains.php.refactoring.pullPush;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base of pull members up and push members down: the class the members leave and the members chosen.
 */
public abstract class PhpPullPushBaseProcessor extends BaseRefactoringProcessor {
  protected final PhpClass myClass;
  /**
   * The members are kept as given, not copied. The order of this collection is the order
   * getSelectedMembers returns.
   */
  protected final Collection<PhpMemberInfo> mySelectedMemberInfos;

  protected PhpPullPushBaseProcessor(@NotNull Project project, @NotNull PhpClass clazz, @NotNull Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);
    myClass = clazz;
    mySelectedMemberInfos = selectedMemberInfos;
  }

  /** The members chosen, in the order they were given. */
  protected @NotNull List<PhpClassMember> getSelectedMembers() {
    // The list is presized to the number of infos, one member per info.
    List<PhpClassMember> members = new ArrayList<>(mySelectedMemberInfos.size());
    for (PhpMemberInfo info : mySelectedMemberInfos) {
      members.add(info.getMember());
    }
    return members;
  }

  /** The namespace (or file) whose use statements a class's code reads. */
  protected static PhpPsiElement getScopeHolder(@NotNull PhpClass clazz) {
    // Source and target classes may lie in different scopes, so each class's code is read against
    // its own holder.
    return PhpCodeInsightUtil.findScopeForUseOperator(clazz);
  }
}
