/*
 * Lets local terminals for a project start with the PHP interpreter's directory on the search
 * path. When the persisted flag is on and the project interpreter is local with a non-empty
 * executable path, customizeCommandAndEnvironment adds an environment entry holding that directory
 * and shows a tooltip over the local terminal tab. The tooltip's link clears the flag and opens a
 * fresh tab. The same flag is edited through a checkbox configurable and stored per project by the
 * nested settings service.
 */
package com.jetbrains.php.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.terminal.ui.TerminalWidget;
import com.intellij.ui.GotItTooltip;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.File;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer;
import org.jetbrains.plugins.terminal.TerminalOptionsProvider;
import org.jetbrains.plugins.terminal.TerminalToolWindowManager;

public final class PhpLocalTerminalCustomizer extends LocalTerminalCustomizer {
  private static final Logger LOG = Logger.getInstance(PhpLocalTerminalCustomizer.class);
  @NonNls
  private static final String INTELLIJ_FORCE_PREPEND_PREFIX = "_INTELLIJ_FORCE_PREPEND_";

  @Override
  public String[] customizeCommandAndEnvironment(@NotNull Project project,
                                                 @Nullable final String workingDirectory,
                                                 final String[] command,
                                                 @NotNull final Map<String, String> envs) {
    // With the flag off, the command and environment map come back untouched, and even the
    // superclass step is skipped.
    if (!PhpTerminalSettings.getInstance(project).isInterpreterAdded()) {
      return command;
    }
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // A missing or remote interpreter also returns the command as is, bypassing the superclass
    // call.
    if (interpreter == null || interpreter.isRemote()) {
      LOG.info(String.format("Do not initialise terminal for null or remote sdk: %s", interpreter));
      return command;
    }
    // An empty command gets no PATH entry and no tooltip, but still passes through the superclass.
    if (command.length > 0) {
      String executable = interpreter.getPathToPhpExecutable();
      if (!StringUtil.isEmpty(executable)) {
        LOG.info(String.format("Running terminal in the context of %s", interpreter));
        // The value is the executable's parent directory plus the platform separator. For example,
        // /usr/bin/php on Unix gives /usr/bin: under the key _INTELLIJ_FORCE_PREPEND_PATH.
        envs.put(INTELLIJ_FORCE_PREPEND_PREFIX + "PATH", PathUtil.getParentPath(executable) + File.pathSeparator);
        // Called on each qualifying terminal start.
        showNotification(project);
      }
    }
    return super.customizeCommandAndEnvironment(project, workingDirectory, command, envs);
  }

  /**
   * Shows a tooltip explaining the PATH change, anchored to a local terminal widget. It returns
   * without showing anything if the terminal tool window or such a widget is absent.
   */
  private static void showNotification(@NotNull Project project) {
    TerminalToolWindowManager terminalToolWindowManager = TerminalToolWindowManager.getInstance(project);
    ToolWindow toolWindow = terminalToolWindowManager.getToolWindow();
    if (toolWindow == null) {
      return;
    }
    // A child of the tool window's disposable, so the tooltip is released along with the tool
    // window.
    Disposable disposable = Disposer.newDisposable(toolWindow.getDisposable(), "php.terminal.customization");
    // Writes the variable in the platform shell's own syntax for the header, text and link.
    final String variableName = SystemInfo.isWindows ? "%PATH%" : "$PATH";
    GotItTooltip customizationNotification = new GotItTooltip(
      "php.terminal.customization",
      PhpBundle.message("php.path.was.updated.text", variableName),
      disposable
    )
      .withHeader(PhpBundle.message("php.path.was.updated", variableName))
      .withLink(PhpBundle.message("php.turn.off.path.modification", variableName), () -> {
        // The link action turns the flag off, then opens a new tab so that a terminal started
        // without the PATH entry is available.
        PhpTerminalSettings terminalSettings = PhpTerminalSettings.getInstance(project);
        terminalSettings.setInterpreterAdded(false);
        terminalToolWindowManager.createNewTab(TerminalOptionsProvider.getInstance().getTerminalEngine(), null, null);
      })
      .withPosition(Balloon.Position.below);
    JComponent component = null;
    // Keeps the last widget whose default title is Local; other tabs are never used as the anchor.
    for (TerminalWidget w : terminalToolWindowManager.getTerminalWidgets()) {
      if ("Local".equals(w.getTerminalTitle().getDefaultTitle())) {
        component = w.getComponent();
      }
    }
    if (component != null) {
      customizationNotification.show(component, GotItTooltip.TOP_MIDDLE);
    }
  }

  @Override
  public @Nullable PhpInterpreterTerminalConfigurable getConfigurable(@NotNull Project project) {
    return new PhpInterpreterTerminalConfigurable(project);
  }

  /**
   * A checkbox bound to PhpTerminalSettings: reset copies the stored flag into the box, isModified
   * compares the two, and apply writes the box back.
   */
  private static class PhpInterpreterTerminalConfigurable implements UnnamedConfigurable {
    private final JCheckBox myCheckbox;
    private final PhpTerminalSettings mySettings;

    PhpInterpreterTerminalConfigurable(@NotNull Project project) {
      myCheckbox = new JCheckBox(PhpBundle.message("terminal.add.interpreter.to.path", SystemInfo.isWindows ? "%PATH%" : "$PATH"));
      mySettings = PhpTerminalSettings.getInstance(project);
    }

    @Override
    public @Nullable JComponent createComponent() {
      return myCheckbox;
    }

    @Override
    public boolean isModified() {
      return mySettings.isInterpreterAdded() != myCheckbox.isSelected();
    }

    @Override
    public void apply() throws ConfigurationException {
      mySettings.setInterpreterAdded(myCheckbox.isSelected());
    }

    @Override
    public void reset() {
      myCheckbox.setSelected(mySettings.isInterpreterAdded());
    }
  }

  /**
   * A project service persisted to php.xml with roaming disabled. The flag defaults to true, so
   * PATH customization is on until the user turns it off.
   */
  @State(name = "PhpTerminalSettingsCustomizer", storages = @Storage(value = "php.xml", roamingType = RoamingType.DISABLED))
  public static class PhpTerminalSettings implements PersistentStateComponent<PhpTerminalSettings.SettingsState> {
    public static class SettingsState {
      public boolean myIsInterpreterAdded = true;
    }
    private SettingsState myState = new SettingsState();

    public boolean isInterpreterAdded() {
      return myState.myIsInterpreterAdded;
    }

    /**
     * Private, yet callable from the enclosing customizer and its configurable because they share
     * the same top-level class.
     */
    private void setInterpreterAdded(boolean isInterpreterAdded) {
      myState.myIsInterpreterAdded = isInterpreterAdded;
    }

    @Override
    public @Nullable SettingsState getState() {
      // Returns the live state object, so whatever the setter changed is what gets saved.
      return myState;
    }

    @Override
    public void loadState(@NotNull SettingsState state) {
      myState = state;
    }

    public static @NotNull PhpTerminalSettings getInstance(@NotNull Project project) {
      return project.getService(PhpTerminalSettings.class);
    }
  }
}
