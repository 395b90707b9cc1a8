/*
 * Merges two persisted stores of PHP test-framework configurations into one view: a per-project
 * store and an application-wide store. Each write is routed to one store by the configuration's
 * project-level flag. For a real (non-default) project, the constructor listens to both stores and
 * reconciles them at once and after every update. Reconciling moves entries that sit in the wrong
 * store. When the project store holds an application-level entry whose id clashes with a differing
 * application entry, it keeps a project-scoped copy and raises a warning that names the clashing
 * entries. Default, local and remote lookups narrow candidates to those governed by the Composer
 * config of a file, falling back to the main Composer config. PHPUnit settings live in their own
 * manager and are merged in only by the methods that get or set all configurations.
 */
package com.jetbrains.php.testFramework;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.NullableFunction;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.phpunit.PhpUnitFrameworkType;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Facade used through getInstance; without a project store it works with the application store
 * alone, and every project-specific query returns null.
 */
public class PhpTestFrameworkSettingsManager implements Disposable {
  /**
   * Null when there is no project or the project is the default one; every method checks it before
   * touching project-level storage.
   */
  private final PhpTestFrameworkProjectSettingsManager myProjectManager;
  private final PhpTestFrameworkApplicationSettingsManager myApplicationManager;

  /**
   * The project given to the constructor, possibly null; used for Composer config lookups,
   * interpreter path mapping and filling new settings.
   */
  private @Nullable Project myProject;

  public static PhpTestFrameworkSettingsManager getInstance(@Nullable Project project) {
    // A null project is served by the default project's instance, which has no project store and
    // so reads and writes only application-level settings.
    Project targetProject = project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    return targetProject.getService(PhpTestFrameworkSettingsManager.class);
  }

  public PhpTestFrameworkSettingsManager(@Nullable Project project) {
    myProject = project;
    myApplicationManager = PhpTestFrameworkApplicationSettingsManager.getInstance();

    // The default project gets no project store, so no listeners are registered and nothing is
    // reconciled.
    if (project == null || project.isDefault()) {
      myProjectManager = null;
    }
    else {
      myProjectManager = PhpTestFrameworkProjectSettingsManager.getInstance(project);
      // One listener serves both stores: a change in either re-runs reconciliation for every
      // framework of this project.
      PhpTestFrameworkStateListener listener = new PhpTestFrameworkStateListener() {
        @Override
        public void onSettingsUpdate() {
          resolvePossibleCollisions(project);
        }
      };
      // This manager is passed as the Disposable owner of the listener, which is why the class
      // implements Disposable.
      myProjectManager.addListener(this, listener);
      myApplicationManager.addListener(this, listener);

      // Reconciles once right away, so state loaded from both stores is consistent before the
      // first lookup.
      resolvePossibleCollisions(project);
    }
  }

  /**
   * Resolves conflicts between project-level and application-level configurations for every known framework.
   */
  private void resolvePossibleCollisions(@NotNull Project project) {
    // Without a project store there is nothing to reconcile against.
    if (myProjectManager == null) return;

    // Uses the union of framework types from both stores, plus those of the old config holders, so
    // misplaced entries of any type are found.
    for (var frameworkType : getFrameworks()) {
      resolvePossibleCollisions(project, frameworkType);
    }
  }

  /**
   * Public hook for interpreter changes; it reconciles with the project held by the project store
   * and does nothing when there is none.
   */
  public void onInterpretersUpdate() {
    if (myProjectManager == null) return;

    resolvePossibleCollisions(myProjectManager.myProject);
  }

  public @NotNull @Unmodifiable Set<PhpTestFrameworkType> getFrameworks() {
    // With no project store only the application store's frameworks are known.
    if (myProjectManager == null) return myApplicationManager.getFrameworks();

    return ContainerUtil.union(myProjectManager.getFrameworks(), myApplicationManager.getFrameworks());
  }

