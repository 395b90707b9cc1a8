/*
 * Holds the dialog's widgets and exposes them through the display interface its presenter reads.
 * setData has to run before the dialog is shown: it records the scope, fills the base fields, sets
 * each widget's initial state from the scope and the presenter's arguments, and finally calls
 * init() to build the UI. The getters then read the widgets back, interpreting visibility and
 * define() by the recorded scope, so a widget that does not apply to the scope gives null or
 * false.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Introduce Constant dialog: the constant's name (and whether all occurrences are replaced); in a class its
 * visibility, at file scope whether it is written with define() rather than const; and optionally a class to move
 * it to afterwards.
 */
public class PhpIntroduceConstantDialog extends PhpIntroduceBaseDialog implements PhpIntroduceConstantDisplay {
  /**
   * Offers only the three access levels; no visibility at all is represented by getAccess
   * returning null outside a class.
   */
  private final JComboBox<PhpModifier.Access> myVisibilityComboBox =
    new JComboBox<>(new PhpModifier.Access[]{PhpModifier.Access.PUBLIC, PhpModifier.Access.PROTECTED, PhpModifier.Access.PRIVATE});
  private final JCheckBox myDefineSyntaxCheckBox = new JCheckBox("Use define()");
  private final JCheckBox myMoveToClassCheckBox = new JCheckBox("Move to class:");
  private final JTextField myTargetClassField = new JTextField();
  /**
   * Null until setData runs; the getters use it to decide which widgets apply.
   */
  private PsiElement myScope;
  /**
   * Stays true unless the presenter calls setAllOccurrencesByDefault.
   */
  private boolean myAllOccurrencesByDefault = true;

  public PhpIntroduceConstantDialog(@NotNull PhpIntroduceContext introduceContext) {
    super(introduceContext.getProject());
  }

  @Override
  public void setData(int occurrencesCount,
                      String[] suggestedNames,
                      PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceConstantDisplay> handler,
                      PsiElement scope,
                      boolean allowConstSyntax,
                      PhpModifier.Access access,
                      boolean moveToClassByDefault) {
    // Set first, because getAccess and isDefineSyntax depend on it.
    myScope = scope;
    super.setData(occurrencesCount, suggestedNames, handler);
    boolean inClass = scope instanceof PhpClass;
    myVisibilityComboBox.setEnabled(inClass);
    // With no access given, public is preselected.
    myVisibilityComboBox.setSelectedItem(access != null ? access : PhpModifier.Access.PUBLIC);
    // The define() form is the only one where the const form is not allowed outside a class.
    myDefineSyntaxCheckBox.setVisible(!inClass);
    // When const syntax is not allowed the box is disabled and checked, forcing define();
    // otherwise it starts enabled and clear.
    myDefineSyntaxCheckBox.setEnabled(allowConstSyntax);
    myDefineSyntaxCheckBox.setSelected(!allowConstSyntax);
    myMoveToClassCheckBox.setSelected(moveToClassByDefault);
    // The class field is usable only while the check box is selected, and the listener keeps the
    // two in step afterwards.
    myTargetClassField.setEnabled(moveToClassByDefault);
    myMoveToClassCheckBox.addActionListener(e -> myTargetClassField.setEnabled(myMoveToClassCheckBox.isSelected()));
    // init() comes last so the panel is built with the widgets already configured.
    init();
  }

  @Override
  public void setAllOccurrencesByDefault(boolean allOccurrences) {
    myAllOccurrencesByDefault = allOccurrences;
    // The check box belongs to the base dialog; the flag is also kept for
    // isReplaceAllOccurrencesByDefault.
    myReplaceOccurrencesCheckBox.setSelected(allOccurrences);
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("Visibility:"));
    panel.add(myVisibilityComboBox);
    panel.add(myDefineSyntaxCheckBox);
    panel.add(myMoveToClassCheckBox);
    panel.add(myTargetClassField);
    return panel;
  }

  @Override
  public PsiElement getScope() {
    return myScope;
  }

  @Override
  public @Nullable PhpModifier.Access getAccess() {
    // Outside a class no visibility is written, whatever the combo box shows.
    return myScope instanceof PhpClass ? (PhpModifier.Access)myVisibilityComboBox.getSelectedItem() : null;
  }

  @Override
  public boolean isDefineSyntax() {
    // Inside a class define() is never used, even if the hidden box is checked.
    return !(myScope instanceof PhpClass) && myDefineSyntaxCheckBox.isSelected();
  }

  @Override
  public @Nullable String getTargetClassFqn() {
    String text = myTargetClassField.getText().trim();
    // An unchecked box or a blank class name means no move: for example, text of only spaces trims
    // to empty and gives null.
    return myMoveToClassCheckBox.isSelected() && !text.isEmpty() ? text : null;
  }

  @Override
  protected String getHelpId() {
    return "refactoring.introduceConstant";
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    return myAllOccurrencesByDefault;
  }

  @Override
  public @NotNull String getTitle() {
    return "Introduce Constant";
  }
}
