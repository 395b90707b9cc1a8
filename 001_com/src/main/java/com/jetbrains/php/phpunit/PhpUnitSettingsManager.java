/*
 * Merges PHPUnit test-framework settings from an application-wide store and a per-project store
 * into one view, routing each setting to a store by its isProjectLevel flag. When no real project
 * is present, only the application store is used. On construction and on every settings update
 * from either store, resolvePossibleCollisions moves misplaced entries between the stores and
 * warns when a same-named but different setting had to be copied. Lookups for a location try local
 * settings before remote ones, and the location's composer.json before the main one;
 * getOrCreateByInterpreter builds a new setting from the framework factories when no lookup
 * matches.
 */
package com.jetbrains.php.phpunit;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handle PHPUnit application and project settings
 */
public class PhpUnitSettingsManager implements Disposable {

  /**
   * A null project resolves to the default project's service instance, so callers without a
   * project still get a manager backed only by application settings.
   */
  public static PhpUnitSettingsManager getInstance(@Nullable Project project) {
    Project targetProject = project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    return targetProject.getService(PhpUnitSettingsManager.class);
  }

  /**
   * Null when the manager was built for a null or default project; every method that touches it
   * checks for null first and falls back to application-only behaviour.
   */
  private final PhpUnitProjectSettingsManager myProjectManager;
  private final PhpUnitApplicationSettingsManager myApplicationManager;

  /**
   * May be null; the location-based lookups below return null in that case because they need a
   * project to filter by location.
   */
  @Nullable
  private Project myProject;

  /**
   * The listener is registered on both stores before the first resolution runs, so later edits to
   * either store trigger the same reconciliation as construction does.
   */
  public PhpUnitSettingsManager(@Nullable Project project) {
    myProject = project;
    myApplicationManager = PhpUnitApplicationSettingsManager.getInstance();
    if (project == null || project.isDefault()) {
      myProjectManager = null;
      return;
    }

    myProjectManager = PhpUnitProjectSettingsManager.getInstance(project);

    final PhpTestFrameworkStateListener listener = new PhpTestFrameworkStateListener() {
      @Override
      public void onSettingsUpdate() {
        resolvePossibleCollisions(project);
      }
    };

    myProjectManager.addListener(this, listener);
    myApplicationManager.addListener(this, listener);

    resolvePossibleCollisions(project);
  }

  /**
   * Reconciles the two stores so that application-level settings live in the application store and
   * project-level settings in the project store. If the project store holds no application-level
   * entries, the only possible misplacement is a project-level entry in the application store, and
   * re-splitting everything through setSettings fixes it.
   */
  private void resolvePossibleCollisions(@NotNull Project project) {
    if (myProjectManager == null) return;

    // True when the project store holds any setting that is not flagged project level.
    boolean appLevelExists = myProjectManager.getAllSettings().stream().anyMatch((settings1) -> !settings1.isProjectLevel());
    if (!appLevelExists) { // only project level exists. Check and move application level to project one
      boolean projectLevelExists = myApplicationManager.getAllSettings().stream().anyMatch(PhpUnitSettings::isProjectLevel);
      if (projectLevelExists) {
        setSettings(getAllSettings());
      }

      return;
    }

    // Names of application settings whose project-store twin differed; these feed the warning
    // shown at the end.
    final List<String> newSettings = new SmartList<>();

    final List<PhpUnitSettings> projectLevel = new ArrayList<>();
    final List<PhpUnitSettings> applicationLevel = new ArrayList<>();

    // Start from the application store split by flag, so its project-level entries move to the
    // project store.
    for (PhpUnitSettings settings : myApplicationManager.getAllSettings()) {
      if (settings.isProjectLevel()) {
        projectLevel.add(settings);
      }
      else {
        applicationLevel.add(settings);
      }
    }

    // An application-level entry in the project store with no same-named application entry moves
    // to the application store. If a same-named entry exists and is equal, it is dropped because
    // the application copy already remains. If it differs, it is copied with the project as its
    // source and kept at project level. A null copy result drops it without any warning.
    for (PhpUnitSettings settings : myProjectManager.getAllSettings()) {
      if (!settings.isProjectLevel()) {
        PhpUnitSettings existingSetting = myApplicationManager.getSettingsByName(settings.getPresentableName(project));
        if (existingSetting != null) {
          if (!existingSetting.equals(settings)) {
            PhpUnitSettings copySettings = settings.copyWithSettingsSource(project);
            if (copySettings != null) {
              newSettings.add(existingSetting.getPresentableName(project));
              projectLevel.add(copySettings);
            }
          }
        }
        else {
          applicationLevel.add(settings);
        }
      }
      else {
        projectLevel.add(settings);
      }
    }

    // Both stores are overwritten completely, so any entry not collected into one of the two lists
    // is removed.
    myApplicationManager.setSettings(applicationLevel);
    myProjectManager.setSettings(projectLevel);

    // The warning is shown only when at least one differing duplicate was copied to project level.
    if (!newSettings.isEmpty()) {
      showWarning(project, newSettings);
    }
  }

