/*
 * Lets the user set up an introduced field in a dialog: the name and occurrence choices come from
 * the base dialog, and this class adds a visibility combo, a static checkbox and the init-place
 * panel. setData must be called first. It builds the init-place panel, preselecting the place last
 * chosen in the in-place introducer for the project, and then calls init(), which lays out the
 * center panel. The getters then answer the field settings straight from the controls.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import org.jetbrains.annotations.NotNull;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Introduce Field dialog: the field's name (and whether all occurrences are replaced), its visibility, whether it
 * is static, and where it gets its value.
 */
public class PhpIntroduceFieldDialog extends PhpIntroduceBaseDialog implements PhpIntroduceFieldDisplay {
  /**
   * The combo starts on its first item, so fields default to private.
   */
  private final JComboBox<PhpModifier.Access> myVisibilityComboBox =
    new JComboBox<>(new PhpModifier.Access[]{PhpModifier.Access.PRIVATE, PhpModifier.Access.PROTECTED, PhpModifier.Access.PUBLIC});
  private final JCheckBox myStaticCheckBox = new JCheckBox("Declare static");
  /**
   * Stays null until setData builds it, because the allowed places are known only then.
   */
  private PhpFieldIntroducePanel myInitPlacePanel;

  public PhpIntroduceFieldDialog(Project project) {
    super(project);
  }

  @Override
  public void setData(int occurrencesCount,
                      String[] suggestedNames,
                      PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceFieldDisplay> handler,
                      boolean allowInitInFieldDeclaration,
                      boolean allowInitInConstructor,
                      boolean allowInitInSetUp,
                      boolean allowInitInCurrentMethod,
                      boolean allowIntroduceMethodPanel,
                      boolean isStatic,
                      boolean replaceSourceElement) {
    super.setData(occurrencesCount, suggestedNames, handler);
    // The panel falls back to the first allowed place when the remembered one is not allowed here.
    myInitPlacePanel = new PhpFieldIntroducePanel(myProject, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInSetUp,
                                                  allowInitInCurrentMethod, PhpFieldInplaceIntroducer.getLastSelectedInitPlace(myProject));
    myStaticCheckBox.setSelected(isStatic);
    // init() builds the center panel, which reads myInitPlacePanel, so it must come after the
    // panel exists.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("Visibility:"));
    panel.add(myVisibilityComboBox);
    panel.add(myStaticCheckBox);
    panel.add(myInitPlacePanel.getRootPanel());
    return panel;
  }

  @Override
  public PhpModifier.Access getAccess() {
    return (PhpModifier.Access)myVisibilityComboBox.getSelectedItem();
  }

  @Override
  public InitPlace getInitPlace() {
    // Before setData runs, the field declaration is the answer.
    return myInitPlacePanel != null ? myInitPlacePanel.getInitPlace() : InitPlace.FIELD_DECLARATION;
  }

  @Override
  public boolean isStatic() {
    return myStaticCheckBox.isSelected();
  }

  /** The dialog offers no choice: a reference inside a string is concatenated. */
  @Override
  public boolean isEmbedVariable() {
    return false;
  }

  @Override
  protected String getHelpId() {
    return "refactoring.introduceField";
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    // Unlike Introduce Variable, all occurrences are replaced unless the user unticks the option.
    return true;
  }

  @Override
  public @NotNull String getTitle() {
    return "Introduce Field";
  }
}
