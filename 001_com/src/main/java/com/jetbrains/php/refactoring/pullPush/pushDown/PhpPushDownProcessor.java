/*
 * Carries out the push-down. Its usages are the direct subclasses of the source class, or only the
 * sub-interfaces when the source is an interface. Before any change, preprocessUsages collects
 * conflicts in the source class and in each target, asks for confirmation when no inheritor
 * exists, and hands the conflicts to showConflicts. performRefactoring then copies the selected
 * members into every target and only afterwards deletes them from the source.
 */
package com.jetbrains.php.refactoring.pullPush.pushDown;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.util.Ref;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.memberPushDown.PushDownUsageViewDescriptor;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseProcessor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The object is a processor that actually performs pushing members down.
 */
public final class PhpPushDownProcessor extends PhpPullPushBaseProcessor {
  private static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class);

  public PhpPushDownProcessor(Project project, PhpClass clazz, Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project, clazz, selectedMemberInfos);
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new PushDownUsageViewDescriptor(myClass);
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // Only direct subclasses are targets, so deeper descendants receive the members through
    // inheritance.
    Collection<PhpClass> subClasses = PhpClassHierarchyUtils.getDirectSubclasses(myClass);

    // for interface we show only interface direct sub-classes
    if (myClass.isInterface()) {
      subClasses = ContainerUtil.filter(subClasses, aClass -> aClass.isInterface());
    }

    return ContainerUtil.map2Array(subClasses, UsageInfo.class, subClass -> new UsageInfo(subClass));
  }

  @Override
  protected boolean preprocessUsages(final @NotNull Ref<UsageInfo[]> ref) {
    UsageInfo[] usages = ref.get();

    PhpPushDownConflicts conflicts = new PhpPushDownConflicts(myClass, mySelectedMemberInfos);
    // Conflicts in the source class are checked even when there are no inheritors, so they are
    // still reported if the user goes ahead with the deletion.
    conflicts.checkSourceClassConflicts();

    // With no inheritors the members would end up only deleted, so the user must confirm, and
    // answering no cancels the refactoring.
    if (usages.length == 0) {
      String message = PhpBundle.message("0.pushing.members.down.will.result.in.them.being.deleted",
                                         RefactoringBundle.message("class.0.does.not.have.inheritors", myClass.getName()));
      if (!MessageDialogBuilder.yesNo(PhpPushDownHandler.getRefactoringNameText(), message)
        .asWarning()
        .ask(myProject)) {
        return false;
      }
    }

    for (UsageInfo usage : usages) {
      PhpClass clazz = (PhpClass)usage.getElement();
      LOG.assertTrue(clazz != null);
      conflicts.checkTargetClassConflicts(clazz);
    }

    // The result of showConflicts decides whether the refactoring goes on.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected void performRefactoring(final UsageInfo @NotNull [] usages) {
    List<PhpClassMember> members = getSelectedMembers();

    // Members are copied into every target before being removed, because removing them first would
    // leave nothing to copy. With an empty usage array the loop is skipped and the members are
    // simply deleted.
    for (UsageInfo usage : usages) {
      PhpClass targetClass = (PhpClass)usage.getElement();
      LOG.assertTrue(targetClass != null);
      PhpMoveClassMemberBase.getInstance(targetClass, false).move(members);
    }

    PhpMoveClassMemberBase.removeMembers(members, true);
  }

  @Override
  protected @NotNull
  String getCommandName() {
    return PhpPushDownHandler.getRefactoringNameText();
  }
}
