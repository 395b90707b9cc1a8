/*
 * Builds and drives the settings form for the coding-standard checker, keeping its controls in
 * step with the project-level PhpCSOptionsConfiguration. The constructor first builds the Swing
 * tree through $$$setupUI$$$, then attaches listeners and loads the stored values. init, also
 * reached through updateStandards, runs the configured tool with -i, parses the installed
 * standards from its output, caches them on the selected PhpCSConfiguration, and refills the
 * standard combo. reset, isModified and apply copy values between the controls and the stored
 * options. validatePath rejects a "Custom" standard whose ruleset file cannot be found locally.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.DynamicBundle;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.profile.codeInspection.ui.SingleInspectionProfilePanel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpTextFieldWithSdkBasedBrowse;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import com.jetbrains.php.tools.quality.QualityToolValidationException;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSOptionsPanel extends QualityToolsOptionsPanel {
  private static final Logger LOG = Logger.getInstance(PhpCSOptionsPanel.class);

  private JPanel myOptionsPanel;
  private JCheckBox myShowWarningsBox;
  private JComboBox<String> myStandardCombo;
  private JCheckBox myShowSniffNamesBox;
  private JCheckBox myUseInstalledPaths;
  private PhpTextFieldWithSdkBasedBrowse myInstalledPathsTextField;
  private JBTextField myExtensionsTextField;
  private TextFieldWithBrowseButton myCustomRulesetTextField;
  /**
   * Configuration chooser supplied by the caller; validatePath reads the selected interpreter from
   * it, and the constructor uses it for the SDK data of the browse fields.
   */
  private final QualityToolConfigurationComboBox myComboBox;
  private JComboBox<HighlightSeverity> myHighlightSeverityCombobox;

  public PhpCSOptionsPanel(Project project, QualityToolConfigurationComboBox comboBox, Runnable validateRunnable) {
    super(project, validateRunnable, PhpCSQualityToolType.INSTANCE);
    myComboBox = comboBox;
    // Must run before anything else here, because every control field is null until $$$setupUI$$$
    // assigns it.
    $$$setupUI$$$();
    final PhpCSOptionsConfiguration projectConfig = PhpCSOptionsConfiguration.getInstance(project);
    // The checkbox is the inverse of the stored flag: it is ticked when warnings are not ignored.
    myShowWarningsBox.setSelected(!projectConfig.isIgnoreWarnings());
    myInstalledPathsTextField.init(project,
                                   getSdkAdditionalData(project, comboBox),
                                   PhpBundle.message("quality.tool.phpcs.installed.paths"), false, true);
    // The enabled state is set again further down from the stored configuration, so this call only
    // holds until then.
    myInstalledPathsTextField.setEnabled(myUseInstalledPaths.isEnabled());
    myUseInstalledPaths.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myInstalledPathsTextField.setEnabled(myUseInstalledPaths.isSelected());
      }
    });
    myStandardCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are handled; deselecting the old item also fires an event, and
        // acting on it would flicker the visibility.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          myCustomRulesetTextField.setVisible(e.getItem().equals("Custom"));
        }
      }
    });
    // The combo lists every default severity; the stored level is matched by its myName, and find
    // yields null when no name matches.
    Arrays.stream(HighlightSeverity.DEFAULT_SEVERITIES).forEach(s -> myHighlightSeverityCombobox.addItem(s));
    myHighlightSeverityCombobox.setSelectedItem(ContainerUtil.find(HighlightSeverity.DEFAULT_SEVERITIES,
                                                                   it -> it.myName.equals(projectConfig.getHighlightLevel())));
    // The renderer accepts a null value (no selection) and then shows neither icon nor text.
    myHighlightSeverityCombobox.setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
      label.setIcon(value != null ?
                    HighlightDisplayLevel.find(value).getIcon() :
                    null);
      label.setText(value != null ? SingleInspectionProfilePanel.renderSeverity(value) : "");
    }));
    // The browse button builds a fresh browser action on each click, seeded with the stored custom
    // ruleset path; an invalid SDK type is rethrown unchecked, so it escapes the click handler.
    myCustomRulesetTextField.addActionListener(e -> {
      try {
        var action = createBrowserAction(project,
                                         myCustomRulesetTextField.getParent(),
                                         myCustomRulesetTextField, comboBox, projectConfig.getCustomRuleset());
        action.actionPerformed(e);
      }
      catch (PhpInvalidSdkTypeException ex) {
        throw new RuntimeException(ex);
      }
    });
    myUseInstalledPaths.setSelected(projectConfig.isUseInstalledPaths());
    myUseInstalledPaths.addActionListener(
      e -> myInstalledPathsTextField.setEnabled(myUseInstalledPaths.isSelected()));
    myInstalledPathsTextField.setText(projectConfig.getInstalledPaths());
    myInstalledPathsTextField.setEnabled(projectConfig.isUseInstalledPaths());
    myInstalledPathsTextField.init(project, getSdkAdditionalData(project, comboBox),
                                   PhpBundle.message("quality.tool.phpcs.installed.paths"), false, true);
    myShowSniffNamesBox.setSelected(projectConfig.isShowSniffs());
    myExtensionsTextField.setText(projectConfig.getExtensions());

    // Until init fetches the real list, the combo holds only the stored standard, so the saved
    // choice is visible immediately.
    myStandardCombo.setModel(new DefaultComboBoxModel<>(
      new String[]{PhpCSOptionsConfiguration.getInstance(myProject).getCodingStandard()}));
    // Visibility is set from the initial selection here, not left to the item listener above.
    myCustomRulesetTextField.setVisible(Objects.equals(myStandardCombo.getSelectedItem(), "Custom"));
    // Validation re-runs on every item event, including deselection, so switching to or from
    // "Custom" rechecks the ruleset path.
    myStandardCombo.addItemListener(i -> validateRunnable.run());

    // Typing in the ruleset path also revalidates, so the missing-file message tracks the text as
    // it is edited.
    myCustomRulesetTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        validateRunnable.run();
      }
    });
  }


  private void createUIComponents() {
  }

  /**
   * Initializes options panel
   */
  public void init() {
    // Both configuration objects belong to the project; projectConfig holds tool configurations,
    // and optionsConfig holds the values this panel edits.
    PhpCSProjectConfiguration projectConfig = PhpCSProjectConfiguration.getInstance(myProject);
    PhpCSOptionsConfiguration optionsConfig = PhpCSOptionsConfiguration.getInstance(myProject);

    try {
      // A QualityToolValidationException from this lookup or the calls below is caught at the end,
      // shown as a balloon, and leaves only the stored standard in the combo.
      PhpCSConfiguration selectedConfig = projectConfig.findSelectedConfiguration(myProject, false);

      if (selectedConfig != null) {
        // The standards cached on the configuration by an earlier run are reused first, but only
        // if they include the stored standard, so the saved choice stays selectable even if the
        // refresh below fails.
        if (standardsMatch(optionsConfig.getCodingStandard(), selectedConfig.getStandards())) {
          myStandardCombo.setModel(new DefaultComboBoxModel<>(selectedConfig.getStandards()));
          if (!StringUtil.isEmpty(optionsConfig.getCodingStandard())) {
            myStandardCombo.setSelectedItem(optionsConfig.getCodingStandard());
          }
        }

        // The stored checkbox and paths are used, not the current UI values, so unapplied edits to
        // the paths do not affect the query.
        String installedPaths = optionsConfig.isUseInstalledPaths() ? optionsConfig.getInstalledPaths() : null;
        String[] installedStandards = getInstalledStandards(myProject, selectedConfig, getOptionsPanel(), installedPaths);

        // An empty array comes both from a failed run and from output without the standards line;
        // either way the combo keeps its current model.
        if (installedStandards.length == 0) {
          PhpUiUtil.showBalloon(PhpBundle.message("quality.tool.phpcs.can.not.retrieve.standards"),
                                MessageType.ERROR, myStandardCombo);
          //for unit tests
          if (ApplicationManager.getApplication().isUnitTestMode()) {
            // In unit test mode the combo is reset to the stored standard alone.
            myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{optionsConfig.getCodingStandard()}));
          }
          return;
        }

        // "Custom" is always appended last; the list, including it, is cached on the configuration
        // for the next call.
        installedStandards = ArrayUtil.append(installedStandards, "Custom");
        selectedConfig.setStandards(installedStandards);

        // The current selection is read before the model is replaced, because a new
        // DefaultComboBoxModel selects its first element.
        String currentStandard = (String)myStandardCombo.getSelectedItem();
        myStandardCombo.setModel(new DefaultComboBoxModel<>(installedStandards));
        // Example: with "PSR2" selected and installed standards PEAR, PSR12, Custom, the selection
        // falls back to PEAR.
        myStandardCombo.setSelectedItem(
          standardsMatch(currentStandard, installedStandards) ? currentStandard : installedStandards[0]);
        // Flag inherited from the base panel, set only after a successful refresh.
        updated = true;
        PhpUiUtil.showBalloon(PhpBundle.message("quality.tool.coding.stardards.has.been.updated"), MessageType.INFO, myStandardCombo);
      }
      else {
        // Without a selected tool configuration there is nothing to run, so only the stored
        // standard is offered.
        myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{optionsConfig.getCodingStandard()}));
      }
    }
    catch (QualityToolValidationException e) {
      PhpUiUtil.showBalloon(e.getMessage(), MessageType.ERROR, myStandardCombo);
      myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{optionsConfig.getCodingStandard()}));
    }
  }

  /**
   * Exact, case-sensitive membership test; a null current matches only if the array holds null.
   */
  private static boolean standardsMatch(String current, String[] collected) {
    return Arrays.asList(collected).contains(current);
  }

  /**
   * Returns preferences panel
   */
  @Override
  public JPanel getOptionsPanel() {
    // Same panel that $$$getRootComponent$$$ returns.
    return myOptionsPanel;
  }

  /**
   * When component shown or you need to reset values with configuration values
   */
  @Override
  public void reset() {
    // Each control is overwritten from the stored options, discarding unapplied edits.
    PhpCSOptionsConfiguration config = PhpCSOptionsConfiguration.getInstance(myProject);

    myExtensionsTextField.setText(config.getExtensions());
    myShowSniffNamesBox.setSelected(config.isShowSniffs());
    myShowWarningsBox.setSelected(!config.isIgnoreWarnings());
    myUseInstalledPaths.setSelected(config.isUseInstalledPaths());
    myInstalledPathsTextField.setText(config.getInstalledPaths());
    // As in the constructor, the severity is found by name and is null when no default severity
    // matches.
    myHighlightSeverityCombobox.setSelectedItem(ContainerUtil.find(HighlightSeverity.DEFAULT_SEVERITIES,
                                                                   it -> it.myName.equals(config.getHighlightLevel())));

    // JComboBox does not change the selection of a non-editable combo to an item missing from its
    // model, so a stored standard absent from the list leaves the current selection in place.
    myStandardCombo.setSelectedItem(config.getCodingStandard());
    myCustomRulesetTextField.setText(config.getCustomRuleset());
  }

  /**
   * Checks whether the panel values differ from the stored configuration
   */
  @Override
  public boolean isModified() {
    PhpCSOptionsConfiguration config = PhpCSOptionsConfiguration.getInstance(myProject);

    // Checks stop at the first difference; the order has no effect on the result.
    if (!StringUtil.equals(config.getExtensions(), myExtensionsTextField.getText())) return true;
    if (myShowSniffNamesBox.isSelected() != config.isShowSniffs()) return true;
    // Equality means a difference here, because the checkbox shows the inverse of the
    // ignore-warnings flag.
    if (myShowWarningsBox.isSelected() == config.isIgnoreWarnings()) return true;
    if (myUseInstalledPaths.isSelected() != config.isUseInstalledPaths()) return true;

    if (!StringUtil.equals(myInstalledPathsTextField.getText(), config.getInstalledPaths())) return true;

    if (!StringUtil.equals((String)myStandardCombo.getSelectedItem(), config.getCodingStandard())) return true;
    // An empty severity selection is not counted as a change.
    if (myHighlightSeverityCombobox.getSelectedItem() != null &&
        !((HighlightSeverity)myHighlightSeverityCombobox.getSelectedItem()).myName.equals(config.getHighlightLevel())) return true;

    if (!StringUtil.equals(myCustomRulesetTextField.getText(), config.getCustomRuleset())) return true;

    return false;
  }

  /**
   * When you need to save your preferences
   */
  @Override
  public void apply() {
    PhpCSOptionsConfiguration config = PhpCSOptionsConfiguration.getInstance(myProject);

    config.setExtensions(myExtensionsTextField.getText());
    config.setShowSniffs(myShowSniffNamesBox.isSelected());
    // Stored inverted, matching how the constructor and reset read the flag.
    config.setIgnoreWarnings(!myShowWarningsBox.isSelected());
    config.setUseInstalledPaths(myUseInstalledPaths.isSelected());
    config.setInstalledPaths(myInstalledPathsTextField.getText());
    // Throws NullPointerException when no severity is selected, so the combo must hold a selection
    // before apply.
    config.setHighlightLevel(((HighlightSeverity)Objects.requireNonNull(myHighlightSeverityCombobox.getSelectedItem())).myName);
    // May store null if the combo has no selection.
    config.setCodingStandard((String)myStandardCombo.getSelectedItem());
    config.setCustomRuleset(myCustomRulesetTextField.getText());
  }

  /**
   * Runs the tool synchronously and returns the installed standards sorted and without duplicates;
   * any ExecutionException is logged and yields an empty array, never null.
   */
  static String @NotNull [] getInstalledStandards(@Nullable Project project,
                                                  @NotNull PhpCSConfiguration config,
                                                  @Nullable JComponent parent,
                                                  @Nullable String installedPaths) {
    final String standardsPrefix = "The installed coding standards are";
    final String title = PhpBundle.message("getting.installed.standards");
    String[] standardsArray = ArrayUtilRt.EMPTY_STRING_ARRAY;

    try {
      // With paths, the tool gets a runtime installed_paths setting before -i; a null value means
      // the tool's own setting is used.
      String[] params = installedPaths == null ? new String[]{"-i"}
                                               : new String[]{"--runtime-set", "installed_paths", installedPaths, "-i"};

      // A null project falls back to the default project, so this can run before any project is
      // open.
      ProcessOutput processOutput = QualityToolProcessCreator.getToolOutput(
        project != null ? project : ProjectManager.getInstance().getDefaultProject(),
        config.getInterpreterId(),
        config.getToolPath(),
        config.getTimeout(),
        title,
        parent,
        params);

      // TreeSet drops repeats and sorts in natural string order, so uppercase names come before
      // lowercase ones.
      Set<String> standards = new TreeSet<>();

      // only the first output line carrying the standards prefix is parsed
      for (String line : processOutput.getStdoutLines()) {
        if (line.contains(standardsPrefix)) {
          line = line.replace(standardsPrefix, "");
          // Example: a line such as "The installed coding standards are PEAR, PSR1 and Zend"
          // becomes " PEAR, PSR1 and Zend", which splits into "", PEAR, PSR1, and, Zend; the empty
          // chunk and "and" are dropped below.
          final String[] resultChunks = line.split(",?\\s+");

          for (String resultChunk : resultChunks) {
            String standardStr = resultChunk.trim();

            if (!standardStr.isEmpty() && !"and".equals(standardStr)) {
              standards.add(resultChunk.trim());
            }
          }
          // Stops after the first matching line; later matching lines are ignored.
          break;
        }
      }
      standardsArray = ArrayUtilRt.toStringArray(standards);
    }
    catch (ExecutionException e) {
      LOG.warn("Failed getting installed standards for " + config.getToolPath(), e);
    }
    return standardsArray;
  }


  @Override
  @Nullable
  protected String validatePath() {
    // Returns an error message for the form, or null when the value passes; only the "Custom"
    // standard has anything to check.
    if (Objects.equals(myStandardCombo.getSelectedItem(), "Custom")) {
      PhpInterpreter interpreter = getSelectedInterpreter(myProject, myComboBox);
      // With a remote interpreter the ruleset path is not checked against the local file system at
      // all.
      if (interpreter != null && interpreter.isRemote()) {
        return null;
      }

      if (myStandardCombo.getSelectedItem().equals("Custom")) {
        // The text is turned into a file URL; both an unconvertible path and a file missing from
        // the virtual file system give the same message.
        URL fileUrl = VfsUtilCore.convertToURL(VfsUtilCore.pathToUrl(myCustomRulesetTextField.getText()));

        if (fileUrl == null || VfsUtil.findFileByURL(fileUrl) == null) {
          return PhpBundle.message("config.file.doesnt.exist");
        }
      }
    }
    return null;
  }

  @Override
  public void updateStandards() {
    // init is queued on the application's event queue rather than run at once, because it runs the
    // tool and then swaps combo models and shows balloons.
    ApplicationManager.getApplication().invokeLater(() -> init());
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myOptionsPanel = new JPanel();
    // Outer grid of three rows: row 0 holds the options subpanel, row 1 the standard row, row 2 a
    // vertical spacer that takes the leftover height.
    myOptionsPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 5, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    // One row of three cells: label, standard combo, custom ruleset field.
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOptionsPanel.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                                                   GridConstraints.FILL_BOTH,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   null, null, null));
    final JLabel label1 = new JLabel();
    this.$$$loadLabelText$$$(label1,
                             DynamicBundle.getBundle("messages/PhpBundle", PhpCSOptionsPanel.class)
                               .getString("quality.tool.label.coding.standard"));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           null, null, null));
    final JComboBox comboBox1 = new JComboBox();
    myStandardCombo = comboBox1;
    comboBox1.setEnabled(true);
    panel2.add(comboBox1, BorderLayout.CENTER);
    final TextFieldWithBrowseButton textFieldWithBrowseButton1 = new TextFieldWithBrowseButton();
    myCustomRulesetTextField = textFieldWithBrowseButton1;
    // Only the ruleset field wants to grow horizontally, so it takes the spare width of the
    // standard row.
    panel1.add(textFieldWithBrowseButton1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                               GridConstraints.FILL_HORIZONTAL,
                                                               GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel3 = new JPanel();
    // Four rows of five columns: extensions, warnings with severity, sniff names, then installed
    // paths with its text field spanning columns 1 to 4.
    panel3.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOptionsPanel.add(panel3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   null, null, null));
    final JCheckBox checkBox1 = new JCheckBox();
    myShowWarningsBox = checkBox1;
    // 2 is SwingConstants.LEFT.
    checkBox1.setHorizontalAlignment(2);
    this.$$$loadButtonText$$$(checkBox1,
                              DynamicBundle.getBundle("messages/PhpBundle", PhpCSOptionsPanel.class)
                                .getString("quality.tool.checkbox.show.warning.as"));
    panel3.add(checkBox1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox2 = new JCheckBox();
    myShowSniffNamesBox = checkBox2;
    this.$$$loadButtonText$$$(checkBox2,
                              DynamicBundle.getBundle("messages/PhpBundle", PhpCSOptionsPanel.class)
                                .getString("quality.tool.checkbox.show.sniff.name"));
    panel3.add(checkBox2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox3 = new JCheckBox();
    myUseInstalledPaths = checkBox3;
    this.$$$loadButtonText$$$(checkBox3, DynamicBundle.getBundle("messages/PhpBundle", PhpCSOptionsPanel.class).getString(
      "quality.tool.checkbox.installed.standard.paths"));
    panel3.add(checkBox3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final PhpTextFieldWithSdkBasedBrowse phpTextFieldWithSdkBasedBrowse1 = new PhpTextFieldWithSdkBasedBrowse();
    myInstalledPathsTextField = phpTextFieldWithSdkBasedBrowse1;
    // Starts disabled; the constructor enables it from the stored checkbox value.
    phpTextFieldWithSdkBasedBrowse1.setEnabled(false);
    panel3.add(phpTextFieldWithSdkBasedBrowse1, new GridConstraints(3, 1, 1, 4, GridConstraints.ANCHOR_CENTER,
                                                                    GridConstraints.FILL_HORIZONTAL,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    null, null, null));
    final JLabel label2 = new JLabel();
    label2.setAlignmentY(0.5f);
    this.$$$loadLabelText$$$(label2, DynamicBundle.getBundle("messages/PhpBundle", PhpCSOptionsPanel.class).getString(
      "quality.tool.label.check.files.with.extensions"));
    panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBTextField jBTextField1 = new JBTextField();
    myExtensionsTextField = jBTextField1;
    panel3.add(jBTextField1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                 null, null, null));
    final JComboBox comboBox2 = new JComboBox();
    myHighlightSeverityCombobox = comboBox2;
    // A vertical size policy of 0 (fixed) keeps the severity combo at its preferred height.
    panel3.add(comboBox2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                              GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
    final Spacer spacer1 = new Spacer();
    myOptionsPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                    1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myOptionsPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // The character after '&' is always kept as text, so "A&&B" shows "A&B" with no mnemonic,
        // and a trailing '&' is dropped.
        i++;
        if (i == text.length()) break;
        // Only the first marker counts; later single '&' signs are removed without setting another
        // mnemonic.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is the position in the output text, which is shorter than the input by the
          // markers removed so far.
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
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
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
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      // Set before the index, because setting the mnemonic also recomputes the displayed index,
      // which the next call then overrides.
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
