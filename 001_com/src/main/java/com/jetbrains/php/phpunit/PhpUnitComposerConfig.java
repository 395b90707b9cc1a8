/*
 * Keeps PHPUnit test-framework settings, test root directories and run configurations in step with
 * a project's Composer setup, for the "phpunit/phpunit" package with its "autoload.php" loader.
 * The four-argument updateSettings reads existing settings, finds the PHPUnit configuration file
 * under a read action and can queue a background refresh of test directories. When the framework
 * is enabled for the Composer config and no loader path is set yet, it records the vendor
 * autoloader. For the custom-loader method it then checks the configuration file off the UI thread
 * and adds a run configuration on the UI thread. Both background tasks use the shared Composer
 * executor and are cancelled when ComposerDataService is disposed.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PathUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitComposerConfig extends PhpTestFrameworkComposerConfig {
  @NonNls private static final String PACKAGE = "phpunit/phpunit";
  @NonNls private static final String RELATIVE_PATH = "autoload.php";

  public PhpUnitComposerConfig() {
    super(PhpUnitFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }

  @Override
  public void updateSettings(final @NotNull Project project,
                             final @Nullable PhpInterpreter interpreter,
                             final @Nullable VirtualFile config) {
    // Delegates with withRunConfig set to true, so a run configuration may be created and the
    // directory refresh is queued.
    updateSettings(project, interpreter, true, config);
  }

  @Override
  public PhpTestFrameworkConfiguration updateSettings(final @NotNull Project project,
                                                      final @Nullable PhpInterpreter interpreter,
                                                      final boolean withRunConfig,
                                                      final @Nullable VirtualFile composerConfig) {

    // May be null when no settings exist for this interpreter and Composer config; the null case
    // counts as "no loader path yet" below.
    PhpUnitSettings settings = PhpUnitSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter, composerConfig);
    final VirtualFile configFile = ReadAction.compute(() -> findConfigurationFile(project, composerConfig));
    if (withRunConfig) {
      updateConfigurations(project, configFile, composerConfig);
    }

    // Only acts when the framework is enabled for this Composer config and the user has not
    // already set a loader path, so an existing path is never overwritten.
    if (isEnabledForComposerConfig(project, composerConfig, PhpUnitFrameworkType.getInstance()) &&
        (settings == null || StringUtil.isEmpty(settings.getCustomLoaderPath()))) {
      String autoloader = findFromComposerVendor(project, composerConfig);
      // With no autoloader in the vendor directory nothing is created and null is returned, even
      // when settings were found above.
      if (StringUtil.isEmpty(autoloader)) {
        return null;
      }
      final PhpUnitSettings newSettings = PhpUnitSettingsManager.getInstance(project).getOrCreateByInterpreter(interpreter, composerConfig);
      // A remote interpreter keeps the path exactly as Composer gave it, because it is resolved on
      // the remote side; a local one gets platform separators, e.g. backslashes on Windows.
      newSettings.setCustomLoaderPath(interpreter != null && interpreter.isRemote() ? autoloader : PathUtil.toSystemDependentName(
        autoloader));
      if (newSettings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        // Loading the PSI file needs a read lock, so the check runs as a non-blocking read in the
        // background and only its boolean result reaches the UI thread.
        ReadAction
          .nonBlocking(() -> {
            PsiFile psiFile = configFile != null ? PsiManager.getInstance(project).findFile(configFile) : null;
            return psiFile != null && PhpUnitUtil.isPhpUnitConfigurationFile(psiFile);
          })
          .expireWith(ComposerDataService.getInstance(project))
          .finishOnUiThread(ModalityState.nonModal(), isPhpUnitConfigurationFile -> {
            if (isPhpUnitConfigurationFile) {
              updateRunConfigurations(project, newSettings, configFile, withRunConfig);
            }
          })
          .submit(ComposerUtils.COMPOSER_CONFIG_EXECUTOR);

        // Runs at once after the task is queued, so the notification may appear before the run
        // configuration is added.
        notify(project, newSettings);
      }
      // The settings are returned even when the load method is not CUSTOM_LOADER; in that case no
      // run configuration work is queued.
      return newSettings;
    }
    return null;
  }

  @Override
  protected void updateRunConfigurations(@NotNull Project project,
                                         @NotNull PhpTestFrameworkConfiguration configuration,
                                         @Nullable VirtualFile configFile,
                                         boolean withRunConfig) {
    // Without a configuration file there is nothing to read the settings from or to point a run
    // configuration at.
    if (configFile == null) {
      return;
    }
    updateByConfigurationFile(project, configuration, configFile);
    if (withRunConfig) {
      final ConfigurationFactory[] factories = getConfigurationType().getConfigurationFactories();
      // A run configuration is created only when the type has exactly one factory, so the choice
      // of factory is never ambiguous.
      if (factories != null && factories.length == 1) {
        RunManager runManager = RunManager.getInstance(project);
        // With the per-interpreter registry flag on, each interpreter can have its own
        // configuration, so the settings' presentable name is used; otherwise the file name, e.g.
        // "phpunit.xml", is used.
        String runConfigName = Registry.is("php.multiple.testframework.configs.per.interpreter")
                               ? configuration.getPresentableName(project)
                               : configFile.getName();
        final RunnerAndConfigurationSettings settings = runManager.createConfiguration(runConfigName, factories[0]);
        final PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration)settings.getConfiguration();
        final PhpUnitTestRunnerSettings testRunnerSettings = runConfiguration.getSettings().getTestRunnerSettings();
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
          // Under the per-interpreter flag the exact configuration file is set explicitly, since
          // several configurations may point at different files.
          testRunnerSettings.setUseAlternativeConfigurationFile(true);
          testRunnerSettings.setConfigurationFilePath(configFile.getPath());
        }
        runManager.addConfiguration(settings);
      }
    }
  }

  @Override
  protected @NotNull String getDefaultConfigName() {
    return "phpunit.xml";
  }

  @Override
  protected @NotNull ConfigurationType getConfigurationType() {
    return PhpUnitLocalRunConfigurationType.getInstance();
  }

  @Override
  protected void updateConfigurations(final @NotNull Project project,
                                      final @Nullable VirtualFile configFile,
                                      final @Nullable VirtualFile composerConfig) {
    // Directory lists are computed under a read lock in the background; the directories manager is
    // only updated on the UI thread.
    ReadAction.nonBlocking(() -> getUpdatedDirectories(project, configFile, composerConfig))
      .expireWith(ComposerDataService.getInstance(project))
      .finishOnUiThread(ModalityState.nonModal(), dirs -> {
        // Null means no base directory could be found, and then the stored directories are left
        // unchanged.
        if (dirs != null) {
          PhpUnitDirectoriesManager.getInstance(project).updateDirectories(dirs);
        }
      })
      .submit(ComposerUtils.COMPOSER_CONFIG_EXECUTOR);
  }

  @Nullable
  @RequiresReadLock
  private static List<String> getUpdatedDirectories(final @NotNull Project project,
                                                    final @Nullable VirtualFile configFile,
                                                    final @Nullable VirtualFile composerConfig) {
    ThreadingAssertions.softAssertReadAccess();
    // The directory holding composer.json is the base; without a Composer config the guessed
    // project directory is used instead.
    VirtualFile composerDir = composerConfig != null ? composerConfig.getParent() : null;
    VirtualFile baseDir = composerDir != null ? composerDir : ProjectUtil.guessProjectDir(project);
    if (baseDir == null) return null;

    List<String> oldDirs = PhpUnitDirectoriesManager.getInstance(project).getExistedDirectories();
    List<String> defaultDirs = Collections.singletonList(baseDir.getPath() + "/tests");
    if (composerConfig != null) {
      // Drops stored directories that belong to this same Composer config, so they are replaced
      // and not duplicated; directories from other Composer configs are kept.
      oldDirs = ContainerUtil.filter(oldDirs, c -> !composerConfig.equals(getComposerConfig(project, c)));
      defaultDirs = ContainerUtil.filter(defaultDirs, dir -> isDefaultTestRootAllowedByComposer(project, composerConfig, dir));
    }

    List<String> dirsFromConfig =
      configFile != null ? PhpUnitInfoComponent.getPhpUnitDirectories(project, configFile.getPath()) : Collections.emptyList();

    // For a config file with the framework enabled, only directories controlled by this Composer
    // config are kept.
    if (isEnabledForTestFrameworkConfig(project, configFile)) {
      dirsFromConfig = ContainerUtil.filter(dirsFromConfig, d -> isControlledByComposer(project, d, composerConfig));
    }
    // The "<base>/tests" default is used only when the configuration file yields no directories,
    // e.g. "/app/composer.json" gives "/app/tests".
    List<String> newDirs = !dirsFromConfig.isEmpty() ? dirsFromConfig : defaultDirs;

    // The result holds the kept old directories first, then the new ones.
    return ContainerUtil.concat(oldDirs, newDirs);
  }

  @Override
  public @NotNull Collection<String> getTestRoots(@NotNull Project project) {
    return PhpUnitDirectoriesManager.getInstance(project).getDirectories();
  }
}
