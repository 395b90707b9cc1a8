/*
 * Modal dialog for choosing the remote PHP interpreter that a new by-interpreter test framework
 * configuration will use. The constructor calls init, which builds the center panel; that creates
 * a combo box listing only interpreters with remote data, lays it out beside a label, and ties its
 * disposal to the dialog. doValidate rejects any selection that does not resolve to remote
 * interpreter data, and after the dialog closes getSelectedInterpreterName returns the chosen
 * name.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkBySdkDialog extends DialogWrapper {
  protected Project myProject;
  private final String myFrameworkName;
  /**
   * Created in initComboBox while init runs; it stays null until createCenterPanel has been
   * called, so the getters below depend on that order.
   */
  protected PhpInterpreterComboBox myComboBox;

  protected PhpTestFrameworkBySdkDialog(@Nullable Project project, @NotNull String frameworkName) {
    // The second argument false means this dialog cannot serve as parent for other dialogs.
    super(project, false);
    myProject = project;
    myFrameworkName = frameworkName;
    setTitle(PhpBundle.message("php.test.framework.by.sdk.new.settings.dialog.title", frameworkName));
    // init must come after the fields are set, because it calls createCenterPanel, which reads
    // myProject through initComboBox.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    initComboBox();
    Disposer.register(getDisposable(), myComboBox);
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();

    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.weightx = 0.0;
    gc.weighty = 1.0;
    gc.gridwidth = 1;

    gc.gridx = 0;
    gc.gridy = 0;
    JLabel label = new JLabel(getLabelText());
    panel.add(label, gc);

    // The label column keeps weightx 0, so only the combo box column takes extra horizontal space.
    gc.weightx = 1.0;
    gc.gridx++;
    // The preferred width is fixed at 200 pixels while the combo box keeps its own preferred
    // height.
    myComboBox.setPreferredSize(new Dimension(200, myComboBox.getPreferredSize().height));
    label.setLabelFor(myComboBox);
    panel.add(myComboBox, gc);

    final Font font = myComboBox.getFont();
    if (font != null) {
      FontMetrics metrics = myComboBox.getFontMetrics(font);
      // The panel is sized to 60 widths of the letter a in the combo font, so 7 pixels per
      // character gives 420 by 50; without a font the layout's own size is used.
      int width = metrics.charWidth('a') * 60;
      panel.setPreferredSize(new Dimension(width, 50));
    }
    return panel;
  }

  protected void initComboBox() {
    // The filter lets through only interpreters whose additional data is remote, and reset loads
    // the list.
    myComboBox = new PhpInterpreterComboBox(myProject, data -> data instanceof RemoteSdkAdditionalData);
    myComboBox.reset();
    Disposer.register(getDisposable(), myComboBox);
  }

  protected @Nls String getLabelText() {
    return PhpBundle.message("php.test.framework.by.sdk.dialog.label");
  }

  @Nullable
  public String getSelectedInterpreterName() {
    return myComboBox.getSelectedItemName();
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    PhpInterpretersManager phpInterpretersManager = PhpInterpretersManagerImpl.getInstance(myProject);
    // The selected name is resolved to an id and then to interpreter data; anything that does not
    // end in remote data, such as a local interpreter, yields an error anchored to the combo box.
    PhpSdkAdditionalData interpreter =
      phpInterpretersManager.findInterpreterDataById(phpInterpretersManager.findInterpreterId(myComboBox.getSelectedItemName()));
    if (!(interpreter instanceof RemoteSdkAdditionalData)) {
      return new ValidationInfo(PhpBundle.message("php.test.framework.by.sdk.settings.select.server", myFrameworkName), myComboBox);
    }
    return super.doValidate();
  }
}
