// Stand-in for the platform's CreateFromTemplateDialog: asks for the values of a file template's variables that are
// not given already (a text field each), then makes the file from the template in the folder.
package com.intellij.ide.fileTemplates.ui;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.AttributesDefaults;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateFromTemplateDialog extends DialogWrapper {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{?([A-Za-z_][A-Za-z0-9_]*)\\}?");

  private final Project myProject;
  private final PsiDirectory myDirectory;
  private final FileTemplate myTemplate;
  private final AttributesDefaults myAttributesDefaults;
  private final Properties myDefaultProperties;
  private final Map<String, JTextField> myFields = new LinkedHashMap<>();
  private final JPanel myPanel;

  public CreateFromTemplateDialog(Project project, PsiDirectory directory, FileTemplate template, AttributesDefaults attributesDefaults,
                                  Properties defaultProperties) {
    super(project, true);
    myProject = project;
    myDirectory = directory;
    myTemplate = template;
    myAttributesDefaults = attributesDefaults;
    myDefaultProperties = defaultProperties;
    Properties known = FileTemplateManager.getInstance(project).getDefaultProperties();
    Matcher matcher = VARIABLE.matcher(template.getText());
    while (matcher.find()) {
      String name = matcher.group(1);
      if (!defaultProperties.containsKey(name) && !known.containsKey(name)) myFields.putIfAbsent(name, new JTextField(20));
    }
    myPanel = new JPanel(new GridLayout(0, 2));
    myFields.forEach((name, field) -> {
      myPanel.add(new JLabel(name));
      myPanel.add(field);
    });
    init();
  }

  /** The panel of the variables' fields. */
  public JComponent getContentPanel() {
    return myPanel;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  /** The given values and the entered ones, by variable name. */
  public Properties getEnteredProperties() {
    Properties properties = new Properties();
    properties.putAll(myDefaultProperties);
    myFields.forEach((name, field) -> properties.setProperty(name, field.getText()));
    return properties;
  }

  /** Makes the file from the template with the entered values, and closes the dialog. */
  @Override
  protected void doOKAction() {
    try {
      // The name is always the defaults' name plus the extension; the platform's dialog asks for
      // it unless the name is fixed.
      String name = myAttributesDefaults.getDefaultFileName() + "." + myTemplate.getExtension();
      String text = myTemplate.getText(getEnteredProperties());
      myDirectory.add(PsiFileFactory.getInstance(myProject).createFileFromText(name, com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(name), text));
    }
    catch (IOException e) {
      setErrorText(e.getMessage());
      return;
    }
    super.doOKAction();
  }
}