  /**
   * Re-runs reconciliation after interpreter changes; it does nothing when no project store
   * exists.
   */
  public void onInterpretersUpdate() {
    if (myProjectManager == null) {return;}
    resolvePossibleCollisions(myProjectManager.myProject);
  }

  /**
   * Builds an HTML warning: the bundle message followed by each clashing name on its own line,
   * quoted and in bold, posted to the PHPUnit notification group for the project.
   */
  private static void showWarning(final @NotNull Project project, final @NotNull List<@NlsSafe String> newSettings) {
    NotificationGroup group = PhpUnitUtil.NOTIFICATION_GROUP;

    HtmlBuilder builder = new HtmlBuilder()
      .append(PhpBundle.message("PhpUnitConfiguration.interpreter.conflict"));
    for (@NlsSafe String name : newSettings) {
      builder
        .append(HtmlChunk.br())
        .append(HtmlChunk.text("'" + name + "'").bold());
    }

    String message = builder.toString();
    String title = PhpBundle.message("PhpUnitConfiguration.interpreter.conflict.title");

    Notification notification = group.createNotification(title, message, NotificationType.WARNING);

    notification.notify(project);
  }

  /**
   * Returns a fresh list with project-store entries first, then application-store entries; with no
   * project store, only application entries.
   */
  @NotNull
  public List<PhpUnitSettings> getAllSettings() {
    List<PhpUnitSettings> result = new ArrayList<>();
    if (myProjectManager != null) { result.addAll(myProjectManager.getAllSettings()); }
    result.addAll(myApplicationManager.getAllSettings());
    return result;
  }

  /**
   * Project-level settings go to the project store; everything else, including any setting when no
   * project store exists, goes to the application store. The returned instance comes from the
   * store's addIfAbsent, so it may be an existing entry rather than the argument.
   */
  @NotNull
  public PhpUnitSettings addSettingsIfAbsent(@NotNull PhpUnitSettings settings,
                                             @Nullable String interpreterId,
                                             @Nullable VirtualFile locationContext) {
    if (myProjectManager == null) {
      return myApplicationManager.addIfAbsent(settings, interpreterId, locationContext);
    }

    if (settings.isProjectLevel()) {
      return myProjectManager.addIfAbsent(settings, interpreterId, locationContext);
    }

    return myApplicationManager.addIfAbsent(settings, interpreterId, locationContext);
  }

  /**
   * Partitions by flag and replaces both stores. For example, [A(app), P(project)] leaves the
   * application store holding [A] and the project store holding [P]. Without a project store, the
   * whole list, project-level entries included, replaces the application store.
   */
  public void setSettings(@NotNull List<PhpUnitSettings> settings) {
    if (myProjectManager == null) {
      myApplicationManager.setSettings(settings);
      return;
    }

    List<PhpUnitSettings> applicationLevel = new ArrayList<>();
    List<PhpUnitSettings> projectLevel = new ArrayList<>();

    for (PhpUnitSettings phpunit : settings) {
      if (phpunit.isProjectLevel()) {
        projectLevel.add(phpunit);
      }
      else {
        applicationLevel.add(phpunit);
      }
    }

    myApplicationManager.setSettings(applicationLevel);
    myProjectManager.setSettings(projectLevel);
  }

  /**
   * Empty when there is no project store; application-store settings are never included here.
   */
  @NotNull
  public Collection<PhpUnitSettings> getLocalSettings() {
    return myProjectManager != null ? myProjectManager.getLocalSettings() : Collections.emptyList();
  }

