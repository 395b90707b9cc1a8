/*
 * Swing form that lets the user pick a PHP interpreter for a PhpInterpreterBasedConfig and writes
 * the choice back to it. The constructor builds a label, an interpreter combo box and a hidden
 * customizable panel. It hooks the combo's button to the interpreters settings dialog and, for an
 * initialized project, listens on the message bus so the selection follows shared configuration
 * changes. reset loads the config's name into the combo, isModified compares the two names with
 * null treated as empty, and apply stores the name and publishes interpreterChanged. Disposal
 * drops the config reference, so reset, isModified and apply must not run after dispose.
 */
package com.jetbrains.php.config;

import com.intellij.DynamicBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersConfigurable;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterConfigurationForm implements Disposable {
  private JPanel myMainPanel;
  private JBLabel myInterpreterLabel;
  protected PhpInterpreterComboBox myInterpreterComboBox;
  protected JPanel myCustomizablePanel;
  protected Project myProject;
  protected PhpInterpreterBasedConfig myInterpreterBasedConfig;
  /**
   * When false, confirming the settings dialog does not switch the combo to the dialog's last
   * selection; the combo is simply reset.
   */
  private boolean myIsEditable = true;

  public PhpInterpreterConfigurationForm(@NotNull final Project project, @NotNull final PhpInterpreterBasedConfig interpreterConfig) {
    myProject = project;
    myInterpreterBasedConfig = interpreterConfig;
    // Must come first: it creates the combo through createUIComponents and the label that the
    // following lines use. Because createInterpreterComboBox is overridable and runs here, a
    // subclass override executes before that subclass's own field initializers.
    $$$setupUI$$$();
    PhpInterpretersManagerImpl.getInstance(project);

    initBrowseAction(project, interpreterConfig);
    myInterpreterLabel.setLabelFor(myInterpreterComboBox);

    // Without an initialized project there is no subscription, so the form won't follow shared
    // configuration changes. connect(this) ends the subscription when the form is disposed.
    if (myProject.isInitialized()) {
      myProject.getMessageBus().connect(this).subscribe(PhpProjectSharedConfiguration.StateChangedListener.TOPIC,
                                                   new PhpProjectSharedConfiguration.StateChangedListener() {
        @Override
        public void stateChanged() {
          final String interpreterName = interpreterConfig.getInterpreterName();

          // A null or empty configured name leaves the current selection as it is, but
          // onInterpreterChange still fires.
          if (StringUtil.isNotEmpty(interpreterName)) {
            myInterpreterComboBox.reset(interpreterName);
          }

          onInterpreterChange();
        }
      });
    }
    // Hidden by default; subclasses that add content to myCustomizablePanel show it with
    // showCustomizablePanel(true).
    showCustomizablePanel(false);
    // Ties the combo's lifetime to the form, so disposing the form disposes the combo too.
    Disposer.register(this, myInterpreterComboBox);
  }

  private void initBrowseAction(@NotNull final Project project, @NotNull final PhpInterpreterBasedConfig interpreterConfig) {
    myInterpreterComboBox.setProject(project);

    myInterpreterComboBox.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final PhpInterpretersConfigurable configurable =
          new PhpInterpretersConfigurable(project, myInterpreterComboBox.getSelectedItemName());
        // Looked up from the config's name before the dialog opens, so the interpreter's identity
        // survives a rename made in the dialog.
        final PhpInterpreter selectedInterpreter =
          PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterConfig.getInterpreterName());

        boolean isOk = PhpUiUtil.editConfigurable(project, configurable);

        // Detects a rename by id. Example: the config names "php8"; the user renames it to "php82"
        // in the dialog; findInterpreterById returns the new name, the names differ, and the
        // facade is told old "php8", new "php82".
        if (isOk && selectedInterpreter != null) {
          final PhpInterpreter modifiedInterpreter =
            PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(selectedInterpreter.getId());
          if (modifiedInterpreter != null) {
            final String oldName = selectedInterpreter.getName();
            final String newName = modifiedInterpreter.getName();
            if (!StringUtil.equals(oldName, newName)) {
              PhpProjectConfigurationFacade.getInstance(project).onSelectedInterpreterRename(interpreterConfig, oldName, newName);
            }
          }
        }
        // On OK with an editable form, the combo selects what the dialog last selected. On cancel,
        // or when not editable, it is reset without a name.
        if (isOk && myIsEditable) {
          myInterpreterComboBox.reset(configurable.getLastSelectedItemName());
        }
        else {
          myInterpreterComboBox.reset();
        }
      }
    });
  }

  public void setInterpreterEditable(boolean isEditable) {
    myIsEditable = isEditable;
    // Only the combo itself is disabled; its button still opens the dialog, and myIsEditable keeps
    // the selection from changing afterwards.
    myInterpreterComboBox.getComboBox().setEnabled(isEditable);
  }

  public @NotNull JPanel getMainComponent() {
    return myMainPanel;
  }

  /**
   * Hook for subclasses; the base form calls it only from the shared-configuration listener, after
   * the combo is reset.
   */
  protected void onInterpreterChange() {
  }

  public void showCustomizablePanel(boolean showCustomContext) {
    myCustomizablePanel.setVisible(showCustomContext);
  }

  public void setAnchor(JComponent anchorComponent) {
    myInterpreterLabel.setAnchor(anchorComponent);
  }

  public @Nullable String getInterpreterName() {
    return myInterpreterComboBox.getSelectedItemName();
  }

  public void addInterpreterListener(@NotNull ChangeListener listener) {
    myInterpreterComboBox.addChangeListener(listener);
  }

  /**
   * Resolves the combo's current name through the project's interpreter manager; null when that
   * lookup finds no interpreter.
   */
  public @Nullable PhpInterpreter findSelectedInterpreter() {
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(getInterpreterName());
  }

  public @Nullable PhpSdkAdditionalData findSelectedInterpreterData() {
    final PhpInterpreter interpreter = findSelectedInterpreter();
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  private void createUIComponents() {
    // Called at the start of the layout code so the combo exists before it is added to its panel.
    myInterpreterComboBox = createInterpreterComboBox();
  }

  protected @NotNull PhpInterpreterComboBox createInterpreterComboBox() {
    return new PhpInterpreterComboBox(null, null, false);
  }

  @Override
  public void dispose() {
    // The combo and the message-bus connection are disposed through their Disposer registrations;
    // only the config reference is cleared here.
    myInterpreterBasedConfig = null;
  }

  public boolean isModified() {
    // notNullize makes null and "" compare equal. Example: config name null with an empty
    // selection gives "" versus "", so not modified.
    final String interpreterNameInConfig = StringUtil.notNullize(myInterpreterBasedConfig.getInterpreterName());

    return !StringUtil.notNullize(getInterpreterName()).equals(interpreterNameInConfig);
  }

  public void apply() {
    final String interpreterInConfig = myInterpreterBasedConfig.getInterpreterName();
    final String interpreter = getInterpreterName();

    // Same null-as-empty comparison as isModified, so the topic is published only on a real
    // change. The raw selected name, which may be null, is what gets stored.
    if (!StringUtil.notNullize(interpreter).equals(StringUtil.notNullize(interpreterInConfig))) {
      myInterpreterBasedConfig.setInterpreterName(interpreter);
      myProject.getMessageBus().syncPublisher(PhpProjectWorkspaceConfiguration.TOPIC).interpreterChanged();
    }
  }

  public void reset() {
    myInterpreterComboBox.reset(myInterpreterBasedConfig.getInterpreterName());
  }

  /**
   * Builds the form layout; the main panel is placed inside an outer panel above a vertical spacer.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel rootPanel = new JPanel();
    // Two rows: the main panel on top and a vertically growing spacer below, which keeps the form
    // pinned to the top.
    rootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel = new JPanel();
    // 2x2 grid: label in row 0 column 0, combo in row 0 column 1, and the customizable panel
    // spanning both columns of row 1.
    myMainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    rootPanel.add(myMainPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                   null, null, 0, true));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel2.add(myInterpreterComboBox, BorderLayout.CENTER);
    myInterpreterLabel = new JBLabel();
    // Passes the bundle text through loadLabelText so an ampersand marker becomes the label's
    // mnemonic rather than visible text.
    loadLabelText(myInterpreterLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpInterpreterConfigurationForm.class)
      .getString("PhpProjectConfigurable.interpreter"));
    myMainPanel.add(myInterpreterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomizablePanel = new JPanel();
    myCustomizablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(myCustomizablePanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final Spacer spacer1 = new Spacer();
    rootPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                               GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                               GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /**
   * Strips ampersand markers from text and uses the first single-ampersand character as the
   * mnemonic. Example: "A&&B&C" gives text "A&BC", mnemonic 'C' at index 3, because "&&" stands
   * for a literal ampersand.
   */
  private void loadLabelText(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing ampersand has no character after it and is dropped.
        if (i == text.length()) break;
        // Only the first marker counts; later single ampersands are removed but set no mnemonic.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
