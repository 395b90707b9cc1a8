/*
 * Swing form that edits a PhpServer's host, port, debugger and path mappings. The constructor
 * builds the layout in code and then inserts the path mappings editor into the mappings panel.
 * reset copies server values into the fields, isModified compares them back, and apply validates
 * and then writes them into the server. Validation errors appear in an error panel that stays
 * hidden otherwise; the constructor flag can hide the debugger label and combo box.
 */
package com.jetbrains.php.config.servers;

import com.intellij.DynamicBundle;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpDebuggerComboBox;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpServerConfigurableForm {
  private JPanel myMainPanel;
  private JTextField myHostTextField;
  private JTextField myPortTextField;
  private JPanel myMappingsPanel;
  private PhpDebuggerComboBox myDebuggerComboBox;
  private JPanel myErrorMessagePanel;
  private JLabel myErrorMessageLabel;
  private JLabel myDebuggerLabel;
  private final PhpPathMappingsConfigurable myPathMappingsConfigurable;
  private final PhpServer myServer;

  public PhpServerConfigurableForm(@NotNull Project project, @NotNull PhpServer server, boolean showDebugger) {
    myServer = server;
    // Must run first: it creates every panel and field, including myMappingsPanel, which the next
    // lines add to.
    $$$setupUI$$$();
    myPathMappingsConfigurable = new PhpPathMappingsConfigurable(project, server);
    JComponent pathMappingsComponent = myPathMappingsConfigurable.createComponent();
    assert pathMappingsComponent != null;
    myMappingsPanel.add(pathMappingsComponent, BorderLayout.CENTER);
    if (!showDebugger) {
      myDebuggerComboBox.setVisible(false);
      myDebuggerLabel.setVisible(false);
    }

    myErrorMessageLabel.setIcon(UIUtil.getBalloonErrorIcon());
    myErrorMessagePanel.setVisible(false);
  }

  public JComponent createComponent() {
    return myMainPanel;
  }

  public boolean isModified() {
    // notNullize makes a null host compare equal to an empty text field rather than counting as a
    // change.
    if (!myHostTextField.getText().equals(StringUtil.notNullize(myServer.getHost()))) {
      return true;
    }

    // The port text goes through the same parse as apply, so the comparison uses the value that
    // would actually be stored.
    if (myServer.getPort() != PhpUiUtil.getIntValue(myPortTextField.getText())) {
      return true;
    }

    if (!myServer.getDebuggerId().equals(myDebuggerComboBox.getSelectedDebuggerId())) {
      return true;
    }

    if (myPathMappingsConfigurable.isModified()) {
      return true;
    }

    return false;
  }

  @Nullable
  @Nls
  public String validate() {
    // Port is checked before host, so when both are bad only the port message is returned; a
    // parsed port of 0 passes, only negative values are rejected.
    int port = PhpUiUtil.getIntValue(myPortTextField.getText());
    if (port < 0) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpServerConfigurable.port"));
    }

    String host = myHostTextField.getText();
    // A host of only spaces, such as "  ", counts as missing.
    if (StringUtil.isEmptyOrSpaces(host)) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpServerConfigurable.host"));
    }

    return null;
  }

  public void apply() throws ConfigurationException {
    String message = validate();
    // On a validation error the message is shown in the form and the exception is thrown before
    // anything is written, leaving the server and its mappings unchanged.
    if (StringUtil.isNotEmpty(message)) {
      showMessage(message, UIUtil.getBalloonErrorIcon());
      throw new ConfigurationException(message);
    }

    int port = PhpUiUtil.getIntValue(myPortTextField.getText());
    String host = myHostTextField.getText();

    // Path mappings are applied before host, port and debugger are set on the server.
    myPathMappingsConfigurable.apply();
    myServer.setHost(host);
    myServer.setPort(port);
    myServer.setDebuggerId(myDebuggerComboBox.getSelectedDebuggerId());
    // A successful apply clears any error left from an earlier failed attempt.
    hideMessage();
  }

  public void reset() {
    myHostTextField.setText(myServer.getHost());
    myPortTextField.setText(String.valueOf(myServer.getPort()));
    myDebuggerComboBox.setSelectedDebuggerId(myServer.getDebuggerId());
    myPathMappingsConfigurable.reset();
    // Reset also hides the error panel, so a stale validation message does not survive reloading
    // the values.
    hideMessage();
  }

  public void hideMessage() {
    myErrorMessagePanel.setVisible(false);
  }

  public void showMessage(@NotNull @Nls String result, @Nullable Icon icon) {
    myErrorMessagePanel.setVisible(true);
    // A null icon falls back to the balloon error icon, so the label always shows an icon.
    myErrorMessageLabel.setIcon(icon == null ? UIUtil.getBalloonErrorIcon() : icon);
    myErrorMessageLabel.setText(result);
  }

  // Builds the form layout: host/port/debugger row, path mappings and error message area
  private void $$$setupUI$$$() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Three rows stacked in one column: the server fields panel, the path mappings panel and the
    // error message panel.
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));

    Container serverPanel = new JPanel();
    // Two rows by five columns: labels in row 0 and inputs in row 1; host in column 0, the ":"
    // separator in 1, port in 2, debugger in 3 and a spacer in 4.
    serverPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(serverPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));

    JTextField hostTextField = new JTextField();
    myHostTextField = hostTextField;
    serverPanel.add(hostTextField, new GridConstraints(1, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));

    JLabel separatorLabel = new JLabel();
    separatorLabel.setText(":");
    serverPanel.add(separatorLabel, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null));

    JTextField portTextField = new JTextField();
    myPortTextField = portTextField;
    portTextField.setText("");
    serverPanel.add(portTextField, new GridConstraints(1, 2, 1, 1, 8, 1, 0, 0, null, new Dimension(75, -1), null));

    serverPanel.add(new Spacer(), new GridConstraints(1, 4, 1, 1, 0, 1, 6, 1, null, null, null));

    JLabel portLabel = new JLabel();
    $$$loadLabelText$$$(portLabel,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpServerConfigurableForm.class)
                          .getString("PhpServerConfigurable.port.label"));
    serverPanel.add(portLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));

    JLabel hostLabel = new JLabel();
    $$$loadLabelText$$$(hostLabel,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpServerConfigurableForm.class)
                          .getString("PhpServerConfigurable.host.label"));
    serverPanel.add(hostLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JLabel debuggerLabel = new JLabel();
    myDebuggerLabel = debuggerLabel;
    $$$loadLabelText$$$(debuggerLabel,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpServerConfigurableForm.class)
                          .getString("PhpServerConfigurable.debugger.label"));
    serverPanel.add(debuggerLabel, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));

    PhpDebuggerComboBox debuggerComboBox = new PhpDebuggerComboBox();
    myDebuggerComboBox = debuggerComboBox;
    serverPanel.add(debuggerComboBox, new GridConstraints(1, 3, 1, 1, 0, 0, 3, 3, null, null, null));

    JPanel mappingsPanel = new JPanel();
    myMappingsPanel = mappingsPanel;
    mappingsPanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(mappingsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, null, null, null));

    JPanel errorMessagePanel = new JPanel();
    myErrorMessagePanel = errorMessagePanel;
    errorMessagePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(errorMessagePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    JLabel errorMessageLabel = new JLabel();
    myErrorMessageLabel = errorMessageLabel;
    errorMessageLabel.setText("");
    errorMessagePanel.add(errorMessageLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    // Linking each label to its field lets the label's mnemonic move focus to that field.
    separatorLabel.setLabelFor(portTextField);
    portLabel.setLabelFor(portTextField);
    hostLabel.setLabelFor(hostTextField);
    new ButtonGroup();
  }

  /**
   * Returns the same panel as createComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // Sets the label text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'
  private void $$$loadLabelText$$$(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the '&' itself. For example, "&Host" yields text "Host" with mnemonic 'H' at index
        // 0, and "A&&B" yields "A&B" with no mnemonic.
        i++;
        // A trailing lone '&' is dropped instead of being appended.
        if (i == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic. Later ones are dropped but the character
        // after them is kept, so "a&b&c" becomes "abc" with mnemonic 'b' at index 1.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