  /**
   * Reconciles one framework type in place. Both stores are rewritten only when the project store
   * holds an application-level entry, or the application store holds a project-level entry. A
   * warning is shown only when a project-scoped copy was made for a clashing id.
   */
  private void resolvePossibleCollisions(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType) {
    if (myProjectManager == null) return;

    // Misplaced entries are application-level ones found in the project store.
    boolean hasApplicationLevel = myProjectManager.getConfigurations(frameworkType).stream()
      .anyMatch(configuration -> !configuration.isProjectLevel());
    if (!hasApplicationLevel) {
      // Reverse case: project-level entries kept in the application store. Re-splitting the
      // combined list through setConfigurations moves them, and no id comparison is needed because
      // the project store holds nothing to clash with.
      boolean hasProjectLevel = myApplicationManager.getConfigurations(frameworkType).stream()
        .anyMatch(PhpTestFrameworkConfiguration::isProjectLevel);

      if (hasProjectLevel) {
        setConfigurations(frameworkType, getConfigurations(frameworkType));
      }

      return;
    }

    // Presentable names of the clashing application entries, collected for the warning.
    List<String> newConfigurations = new SmartList<>();
    List<PhpTestFrameworkConfiguration> projectLevel = new ArrayList<>();
    List<PhpTestFrameworkConfiguration> applicationLevel = new ArrayList<>();

    // Starts from the application store's own entries, split by flag, so its project-level entries
    // end up in the project store.
    for (PhpTestFrameworkConfiguration configuration: myApplicationManager.getConfigurations(frameworkType)) {
      if (configuration.isProjectLevel()) projectLevel.add(configuration);
      else applicationLevel.add(configuration);
    }

    // Example: the project store holds application-level config X with id "i1". If the application
    // store already has "i1" and it equals X, X is not carried over. If it differs, a
    // project-scoped copy of X goes to the project store and the existing entry's name is
    // reported. If no "i1" exists, X moves to the application store.
    for (PhpTestFrameworkConfiguration config : myProjectManager.getConfigurations(frameworkType)) {
      if (!config.isProjectLevel()) {
        PhpTestFrameworkConfiguration existing = myApplicationManager.getConfigById(frameworkType, config.getId(project));
        if (existing != null) {
          if (!existing.equals(config)) {
            PhpTestFrameworkConfiguration copy = config.copyWithSettingsSource(project);
            // When no copy can be made, the project store's entry is not carried over and its name
            // is not reported.
            if (copy != null) {
              newConfigurations.add(existing.getPresentableName(project));
              projectLevel.add(copy);
            }
          }

          continue;
        }

        applicationLevel.add(config);
      }
      else {
        projectLevel.add(config);
      }
    }

    // Both stores are overwritten with the rebuilt lists; an empty list clears that framework's
    // key in the store.
    myApplicationManager.setConfigurations(frameworkType, applicationLevel);
    myProjectManager.setConfigurations(frameworkType, projectLevel);
    if (!newConfigurations.isEmpty()) showWarning(project, frameworkType, newConfigurations);
  }

  /**
   * Builds an HTML body of a localized heading followed by each name in quotes and bold on its own
   * line, then posts it as a warning notification to the project.
   */
  private static void showWarning(@NotNull Project project,
                                  @NotNull PhpTestFrameworkType frameworkType,
                                  @NotNull List<@NlsSafe String> newSettings) {
    String toolName = frameworkType.getDisplayName();

    HtmlBuilder builder = new HtmlBuilder()
      .append(PhpBundle.message("php.test.framework.interpreter.conflict", toolName));
    for (@NlsSafe String name : newSettings) {
      builder.append(HtmlChunk.br()).append(HtmlChunk.text("'" + name + "'").bold());
    }

    String title = PhpBundle.message("php.test.framework.interpreter.conflict.title", toolName);
    PhpUnitUtil.NOTIFICATION_GROUP.createNotification(title, builder.toString(), NotificationType.WARNING)
      .notify(project);
  }

  /**
   * Returns a new list with project-store entries first, then application-store entries; a missing
   * project store contributes nothing.
   */
  public List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
    List<PhpTestFrameworkConfiguration> result = new ArrayList<>();
    if (myProjectManager != null) result.addAll(myProjectManager.getConfigurations(frameworkType));
    result.addAll(myApplicationManager.getConfigurations(frameworkType));

