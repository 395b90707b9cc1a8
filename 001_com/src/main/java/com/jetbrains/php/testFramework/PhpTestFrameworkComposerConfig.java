/*
 * Keeps a project's PHP test framework settings in step with Composer. When a framework package is
 * reported with a version, it resolves the Composer interpreter, finds the framework's config file
 * near composer.json (or in the project directory) and, if no executable is set yet, takes one
 * from the Composer vendor tree. Once the executable is stored, it later points the settings at
 * the config file and may add a run configuration. Subclasses supply the default config file name
 * and run configuration type, and can override the updateConfigurations and getTestRoots hooks.
 * Static helpers decide, depending on a registry flag and Composer sync state, which composer.json
 * or config file may drive settings.
 */
package com.jetbrains.php.testFramework;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectCoreUtil;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkComposerConfig extends PackageComposerConfigClient {

  /**
   * Framework this client serves; used to look up settings and to match extensions in
   * getTestFrameworkComposerConfig.
   */
  private final @NotNull PhpTestFrameworkType myFrameworkType;

  public PhpTestFrameworkComposerConfig(@NotNull PhpTestFrameworkType frameworkType, @NotNull String frameworkPackage, @NotNull String relativePath) {
    super(frameworkPackage, relativePath);
    myFrameworkType = frameworkType;
  }

  @Override
  public boolean isAccept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    // Every composer.json is accepted here; whether it may change settings is decided later by
    // isEnabledForComposerConfig.
    return true;
  }

  @Override
  public void consume(@Nullable String version, @NotNull Project project, @NotNull VirtualFile config) {
    // A null or empty version returns at once, leaving settings untouched.
    if (StringUtil.isEmpty(version)) return;
    // The interpreter configured for Composer execution is looked up and passed on as is, and
    // updateSettings accepts a null interpreter.
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter =
      PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    updateSettings(project, interpreter, config);
  }

  @Override
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable VirtualFile config) {
    // The single-config path always asks for run configuration handling.
    updateSettings(project, interpreter, true, config);
  }

  /**
   * Returns the configuration it filled in, or null when it left settings alone because they were
   * disabled, already had an executable, or no executable was found.
   */
  public @Nullable PhpTestFrameworkConfiguration updateSettings(@NotNull Project project,
                                                                @Nullable PhpInterpreter interpreter,
                                                                boolean withRunConfig,
                                                                @Nullable VirtualFile composerConfig) {
    PhpTestFrameworkConfiguration configuration =
      PhpTestFrameworkSettingsManager.getInstance(project).getConfigByInterpreter(myFrameworkType, interpreter, composerConfig);
    // The lookup queries the file name index and VFS, so it runs in a read action; it comes before
    // the early returns so updateConfigurations receives it either way.
    VirtualFile configFile = ReadAction.compute(() -> findConfigurationFile(project, composerConfig));
    if (withRunConfig) {
      updateConfigurations(project, configFile, composerConfig);
    }
    // An existing configuration whose executable path is non-empty is never overwritten.
    if (!isEnabledForComposerConfig(project, composerConfig, myFrameworkType) ||
        configuration != null && !StringUtil.isEmpty(configuration.getExecutablePath())) {
      return null;
    }
    String executable = findFromComposerVendor(project, composerConfig);
    // The executable must exist on the local file system, even when the interpreter is remote.
    if (StringUtil.isEmpty(executable) || !FileUtil.exists(executable)) return null;
    PhpTestFrameworkConfiguration newConfig =
      PhpTestFrameworkSettingsManager.getInstance(project).getOrCreateByInterpreter(myFrameworkType, interpreter, composerConfig);
    // Remote interpreters keep the path as found; for local ones the separators are made
    // system-dependent, e.g. "C:/p/vendor/bin/tool" becomes "C:\p\vendor\bin\tool" on Windows.
    newConfig.setExecutablePath(interpreter != null && interpreter.isRemote() ? executable : PathUtil.toSystemDependentName(executable));
    // Run configuration updates are deferred to the application thread, so they happen after this
    // method has notified and returned.
    ApplicationManager.getApplication().invokeLater(() -> updateRunConfigurations(project, newConfig, configFile, withRunConfig));
    notify(project, newConfig);
    return newConfig;
  }

  /**
   * Hook with an empty default; called whenever withRunConfig is true, before the enable checks,
   * with a config file that may be null.
   */
  protected void updateConfigurations(@NotNull Project project,
                                      @Nullable VirtualFile configFile,
                                      @Nullable VirtualFile composerConfig) {
  }

  /**
   * With the registry flag on or no composer.json, the result rests only on project-wide Composer
   * sync being SYNCHRONIZE and sync being on for this framework; otherwise only the main
   * composer.json qualifies, whatever the sync state.
   */
  protected static boolean isEnabledForComposerConfig(@NotNull Project project,
                                                      @Nullable VirtualFile composerConfig,
                                                      @NotNull PhpTestFrameworkType frameworkType) {
    if (Registry.is("php.multiple.testframework.configs.per.interpreter") || composerConfig == null) {
      return ComposerDataService.getInstance(project).getSynchronizationState() == ComposerDataService.SynchronizationState.SYNCHRONIZE &&
             ComposerDataService.getInstance(project).isTestFrameworkSyncEnabled(frameworkType);
    }
    return composerConfig.equals(ComposerConfigManager.getInstance(project).getMainConfig());
  }

  protected static boolean isEnabledForTestFrameworkConfig(@NotNull Project project,
                                                           @Nullable VirtualFile testFrameworkConfig) {
    // With multiple configs per interpreter allowed, any config file qualifies, including null.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      return true;
    }
    if (testFrameworkConfig == null) {
      return false;
    }
    final ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    // Objects.equals makes two null results a match too, so a file owned by no composer.json
    // counts when there is no main config.
    return Objects.equals(composerConfigManager.getConfig(testFrameworkConfig), composerConfigManager.getMainConfig());
  }

  protected static boolean isControlledByComposer(@NotNull Project project, @NotNull String path, @Nullable VirtualFile composerConfig) {
    if (composerConfig == null) return false;
    final ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    // With at most one known composer.json the path is not checked at all.
    if (composerConfigManager.getAllConfigs().size() <= 1) {
      return true;
    }
    final VirtualFile file = ComposerUtils.refreshAndFindFileByPath(path);
    return file != null && Objects.equals(composerConfigManager.getConfig(file), composerConfig);
  }

  /**
   * True only when the test root belongs to this composer.json and sync is either
   * DONT_SYNCHRONIZE, or SYNCHRONIZE with no "autoload-dev" section in composer.json.
   */
  protected static boolean isDefaultTestRootAllowedByComposer(@NotNull Project project, @NotNull VirtualFile composerConfig, @NotNull String defaultTestRootPath) {
    final VirtualFile composerConfigByTestRoot = getComposerConfig(project, defaultTestRootPath);
    final ComposerDataService.SynchronizationState synchronizationState = ComposerDataService.getInstance(project).getSynchronizationState();
    return composerConfig.equals(composerConfigByTestRoot) &&
           (synchronizationState == ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE ||
            synchronizationState == ComposerDataService.SynchronizationState.SYNCHRONIZE && !ComposerConfigUtils.containsSection(composerConfig, "autoload-dev"));
  }

  protected static VirtualFile getComposerConfig(@NotNull Project project, @NotNull String path) {
    final VirtualFile file = ComposerUtils.refreshAndFindFileByPath(path);
    // A path that does not resolve to a file yields null.
    if (file == null) return null;

    final ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    return composerConfigManager.getConfig(file);
  }

  protected void updateRunConfigurations(@NotNull Project project,
                                         @NotNull PhpTestFrameworkConfiguration configuration,
                                         @Nullable VirtualFile configFile,
                                         boolean withRunConfig) {
    // Without a config file nothing is updated, not even the framework settings.
    if (configFile == null) return;
    // The settings are pointed at the config file even when no run configuration is wanted.
    updateByConfigurationFile(project, configuration, configFile);
    if (!withRunConfig) return;
    ConfigurationFactory[] factories = getConfigurationType().getConfigurationFactories();
    // Only a run configuration type with exactly one factory is handled; zero or several factories
    // skip creation.
    if (factories == null || factories.length != 1) return;
    RunManager runManager = RunManager.getInstance(project);
    // With the registry flag on, the name follows the configuration, so configs per interpreter
    // get distinct names; otherwise the config file name is used.
    String runConfigName = Registry.is("php.multiple.testframework.configs.per.interpreter") ? configuration.getPresentableName(project)
      : configFile.getName();
    RunnerAndConfigurationSettings configSettings = runManager.createConfiguration(runConfigName, factories[0]);
    PhpTestRunnerSettings runnerSettings = ((PhpTestRunConfiguration)configSettings.getConfiguration())
      .getSettings().getRunnerSettings();
    // The new run configuration runs the whole config file through the alternative configuration
    // file path.
    runnerSettings.setScope(PhpTestRunnerSettings.Scope.ConfigurationFile);
    runnerSettings.setUseAlternativeConfigurationFile(true);
    runnerSettings.setConfigurationFilePath(configFile.getPath());
    runManager.addConfiguration(configSettings);
  }

  /**
   * Searches first under composer.json's directory, excluding vendor, then falls back to the
   * guessed project directory.
   */
  protected @Nullable VirtualFile findConfigurationFile(@NotNull Project project, @Nullable VirtualFile composerConfig) {
    VirtualFile composerDir = composerConfig != null ? composerConfig.getParent() : null;
    if (composerDir != null) {
      VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, composerConfig).getVendorDir();
      if (vendorDir == null) {
        // Falls back to a "vendor" path resolved relative to composer.json when the library
        // service reports no vendor directory.
        vendorDir = VfsUtil.findRelativeFile(composerConfig, FileUtil.toCanonicalPath("vendor"));
      }
      VirtualFile configFile = findConfigurationFile(project, composerDir, composerConfig, vendorDir);
      if (configFile != null) return configFile;
    }
    VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
    // Passing null for composerConfig means the filter keeps only files that no composer.json
    // owns.
    return baseDir != null ? findConfigurationFile(project, baseDir, null, null) : null;
  }

  // Prefers a config directly in baseDir, then its ".dist" variant, then the one with the shortest path.
  private @Nullable VirtualFile findConfigurationFile(@NotNull Project project,
                                                      @NotNull VirtualFile baseDir,
                                                      @Nullable VirtualFile composerConfig,
                                                      @Nullable VirtualFile vendorDir) {
    Collection<VirtualFile> configFiles = findConfigurationFiles(project, getDefaultConfigName(), baseDir, composerConfig, vendorDir);
    VirtualFile config = ContainerUtil.find(configFiles, c -> baseDir.equals(c.getParent()));
    if (config != null) return config;
    // A ".dist" file directly in baseDir beats a non-dist config in a subdirectory, e.g.
    // "/p/x.xml.dist" wins over "/p/sub/x.xml".
    Collection<VirtualFile> distFiles = findConfigurationFiles(project, getDefaultConfigName() + ".dist", baseDir, composerConfig, vendorDir);
    VirtualFile distFile = ContainerUtil.find(distFiles, c -> baseDir.equals(c.getParent()));
    if (distFile != null) return distFile;
    if (!configFiles.isEmpty()) {
      // Shortest path wins among nested files, e.g. "/p/a/x.xml" over "/p/a/b/x.xml"; get() is
      // safe because the collection is non-empty.
      return configFiles.stream().min(Comparator.comparingInt(c -> c.getPath().length())).get();
    }
    if (!distFiles.isEmpty()) {
      return distFiles.stream().min(Comparator.comparingInt(c -> c.getPath().length())).get();
    }
    return null;
  }

  private static @NotNull Collection<VirtualFile> findConfigurationFiles(@NotNull Project project,
                                                                         @NotNull String configName,
                                                                         @NotNull VirtualFile baseDir,
                                                                         @Nullable VirtualFile composerConfig, @Nullable VirtualFile vendorDir) {
    // The scope covers baseDir and all its subdirectories.
    GlobalSearchScope scope = GlobalSearchScopesCore.directoryScope(project, baseDir, true);
    ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(configName, scope);
    // Drops project and workspace files, keeps only files owned by the same composer.json (null
    // matches null), and drops files strictly inside the vendor directory.
    return files.stream()
      .filter(f -> !ProjectCoreUtil.isProjectOrWorkspaceFile(f))
      .filter(f -> Objects.equals(composerConfigManager.getConfig(f), composerConfig))
      .filter(f -> vendorDir == null || !VfsUtilCore.isAncestor(vendorDir, f, true))
      .toList();
  }

  protected void updateByConfigurationFile(@NotNull Project project,
                                           @NotNull PhpTestFrameworkConfiguration configuration,
                                           @NotNull VirtualFile file) {
    // Marks the settings to use the config file, storing its VFS path.
    configuration.setUseConfigurationFile(true);
    configuration.setConfigurationFilePath(file.getPath());
  }

  public @NotNull Collection<String> getTestRoots(@NotNull Project project) {
    // Default has no test roots; subclasses may override.
    return Collections.emptyList();
  }

  protected abstract @NotNull String getDefaultConfigName();

  protected abstract @NotNull ConfigurationType getConfigurationType();

  protected void notify(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration newConfig) {
    // Logs under the test frameworks settings category, naming the framework by its display name.
    notify(project, newConfig.getFrameworkType().getDisplayName(), ComposerLogMessageBuilder.Settings.TEST_FRAMEWORKS);
  }

  public static @Nullable PhpTestFrameworkComposerConfig getTestFrameworkComposerConfig(PhpTestFrameworkType frameworkType) {
    // Returns the first registered client of this type for the framework, or null when none
    // matches.
    for (ComposerConfigClient extension : EP_NAME.getExtensions()) {
      PhpTestFrameworkComposerConfig config = ObjectUtils.tryCast(extension, PhpTestFrameworkComposerConfig.class);
      if (config != null && config.myFrameworkType == frameworkType) return config;
    }
    return null;
  }

  public static @NotNull Collection<PhpTestFrameworkComposerConfig> getTestExtensions() {
    // Collects every registered Composer client that is a test framework client, whatever its
    // framework.
    return ContainerUtil.filterIsInstance(ComposerConfigClient.EP_NAME.getExtensions(), PhpTestFrameworkComposerConfig.class);
  }

  @Override
  public @Nullable ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.TEST_FRAMEWORKS;
  }

  public @NotNull PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }
}
