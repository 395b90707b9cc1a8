/*
 * Lays out checkboxes and labelled text rows top to bottom in one panel. Each checkbox is kept
 * with a getter and a setter on PhpProjectDebugConfiguration.State, so isModified, apply and reset
 * all loop over the same list, while the four numeric fields are handled one by one. reset copies
 * the state into the widgets, and isModified compares the widget text with the state's values
 * formatted as reset writes them. validate parses the text and throws on a bad value, and apply
 * writes the checkboxes first and then the parsed numbers. The constructor ends with reset, so the
 * form opens showing the stored settings.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP debug settings page: the project's debug options (evaluation, external connections, first-line breaks) and the ports
 * Xdebug and Zend Debugger listen on, edited on a form that is applied to the project's debug configuration.
 */
public final class PhpDebugConfigurableForm implements ConfigurableFormWithValidation {
  private final Project myProject;
  private final JPanel myPanel = new JPanel();
  /**
   * Filled in the order of the constructor's bool calls, which is also the order the checkboxes
   * appear on the panel.
   */
  private final List<BoolField> myBoolFields = new ArrayList<>();
  private final JTextField myMaxConnections = new JTextField();
  private final JTextField myXdebugPorts = new JTextField();
  private final JTextField myZendPort = new JTextField();
  private final JTextField myBroadcastingPort = new JTextField();

  /**
   * Pairs a checkbox with the state property it edits, so a new boolean option needs only one
   * bool(...) call in the constructor.
   */
  private record BoolField(JCheckBox box,
                           Function<PhpProjectDebugConfiguration.State, Boolean> getter,
                           BiConsumer<PhpProjectDebugConfiguration.State, Boolean> setter) {
  }

  /**
   * The order of the bool and field calls is the order of the rows on the page; moving a call
   * moves its row.
   */
  public PhpDebugConfigurableForm(@NotNull Project project, @NotNull Disposable parent) {
    myProject = project;
    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    bool("PhpDebugConfigurable.safe.evaluation.mode", PhpProjectDebugConfiguration.State::isSafeEvaluationMode,
         PhpProjectDebugConfiguration.State::setSafeEvaluationMode);
    bool("PhpDebugConfigurable.import.use.statements", PhpProjectDebugConfiguration.State::isImportUseStatementsFromContext,
         PhpProjectDebugConfiguration.State::setImportUseStatementsFromContext);
    bool("PhpDebugConfigurable.ignore.external.connections", PhpProjectDebugConfiguration.State::isIgnoreConnectionsThroughUnregisteredServers,
         PhpProjectDebugConfiguration.State::setIgnoreConnectionsThroughUnregisteredServers);
    bool("PhpDebugConfigurable.detect.path.mappings.from.deployment",
         PhpProjectDebugConfiguration.State::isDetectPathMappingsFromDeploymentConfigurations,
         PhpProjectDebugConfiguration.State::setDetectPathMappingsFromDeploymentConfigurations);
    bool("PhpDebugConfigurable.notify.session.stopped.without.pause",
         PhpProjectDebugConfiguration.State::isNotifyIfSessionWasFinishedWithoutBeingPaused,
         PhpProjectDebugConfiguration.State::setNotifyIfSessionWasFinishedWithoutBeingPaused);
    bool("action.PhpDebugBreakAtFirstLine.text", PhpProjectDebugConfiguration.State::isBreakAtFirstLine,
         PhpProjectDebugConfiguration.State::setBreakAtFirstLine);
    field("PhpDebugConfigurable.max.simultaneous.connections", myMaxConnections);
    field("PhpDebugConfigurable.xdebug.debug.port", myXdebugPorts);
    bool("PhpDebugConfigurable.xdebug.can.accept.external.connections", PhpProjectDebugConfiguration.State::isXDebugCanAcceptExternalConnections,
         PhpProjectDebugConfiguration.State::setXDebugCanAcceptExternalConnections);
    bool("PhpDebugConfigurable.xdebug.force.break.no.path.mapping", PhpProjectDebugConfiguration.State::isXdebugForceBreakWhenNoPathMapping,
         PhpProjectDebugConfiguration.State::setXdebugForceBreakWhenNoPathMapping);
    bool("PhpDebugConfigurable.xdebug.force.break.when.outside.project",
         PhpProjectDebugConfiguration.State::isXdebugForceBreakWhenOutsideProject,
         PhpProjectDebugConfiguration.State::setXdebugForceBreakWhenOutsideProject);
    field("PhpDebugConfigurable.zend.debug.port", myZendPort);
    bool("PhpDebugConfigurable.zend.can.accept.external.connections",
         PhpProjectDebugConfiguration.State::isZendDebuggerCanAcceptExternalConnections,
         PhpProjectDebugConfiguration.State::setZendDebuggerCanAcceptExternalConnections);
    field("PhpDebugConfigurable.zend.settings.broadcasting.port", myBroadcastingPort);
    // reset has to come after every bool call, because it fills only the checkboxes already
    // registered in myBoolFields.
    reset();
  }

