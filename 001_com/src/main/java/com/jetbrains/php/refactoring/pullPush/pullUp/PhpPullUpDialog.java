/*
 * Builds the list of targets from the superclass first, when there is one, and then from the
 * implemented interfaces, and shows their FQNs in a combo box whose index maps straight into that
 * list. The implementation checkbox stays enabled only while an interface is chosen. On OK, the
 * chosen target, the checkbox state and the checked members go to a pull-up processor. The member
 * table is wired to a dependency model when the center panel is built.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.ui.NonFocusableCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseDialog;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The dialog for pulling members of a class up into its superclass or one of its interfaces: the target, the members,
 * and (for an interface) whether the classes below get implementations of the pulled methods.
 */
public class PhpPullUpDialog extends PhpPullPushBaseDialog {
  private final PhpClass myClass;
  /**
   * Kept in the same order as the combo box items, so an index into one is an index into the
   * other.
   */
  private final List<PhpClass> mySupers = new ArrayList<>();
  private final JComboBox<String> mySuperChooser = new JComboBox<>();
  private final JCheckBox myAddMethodsImplementation = new NonFocusableCheckBox(PhpBundle.message("refactoring.pull.up.add.implementations"));

  public PhpPullUpDialog(@NotNull Project project, @NotNull PhpClass aClass, @NotNull PhpMemberInfoStorage memberInfos) {
    super(project, true);
    myClass = aClass;
    myMemberInfos = memberInfos.getClassMemberInfos(aClass);
    if (aClass.getSuperClass() != null) mySupers.add(aClass.getSuperClass());
    mySupers.addAll(Arrays.asList(aClass.getImplementedInterfaces()));
    for (PhpClass superClass : mySupers) mySuperChooser.addItem(superClass.getFQN());
    // Items were added before this listener existed, so it only reacts to later changes of the
    // choice.
    mySuperChooser.addActionListener(e -> updateAddMethodsImplementation());
    // Run once here so the checkbox matches the item already selected by the additions above.
    updateAddMethodsImplementation();
    setTitle(PhpPullUpHandler.getRefactoringNameText());
    // init() builds the panels, so the chooser and mySupers must be filled before it is called.
    init();
  }

  /** The class or interface chosen to pull the members into; null when the class has none. */
  public PhpClass getSuperClass() {
    int index = mySuperChooser.getSelectedIndex();
    // An index of -1 means there are no items: the class has neither a superclass nor interfaces.
    return index < 0 ? null : mySupers.get(index);
  }

  private void updateAddMethodsImplementation() {
    PhpClass superClass = getSuperClass();
    myAddMethodsImplementation.setEnabled(superClass != null && superClass.isInterface());
  }

  @Override
  protected void doAction() {
    PhpClass superClass = getSuperClass();
    // A checked box counts only while it is enabled, that is, while an interface is the target.
    boolean addImplementations = myAddMethodsImplementation.isEnabled() && myAddMethodsImplementation.isSelected();
    invokeRefactoring(new PhpPullUpProcessor(getProject(), myClass, superClass, addImplementations, getSelectedMemberInfos()));
  }

  @Override
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(RefactoringBundle.message("pull.up.members.to", myClass.getName())), BorderLayout.NORTH);
    panel.add(mySuperChooser, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    PhpMemberSelectionPanel memberSelectionPanel =
      new PhpMemberSelectionPanel(RefactoringBundle.message("members.to.be.pulled.up"), myMemberInfos, null);
    panel.add(memberSelectionPanel, BorderLayout.CENTER);
    // The model is set only here; until then getSelectedMemberInfos takes every checked member
    // without asking a model.
    myMemberInfoModel = new PhpDependencyMemberInfoModel(myClass);
    // An initial change event over all infos lets the model work out its state before the table
    // queries it.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<>(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    // Listening to the table keeps the model current as members are checked or unchecked.
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    panel.add(myAddMethodsImplementation, BorderLayout.SOUTH);
    return panel;
  }
}
