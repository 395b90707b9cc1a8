/*
 * Builds its panel once, on the first createComponent call, and then fills it from the stored
 * state; isModified, apply and reset do nothing until that panel exists. The selected
 * configuration id moves between the combo box and the tool's project configuration. The options
 * panel keeps its own options and calls back into the path check whenever it needs the label
 * refreshed.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;

/**
 * A quality tool's settings page: which of the tool's configurations the project uses (a combo box of them) and the
 * tool's options; the options panel's path check shows below them.
 */
public abstract class QualityToolProjectConfigurableForm implements SearchableConfigurable {
  protected final Project myProject;
  private JPanel myPanel;
  private QualityToolConfigurationComboBox<?> myConfigurationBox;
  private QualityToolsOptionsPanel myOptionsPanel;
  private JLabel myValidationLabel;

  protected QualityToolProjectConfigurableForm(@NotNull Project project) {
    myProject = project;
  }

  /**
   * The validate callback passed in is this form's validatePath, which the panel runs to update
   * the label at the bottom.
   */
  protected abstract QualityToolsOptionsPanel getQualityToolOptionPanel(QualityToolConfigurationComboBox configurationBox,
                                                                        Runnable validate);

  protected abstract @NotNull QualityToolType<?> getQualityToolType();

  @Override
  public String getDisplayName() {
    return getQualityToolType().getDisplayName();
  }

  @Override
  public String getHelpTopic() {
    return getQualityToolType().getHelpTopic();
  }

  @Override
  public JComponent createComponent() {
    if (myPanel == null) {
      // The label is created before the options panel because the panel gets validatePath, which
      // writes into that label.
      myConfigurationBox = new QualityToolConfigurationComboBox<>(myProject, getQualityToolType());
      myValidationLabel = new JLabel();
      myOptionsPanel = getQualityToolOptionPanel(myConfigurationBox, this::validatePath);
      myPanel = new JPanel(new BorderLayout());
      myPanel.add(myConfigurationBox, BorderLayout.NORTH);
      myPanel.add(myOptionsPanel.getOptionsPanel(), BorderLayout.CENTER);
      myPanel.add(myValidationLabel, BorderLayout.SOUTH);
      // reset runs only after myPanel is set, since reset returns early while myPanel is null.
      reset();
    }
    return myPanel;
  }

  private void validatePath() {
    String error = myOptionsPanel.validatePath();
    // A null error becomes an empty string, so a valid path clears the label; the colour stays red
    // either way.
    myValidationLabel.setText(StringUtil.notNullize(error));
    myValidationLabel.setForeground(Color.RED);
  }

  @Override
  public boolean isModified() {
    if (myPanel == null) return false;
    String selected = getQualityToolType().getProjectConfiguration(myProject).getSelectedConfigurationId();
    // StringUtil.equals treats two nulls as equal, so having no stored id and no selection counts
    // as unchanged.
    return !StringUtil.equals(selected, myConfigurationBox.getSelectedItemId()) || myOptionsPanel.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myPanel == null) return;
    String selectedId = myConfigurationBox.getSelectedItemId();
    // With nothing selected, the stored id is kept as it was, so apply never clears the project's
    // choice.
    if (selectedId != null) getQualityToolType().getProjectConfiguration(myProject).setSelectedConfigurationId(selectedId);
    myOptionsPanel.apply();
  }

  @Override
  public void reset() {
    if (myPanel == null) return;
    myConfigurationBox.reset(myProject, getQualityToolType().getProjectConfiguration(myProject).getSelectedConfigurationId());
    myOptionsPanel.reset();
    // The path check runs again so the label matches the values just reset.
    validatePath();
  }
}
