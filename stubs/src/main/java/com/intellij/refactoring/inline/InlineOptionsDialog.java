// Stand-in for the platform's InlineOptionsDialog: asks whether all uses are inlined (and the declaration removed or,
// where offered, kept) or only the one the refactoring was invoked on. On a headless machine no one can be asked: show()
// takes the preselected option, as OK would.
package com.intellij.refactoring.inline;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.RefactoringDialog;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.awt.GraphicsEnvironment;

public abstract class InlineOptionsDialog extends RefactoringDialog {
  protected final PsiElement myElement;
  protected boolean myInvokedOnReference;
  protected JRadioButton myRbInlineAll;
  protected JRadioButton myRbInlineThisOnly;
  protected JRadioButton myKeepTheDeclaration;

  protected InlineOptionsDialog(Project project, boolean canBeParent, PsiElement element) {
    super(project, canBeParent);
    myElement = element;
  }

  protected abstract String getNameLabelText();

  protected abstract String getBorderTitle();

  protected abstract String getInlineAllText();

  protected abstract String getInlineThisText();

  protected abstract boolean isInlineThis();

  /** The text of the option to inline all uses and keep the declaration; null: not offered. */
  protected String getKeepTheDeclarationText() {
    return null;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel(getNameLabelText()));
    ButtonGroup group = new ButtonGroup();
    myRbInlineAll = new JRadioButton(getInlineAllText(), true);
    group.add(myRbInlineAll);
    panel.add(myRbInlineAll);
    String keepText = getKeepTheDeclarationText();
    if (keepText != null) {
      myKeepTheDeclaration = new JRadioButton(keepText);
      group.add(myKeepTheDeclaration);
      panel.add(myKeepTheDeclaration);
    }
    myRbInlineThisOnly = new JRadioButton(getInlineThisText());
    myRbInlineThisOnly.setEnabled(myInvokedOnReference);
    group.add(myRbInlineThisOnly);
    panel.add(myRbInlineThisOnly);
    if (myInvokedOnReference && isInlineThis()) myRbInlineThisOnly.setSelected(true);
    return panel;
  }

  public boolean isInlineThisOnly() {
    return myRbInlineThisOnly != null && myRbInlineThisOnly.isSelected();
  }

  public boolean isKeepTheDeclaration() {
    return myKeepTheDeclaration != null && myKeepTheDeclaration.isSelected();
  }

  @Override
  public void show() {
    if (GraphicsEnvironment.isHeadless()) doOKAction();
    else super.show();
  }
}
