package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * Gives the path at which an interpreter finds one of the plug-in's helper scripts (bundled under {@code scripts/}).
 * This one is for a local interpreter: the script is written into the temporary folder. A remote interpreter's plug-in
 * supplies its own through {@link PhpRemoteInterpreterManager#getHelpersManager}.
 */
public class PhpSdkHelpersManager {
  private static final PhpSdkHelpersManager LOCAL = new PhpSdkHelpersManager();

  /**
   * Any data that is not RemoteSdkAdditionalData counts as local and gets the one shared LOCAL
   * instance, which holds no state.
   */
  public static @NotNull PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData data) throws ExecutionException {
    if (!(data instanceof RemoteSdkAdditionalData)) return LOCAL;
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    // Remote data never falls back to the local manager: with no remote manager available, this
    // fails with the plug-in-disabled message.
    if (manager == null) throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
    return manager.getHelpersManager(data);
  }

  public @Nullable String getHelperScript(@NotNull Project project, @NotNull String scriptName, @Nullable JComponent parent)
    throws ExecutionException, InterruptedException {
    // The default resource holder is PhpExecutionUtil, so the script is looked up among that
    // class's resources.
    return getHelperScript(project, scriptName, parent, PhpExecutionUtil.class);
  }

  /** The script bundled with the class's plug-in, written where the interpreter reads it. */
  public @Nullable String getHelperScript(@NotNull Project project, @NotNull String scriptName, @Nullable JComponent parent,
                                          @NotNull Class<?> resourceHolder) throws ExecutionException, InterruptedException {
    // The local manager does not use the project or the parent component. It returns the path of
    // the file the helper gives.
    return PhpExecutionUtil.getHelperScriptFile(scriptName, true, resourceHolder).getPath();
  }
}
