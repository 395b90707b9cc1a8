// Stand-in for the terminal plug-in's TerminalToolWindowManager: a project's terminal tabs. A new local tab gets its shell
// command and environment from the registered local terminal customizers (a _INTELLIJ_FORCE_PREPEND_<NAME> variable is put
// in front of NAME); the host opens no terminal window, so the tab keeps them and starts no shell.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.TerminalTitle;
import com.intellij.terminal.ui.TerminalWidget;
import com.intellij.ui.content.ContentManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class TerminalToolWindowManager {
  private static final ExtensionPointName<LocalTerminalCustomizer> CUSTOMIZERS =
    ExtensionPointName.create("org.jetbrains.plugins.terminal.localTerminalCustomizer");
  private static final String PREPEND = "_INTELLIJ_FORCE_PREPEND_";
  private static final Map<Project, TerminalToolWindowManager> INSTANCES = new java.util.WeakHashMap<>();

  private final Project myProject;
  private final Set<TerminalWidget> myWidgets = new LinkedHashSet<>();

  private TerminalToolWindowManager(Project project) {
    myProject = project;
  }

  public static synchronized TerminalToolWindowManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, TerminalToolWindowManager::new);
  }

  public ToolWindow getToolWindow() {
    return ToolWindowManager.getInstance(myProject).getToolWindow("Terminal");
  }

  public Set<TerminalWidget> getTerminalWidgets() {
    return myWidgets;
  }

  /** Opens a local tab: the user's shell in the project's folder, as the customizers set it up. */
  public LocalTab createNewTab(TerminalEngine engine, String tabName, ContentManager contentManager) {
    // The engine and content manager are ignored here and no shell starts, unlike the plug-in,
    // which shows the tab in the tool window and runs the shell.
    String[] command = {System.getenv().getOrDefault("SHELL", "/bin/sh")};
    Map<String, String> envs = new HashMap<>(System.getenv());
    for (LocalTerminalCustomizer customizer : CUSTOMIZERS.getExtensionList()) {
      command = customizer.customizeCommandAndEnvironment(myProject, myProject.getBasePath(), command, envs);
    }
    for (String key : List.copyOf(envs.keySet())) {
      if (key.startsWith(PREPEND)) {
        String name = key.substring(PREPEND.length());
        envs.put(name, envs.remove(key) + envs.getOrDefault(name, ""));
      }
    }
    LocalTab tab = new LocalTab(tabName == null ? "Local" : tabName, command, envs);
    myWidgets.add(tab);
    return tab;
  }

  /** A local terminal tab: the command and environment its shell starts with. */
  public static final class LocalTab implements TerminalWidget {
    private final TerminalTitle myTitle;
    private final JComponent myComponent = new JPanel();
    public final String[] command;
    public final Map<String, String> environment;

    LocalTab(String title, String[] command, Map<String, String> environment) {
      myTitle = new TerminalTitle(title);
      this.command = command;
      this.environment = environment;
    }

    @Override
    public TerminalTitle getTerminalTitle() {
      return myTitle;
    }

    @Override
    public JComponent getComponent() {
      return myComponent;
    }
  }
}
