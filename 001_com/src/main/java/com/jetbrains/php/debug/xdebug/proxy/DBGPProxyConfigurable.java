/*
 * Shows three text fields for the IDE key, proxy host and port. It loads them from the project's
 * DBGPProxySettings state and writes them back on apply. The static validate lets callers check
 * the stored settings, while the page checks its own input only when built with validateOnApply.
 * Text is trimmed before it is compared or stored, so surrounding spaces never count as a change.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The DBGp proxy settings page: the IDE key, the proxy's host and port.
 */
public final class DBGPProxyConfigurable implements Configurable {
  private final Project myProject;
  /**
   * When false, apply stores whatever is typed, including an empty host or a port that does not
   * parse.
   */
  private final boolean myValidateOnApply;
  private final JTextField myIdeKey = new JTextField();
  private final JTextField myHost = new JTextField();
  private final JTextField myPort = new JTextField();

  /** The page checks what it applies where it is opened to make the settings valid (as the proxy actions do). */
  public DBGPProxyConfigurable(@NotNull Project project, boolean validateOnApply) {
    myProject = project;
    myValidateOnApply = validateOnApply;
  }

  public DBGPProxyConfigurable(@NotNull Project project) {
    this(project, false);
  }

  /**
   * Fails with the first setting a proxy request cannot be made with: no host, a port out of range, and where the
   * IDE key is required, no IDE key.
   */
  public static void validate(@NotNull Project project, boolean ideKeyRequired) throws ConfigurationException {
    DBGPProxySettings.State state = DBGPProxySettings.getInstance(project).getState();
    validate(state.getIdeKey(), state.getProxyHost(), state.getProxyPort(), ideKeyRequired);
  }

  /**
   * Checks run in the order IDE key, host, port, and only the first problem is thrown. A port of 0
   * or 65536 fails; 1 and 65535 pass.
   */
  private static void validate(String ideKey, String host, int port, boolean ideKeyRequired) throws ConfigurationException {
    if (ideKeyRequired && StringUtil.isEmptyOrSpaces(ideKey)) {
      throw new ConfigurationException(PhpBundle.message("DBGPProxyConfigurable.ide.key.empty"));
    }
    if (StringUtil.isEmptyOrSpaces(host)) {
      throw new ConfigurationException(PhpBundle.message("DBGPProxyConfigurable.host.empty"));
    }
    if (port <= 0 || port > 65535) {
      throw new ConfigurationException(PhpBundle.message("DBGPProxyConfigurable.port.invalid", port));
    }
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("dbgp.proxy");
  }

  @Override
  public @Nullable JComponent createComponent() {
    JPanel panel = new JPanel(new GridLayout(3, 2));
    panel.add(new JLabel(PhpBundle.message("DBGPProxyConfigurable.ide.key")));
    panel.add(myIdeKey);
    panel.add(new JLabel(PhpBundle.message("DBGPProxyConfigurable.host")));
    panel.add(myHost);
    panel.add(new JLabel(PhpBundle.message("DBGPProxyConfigurable.port")));
    panel.add(myPort);
    // The fields are filled from the stored state each time the panel is built.
    reset();
    return panel;
  }

  @Override
  public boolean isModified() {
    DBGPProxySettings.State state = DBGPProxySettings.getInstance(myProject).getState();
    // The port is compared as text, so "09001" counts as modified against a stored 9001.
    return !myIdeKey.getText().trim().equals(state.getIdeKey()) || !myHost.getText().trim().equals(state.getProxyHost()) ||
           !myPort.getText().trim().equals(String.valueOf(state.getProxyPort()));
  }

  @Override
  public void apply() throws ConfigurationException {
    // Text that is not a number becomes -1, which validate rejects as out of range; with
    // validation off, that -1 is what gets stored.
    int port = StringUtil.parseInt(myPort.getText().trim(), -1);
    // Validation gets the untrimmed key and host, but isEmptyOrSpaces treats all-blank text as
    // empty anyway. On this page the IDE key is always required.
    if (myValidateOnApply) validate(myIdeKey.getText(), myHost.getText(), port, true);
    DBGPProxySettings.State state = DBGPProxySettings.getInstance(myProject).getState();
    state.setIdeKey(myIdeKey.getText().trim());
    state.setProxyHost(myHost.getText().trim());
    state.setProxyPort(port);
  }

  @Override
  public void reset() {
    DBGPProxySettings.State state = DBGPProxySettings.getInstance(myProject).getState();
    myIdeKey.setText(state.getIdeKey());
    myHost.setText(state.getProxyHost());
    myPort.setText(String.valueOf(state.getProxyPort()));
  }
}
