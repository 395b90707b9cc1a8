/*
 * Edits one quality tool configuration through a lazily built panel holding the tool path, a
 * timeout spinner, a Validate button and a result label. reset copies the configuration into the
 * fields, and apply writes them back untrimmed. Validate runs the tool at the path currently
 * typed, through QualityToolProcessCreator with --version. It takes stdout, or stderr when stdout
 * is empty, and looks for a version number in it. The resulting pair of success flag and text is
 * then shown by updateValidationLabel.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import java.awt.Color;

/**
 * The form that edits one configuration of a quality tool: the tool's path, the timeout and the number of messages
 * shown per file; its Validate button runs the tool with --version and shows whether the output is the tool's.
 */
public abstract class QualityToolConfigurableForm<C extends QualityToolConfiguration> implements UnnamedConfigurable {
  protected final Project myProject;
  protected final C myConfiguration;
  private final String myToolName;
  private final String myToolExecutableName;
  private JPanel myPanel;
  private JTextField myToolPathField;
  private JSpinner myTimeoutField;
  private JLabel myValidationLabel;

  /**
   * The tool name and executable name appear in the panel's heading and in the empty-path message.
   */
  protected QualityToolConfigurableForm(@NotNull Project project, @NotNull C configuration,
                                        @NotNull String toolName, @NotNull String toolExecutableName) {
    myProject = project;
    myConfiguration = configuration;
    myToolName = toolName;
    myToolExecutableName = toolExecutableName;
  }

  public abstract QualityToolType getQualityToolType();

  public @NotNull C getConfiguration() {
    return myConfiguration;
  }

  @Override
  public JComponent createComponent() {
    if (myPanel == null) {
      myPanel = new JPanel();
      myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
      myToolPathField = new JTextField(40);
      // Starts at 1000 with a minimum of 0 and steps of 1000; reset replaces this value with the
      // configuration's timeout.
      myTimeoutField = new JSpinner(new SpinnerNumberModel(1000, 0, Integer.MAX_VALUE, 1000));
      myValidationLabel = new JLabel();
      JButton validate = new JButton("Validate");
      // Validates the path as typed, before apply. The interpreter and timeout still come from the
      // saved configuration, so an unapplied spinner change does not affect the run.
      validate.addActionListener(e -> updateValidationLabel(validateConfiguration(myToolPathField.getText(), myPanel),
                                                            myValidationLabel, myPanel));
      myPanel.add(new JLabel(myToolName + " (" + myToolExecutableName + ")"));
      myPanel.add(myToolPathField);
      myPanel.add(validate);
      myPanel.add(myTimeoutField);
      myPanel.add(myValidationLabel);
      reset();
    }
    return myPanel;
  }

  @Override
  public boolean isModified() {
    // The path text is compared exactly, untrimmed; the spinner's Integer is unboxed for the int
    // comparison.
    return myPanel != null && (!StringUtil.equals(myToolPathField.getText(), myConfiguration.getToolPath()) ||
                               (Integer)myTimeoutField.getValue() != myConfiguration.getTimeout());
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myPanel == null) return;
    myConfiguration.setToolPath(myToolPathField.getText());
    myConfiguration.setTimeout((Integer)myTimeoutField.getValue());
  }

  @Override
  public void reset() {
    if (myPanel == null) return;
    myToolPathField.setText(myConfiguration.getToolPath());
    myTimeoutField.setValue(myConfiguration.getTimeout());
    // Clears any earlier validation result.
    myValidationLabel.setText("");
  }

  public @NotNull Pair<Boolean, String> validateConfiguration(@Nullable String toolPath) {
    return validateConfiguration(toolPath, null);
  }

  /** Runs the tool at the path with --version and hands its output to {@link #validateMessage}. */
  public @NotNull Pair<Boolean, String> validateConfiguration(@Nullable String toolPath, @Nullable JComponent component) {
    // A null, empty or whitespace-only path fails at once, without starting a process.
    if (StringUtil.isEmptyOrSpaces(toolPath)) {
      return Pair.create(false, PhpBundle.message("quality.tool.configuration.tool.path.is.empty", myToolName));
    }
    try {
      ProcessOutput output = QualityToolProcessCreator.getToolOutput(myProject, myConfiguration.getInterpreterId(), toolPath,
                                                                     myConfiguration.getTimeout(), PhpBundle.message("validating1"),
                                                                     component, "--version");
      // When stdout is empty, stderr is checked for the version instead.
      String text = StringUtil.isEmpty(output.getStdout()) ? output.getStderr() : output.getStdout();
      return validateMessage(text);
    }
    catch (ExecutionException e) {
      // A failure to run the tool becomes a failed result carrying the exception's message.
      return Pair.create(false, e.getMessage());
    }
  }

  /** Whether the tool's --version output is the tool's, with the text to show. */
  public @NotNull Pair<Boolean, String> validateMessage(String messageText) {
    // A failed result quotes the whole output text in its message.
    Version version = extractVersion(messageText);
    if (version == null) {
      return Pair.create(false, PhpBundle.message("quality.tool.can.not.determine.version", messageText));
    }
    // The success text is "OK, " followed by the whole output, not just the version.
    return Pair.create(true, "OK, " + messageText);
  }

  /** The first version number in the text, or null. */
  protected static @Nullable Version extractVersion(@Nullable String text) {
    // Null output gives null, so validateMessage reports a failure.
    if (text == null) return null;
    for (String word : text.trim().split("\\s+")) {
      // Each word is split on whitespace, and one leading "v" is removed before parsing. For
      // example, the output "Tool v3.7.2" yields "Tool", which does not parse, then "3.7.2", which
      // is returned.
      Version version = Version.parseVersion(StringUtil.trimStart(word, "v"));
      if (version != null) return version;
    }
    return null;
  }

  /** Shows a validation result in the label: its text, in red when it failed. */
  public static void updateValidationLabel(@NotNull Pair<Boolean, String> result, @NotNull JLabel label, @Nullable JComponent panel) {
    label.setText(StringUtil.notNullize(result.second));
    // A null foreground on success puts the label back to its inherited color after an earlier red
    // failure.
    label.setForeground(result.first ? null : Color.RED);
    label.setVisible(!StringUtil.isEmpty(result.second));
    // Revalidates so the layout picks up the label's new text and visibility.
    if (panel != null) panel.revalidate();
  }
}
