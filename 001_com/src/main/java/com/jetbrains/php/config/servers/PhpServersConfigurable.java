/*
 * Settings page for the project's PHP server list. It reads servers from
 * PhpProjectConfigurationFacade, edits each one through a PhpServerConfigurable, and writes the
 * list back with updateServers on apply. Renaming a server also updates the server name in PHP
 * remote debug, web app and HTTP request run configurations that used the old name. Cloning gives
 * the copy a new id and copies the shared flag kept by PhpServersWorkspaceStateComponent.
 * openSettings opens the page with an optional server preselected.
 */
package com.jetbrains.php.config.servers;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpServersConfigurable extends PhpNamedCloneableItemsListEditor<PhpServer> implements SearchableConfigurable {
  private @NonNls static final String SUBJ_DISPLAY_NAME = "server";
  private final Project myProject;

  public PhpServersConfigurable(@NotNull Project project) {
    this(project, null);
  }

  /**
   * Passes selectedServerName straight to the superclass together with the naming, creating,
   * cloning, loading, saving, per-item editor and change-handling callbacks below.
   */
  public PhpServersConfigurable(@NotNull final Project project, @Nullable String selectedServerName) {
    super(new Namer<PhpServer>() {
            @Override
            public String getName(PhpServer serverSettings) {
              return serverSettings.getName();
            }

            @Override
            public boolean canRename(PhpServer serverSettings) {
              return true;
            }

            @Override
            public void setName(PhpServer serverSettings, String newName) {
              serverSettings.setName(newName);
            }
          }, () -> new PhpServer(), new Cloner<>() {
      @Override
      public @NotNull PhpServer cloneOf(@NotNull PhpServer server) {
        return server.clone();
      }
    }, new ItemsProvider<>() {
      @Override
      public @NotNull List<PhpServer> getItems() {
        // The list is read from the facade each time the editor asks for it, so it shows the
        // project's current saved servers.
        return PhpProjectConfigurationFacade.getInstance(project).getServers();
      }
    }, new ItemsConsumer<>() {
      @Override
      public void applyItems(@NotNull List<PhpServer> items) {
        PhpProjectConfigurationFacade.getInstance(project).updateServers(items);
      }
    }, new ConfigurableFactory<>() {
      @Override
      public @NotNull UnnamedConfigurable createConfigurable(@NotNull PhpServer server) {
        return new PhpServerConfigurable(project, server);
      }
    }, new DefaultItemModelHandler<PhpServer>() {
      @Override
      public void onItemChanged(@NotNull PhpServer oldItem, @NotNull PhpServer newItem) {
        // Only a name change triggers the run configuration update. For example, renaming "local"
        // to "docker" changes each remote debug, web app or HTTP request configuration whose
        // server name is "local" to "docker". Configurations of other types, and those pointing at
        // other servers, are left as they are.
        if (!StringUtil.equals(oldItem.getName(), newItem.getName())) {
          //update debug configurations with new server name
          final RunManager runManager = RunManager.getInstance(project);
          // Iterates over a snapshot copy of the run manager's configuration list, not the live
          // list.
          final List<RunConfiguration> runConfigurations = new ArrayList<>(runManager.getAllConfigurationsList());
          String oldServerName = oldItem.getName();
          String newServerName = newItem.getName();
          // A rename to or from a null name leaves every run configuration unchanged, because the
          // comparisons below need non-null names.
          if (oldServerName != null && newServerName != null && !oldServerName.equals(newServerName)) {
            for (RunConfiguration runConfiguration : runConfigurations) {
              if (runConfiguration instanceof PhpRemoteDebugRunConfiguration) {
                final PhpRemoteDebugRunConfiguration.Settings settings = ((PhpRemoteDebugRunConfiguration)runConfiguration).getSettings();
                if (oldServerName.equals(settings.getServerName())) {
                  settings.setServerName(newServerName);
                }
              }
              else if (runConfiguration instanceof PhpWebAppRunConfiguration) {
                final PhpWebAppRunConfiguration.Settings settings = ((PhpWebAppRunConfiguration)runConfiguration).getSettings();
                if (oldServerName.equals(settings.getServerName())) {
                  settings.setServerName(newServerName);
                }
              }
              else if (runConfiguration instanceof PhpHttpRequestRunConfiguration) {
                final PhpHttpRequestRunConfiguration.Settings settings =
                  ((PhpHttpRequestRunConfiguration)runConfiguration).getSettings();
                if (oldServerName.equals(settings.getServerName())) {
                  settings.setServerName(newServerName);
                }
              }
            }
          }
        }
      }
    }, selectedServerName);
    setSubjectDisplayName("server");
    myProject = project;
  }


  @Override
  protected @NotNull PhpServer cloneItem(final PhpServer item) {
    PhpServer clone = super.cloneItem(item);

    // Without a new id, the copy would have the same identifier as its source server.
    clone.setId(PhpServer.getNextId());

    PhpServersWorkspaceStateComponent component = PhpServersWorkspaceStateComponent.getInstance(myProject);
    // The shared or workspace-local state is stored by the component, not in the server, so it is
    // copied separately from the source item.
    component.setConfigurationShared(clone, component.isConfigurationShared(item));

    return clone;
  }

  @Override
  protected @NotNull ArrayList<AnAction> createActions(boolean fromPopup) {
    final ArrayList<AnAction> result = super.createActions(fromPopup);

    // The import button is added only when the deployment plugin is enabled, because it builds
    // servers from deployment configurations.
    if (PhpDeploymentAwareUtil.isDeploymentPluginEnabled()) {
      result.add(new ImportAction());
    }
    return result;
  }

  @Override
  protected @NotNull String suggestName(PhpServer item) {
    // Keeps a non-empty existing name, such as the one on an imported server, and otherwise falls
    // back to the superclass's default name.
    if (StringUtil.isNotEmpty(item.getName())) {
      return item.getName();
    }

    return super.suggestName(item);
  }

  protected class ImportAction extends AnAction {

    public ImportAction() {
      super(PhpBundle.message("import"), 
            PhpBundle.message("import.from.deployment.configuration"),
            AllIcons.ToolbarDecorator.Import);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      PhpImportPathMappingsDialog dialog = new PhpImportPathMappingsDialog(myProject);
      dialog.show();
      // A server is added only if the dialog is confirmed and createServer returns non-null.
      // Cancelling, or getting a null result, adds nothing.
      if (dialog.isOK()) {
        PhpServer server = dialog.createServer();
        if (server != null) {
          onItemCreated(server);
        }
      }
    }
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("configurable.PhpServersConfigurable.display.name");
  }

  @Override
  public @NotNull String getId() {
    // The configurable id is the same string as the help topic.
    return getHelpTopic();
  }

  @Override
  public String getHelpTopic() {
    return "settings.php.debug.servers";
  }

  
  /**
   * Builds a new configurable each time and opens it as a settings editor, with the named server
   * preselected when one is given.
   */
  public static void openSettings(@NotNull Project project, @Nullable String selectedServerName) {
    PhpUiUtil.editConfigurable(project, new PhpServersConfigurable(project, selectedServerName));
  }
}
