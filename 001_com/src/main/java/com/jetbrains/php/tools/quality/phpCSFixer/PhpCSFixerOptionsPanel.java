/*
 * Swing options panel for PHP CS Fixer with three controls: an allow-risky-rules checkbox, a
 * coding-standard combo, and a ruleset path field that is shown only while "Custom" is selected.
 * reset, isModified and apply move these values to and from the project's
 * PhpCSFixerOptionsConfiguration. init fills the combo by running the tool through
 * getInstalledStandards, appends "Custom" and caches the list on the selected tool configuration;
 * updateStandards schedules init on the UI thread. Listeners on the combo and the path field call
 * the validate callback, and validatePath then checks that a local custom ruleset file exists.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.DynamicBundle;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import com.jetbrains.php.tools.quality.QualityToolValidationException;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerOptionsPanel extends QualityToolsOptionsPanel {

  private static final Logger LOG = Logger.getInstance(PhpCSFixerOptionsPanel.class);

  /**
   * Created by setupUI, so they are null until the constructor has called it.
   */
  private JPanel myOptionsPanel;
  private JComboBox<String> myStandardCombo;
  private JBCheckBox myAllowRiskyRules;
  private TextFieldWithBrowseButton myCustomRulesetTextField;
  /**
   * Used to find the selected interpreter, both for the browse action and for skipping path checks
   * on remote interpreters.
   */
  private final QualityToolConfigurationComboBox myConfigurationBox;

  /**
   * @param validate Callback to validate entered data
   */
  public PhpCSFixerOptionsPanel(final Project project,
                                final QualityToolConfigurationComboBox configurationBox,
                                final Runnable validate) {
    super(project, validate, PhpCSFixerQualityToolType.INSTANCE);
    myConfigurationBox = configurationBox;

    // Must run before any listener or value is attached, because every UI field is assigned inside
    // it.
    setupUI();
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    myAllowRiskyRules.setSelected(configuration.isAllowRiskyRules());

    // Only SELECTED events act, so the deselection of the old item cannot undo the state; choosing
    // "Custom" shows the path field and disables the risky-rules checkbox.
    myStandardCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          myCustomRulesetTextField.setVisible(e.getItem().equals("Custom"));
          myAllowRiskyRules.setEnabled(!e.getItem().equals("Custom"));
        }
      }
    });
    // The combo starts with only the stored standard; the full list of installed standards is
    // loaded later by init.
    myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{configuration.getCodingStandard()}));
    myStandardCombo.setSelectedItem(configuration.getCodingStandard());
    // Visibility is set directly so that the path field matches the stored standard whether or not
    // the listener above fired during setup.
    myCustomRulesetTextField.setVisible(Objects.equals(myStandardCombo.getSelectedItem(), "Custom"));
    // The browse action is built on each click from the current configuration box and the stored
    // ruleset path; PhpInvalidSdkTypeException is rethrown unchecked.
    myCustomRulesetTextField.addActionListener(e -> {
      try {
        final ActionListener action = createBrowserAction(project, myCustomRulesetTextField.getParent(), myCustomRulesetTextField,
                                                          configurationBox, configuration.getRulesetPath());
        action.actionPerformed(e);
      }
      catch (PhpInvalidSdkTypeException ex) {
        throw new RuntimeException(ex);
      }
    });

    myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{PhpCSFixerOptionsConfiguration.getInstance(myProject).getCodingStandard()}));
    // Runs validation on every item event, including deselection, so it can run twice for a single
    // change of choice.
    myStandardCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent itemEvent) {
        validate.run();
      }
    });
    // Revalidates on each edit of the ruleset path, because validatePath depends on the text.
    myCustomRulesetTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        validate.run();
      }
    });
  }

  /**
   * If the standards cached on the tool configuration contain the stored standard, they are shown
   * first so the combo is filled before the tool is queried.
   */
  public void init() {
    final String codingStandard = PhpCSFixerOptionsConfiguration.getInstance(myProject).getCodingStandard();
    try {
      final PhpCSFixerConfiguration configuration = PhpCSFixerProjectConfiguration.getInstance(myProject).findSelectedConfiguration(myProject, false);
      if (configuration != null) {
        if (standardsMatch(codingStandard, configuration.getStandards())) {
          myStandardCombo.setModel(new DefaultComboBoxModel<>(configuration.getStandards()));
          if (!StringUtil.isEmpty(codingStandard)) {
            myStandardCombo.setSelectedItem(codingStandard);
          }
        }
        // Runs the tool process synchronously and passes the panel as the parent component for its
        // progress and errors.
        String[] installedStandards = getInstalledStandards(myProject, configuration, getOptionsPanel());
        if (installedStandards.length == 0) {
          PhpUiUtil.showBalloon(PhpBundle.message("quality.tool.can.not.retrieve.standards"), MessageType.ERROR, myStandardCombo);
          return;
        }
        // "Custom" is always appended last and saved on the configuration, so the next init can
        // show it from the cache.
        installedStandards = ArrayUtil.append(installedStandards, "Custom");
        configuration.setStandards(installedStandards);

        // The selection is read before the model is replaced. If it is absent from the new list,
        // the first entry is chosen: a previous "Foo" against ["PSR1","PSR2","Custom"] becomes
        // "PSR1". A null or empty selection counts as a match and is passed through unchanged.
        final String currentStandard = (String)myStandardCombo.getSelectedItem();
        myStandardCombo.setModel(new DefaultComboBoxModel<>(installedStandards));
        myStandardCombo.setSelectedItem(standardsMatch(currentStandard, installedStandards) ? currentStandard : installedStandards[0]);
        // Sets the inherited updated flag only after a refresh that succeeded.
        updated = true;
        PhpUiUtil.showBalloon(PhpBundle.message("quality.tool.stardards.has.been.updated"), MessageType.INFO, myStandardCombo);
      }
      else {
        // With no tool configuration selected, the combo holds only the stored standard.
        myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{codingStandard}));
      }
    }
    catch (QualityToolValidationException e) {
      // A validation failure has the same fallback as a missing configuration, plus an error
      // balloon showing the exception message.
      myStandardCombo.setModel(new DefaultComboBoxModel<>(new String[]{codingStandard}));
      PhpUiUtil.showBalloon(e.getMessage(), MessageType.ERROR, myStandardCombo);
    }
  }

  @Nullable
  @Override
  protected String validatePath() {
    if (Objects.equals(myStandardCombo.getSelectedItem(), "Custom")) {
      final PhpInterpreter interpreter = getSelectedInterpreter(myProject, myConfigurationBox);
      if (interpreter != null && interpreter.isRemote()) {
        // remote ruleset paths are not checked locally
        return null;
      }
      if (myStandardCombo.getSelectedItem().equals("Custom")) {
        final URL url = VfsUtilCore.convertToURL(VfsUtilCore.pathToUrl(myCustomRulesetTextField.getText()));
        if (url == null || VfsUtil.findFileByURL(url) == null) {
          return PhpBundle.message("config.file.doesnt.exist");
        }
      }
    }
    return null;
  }

  private void createUIComponents() {
  }

  /**
   * An empty or null current value always matches, so no selection is forced. For example, ("",
   * anything) gives true and ("PSR2", ["PSR1"]) gives false.
   */
  private static boolean standardsMatch(String current, String[] collected) {
    if (StringUtil.isEmpty(current)) {
      return true;
    }
    return Arrays.asList(collected).contains(current);
  }

  @Override
  public JPanel getOptionsPanel() {
    return myOptionsPanel;
  }

  @Override
  public void reset() {
    // Copies the stored values into the controls. On this non-editable combo, Swing ignores a
    // stored standard that is not in the current model.
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    myAllowRiskyRules.setSelected(configuration.isAllowRiskyRules());
    myStandardCombo.setSelectedItem(configuration.getCodingStandard());
    myCustomRulesetTextField.setText(configuration.getRulesetPath());
  }

  @Override
  public boolean isModified() {
    // Reports a change if any one of the three controls differs from the stored value. The combo
    // uses Objects.equals, so a null selection equals a null stored standard.
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    if (myAllowRiskyRules.isSelected() != configuration.isAllowRiskyRules()) return true;
    if (!Objects.equals(myStandardCombo.getSelectedItem(), configuration.getCodingStandard())) return true;
    if (!StringUtil.equals(myCustomRulesetTextField.getText(), configuration.getRulesetPath())) return true;
    return false;
  }

  @Override
  public void apply() {
    // All three values are stored, including the ruleset path when the standard is not "Custom".
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(myProject);
    configuration.setAllowRiskyRules(myAllowRiskyRules.isSelected());
    configuration.setCodingStandard((String)myStandardCombo.getSelectedItem());
    configuration.setRulesetPath(myCustomRulesetTextField.getText());
  }

  @NotNull
  static String[] getInstalledStandards(@Nullable Project project,
                                        @NotNull PhpCSFixerConfiguration configuration,
                                        @Nullable JComponent component) {
    // Runs "list-sets --format=json" with the configured interpreter, tool path and timeout, using
    // the default project when project is null. Stdout lines are joined without separators and
    // parsed as a JSON object whose "sets" keys are the names.
    Set<String> standards = new HashSet<>(20);
    String[] params = new String[]{"list-sets", "--format=json"};
    try {
      ProcessOutput output = QualityToolProcessCreator.getToolOutput(project != null ? project : ProjectManager.getInstance().getDefaultProject(),
              configuration.getInterpreterId(), configuration.getToolPath(), configuration.getTimeout(), PhpBundle.message("getting.installed.standards"), component, params);

      String rc = String.join("", output.getStdoutLines());
      JsonObject object = JsonParser.parseString(rc).getAsJsonObject();
      object.get("sets").getAsJsonObject().entrySet().forEach(v -> {
        // Names are normalised by dropping a leading "@" and a trailing ":risky", so "@Symfony"
        // and "@Symfony:risky" both become "Symfony" and the set keeps one copy.
        standards.add(StringUtil.trimEnd(StringUtil.trimStart(v.getKey(), "@"), ":risky"));
      });

    } catch (Exception e) {
      // Any failure is logged at debug level and swallowed, including process errors, bad JSON or
      // a missing "sets" key, and the fixed fallback below is used.
      LOG.debug("Failed getting installed standards for " + configuration.getToolPath(), e);
    }
    if (standards.isEmpty()) {
      // The fallback list is returned in the order written here; tool results are sorted in
      // natural String order.
      return new String[]{"PSR1", "PSR2", "Symfony", "DoctrineAnnotation", "PHP70Migration", "PHP71Migration"};
    }

    return standards.stream().sorted().toArray(String[]::new);
  }

  @Override
  public void updateStandards() {
    // init is deferred to the application's event queue because it changes Swing components.
    ApplicationManager.getApplication().invokeLater(() -> {
      init();
    });
  }

  /**
   * Builds a three-row grid: the checkbox with a spacer, then the label, combo and ruleset field,
   * then a vertical spacer that keeps the content at the top. Texts come from PhpBundle.
   */
  private void setupUI() {
    myOptionsPanel = new JPanel();
    myOptionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 5, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(5, 5, 0, 0), -1, -1, false, false));
    panel1.setAlignmentY(0.5f);
    myOptionsPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myAllowRiskyRules = new JBCheckBox();
    loadButtonText(myAllowRiskyRules, DynamicBundle.getBundle("messages/PhpBundle", PhpCSFixerOptionsPanel.class).getString("quality.tool.cs.fixer.allow.risky.rules"));
    panel1.add(myAllowRiskyRules, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer2 = new Spacer();
    myOptionsPanel.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOptionsPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpBundle", PhpCSFixerOptionsPanel.class).getString("quality.tool.cs.fixer.ruleset"));
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new BorderLayout(0, 0));
    panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myStandardCombo = new JComboBox<>();
    myStandardCombo.setEnabled(true);
    panel3.add(myStandardCombo, BorderLayout.CENTER);
    myCustomRulesetTextField = new TextFieldWithBrowseButton();
    panel2.add(myCustomRulesetTextField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getOptionsPanel.
    return myOptionsPanel;
  }

  /**
   * Load text for label. This method supports mnemonics
   * notation. E.g. it strips character mnemonic marker &amp; from text
   * and sets mnemonic and text to label.
   */
  private void loadLabelText(JLabel label, String text) {
    // A single '&' marks the next character as the mnemonic, "&&" gives a literal '&', only the
    // first mnemonic counts, and a trailing '&' is dropped. For example, "&Ruleset:" gives the
    // text "Ruleset:" with 'R' at index 0, and "A&&B" gives "A&B" with no mnemonic.
    final StringBuffer resultBuffer = new StringBuffer();
    int mnemonicIndex = -1;
    boolean mnemonicWasSet = false;
    //noinspection HardCodedStringLiteral
    char mnemonic = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!mnemonicWasSet && text.charAt(i) != '&') {
          mnemonicWasSet = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = resultBuffer.length();
        }
      }
      resultBuffer.append(text.charAt(i));
    }
    label.setText(resultBuffer.toString());
    if (mnemonicWasSet) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Load text for button. This method supports mnemonics
   * notation. E.g. it strips character mnemonic marker &amp; from text
   * and sets mnemonic and text to button.
   */
  private void loadButtonText(AbstractButton button, String text) {
    // Parses the text the same way as loadLabelText, but applies the result with the button's
    // setMnemonic and setDisplayedMnemonicIndex.
    final StringBuffer resultBuffer = new StringBuffer();
    int mnemonicIndex = -1;
    boolean mnemonicWasSet = false;
    // do not localize mnemonic char
    //noinspection HardCodedStringLiteral
    char mnemonic = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!mnemonicWasSet && text.charAt(i) != '&') {
          mnemonicWasSet = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = resultBuffer.length();
        }
      }
      resultBuffer.append(text.charAt(i));
    }
    button.setText(resultBuffer.toString());
    if (mnemonicWasSet) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }


}