  /**
   * Searches only the project store, narrowed to configurations matching the given location.
   */
  @Nullable
  public PhpUnitSettings getLocalSettings(@Nullable VirtualFile locationContext) {
    if (myProjectManager == null || myProject == null) return null;

    Collection<PhpUnitSettings> configurations = PhpTestFrameworkSettingsManager.filterConfigsByLocation(myProject, myProjectManager.getAllSettings(), locationContext);
    return PhpTestFrameworkSettingsManager.findLocalConfiguration(configurations);
  }

  /**
   * Same location filtering as the local lookup, but picks a remote configuration instead.
   */
  @Nullable
  private PhpUnitSettings getRemoteSettings(@Nullable VirtualFile locationContext) {
    if (myProjectManager == null || myProject == null) return null;
    Collection<PhpUnitSettings> configurations = PhpTestFrameworkSettingsManager.filterConfigsByLocation(myProject, myProjectManager.getAllSettings(), locationContext);
    return PhpTestFrameworkSettingsManager.findRemoteConfiguration(configurations);
  }

  /**
   * For a file under a nested composer.json with no local setting of its own, retries using the
   * main composer.json. The retry is skipped when both configs are the same file, since it would
   * repeat the identical lookup.
   */
  @Nullable
  private PhpUnitSettings getDefaultLocalSettings(@Nullable VirtualFile locationContext) {
    if (myProject == null) return null;

    PhpUnitSettings localSettings = getLocalSettings(locationContext);
    if (localSettings == null) {
      VirtualFile composerConfig = ComposerConfigManager.getInstance(myProject).getConfig(locationContext);
      VirtualFile mainComposerConfig = ComposerConfigManager.getInstance(myProject).getMainConfig();
      if (!Objects.equals(composerConfig, mainComposerConfig)) {
        localSettings = getLocalSettings(mainComposerConfig);
      }
    }
    return localSettings;
  }

  /**
   * Use the configuration for the location's composer.json, falling back to the main composer.json one
   *
   * @return default phpunit configuration
   */
  @Nullable
  private PhpUnitSettings getDefaultRemoteSettings(@Nullable VirtualFile locationContext) {
    if (myProject == null) return null;

    PhpUnitSettings remoteSettings = getRemoteSettings(locationContext);
    if (remoteSettings == null) {
      VirtualFile composerConfig = ComposerConfigManager.getInstance(myProject).getConfig(locationContext);
      VirtualFile mainComposerConfig = ComposerConfigManager.getInstance(myProject).getMainConfig();
      if (!Objects.equals(composerConfig, mainComposerConfig)) {
        remoteSettings = getRemoteSettings(mainComposerConfig);
      }
    }

    return remoteSettings;
  }

  /**
   * A local setting, including one found through the main composer.json fallback, always wins over
   * any remote one.
   */
  @Nullable
  public PhpUnitSettings getDefaultSettings(@Nullable VirtualFile locationContext) {
    PhpUnitSettings defaultLocalSettings = getDefaultLocalSettings(locationContext);
    if (defaultLocalSettings != null) return defaultLocalSettings;

    return getDefaultRemoteSettings(locationContext);
  }

  @NotNull
  public PhpUnitSettings getOrCreateByInterpreter(final @Nullable PhpInterpreter interpreter,
                                                  @Nullable VirtualFile locationContext) {
    return getOrCreateByInterpreter(interpreter, false, locationContext);
  }

  /**
   * Returns an existing match if there is one. Otherwise the first factory whose result is a
   * PhpUnitSettings is used, and the ParaTest path is set on it either way. When onTheFly is true,
   * the new setting is filled from the default settings for the location and returned without
   * being stored. When it is false, the setting is registered through addSettingsIfAbsent with the
   * interpreter's id.
   */
  @NotNull
  public PhpUnitSettings getOrCreateByInterpreter(final @Nullable PhpInterpreter interpreter,
                                                  final boolean onTheFly,
                                                  @Nullable VirtualFile locationContext) {
    PhpUnitSettings settings = getSettingsByInterpreter(interpreter, locationContext);
    if (settings != null) return settings;

    String paraTestExe = PhpUnitRuntimeConfigurationProducer.findParaTestExePath(myProject, locationContext);

    List<PhpTestFrameworkConfigurationFactory> factories = PhpUnitFrameworkType.getInstance().getFactories();
    for (PhpTestFrameworkConfigurationFactory factory : factories) {
      PhpTestFrameworkConfiguration config = factory.createByInterpreter(interpreter);

      if (config instanceof PhpUnitSettings) {
        PhpUnitSettings newSettings = (PhpUnitSettings)config;
        newSettings.setParaTestPath(paraTestExe);
        if (onTheFly) {
          PhpUnitSettings defaultSettings = getDefaultSettings(locationContext);
          PhpTestFrameworkSettingsManager.fillSettings(factory, interpreter, defaultSettings, newSettings, myProject);
          return newSettings;
        }
        else {
          String interpreterId = interpreter != null ? interpreter.getId() : null;
          return addSettingsIfAbsent(newSettings, interpreterId, locationContext);
        }
      }
    }

    assert false; // never should be there

    return null;
  }

