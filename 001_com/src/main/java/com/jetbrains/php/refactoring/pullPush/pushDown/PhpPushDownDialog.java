/*
 * Builds the dialog in which the user picks which members of a class to push down into its
 * subclasses, then passes the choice to PhpPushDownProcessor. The constructor stores the class and
 * its member infos before init(), which builds the north label and the center member table. A
 * dependency model is attached to the table and updates as the checkboxes change. Validation
 * rejects magic methods before any processor is created.
 */
package com.jetbrains.php.refactoring.pullPush.pushDown;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.UsedByDependencyMemberInfoModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseDialog;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog for moving selected class members to the sub-classes. The dialog contains members
 * panel.
 */
public class PhpPushDownDialog extends PhpPullPushBaseDialog {
  /**
   * Key under which the dialog's size and position are remembered between openings.
   */
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownDialog#";

  /**
   * The source class whose members are offered for pushing down.
   */
  protected final PhpClass myClass;

  public PhpPushDownDialog(final @NotNull Project project, final PhpClass aClass, final @NotNull PhpMemberInfoStorage memberInfos) {
    super(project, true);

    // The member list and the class must be set before init(), because init() builds the panels,
    // which read both.
    myMemberInfos = memberInfos.getClassMemberInfos(aClass);
    myClass       = aClass;

    setTitle(PhpPushDownHandler.getRefactoringNameText());
    init();
  }

  @Override
  protected String getHelpId() {
    return "refactoring.pushMembersDown";
  }

  @Override
  protected void doAction() {
    // Only the members checked when the user confirms are passed on, and the processor then
    // searches for usages, reports conflicts and moves the members.
    PhpPushDownProcessor processor = new PhpPushDownProcessor(getProject(), myClass, getSelectedMemberInfos());
    invokeRefactoring(processor);
  }

  @Override
  protected JComponent createNorthPanel() {
    GridBagConstraints gbConstraints = new GridBagConstraints();

    JPanel panel = new JPanel(new GridBagLayout());

    gbConstraints.insets = new Insets(4, 0, 4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;
    // The label shows the class's short name from getName, not a qualified name.
    String fqn = myClass.getName();
    panel.add(new JLabel(RefactoringBundle.message("push.members.from.0.down.label", fqn)), gbConstraints);

    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    PhpMemberSelectionPanel memberSelectionPanel = new PhpMemberSelectionPanel(
      RefactoringBundle.message("members.to.be.pushed.down.panel.title"),
      myMemberInfos,
      null
    );

    panel.add(memberSelectionPanel, BorderLayout.CENTER);

    // The model is fed every member info once so that its dependency state is correct before the
    // table shows it. After that the listener keeps it up to date as the selection changes.
    myMemberInfoModel = new UsedByDependencyMemberInfoModel(myClass);
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<>(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);

    return panel;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    Collection<PhpMemberInfo> selectedMembers = getSelectedMemberInfos();
    // Stops at the first selected magic method, so one such method blocks the whole action. Only
    // if none is selected do the base checks run.
    for (PhpMemberInfo memberInfo : selectedMembers) {
      PhpClassMember member = memberInfo.getMember();
      String name = member.getName();
      if (PhpLangUtil.isMagicMethod(name)) {
        return new ValidationInfo(PhpBundle.message("refactoring.push.down.validation.magic.method"));
      }
    }

    return super.doValidate();
  }

  @Override
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }
}
