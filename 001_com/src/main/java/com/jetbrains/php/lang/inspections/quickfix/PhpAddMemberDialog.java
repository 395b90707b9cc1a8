/*
 * Modal choice of visibility for a member that is about to be added. The three radio buttons share
 * one `ButtonGroup`, so only one can be selected at a time, and the constructor preselects the one
 * matching the given access. `DialogWrapper.init()` builds the center panel via
 * `createCenterPanel`, which lays the buttons out under a titled border. `getVisibility` then
 * reads the choice back after the dialog closes.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpAddMemberDialog extends DialogWrapper {
  @NotNull private final JRadioButton myPublicRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.public"));
  @NotNull private final JRadioButton myProtectedRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.protected"));
  @NotNull private final JRadioButton myPrivateRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.private"));

  protected PhpAddMemberDialog(@Nullable Project project, @NotNull PhpModifier.Access visibility,
                               @NlsContexts.DialogTitle String title) {
    super(project, false);
    ButtonGroup visibilityGroup = new ButtonGroup();
    visibilityGroup.add(myPublicRadioButton);
    visibilityGroup.add(myProtectedRadioButton);
    visibilityGroup.add(myPrivateRadioButton);
    // A switch expression over the enum with no default must cover every constant, so a new access
    // level would stop this from compiling until it is handled here.
    JRadioButton button = switch (visibility) {
      case PUBLIC -> myPublicRadioButton;
      case PROTECTED -> myProtectedRadioButton;
      case PRIVATE -> myPrivateRadioButton;
    };
    button.setSelected(true);
    setTitle(title);

    // `init()` comes last because it builds the UI from `createCenterPanel`, which needs the
    // buttons, the selection and the title already set.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel(new VerticalFlowLayout(0));
    Border titledBorder = IdeBorderFactory.createTitledBorder(PhpBundle.message("refactoring.extract.field.visibility"), false);
    // Adds 5 pixels of padding on the left, bottom and right, and none on top, inside the titled
    // border.
    Border emptyBorder = JBUI.Borders.empty(0, 5, 5, 5);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    panel.setBorder(border);
    panel.add(myPublicRadioButton);
    panel.add(myProtectedRadioButton);
    panel.add(myPrivateRadioButton);
    return panel;
  }

  /**
   * Public is checked first, then protected, and anything else counts as private; the constructor
   * always selects one button, so the fallback is reached only when private is chosen.
   */
  public PhpModifier.Access getVisibility() {
    if (myPublicRadioButton.isSelected()) {
      return PhpModifier.Access.PUBLIC;
    }
    else if (myProtectedRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    else {
      return PhpModifier.Access.PRIVATE;
    }
  }
}