  private void bool(String key, Function<PhpProjectDebugConfiguration.State, Boolean> getter,
                    BiConsumer<PhpProjectDebugConfiguration.State, Boolean> setter) {
    // The key is looked up in PhpBundle for the checkbox label.
    JCheckBox box = new JCheckBox(PhpBundle.message(key));
    myPanel.add(box);
    myBoolFields.add(new BoolField(box, getter, setter));
  }

  private void field(String key, JTextField field) {
    // GridLayout(1, 2) gives the label and the text field equal halves of the row.
    JPanel row = new JPanel(new GridLayout(1, 2));
    row.add(new JLabel(PhpBundle.message(key)));
    row.add(field);
    myPanel.add(row);
  }

  private PhpProjectDebugConfiguration.State getState() {
    return PhpProjectDebugConfiguration.getInstance(myProject).getState();
  }

  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  @Override
  public boolean isModified() {
    PhpProjectDebugConfiguration.State state = getState();
    for (BoolField field : myBoolFields) {
      // One checkbox that differs from its stored value is enough to mark the form modified.
      if (field.box().isSelected() != field.getter().apply(state)) return true;
    }
    // Text is compared in the form reset writes it: numbers are trimmed, and the Xdebug ports have
    // their spaces removed and are checked against the stored list joined by commas. For example,
    // "9000, 9003" becomes "9000,9003" and matches a stored [9000, 9003]. Text like "09000" counts
    // as modified even though it parses to the same number.
    return !myMaxConnections.getText().trim().equals(String.valueOf(state.getMaxSimultaneousConnections()))
           || !myXdebugPorts.getText().replace(" ", "").equals(StringUtil.join(state.getXDebugDebugPorts(), ","))
           || !myZendPort.getText().trim().equals(String.valueOf(state.getZendDebuggerDebugPort()))
           || !myBroadcastingPort.getText().trim().equals(String.valueOf(state.getZendDebuggerSettingsBroadcastingPort()));
  }

  @Override
  public void validate() throws ConfigurationException {
    parsePositive(myMaxConnections);
    // Each comma-separated entry must be a valid port. An empty field splits into one empty string
    // and fails, while "9000," passes because split drops trailing empty strings.
    for (String port : myXdebugPorts.getText().split(",")) parsePort(port);
    parsePort(myZendPort.getText());
    parsePort(myBroadcastingPort.getText());
  }

  private static int parsePositive(JTextField field) throws ConfigurationException {
    String text = field.getText().trim();
    try {
      int value = Integer.parseInt(text);
      // Zero and negative numbers fall through to the same error as text that is not a number.
      if (value > 0) return value;
    }
    catch (NumberFormatException ignored) {
    }
    throw new ConfigurationException(PhpBundle.message("PhpDebugConfigurable.invalid.number", text));
  }

  private static int parsePort(String text) throws ConfigurationException {
    String trimmed = text.trim();
    try {
      int port = Integer.parseInt(trimmed);
      // Only ports from 1 to 65535 pass; for example, 0 and 65536 both throw.
      if (port > 0 && port <= 65535) return port;
    }
    catch (NumberFormatException ignored) {
    }
    throw new ConfigurationException(PhpBundle.message("PhpDebugConfigurable.invalid.port", trimmed));
  }

  @Override
  public void apply() {
    PhpProjectDebugConfiguration.State state = getState();
    // The checkboxes are written before any number is parsed, so they are stored even when a
    // number fails.
    for (BoolField field : myBoolFields) field.setter().accept(state, field.box().isSelected());
    try {
      // The numbers are written in this order, and the first one that fails stops the rest. A bad
      // Zend port, for example, leaves the new connection limit and Xdebug ports stored but not
      // the broadcasting port.
      state.setMaxSimultaneousConnections(parsePositive(myMaxConnections));
      List<Integer> ports = new ArrayList<>();
      // The ports are collected into a new list first, so the stored list is replaced only when
      // every entry parses.
      for (String port : myXdebugPorts.getText().split(",")) ports.add(parsePort(port));
      state.setXDebugDebugPorts(ports);
      state.setZendDebuggerDebugPort(parsePort(myZendPort.getText()));
      state.setZendDebuggerSettingsBroadcastingPort(parsePort(myBroadcastingPort.getText()));
    }
    catch (ConfigurationException e) {
      // validate() runs before apply(); values that do not pass it are not stored.
    }
  }

  @Override
  public void reset() {
    PhpProjectDebugConfiguration.State state = getState();
    // Each checkbox is set from its getter, in the order they were registered.
    for (BoolField field : myBoolFields) field.box().setSelected(field.getter().apply(state));
    myMaxConnections.setText(String.valueOf(state.getMaxSimultaneousConnections()));
    // The ports are joined with "," and no spaces, the same form isModified compares against.
    myXdebugPorts.setText(StringUtil.join(state.getXDebugDebugPorts(), ","));
    myZendPort.setText(String.valueOf(state.getZendDebuggerDebugPort()));
    myBroadcastingPort.setText(String.valueOf(state.getZendDebuggerSettingsBroadcastingPort()));
  }
}
