/*
 * Produces test framework configurations bound to remote PHP interpreters, along with the settings
 * form for them. createNewInstance shows the interpreter dialog and turns the chosen interpreter
 * into a configuration through createByInterpreter. When a local configuration for the same
 * framework type exists, it fills the new configuration from it, converting local paths to remote
 * ones through the interpreter's path mappings. createByInterpreter accepts only remote
 * interpreters, while accepts and createBaseForm recognize only PhpTestFrameworkBySdkConfiguration
 * instances.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBySdkConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkBySdkFactory extends PhpTestFrameworkConfigurationFactory<PhpTestFrameworkBySdkConfiguration> {

  @Nls private final String myPresentableName;

  public PhpTestFrameworkBySdkFactory(@NotNull final PhpTestFrameworkType frameworkType, @Nullable PhpTestFrameworkFormDecorator formDecorator) {
    super(frameworkType, formDecorator);
    // The display name is computed once here from the framework type and reused by
    // getPresentableName.
    myPresentableName = PhpBundle.message("0.by.remote.interpreter", getTestFrameworkType().getDisplayName());
  }

  @Override
  public @NotNull @Nls String getPresentableName() {
    return myPresentableName;
  }

  @Override
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    // Adds a type check on top of the base test, so configurations of any other class are
    // rejected.
    return super.accepts(config) && config instanceof PhpTestFrameworkBySdkConfiguration;
  }

  @Override
  public @Nullable PhpTestFrameworkConfigurableForm createBaseForm(@NotNull Project project,
                                                                   @NotNull PhpTestFrameworkConfiguration config) {
    // Other configuration classes get no form, and null is returned.
    if (config instanceof PhpTestFrameworkBySdkConfiguration) {
      return new PhpTestFrameworkBySdkConfigurableForm(project, myTestFrameworkType, (PhpTestFrameworkBySdkConfiguration)config);
    }
    return null;
  }

  @Override
  public PhpTestFrameworkBySdkConfiguration createNewInstance(@NotNull Project project,
                                                              @NotNull List<PhpTestFrameworkConfiguration> existingConfigurations) {
    String frameworkName = getTestFrameworkType().getDisplayName();
    PhpTestFrameworkBySdkDialog dialog = new PhpTestFrameworkBySdkDialog(project, frameworkName);
    // Cancelling the dialog skips everything below and returns null.
    if (dialog.showAndGet()) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(dialog.getSelectedInterpreterName());
      PhpTestFrameworkBySdkConfiguration configuration = createByInterpreter(interpreter);
      // A local or unresolved interpreter yields a null configuration, and both cases fall through
      // to return null.
      if (interpreter != null && configuration != null) {
        PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // Without a remote interpreter manager, the configuration is returned with only its
        // framework type and interpreter id set.
        if (remoteInterpreterManager != null) {
          PathMappingSettings pathMappingSettings =
            remoteInterpreterManager.createPathMappings(project, interpreter.getPhpSdkAdditionalData());
          PhpTestFrameworkConfiguration localConfig =
            PhpTestFrameworkSettingsManager.getInstance(project).getLocalConfig(myTestFrameworkType);
          if (localConfig != null) {
            // Each path from the local configuration is converted to its remote counterpart, and
            // null stays null; for example, a project file under a mapped root becomes the
            // matching path on the remote side.
            fillSettingsByDefaultValue(localConfig, configuration,
                                       localPath -> localPath == null ? null : pathMappingSettings.convertToRemote(localPath));
          }
        }
        return configuration;
      }
    }
    return null;
  }

  @Override
  public PhpTestFrameworkBySdkConfiguration createByInterpreter(@Nullable PhpInterpreter interpreter) {
    // Only remote interpreters produce a configuration; a null or local interpreter gives null,
    // which createNewInstance treats as no result.
    if (interpreter != null && interpreter.isRemote()) {
      PhpTestFrameworkBySdkConfiguration configuration = new PhpTestFrameworkBySdkConfiguration();
      configuration.setFrameworkType(myTestFrameworkType);
      configuration.setInterpreterId(interpreter.getId());
      return configuration;
    }
    return null;
  }
}
