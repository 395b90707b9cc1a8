/*
 * Swing form for an HTTP request run configuration. resetEditorFrom copies the configuration's
 * settings into the fields, applyEditorTo copies them back, and createEditor lays the fields out
 * in a two-column grid. Server, URL and the HTTPS flag live on the configuration's Settings.
 * Method, query string, body and body format live on its nested PhpHttpRequestSettings, which both
 * methods fetch and change in place rather than replace.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Edits an HTTP request run configuration: the server and URL the request goes to (over HTTPS or not), its method, query string,
 * and body with the body's format.
 */
public class PhpHttpRequestRunConfigurationEditor extends SettingsEditor<PhpHttpRequestRunConfiguration> {
  private final Project myProject;
  private final PhpServerComboBox myServerComboBox = new PhpServerComboBox();
  private final JTextField myUrlField = new JTextField();
  private final JCheckBox myHttpsCheckBox = new JCheckBox(PhpBundle.message("php.http.request.https"));
  /**
   * Both enum combo boxes are built from the enum's values(). That is why the casts in
   * applyEditorTo hold.
   */
  private final JComboBox<PhpHttpRequestSettings.RequestMethod> myMethodComboBox =
    new JComboBox<>(PhpHttpRequestSettings.RequestMethod.values());
  private final JTextField myQueryStringField = new JTextField();
  private final JTextArea myBodyArea = new JTextArea(5, 40);
  private final JComboBox<PhpHttpRequestSettings.RequestBodyFormat> myBodyFormatComboBox =
    new JComboBox<>(PhpHttpRequestSettings.RequestBodyFormat.values());

  public PhpHttpRequestRunConfigurationEditor(@NotNull Project project) {
    myProject = project;
    // Registering the combo box with Disposer ties its lifetime to this editor, so disposing the
    // editor disposes the combo box as well.
    Disposer.register(this, myServerComboBox);
  }

  @Override
  protected void resetEditorFrom(PhpHttpRequestRunConfiguration configuration) {
    PhpHttpRequestRunConfiguration.Settings settings = configuration.getSettings();
    myServerComboBox.reset(myProject, settings.getServerName());
    myUrlField.setText(settings.getUrl());
    myHttpsCheckBox.setSelected(settings.isHTTPS());
    PhpHttpRequestSettings request = settings.getHttpRequestSettings();
    myMethodComboBox.setSelectedItem(request.getRequestMethod());
    myQueryStringField.setText(request.getQueryString());
    myBodyArea.setText(request.getRequestBody());
    myBodyFormatComboBox.setSelectedItem(request.getRequestBodyFormat());
  }

  @Override
  protected void applyEditorTo(PhpHttpRequestRunConfiguration configuration) {
    PhpHttpRequestRunConfiguration.Settings settings = configuration.getSettings();
    // The server is kept by name, the same name that resetEditorFrom hands back to the combo box.
    settings.setServerName(myServerComboBox.getSelectedServerName());
    settings.setUrl(myUrlField.getText());
    settings.setHTTPS(myHttpsCheckBox.isSelected());
    PhpHttpRequestSettings request = settings.getHttpRequestSettings();
    // The cast is unchecked by the compiler but holds, because the box only contains RequestMethod
    // values.
    request.setRequestMethod((PhpHttpRequestSettings.RequestMethod)myMethodComboBox.getSelectedItem());
    request.setQueryString(myQueryStringField.getText());
    // The body and its format are written whatever the method is, so switching from POST to GET
    // and back keeps them.
    request.setRequestBody(myBodyArea.getText());
    request.setRequestBodyFormat((PhpHttpRequestSettings.RequestBodyFormat)myBodyFormatComboBox.getSelectedItem());
  }

  @Override
  protected JComponent createEditor() {
    JPanel panel = new JPanel(new GridLayout(0, 2));
    panel.add(new JLabel(PhpBundle.message("php.http.request.server")));
    panel.add(myServerComboBox);
    panel.add(new JLabel(PhpBundle.message("php.http.request.url")));
    panel.add(myUrlField);
    // This empty label fills the left cell, so the HTTPS checkbox sits in the right column under
    // the URL field.
    panel.add(new JLabel());
    panel.add(myHttpsCheckBox);
    panel.add(new JLabel(PhpBundle.message("php.http.request.method")));
    panel.add(myMethodComboBox);
    panel.add(new JLabel(PhpBundle.message("php.http.request.query")));
    panel.add(myQueryStringField);
    panel.add(new JLabel(PhpBundle.message("php.http.request.body")));
    // The body area is added directly with no scroll pane. Its preferred size comes from the 5
    // rows and 40 columns it was built with.
    panel.add(myBodyArea);
    panel.add(new JLabel(PhpBundle.message("php.http.request.body.format")));
    panel.add(myBodyFormatComboBox);
    return panel;
  }
}
