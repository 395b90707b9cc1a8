/*
 * A project settings page for debugging through Xdebug Cloud, with a cloud id and an optional
 * on-premise host and port. reset copies the stored state into the widgets, isModified compares
 * each widget with that state, and apply validates and writes the values back. Validation runs
 * only when cloud connection is checked. Two change listeners keep field enablement consistent:
 * the id field and the on-premise checkbox follow the main checkbox, and host and port need both
 * checkboxes. The on-premise panel is hidden from the start, yet its fields are still compared and
 * saved.
 */
package com.jetbrains.php.debug.xdebug.cloud;

import com.intellij.DynamicBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XdebugCloudConfigurable implements SearchableConfigurable, Configurable {
  /**
   * Also returned by getId, so the help topic and the configurable id are the same string.
   */
  private static final String HELP_ID = "reference.settings.php.debug.xdebug.cloud";
  private JPanel myMainPanel;
  private JCheckBox myConnectViaXdebugCloud;
  private JTextField myUserIdTextField;
  private JPanel myOnPremisePanel;
  private JCheckBox myUseOnPremiseXdebugCloud;
  private JTextField myHostTextField;
  private JTextField myPortTextField;
  private JBLabel myCloudIdLabel;
  private JBLabel myCloudPortLabel;
  private JBLabel myCloudHostLabel;
  private final Project myProject;

  public XdebugCloudConfigurable(@NotNull Project project) {
    myProject = project;
    // Must run first, because it creates every widget that the following lines and all other
    // methods use.
    setupUi();
    // Hiding does not remove the host and port fields from isModified or apply, so their values
    // still round-trip through the settings.
    myOnPremisePanel.setVisible(false);

    myUseOnPremiseXdebugCloud.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateOnPremiseState();
      }
    });

    myConnectViaXdebugCloud.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateEnableState();
      }
    });

    // The id label sits in the outer grid and the port label in the on-premise grid; anchoring
    // both to the host label gives them the same width so the fields line up.
    myCloudIdLabel.setAnchor(myCloudHostLabel);
    myCloudPortLabel.setAnchor(myCloudHostLabel);
  }

  private void updateEnableState() {
    // Host and port depend on both checkboxes, so this method ends by recomputing them through
    // updateOnPremiseState.
    boolean enabled = myConnectViaXdebugCloud.isSelected();
    myUserIdTextField.setEnabled(enabled);
    myUseOnPremiseXdebugCloud.setEnabled(enabled);
    updateOnPremiseState();
  }

  private void updateOnPremiseState() {
    // For example, with cloud on and on-premise off, host and port are disabled; with cloud off,
    // everything is disabled, even if the on-premise checkbox stays selected.
    boolean enabled = myConnectViaXdebugCloud.isSelected() && myUseOnPremiseXdebugCloud.isSelected();
    myHostTextField.setEnabled(enabled);
    myPortTextField.setEnabled(enabled);
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("XdebugCloudConfigurable.display.name");
  }

  @Override
  public @NotNull String getHelpTopic() {
    return HELP_ID;
  }

  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // The checks run in order and stop at the first difference; a stored null id or host counts as
    // an empty string, so an empty field matches it.
    final XdebugCloudSettings.State settings = XdebugCloudSettings.getInstance(myProject).getState();
    if (myConnectViaXdebugCloud.isSelected() != settings.isEnabled()) {
      return true;
    }
    if (myUseOnPremiseXdebugCloud.isSelected() != settings.isOnPremiseCloud()) {
      return true;
    }
    if (!myUserIdTextField.getText().equals(StringUtil.notNullize(settings.getCloudId()))) {
      return true;
    }
    if (!myHostTextField.getText().equals(StringUtil.notNullize(settings.getOnPremiseCloudHost()))) {
      return true;
    }
    // The port is compared as a number parsed from the field text, not as text, so the comparison
    // depends on what PhpUiUtil.getIntValue returns for that text.
    if (PhpUiUtil.getIntValue(myPortTextField.getText()) != settings.getOnPremisePort()) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    final XdebugCloudSettings.State settings = XdebugCloudSettings.getInstance(myProject).getState();
    // Validation runs before any setter, so a ConfigurationException leaves the stored settings
    // untouched. When cloud is unchecked, nothing is validated and all fields are saved as typed.
    if (myConnectViaXdebugCloud.isSelected()) {
      validate(myUserIdTextField.getText(), myUseOnPremiseXdebugCloud.isSelected(), myHostTextField.getText(), myPortTextField.getText());
    }
    settings.setEnabled(myConnectViaXdebugCloud.isSelected());
    settings.setOnPremiseCloud(myUseOnPremiseXdebugCloud.isSelected());
    settings.setCloudId(myUserIdTextField.getText());
    // The id field is reloaded from the settings right after storing it, so it shows whatever
    // value the settings hold after the setter.
    myUserIdTextField.setText(settings.getCloudId());
    settings.setOnPremiseCloudHost(myHostTextField.getText());
    settings.setOnPremisePort(PhpUiUtil.getIntValue(myPortTextField.getText()));
  }

  public static void validate(@Nullable String cloudId, boolean onPremiseCloud, @Nullable String onPremiseCloudHost,
                              @NotNull String onPremisePort) throws ConfigurationException {
    // Blank means null, empty, or spaces only. This check always applies, while host and port are
    // checked only in on-premise mode. For example, id "abc" with on-premise off passes even if
    // the host is empty and the port text is not a number.
    if (StringUtil.isEmptyOrSpaces(cloudId)) {
      throw new ConfigurationException(PhpBundle.message("xdebug.cloud.validation.cloud.id.not.defined"));
    }

    if (onPremiseCloud) {
      if (StringUtil.isEmptyOrSpaces(onPremiseCloudHost)) {
        throw new ConfigurationException(PhpBundle.message("xdebug.cloud.validation.host.not.defined"));
      }

      final int port = PhpUiUtil.getIntValue(onPremisePort);
      // Only a negative parsed value is rejected here, so 0 passes.
      if (port < 0) {
        throw new ConfigurationException(PhpBundle.message("xdebug.cloud.validation.port.invalid"));
      }
    }
  }

  @Override
  public void reset() {
    // Field texts come straight from the stored state, and the port is converted with
    // String.valueOf.
    final XdebugCloudSettings.State settings = XdebugCloudSettings.getInstance(myProject).getState();
    myConnectViaXdebugCloud.setSelected(settings.isEnabled());
    myUseOnPremiseXdebugCloud.setSelected(settings.isOnPremiseCloud());
    myUserIdTextField.setText(settings.getCloudId());
    myHostTextField.setText(settings.getOnPremiseCloudHost());
    myPortTextField.setText(String.valueOf(settings.getOnPremisePort()));
    // A change listener fires only when a selection actually changes, so this explicit call keeps
    // enablement correct even when setSelected left both checkboxes as they were.
    updateEnableState();
  }

  @Override
  public @NotNull String getId() {
    // Reuses the help topic so both identifiers stay equal.
    return getHelpTopic();
  }

  /**
   * @noinspection ALL
   */
  private void setupUi() {
    // The main panel has two rows: the form on top and a vertical spacer below it. The form grid
    // has the cloud checkbox spanning row 0, the id label and field in row 1, and the on-premise
    // panel spanning row 2. The on-premise grid follows the same pattern with its checkbox, then
    // host, then port.
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myUserIdTextField = new JTextField();
    // Dimension(100, -1) fixes a preferred width of 100 and leaves the height to the component,
    // since -1 means unspecified.
    panel1.add(myUserIdTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null));
    myConnectViaXdebugCloud = new JCheckBox();
    // Texts come from the PhpBundle resource and may contain '&' mnemonic markers, which
    // loadButtonText and loadLabelText remove.
    this.loadButtonText(myConnectViaXdebugCloud, DynamicBundle.getBundle("messages/PhpBundle", XdebugCloudConfigurable.class).getString("XdebugCloudConfigurable.connect.via.xdebug.cloud"));
    panel1.add(myConnectViaXdebugCloud, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myOnPremisePanel = new JPanel();
    myOnPremisePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myOnPremisePanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myHostTextField = new JTextField();
    myOnPremisePanel.add(myHostTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null));
    myUseOnPremiseXdebugCloud = new JCheckBox();
    this.loadButtonText(myUseOnPremiseXdebugCloud, DynamicBundle.getBundle("messages/PhpBundle", XdebugCloudConfigurable.class).getString("XdebugCloudConfigurable.custom.server"));
    myOnPremisePanel.add(myUseOnPremiseXdebugCloud, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPortTextField = new JTextField();
    // The port field uses FILL_NONE and a preferred width of 70, so it stays narrower than the
    // host field.
    myOnPremisePanel.add(myPortTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, -1), null));
    myCloudHostLabel = new JBLabel();
    this.loadLabelText(myCloudHostLabel, DynamicBundle.getBundle("messages/PhpBundle", XdebugCloudConfigurable.class).getString("XdebugCloudConfigurable.base.host"));
    myOnPremisePanel.add(myCloudHostLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCloudPortLabel = new JBLabel();
    this.loadLabelText(myCloudPortLabel, DynamicBundle.getBundle("messages/PhpBundle", XdebugCloudConfigurable.class).getString("XdebugCloudConfigurable.port"));
    myOnPremisePanel.add(myCloudPortLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCloudIdLabel = new JBLabel();
    this.loadLabelText(myCloudIdLabel, DynamicBundle.getBundle("messages/PhpBundle", XdebugCloudConfigurable.class).getString("XdebugCloudConfigurable.cloud.id"));
    panel1.add(myCloudIdLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // The spacer wants to grow vertically and takes up the extra height, which keeps the form
    // pinned to the top of the page.
    myMainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as createComponent.
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
    // Each '&' is removed and the character after it is kept. The first character marked this way,
    // unless it is another '&', becomes the mnemonic. For example, "Cloud &ID" yields the text
    // "Cloud ID", mnemonic 'I', index 6. "A&&B" yields "A&B" with no mnemonic, and a trailing '&'
    // is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // This index points into the cleaned text, after earlier markers have been removed, not
          // into the raw string.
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

  /**
   * @noinspection ALL
   */
  private void loadButtonText(AbstractButton component, String text) {
    // Same parsing as loadLabelText. The only difference is that a button uses setMnemonic,
    // whereas a label uses setDisplayedMnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker counts; in "&a&b" the result is "ab", with mnemonic 'a' at index
        // 0, and the second '&' is simply dropped.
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
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
