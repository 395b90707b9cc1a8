/*
 * A settings page for one PHP interpreter. init() chooses the editor: the remote plugin's editor
 * for remote interpreters, a Herd-specific component for the main Laravel Herd interpreter, or the
 * local component otherwise. It then wraps that editor in a panel that scrolls only vertically.
 * isModified, apply, reset and disposal are all passed on to that editor, together with the
 * interpreter's current name and additional data. The description text depends on whether the
 * interpreter belongs to Laravel Herd.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.herd.PhpHerdInterpretersManager;
import com.jetbrains.php.config.interpreters.herd.PhpHerdMainLocalInterpreterComponent;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpConfigurableItem;
import com.jetbrains.php.ui.PhpConfigurableWithDescription;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterConfigurable extends PhpConfigurableItem implements PhpConfigurableWithDescription {
  private static final Logger LOG = Logger.getInstance(PhpInterpreterConfigurable.class);

  private JPanel myMainPanel;
  private PhpInterpreterComponent myInterpreterComponent;
  @NotNull private final PhpInterpreter myInterpreter;

  public PhpInterpreterConfigurable(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    myInterpreter = interpreter;
    init(project);
  }

  private void init(@NotNull Project project) {
    String interpreterName = myInterpreter.getName();
    PhpSdkAdditionalData additionalData = myInterpreter.getPhpSdkAdditionalData();
    // Remote is checked first, so a remote interpreter never gets the Herd or local component,
    // whatever the Herd checks would return.
    if (myInterpreter.isRemote()) {
      PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      // Without the remote interpreter plugin there is no editor to create, so a warning is logged
      // and the method returns before the panel is built; createComponent then returns null.
      if (remoteInterpreterManager == null) {
        LOG.warn(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
        return;
      }
      myInterpreterComponent =
        remoteInterpreterManager.createRemoteInterpreterEditor(project, interpreterName, additionalData);
    }
    else if (PhpHerdInterpretersManager.getInstance().isMainLaravelHerdInterpreter(myInterpreter)) {
      myInterpreterComponent = new PhpHerdMainLocalInterpreterComponent(project, additionalData, interpreterName);
    }
    else {
      myInterpreterComponent = new PhpLocalInterpreterComponent(project, additionalData, interpreterName);
    }

    myMainPanel = new JPanel(new BorderLayout());
    myMainPanel.setBorder(JBUI.Borders.empty(0, 5, 5, 5));
    JPanel mainPanel = myInterpreterComponent.getMainPanel();
    // Horizontal scrolling is turned off, so the editor must fit the page width, while tall
    // editors scroll vertically.
    JScrollPane component = ScrollPaneFactory.createScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    component.setBorder(JBUI.Borders.empty());
    myMainPanel.add(component, BorderLayout.CENTER);
  }

  /**
   * Shows the editor's project-level combo box in the page's top-right corner.
   */
  protected JComponent createTopRightComponent() {
    return myInterpreterComponent.getProjectLevelComboBox();
  }

  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // The editor compares its fields against the interpreter's stored name, additional data and
    // the interpreter itself.
    if (myInterpreterComponent.isModified(myInterpreter.getName(), myInterpreter.getPhpSdkAdditionalData(), myInterpreter)) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    try {
      myInterpreterComponent.apply(myInterpreter);
    }
    catch (RemoteSdkException | IllegalStateException e) {
      throw new ConfigurationException(PhpBundle.message("cant.save.interpreter", getInterpreterName(), e.getMessage()));
    }
  }

  @Override
  public void reset() {
    // Loads the stored name and data back into the editor, discarding any unsaved edits.
    myInterpreterComponent.reset(myInterpreter.getName(), myInterpreter.getPhpSdkAdditionalData(), myInterpreter);
  }

  public void disposeUIResources() {
    myInterpreterComponent.disposeUIResources();
  }

  public @Nls String getDisplayName() {
    return PhpBundle.message("interpreter");
  }

  @Override
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  public PhpInfo getLastLoadedPhpInfo() {
    return myInterpreterComponent.getLastLoadedPhpInfo();
  }

  public @NotNull String getInterpreterName() {
    return myInterpreter.getName();
  }

  @Override
  public @Nullable @Nls String getDescription() {
    PhpHerdInterpretersManager herdInterpretersManager = PhpHerdInterpretersManager.getInstance();
    // The main Herd check comes first, so its more specific text is used whenever both checks
    // would match.
    if (herdInterpretersManager.isMainLaravelHerdInterpreter(myInterpreter)) {
      return PhpBundle.message("php.interpreter.configurable.description.main.laravel.herd");
    }
    if (herdInterpretersManager.isLaravelHerdInterpreter(myInterpreter)) {
      return PhpBundle.message("php.interpreter.configurable.description.laravel.herd");
    }
    // Interpreters that do not belong to Herd get no description.
    return null;
  }
}
