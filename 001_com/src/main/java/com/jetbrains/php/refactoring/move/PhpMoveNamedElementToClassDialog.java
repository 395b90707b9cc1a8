/*
 * Base dialog for choosing the PHP class that a member moves into. The class name typed in the
 * chooser is looked up as a fully qualified name in PhpIndex, and validation passes only when
 * exactly one class matches. Subclasses supply the title, the label text and a filter for which
 * classes are offered.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveNamedElementToClassDialog extends DialogWrapper {
  protected final @Nls String myLabelText;
  private final Project myProject;
  private final Condition<PhpClass> myClassCondition;
  /**
   * This stays null until createCenterPanel runs during init.
   */
  protected MoveToClassChooser myChooser;

  protected PhpMoveNamedElementToClassDialog(@NotNull Project project,
                                             @NlsContexts.DialogTitle String title,
                                             @Nls String labelText,
                                             Condition<PhpClass> classCondition) {
    super(project);
    myProject = project;
    myLabelText = labelText;
    myClassCondition = classCondition;
    // init builds the center panel, which reads the project, the label and the filter, so those
    // fields must be assigned first.
    this.init();

    this.setTitle(title);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    myChooser = new MoveToClassChooser(myProject, getDisposable(), myClassCondition, myLabelText);
    panel.add(myChooser.createPanel());
    return panel;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myChooser.getPreferredFocusedComponent();
  }

  public @Nullable PhpClass getTargetClass() {
    // getOnlyItem returns null unless exactly one class matches, so two classes with the same
    // fully qualified name give null.
    return ContainerUtil.getOnlyItem(getTargetClasses());
  }

  private @NotNull Collection<PhpClass> getTargetClasses() {
    return PhpIndex.getInstance(myProject).getAnyByFQN(PhpLangUtil.toFQN(myChooser.getClassText()));
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    final Collection<PhpClass> targetClasses = getTargetClasses();
    final String className = myChooser.getClassText();
    // No match reports an unresolved name and focuses the chooser; two or more matches report that
    // the name is ambiguous.
    if (targetClasses.isEmpty()) {
      return new ValidationInfo(PhpBundle.message("refactoring.move.constant.unable.to.resolve", className), getPreferredFocusedComponent());
    }
    if (targetClasses.size() != 1) {
      return new ValidationInfo(PhpBundle.message("refactoring.move.members.there.are.several.classes.with.specified.name", className));
    }
    return super.doValidate();
  }

  @Override
  protected void doOKAction() {
    final PhpClass aClass = getTargetClass();
    // The dialog closes when no class resolves or when the target's files can be made writable; if
    // the read-only check fails, it stays open.
    if (aClass == null || CommonRefactoringUtil.checkReadOnlyStatusRecursively(aClass.getProject(), Collections.singleton(aClass), true)) {
      super.doOKAction();
    }
  }
}