    return result;
  }

  /**
   * Adds to the store matching the configuration's level, or always to the application store when
   * there is no project store. The store's addIfAbsent decides whether the given object or an
   * existing one is returned.
   */
  public @NotNull PhpTestFrameworkConfiguration addSettingsIfAbsent(@NotNull PhpTestFrameworkType frameworkType,
                                                                    @NotNull PhpTestFrameworkConfiguration config,
                                                                    @Nullable String interpreterId,
                                                                    @Nullable VirtualFile locationContext) {
    if (myProjectManager == null) {
      return myApplicationManager.addIfAbsent(frameworkType, config, interpreterId, locationContext);
    }

    if (config.isProjectLevel()) {
      return myProjectManager.addIfAbsent(frameworkType, config, interpreterId, locationContext);
    }

    return myApplicationManager.addIfAbsent(frameworkType, config, interpreterId, locationContext);
  }

  /**
   * Replaces all configurations of one type in both stores. Example: [A project-level, B
   * application-level] leaves the project store with [A] and the application store with [B]. An
   * input without project-level entries therefore clears that type from the project store.
   */
  public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
    if (myProjectManager == null) {
      myApplicationManager.setConfigurations(frameworkType, configurations);
      return;
    }

    List<PhpTestFrameworkConfiguration> applicationLevel = new ArrayList<>();
    List<PhpTestFrameworkConfiguration> projectLevel = new ArrayList<>();

    for (PhpTestFrameworkConfiguration config : configurations) {
      if (config.isProjectLevel()) projectLevel.add(config);
      else applicationLevel.add(config);
    }

    myApplicationManager.setConfigurations(frameworkType, applicationLevel);
    myProjectManager.setConfigurations(frameworkType, projectLevel);
  }

  /**
   * Collects the configurations of all frameworks, including PHPUnit settings.
   */
  @NotNull
  public List<PhpTestFrameworkConfiguration> getAllConfigurations() {
    // Gathers every framework's configurations through getConfigurations, so project entries come
    // before application entries within each type.
    List<PhpTestFrameworkConfiguration> result = new ArrayList<>();
    for (PhpTestFrameworkType frameworkType : getFrameworks()) {
      result.addAll(getConfigurations(frameworkType));
    }

    // PHPUnit settings are appended last, from the manager of the project behind the project
    // store, or with a null project when there is none.
    Project project = myProjectManager != null ? myProjectManager.myProject : null;
    result.addAll(PhpUnitSettingsManager.getInstance(project).getAllSettings());
    return result;
  }

  /**
   * Distributes the given configurations by framework type, PHPUnit settings go to the PHPUnit settings manager.
   */
  public void setAllConfigurations(@NotNull List<PhpTestFrameworkConfiguration> configurations) {
    // Every known framework starts with an empty list, so a type missing from the input gets
    // cleared rather than left unchanged.
    Map<PhpTestFrameworkType, List<PhpTestFrameworkConfiguration>> configurationByKey = new HashMap<>();
    for (PhpTestFrameworkType frameworkType : getFrameworks()) {
      configurationByKey.put(frameworkType, new SmartList<>());
    }

    List<PhpUnitSettings> phpUnitConfig = new ArrayList<>();
    for (PhpTestFrameworkConfiguration config: configurations) {
      // PHPUnit settings bypass the framework stores and are handed to the PHPUnit settings
      // manager as one list.
      if (config instanceof PhpUnitSettings settings) {
        phpUnitConfig.add(settings);
        continue;
      }

      PhpTestFrameworkType type = config.getFrameworkType();
      // A type not yet known to either store gets its own bucket, so new frameworks can be stored
      // here.
      if (!configurationByKey.containsKey(type)) configurationByKey.put(type, new SmartList<>());
      configurationByKey.get(type).add(config);
    }

    Project project = myProjectManager != null ? myProjectManager.myProject : null;
    PhpUnitSettingsManager.getInstance(project).setSettings(phpUnitConfig);
    for (Map.Entry<PhpTestFrameworkType, List<PhpTestFrameworkConfiguration>> entry : configurationByKey.entrySet()) {
      // Each type goes through setConfigurations, which splits entries between the two stores by
      // level.
      setConfigurations(entry.getKey(), entry.getValue());
    }
  }

  /**
   * @deprecated
   * @see PhpTestFrameworkSettingsManager#getLocalConfig(PhpTestFrameworkType, VirtualFile)
   * */
  @Deprecated
  public @Nullable PhpTestFrameworkConfiguration getLocalConfig(@NotNull PhpTestFrameworkType frameworkType) {
    // Scans only the project store, with no Composer filtering, and returns its first local entry.
    if (myProjectManager == null) return null;

    return findLocalConfiguration(myProjectManager.getConfigurations(frameworkType));
  }

  public @Nullable PhpTestFrameworkConfiguration getLocalConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                @Nullable VirtualFile locationContext) {
    // Project-store entries only, narrowed by the Composer config that governs locationContext
    // before the first local entry is taken.
    if (myProjectManager == null) return null;

    return myProjectManager.getLocalConfig(frameworkType, locationContext);
  }

  public @Nullable PhpTestFrameworkConfiguration getRemoteConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                 @Nullable VirtualFile locationContext) {
    if (myProjectManager == null) return null;

    return myProjectManager.getRemoteConfig(frameworkType, locationContext);
  }

  public @Nullable PhpTestFrameworkConfiguration getDefaultLocalConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                       @Nullable VirtualFile locationContext) {
    if (myProjectManager == null) return null;

    // Example: a file under a nested package whose composer.json is not the main one yields no
    // local entry. The lookup is then repeated once against the main composer.json.
    PhpTestFrameworkConfiguration localConfig = myProjectManager.getLocalConfig(frameworkType, locationContext);
    if (localConfig == null && myProject != null) {
      VirtualFile composerConfig = ComposerConfigManager.getInstance(myProject).getConfig(locationContext);
      VirtualFile mainConfig = ComposerConfigManager.getInstance(myProject).getMainConfig();

      // Do not look for already checked configs
      if (!Objects.equals(composerConfig, mainConfig)) return getLocalConfig(frameworkType, mainConfig);
    }

    return localConfig;
  }

  public @Nullable PhpTestFrameworkConfiguration getDefaultRemoteConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                        @Nullable VirtualFile locationContext) {
    if (myProjectManager == null) return null;

    // Same fallback as for local configurations, applied to entries that are not local.
    PhpTestFrameworkConfiguration remoteConfig = myProjectManager.getRemoteConfig(frameworkType, locationContext);
    if (remoteConfig == null && myProject != null) {
      VirtualFile composerConfig = ComposerConfigManager.getInstance(myProject).getConfig(locationContext);
      VirtualFile mainConfig = ComposerConfigManager.getInstance(myProject).getMainConfig();

      // Do not look for already checked configs
      if (!Objects.equals(composerConfig, mainConfig)) return getRemoteConfig(frameworkType, mainConfig);
    }

    return remoteConfig;
  }

  public @Nullable PhpTestFrameworkConfiguration getDefaultConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                  @Nullable VirtualFile locationContext) {
    // A local configuration, including one found through the main-Composer fallback, wins over any
    // remote one.
    PhpTestFrameworkConfiguration defaultLocalSettings = getDefaultLocalConfig(frameworkType, locationContext);
    if (defaultLocalSettings != null) return defaultLocalSettings;

    return getDefaultRemoteConfig(frameworkType, locationContext);
  }

  public void setLocalConfig(@NotNull PhpTestFrameworkType frameworkType, @Nullable PhpTestFrameworkConfiguration localConfig) {
    // Drops every local entry of this type from both stores' combined list; passing null just
    // removes them.
    List<PhpTestFrameworkConfiguration> configs = ContainerUtil.filter(getConfigurations(frameworkType), config -> !config.isLocal());
    if (localConfig != null) {
      configs = ContainerUtil.append(configs, localConfig);
    }

    // The result is re-split by level, so the new local entry lands in the store its own flag
    // selects.
    setConfigurations(frameworkType, configs);
  }

  /**
   * @deprecated
   * @see PhpTestFrameworkSettingsManager#getOrCreateByInterpreter(PhpTestFrameworkType, PhpInterpreter, VirtualFile)
   * */
  @Deprecated
  public @Nullable PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                          @Nullable PhpInterpreter interpreter,
                                                                          boolean onTheFly) {
    // Passes a null location context, so Composer-based filtering has no file to work from.
    return getOrCreateByInterpreter(frameworkType, interpreter, null, onTheFly);
  }

  public @Nullable PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                          @Nullable PhpInterpreter interpreter,
                                                                          @Nullable VirtualFile locationContext) {
    // Not on the fly: a configuration created here is registered in a store.
    return getOrCreateByInterpreter(frameworkType, interpreter, locationContext, false);
  }

  /**
   * Returns existing settings for interpreter or creates new ones. Unless {@code onTheFly} is set, the new settings are registered,
   * otherwise they are filled from the default settings.
   */
  public @Nullable PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                          @Nullable PhpInterpreter interpreter,
                                                                          @Nullable VirtualFile locationContext,
                                                                          boolean onTheFly) {
    // An existing configuration for the interpreter and location is returned unchanged, without
    // creating or filling anything.
    PhpTestFrameworkConfiguration config = getConfigByInterpreter(frameworkType, interpreter, locationContext);
    if (config != null) return config;

    PhpTestFrameworkConfiguration defaultConfig = getDefaultConfig(frameworkType, locationContext);
    // On-the-fly creation needs defaults to fill from; without them nothing is created.
    if (onTheFly && defaultConfig == null) return null;

    List<PhpTestFrameworkConfigurationFactory> factories = frameworkType.getFactories();
    // The first factory that yields a configuration for the interpreter wins; later factories are
    // not asked.
    for (PhpTestFrameworkConfigurationFactory factory : factories) {
      PhpTestFrameworkConfiguration newConfig = factory.createByInterpreter(interpreter);
      if (newConfig != null) {
        if (!onTheFly) {
          String interpreterId = interpreter != null ? interpreter.getId() : null;
          // Registered through addSettingsIfAbsent, which may hand back an equivalent entry
          // already stored instead of newConfig.
          return addSettingsIfAbsent(frameworkType, newConfig, interpreterId, locationContext);
        }

        // On-the-fly settings are never stored; they are only filled from the defaults, mapping
        // paths across interpreters.
        fillSettings(factory, interpreter, defaultConfig, newConfig, myProject);
        return newConfig;
      }
    }

    // Reached only when no factory produced a configuration; with assertions disabled the caller
    // gets null.
    assert false;
    return null;
  }

  public static NullableFunction<String, String> getPathMappingFunction(@Nullable Project project,
                                                                        @Nullable PhpInterpreter interpreter,
                                                                        boolean isRemote) {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    // With no project, no remote interpreter manager, no interpreter or a local interpreter, paths
    // pass through unchanged.
    if (project == null || manager == null || interpreter == null || !interpreter.isRemote()) {
      return path -> path;
    }

    PathMappingSettings mappings = manager.createPathMappings(project, interpreter.getPhpSdkAdditionalData());
    // isRemote selects the direction: remote-to-local when true, local-to-remote otherwise. A null
    // path stays null.
    return path -> path == null ? null : (isRemote ? mappings.convertToLocal(path) : mappings.convertToRemote(path));
  }

  public static void fillSettings(@NotNull PhpTestFrameworkConfigurationFactory factory,
                                  @Nullable PhpInterpreter interpreter,
                                  @Nullable PhpTestFrameworkConfiguration defaultSettings,
                                  @NotNull PhpTestFrameworkConfiguration newSettings,
                                  @Nullable Project project) {
    // Try default settings on the same interpreter
    PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
    // Defaults bound to an interpreter use that interpreter for path mapping; other defaults are
    // mapped with the target interpreter.
    PhpInterpreter defaultSettingsInterpreter = defaultSettings instanceof PhpSdkDependentConfiguration
                                                ? manager.findInterpreterById(
          ((PhpSdkDependentConfiguration)defaultSettings).getInterpreterId())
                                                : interpreter;

    // Nothing is filled when there are no defaults or their interpreter id no longer resolves, so
    // newSettings keeps the factory's values.
    if (defaultSettings != null && defaultSettingsInterpreter != null) {
      // Defaults tied to an interpreter hold that interpreter's paths and are converted to local
      // ones. Other defaults hold local paths and are converted to the target interpreter's remote
      // paths.
      NullableFunction<String, String> pathMappingFunction = getPathMappingFunction(project, defaultSettingsInterpreter,
                                                                                    defaultSettings instanceof PhpSdkDependentConfiguration);
      factory.fillSettingsByDefaultValue(defaultSettings, newSettings, pathMappingFunction);
    }
  }

  public @Nullable PhpTestFrameworkConfiguration getConfigByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                        @Nullable PhpInterpreter interpreter,
                                                                        @Nullable VirtualFile context) {
    // PHPUnit configurations live in their own manager, which does its own matching by interpreter
    // and context.
    if (frameworkType == PhpUnitFrameworkType.getInstance()) {
      Project project = myProjectManager != null ? myProjectManager.myProject : null;
      return PhpUnitSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter, context);
    }

    if (interpreter != null && interpreter.isRemote()) {
      // With the multi-config registry flag off, each remote interpreter has at most one
      // configuration per framework, found by a fixed id. The application store is checked before
      // the project store.
      if (!Registry.is("php.multiple.testframework.configs.per.interpreter")) {
        // Example: an interpreter with id "abc" is looked up as "interpreter-abc".
        String id = "interpreter-" + interpreter.getId();
        PhpTestFrameworkConfiguration config = myApplicationManager.getConfigById(frameworkType, id);
        if (config == null && myProjectManager != null) config = myProjectManager.getConfigById(frameworkType, id);

        return config;
      }

      // Matching needs a project and an interpreter with a non-empty name and id; otherwise the
      // method falls through to null.
      if (myProject != null && !StringUtil.isEmpty(interpreter.getName()) && !StringUtil.isEmpty(interpreter.getId())) {
        // Check application-level configurations first
        List<PhpTestFrameworkConfiguration> appConfigs = myApplicationManager.getConfigurations(frameworkType);
        PhpTestFrameworkConfiguration appConfig = getConfigurationByInterpreter(myProject, appConfigs, interpreter, context);
        if (appConfig != null) return appConfig;
        if (myProjectManager != null) {
          // The project store is searched only when the application store has no matching entry.
          return getConfigurationByInterpreter(myProject, myProjectManager.getConfigurations(frameworkType), interpreter, context);
        }
      }
    }
    else {
      // A null or local interpreter resolves to the local configuration for the location, not to
      // an interpreter-specific one.
      return getLocalConfig(frameworkType, context);
    }

    return null;
  }

  @Override
  public void dispose() {
  }

  public static @NotNull <T extends PhpTestFrameworkConfiguration> Collection<T> filterConfigsByLocation(@NotNull Project project,
                                                                                                  @NotNull Collection<T> configurations,
                                                                                                  @Nullable VirtualFile locationContext) {
    // With the multi-config registry flag off, no location filtering happens and the input
    // collection is returned as is.
    if (!Registry.is("php.multiple.testframework.configs.per.interpreter")) return configurations;

    ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    VirtualFile composerConfig = composerConfigManager.getConfig(locationContext);

    // Example: a location that is itself a composer.json is filtered even when there is a single
    // candidate; for any other file a single candidate is kept unfiltered.
    boolean doesComposerUpdateSettings = locationContext != null && "composer.json".equals(locationContext.getName());
    if (composerConfig != null && (doesComposerUpdateSettings || configurations.size() > 1)) {
      // Delegates with no path mapping, so each configuration's mapping is derived from its own
      // interpreter.
      return filterConfigsByLocation(project, configurations, null, locationContext);
    }

    return configurations;
  }

  public static @NotNull <T extends PhpTestFrameworkConfiguration> Collection<T> filterConfigsByLocation(@NotNull Project project,
                                                                                                         @NotNull Collection<T> configurations,
                                                                                                         @Nullable PathMappingSettings pathMapping,
                                                                                                         @Nullable VirtualFile locationContext) {
    if (!Registry.is("php.multiple.testframework.configs.per.interpreter")) return configurations;

    ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(project);
    VirtualFile composerConfig = composerConfigManager.getConfig(locationContext);

    boolean doesComposerUpdateSettings = locationContext != null && "composer.json".equals(locationContext.getName());
    if (composerConfig != null && (doesComposerUpdateSettings || configurations.size() > 1)) {
      // Keeps only configurations whose executable belongs to the Composer config governing the
      // location. The given mapping, when non-null, is applied to every candidate.
      return ContainerUtil.filter(configurations,
                                  configuration -> isControlledByComposer(project, composerConfig, configuration, pathMapping));
    }

    return configurations;
  }

  /**
   * @param configuration configuration from interpreter that may be controlled by composer
   * @return true if {@param configuration} to be selected for {@param project}
   */
  private static boolean isControlledByComposer(@NotNull Project project,
                                                @NotNull VirtualFile composerConfig,
                                                @NotNull PhpTestFrameworkConfiguration configuration,
                                                @Nullable PathMappingSettings pathMapping) {
    String executablePath = configuration.getExecutablePath();
    // A configuration without an executable path can never be tied to a Composer config.
    if (executablePath == null) return false;

    // A caller-given mapping takes precedence; otherwise a remote interpreter of the configuration
    // supplies one, and a local configuration gets none.
    PathMappingSettings finalPathMapping = pathMapping != null ? pathMapping : getPathMappingsByConfiguration(project, configuration);
    String finalExecutablePath = finalPathMapping != null ? finalPathMapping.convertToLocal(executablePath) : executablePath;

    // When a mapped path does not exist on disk, ownership cannot be checked against Composer.
    if (finalPathMapping != null && !FileUtil.exists(finalExecutablePath)) {
      // Likely, executable path not valid locally, select only if current composer config is the main one
      return composerConfig.equals(ComposerConfigManager.getInstance(project).getMainConfig());
    }

    // Unmapped paths, and mapped paths that exist locally, are checked against the Composer config
    // directly.
    return PhpTestFrameworkComposerConfig.isControlledByComposer(project, finalExecutablePath, composerConfig);
  }

  private static PathMappingSettings getPathMappingsByConfiguration(@Nullable Project project,
                                                                    @NotNull PhpTestFrameworkConfiguration configuration) {
    // Returns null for configurations not tied to an interpreter, for an interpreter id that no
    // longer resolves, for local interpreters and when no remote interpreter manager exists.
    if (configuration instanceof PhpSdkDependentConfiguration sdkDependentConfiguration) {
      PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
      PhpInterpreter configurationInterpreter = manager.findInterpreterById(sdkDependentConfiguration.getInterpreterId());
      if (configurationInterpreter != null) {
        PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
        PhpSdkAdditionalData sdkData = configurationInterpreter.getPhpSdkAdditionalData();

        return remoteManager != null && configurationInterpreter.isRemote()
               ? remoteManager.createPathMappings(project, sdkData)
               : null;
      }
    }

    return null;
  }

  public static @Nullable <T extends PhpTestFrameworkConfiguration> T getConfigurationByInterpreter(@NotNull Project project,
                                                                                                    @NotNull Collection<T> configurations,
                                                                                                    @NotNull PhpInterpreter interpreter,
                                                                                                    @Nullable VirtualFile locationContext) {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    PhpSdkAdditionalData sdkData = interpreter.getPhpSdkAdditionalData();
    // Remote interpreters supply one mapping used for every candidate; local ones pass null, so
    // each candidate derives its own mapping.
    PathMappingSettings pathMappings = manager != null && interpreter.isRemote()
                                       ? manager.createPathMappings(project, sdkData)
                                       : null;

    Collection<T> settingsByLocation = filterConfigsByLocation(project, configurations, pathMappings, locationContext);
    for (T setting : settingsByLocation) {
      // Only configurations bound to an interpreter can match, and the first one after location
      // filtering whose interpreter id equals the given one is returned.
      if (setting instanceof PhpSdkDependentConfiguration sdkConfig && interpreter.getId().equals(sdkConfig.getInterpreterId())) {
        return setting;
      }
    }

    return null;
  }

  public static <T extends PhpTestFrameworkConfiguration> T findLocalConfiguration(@NotNull Collection<T> configurations) {
    // Returns the first local entry in iteration order, or null when there is none.
    for (T configuration : configurations) {
      if (configuration.isLocal()) return configuration;
    }

    return null;
  }

  public static <T extends PhpTestFrameworkConfiguration> T findRemoteConfiguration(@NotNull Collection<T> configurations) {
    // Counterpart of findLocalConfiguration: the first entry not marked local, or null.
    for (T configuration : configurations) {
      if (!configuration.isLocal()) return configuration;
    }

    return null;
  }

  @State(name = "PhpTestFrameworkSettings", storages = {@Storage("php-test-framework.xml")})
  private static class PhpTestFrameworkProjectSettingsManager extends PhpTestFrameworkBaseSettingsManager {
    public static PhpTestFrameworkProjectSettingsManager getInstance(@NotNull Project project) {
      return project.getService(PhpTestFrameworkProjectSettingsManager.class);
    }

    PhpTestFrameworkProjectSettingsManager(@NotNull Project project) {
      super(project);
    }

    @Override
    @NotNull
    public Set<PhpTestFrameworkType> getFrameworks() {
      // Frameworks known only to the old config holders are added, so their configurations take
      // part in reconciliation and bulk operations.
      Set<PhpTestFrameworkType> frameworks = new HashSet<>(super.getFrameworks());

      for (PhpTestFrameworkOldConfigHolder holder: PhpTestFrameworkOldConfigHolder.getInstances()) {
        frameworks.add(holder.getFrameworkType());
      }

      return frameworks;
    }

    public @Nullable PhpTestFrameworkConfiguration getLocalConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                  @Nullable VirtualFile locationContext) {
      Collection<PhpTestFrameworkConfiguration> configurations =
        filterConfigsByLocation(myProject, getConfigurations(frameworkType), locationContext);

      return findLocalConfiguration(configurations);
    }

    public @Nullable PhpTestFrameworkConfiguration getRemoteConfig(@NotNull PhpTestFrameworkType frameworkType,
                                                                   @Nullable VirtualFile locationContext) {
      Collection<PhpTestFrameworkConfiguration> configurations =
        filterConfigsByLocation(myProject, getConfigurations(frameworkType), locationContext);

      return findRemoteConfiguration(configurations);
    }

    @Override
    public @NotNull List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
      // Stored by the framework's ID, so the framework type is set again on each entry returned.
      List<PhpTestFrameworkConfiguration> configurations = myState.getConfigurationsByKey(frameworkType.getID());
      if (!configurations.isEmpty()) {
        configurations.forEach(i -> i.setFrameworkType(frameworkType));
        return configurations;
      }

      // Fall back to configurations kept by the old config holders
      for (PhpTestFrameworkOldConfigHolder holder: PhpTestFrameworkOldConfigHolder.getInstances()) {
        if (holder.getFrameworkType().equals(frameworkType)) {
          return holder.getConfigurations(myProject);
        }
      }

      return new SmartList<>();
    }

    public PhpTestFrameworkConfiguration addIfAbsent(@NotNull PhpTestFrameworkType frameworkType,
                                                     @NotNull PhpTestFrameworkConfiguration configuration,
                                                     @Nullable String interpreterId,
                                                     @Nullable VirtualFile locationContext) {
      return myState.addIfAbsent(frameworkType.getID(), myProject, configuration, interpreterId, locationContext);
    }

    @Override
    public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
      // Old-holder entries for the type are removed first; otherwise an empty write would let
      // getConfigurations fall back to them again.
      for (PhpTestFrameworkOldConfigHolder holder: PhpTestFrameworkOldConfigHolder.getInstances()) {
        if (holder.getFrameworkType().equals(frameworkType)) {
          holder.removeAllConfigurations(myProject);
        }
      }

      // An empty list removes the key instead of storing an empty entry.
      if (configurations.isEmpty()) {
        myState.removeConfigurations(frameworkType.getID());
      }
      else {
        myState.setConfigurationsByKey(frameworkType.getID(), configurations, myProject);
      }
    }
  }

  @State(name = "PhpTestFrameworkSettings", storages = {@Storage("php-test-framework.xml")}, category = SettingsCategory.TOOLS)
  public static class PhpTestFrameworkApplicationSettingsManager extends PhpTestFrameworkBaseSettingsManager {
    public static PhpTestFrameworkApplicationSettingsManager getInstance() {
      return ApplicationManager.getApplication().getService(PhpTestFrameworkApplicationSettingsManager.class);
    }

    @Override
    public @NotNull List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
      // Returns whatever the state holds for the type's ID, without the project store's fallback
      // or framework-type fix-up.
      List<PhpTestFrameworkConfiguration> configurationsByKey = myState.getConfigurationsByKey(frameworkType.getID());

      return configurationsByKey;
    }

    public PhpTestFrameworkConfiguration addIfAbsent(@NotNull PhpTestFrameworkType frameworkType,
                                                     @NotNull PhpTestFrameworkConfiguration configuration,
                                                     @Nullable String interpreterId,
                                                     @Nullable VirtualFile locationContext) {
      return myState.addIfAbsent(frameworkType.getID(), myProject, configuration, interpreterId, locationContext);
    }

    @Override
    public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
      // As in the project store, an empty list removes the framework's key entirely.
      if (configurations.isEmpty()) {
        myState.removeConfigurations(frameworkType.getID());
      }
      else {
        myState.setConfigurationsByKey(frameworkType.getID(), configurations, myProject);
      }
    }
  }
}