  /**
   * Remote interpreters match only the setting named "Interpreter: " plus the interpreter name,
   * giving zero or one result. A null or local interpreter yields all local settings from the
   * project store.
   */
  @NotNull
  public Collection<PhpUnitSettings> getSettingsByInterpreter(@Nullable PhpInterpreter interpreter) {
    if (interpreter != null && interpreter.isRemote()) {
      PhpUnitSettings settingsByName = getSettingsByName("Interpreter: " + interpreter.getName());
      return settingsByName != null ? List.of(settingsByName) : Collections.emptyList();
    }
    else {
      return getLocalSettings();
    }
  }

  /**
   * With the registry flag off, remote interpreters use the name-based lookup. With it on, a
   * project and a non-empty interpreter name and id are required, and the application store is
   * searched before the project store. Local or null interpreters fall back to the location-based
   * local lookup.
   */
  @Nullable
  public PhpUnitSettings getSettingsByInterpreter(final @Nullable PhpInterpreter interpreter, @Nullable VirtualFile locationContext) {
    if (interpreter != null && interpreter.isRemote()) {
      if (!Registry.is("php.multiple.testframework.configs.per.interpreter")) {
        return getSettingsByName("Interpreter: " + interpreter.getName());
      }

      if (myProject == null || StringUtil.isEmpty(interpreter.getName()) || StringUtil.isEmpty(interpreter.getId())) return null;

      PhpUnitSettings appSetting =
        PhpTestFrameworkSettingsManager.getConfigurationByInterpreter(myProject, myApplicationManager.getAllSettings(), interpreter, locationContext);
      if (appSetting != null) {
        return appSetting;
      }

      if (myProjectManager != null) {
        return PhpTestFrameworkSettingsManager.getConfigurationByInterpreter(myProject, myProjectManager.getAllSettings(), interpreter, locationContext);
      }

      return null;
    }
    else {
      return getLocalSettings(locationContext);
    }
  }

  /**
   * An empty or null name returns null; otherwise the application store is searched first, so on a
   * name clash the application entry is returned.
   */
  @Nullable
  public PhpUnitSettings getSettingsByName(@Nullable String name) {
    if (StringUtil.isEmpty(name)) {return null;}

    PhpUnitSettings phpunit = myApplicationManager.getSettingsByName(name);
    if (phpunit == null && myProjectManager != null) {
      phpunit = myProjectManager.getSettingsByName(name);
    }

    return phpunit;
  }


  @Override
  public void dispose() {
  }

  /**
   * Application-wide store persisted under "PhpUnit" in php-tools.xml without roaming; the
   * deprecated php.xml storage is listed so existing data there can still be read.
   */
  @State(name = "PhpUnit",
         storages = {@Storage(value = "php.xml", deprecated = true, roamingType = RoamingType.DISABLED),
           @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)})
  public static class PhpUnitApplicationSettingsManager extends PhpUnitBaseSettingsManager {
    public static PhpUnitApplicationSettingsManager getInstance() {
      return ApplicationManager.getApplication().getService(PhpUnitApplicationSettingsManager.class);
    }
  }

  /**
   * Per-project store kept in the project's php.xml under the same state name.
   */
  @State(name = "PhpUnit", storages = @Storage("php.xml"))
  private static class PhpUnitProjectSettingsManager extends PhpUnitBaseSettingsManager {

    public static PhpUnitProjectSettingsManager getInstance(@NotNull final Project project) {
      return project.getService(PhpUnitProjectSettingsManager.class);
    }

    PhpUnitProjectSettingsManager(@NotNull Project project) {
      super(project);
    }

    /**
     * Filters the stored settings to those reporting isLocal, returning a new collection.
     */
    @NotNull
    public Collection<PhpUnitSettings> getLocalSettings() {
      return ContainerUtil.filter(mySettings.values(), s -> s.isLocal());
    }
  }
}
