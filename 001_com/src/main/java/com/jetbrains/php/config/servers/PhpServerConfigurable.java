/*
 * Settings page for one PHP server, pairing the shared server form (built with the debugger
 * selector shown) with a "shared" checkbox placed in the top-right area. The checkbox starts from
 * the project configuration facade's shared flag for this server. That value is kept in
 * myOldIsSelected, which isModified compares against and reset restores. apply pushes form values
 * into the server and then stores the checkbox state through the facade.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.ui.PhpConfigurableItem;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpServerConfigurable extends PhpConfigurableItem {
  private final PhpServerConfigurableForm myConfigurableForm;
  private final JBCheckBox mySharedCheckBox;
  private final Project myProject;
  /**
   * Last applied or initial shared flag; apply updates it, and reset copies it back into the
   * checkbox.
   */
  private boolean myOldIsSelected;
  private final PhpServer myServer;
  /**
   * Deployment server id captured at construction; it is never updated, so if the server's id is
   * changed elsewhere, isModified keeps reporting a change.
   */
  private final String myDeploymentServerId;

  public PhpServerConfigurable(@NotNull Project project, @NotNull PhpServer server) {
    myProject = project;
    myServer = server;

    myDeploymentServerId = myServer.getDeploymentServerId();
    myOldIsSelected = PhpProjectConfigurationFacade.getInstance(project).isSharedServer(server);
    myConfigurableForm = new PhpServerConfigurableForm(project, server, true);
    mySharedCheckBox = new JBCheckBox(PhpBundle.message("PhpServerConfigurable.shared"));

    mySharedCheckBox.setSelected(myOldIsSelected);
  }

  @Override
  public JComponent createComponent() {
    return myConfigurableForm.createComponent();
  }

  @Override
  protected JComponent createTopRightComponent() {
    return mySharedCheckBox;
  }

  @Override
  public boolean isModified() {
    // Any one of three differences marks the page modified: the shared checkbox, the form's
    // fields, or the server's deployment id.
    if (mySharedCheckBox.isSelected() != myOldIsSelected) {
      return true;
    }
    if (myConfigurableForm.isModified()) {
      return true;
    }
    if (!StringUtil.equals(myDeploymentServerId, myServer.getDeploymentServerId())) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    myOldIsSelected = mySharedCheckBox.isSelected();
    // The form validates here and may throw ConfigurationException, in which case the facade call
    // below is skipped.
    myConfigurableForm.apply();
    PhpProjectConfigurationFacade.getInstance(myProject).setSharedServer(myServer, mySharedCheckBox.isSelected());
  }

  @Override
  public void reset() {
    myConfigurableForm.reset();
    mySharedCheckBox.setSelected(myOldIsSelected);
  }

  @Override
  @Nls
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpServerConfigurable.display.name");
  }

  @Override
  public String getHelpTopic() {
    return null;
  }
}
