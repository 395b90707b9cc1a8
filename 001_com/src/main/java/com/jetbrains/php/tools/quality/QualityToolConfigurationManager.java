/*
 * Merges the quality-tool configurations held by an application-level manager and an optional
 * project-level manager into one list, and splits an edited list back between them. getAllSettings
 * and setSettings are the read/write pair that the other methods go through. markAndSetNewSettings
 * keeps removed local and default-interpreter entries as hidden entries so they are not recreated.
 * Lookups by interpreter pick the manager from the interpreter's project-level flag and fall back
 * to the local configuration. Subclasses must assign the manager fields; markAndSetNewSettings,
 * onInterpretersUpdate and the default-interpreter methods call myProjectManager directly.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationManager<C extends QualityToolConfiguration> {

  @Nullable
  protected final Project myProject;
  /**
   * When null, the manager works with application-level settings only; getAllSettings, setSettings
   * and getLocalSettings branch on this.
   */
  protected QualityToolConfigurationBaseManager<C> myProjectManager;
  protected QualityToolConfigurationBaseManager<C> myApplicationManager;

  protected QualityToolConfigurationManager(@Nullable Project project) {
    myProject = project;
  }

  public List<C> getAllSettings() {
    if (myProjectManager == null) {
      return myApplicationManager.initLocalAndGetSettings();
    }
    List<C> settings = new ArrayList<>(myApplicationManager.getSettings());
    // The project manager supplies its own local entry below, so the application-level one is
    // dropped to keep a single local configuration in the combined list.
    settings.removeIf(QualityToolConfiguration::isLocal);
    // Makes sure the default-interpreter configuration exists before the project settings are
    // read.
    myProjectManager.initDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);
    return new ArrayList<>(ContainerUtil.concat(settings, myProjectManager.initLocalAndGetSettings()));
  }

  public List<C> getConfigurations() {
    // Entries flagged as deleted stay stored, so they are not recreated, but are hidden from the
    // visible list.
    return ContainerUtil.filter(getAllSettings(), s -> !s.isDeletedFromTheList());
  }

  /**
   * The given list is changed in place: hidden placeholders are appended before it is saved.
   */
  public void markAndSetNewSettings(@NotNull List<C> settings) {
    C defaultInterpreter = ContainerUtil.find(settings, c -> c.isCreatedAsDefaultInterpreterConfiguration());
    if (defaultInterpreter == null) {
      // when configuration for default interpreter will be removed from the list of settings, it should not be automatically re-created in the list of settings
      C config = myProjectManager.getByDefaultInterpreterConfiguration();
      if (config != null) {
        config.setDeletedFromTheList(true);
        settings.add(config);
      }
    }
    C local = ContainerUtil.find(settings, c -> c.isLocal());
    if (local == null) {
      //when local configuration will be removed from the list of settings, it should not be automatically re-created in the list of settings
      C config = ContainerUtil.find(myProjectManager.getSettings(), setting -> setting.isLocal());
      if (config != null) {
        config.setDeletedFromTheList(true);
        settings.add(config);
      }
    }
    setSettings(settings);
  }

  public void setSettings(@NotNull List<C> settings) {
    if (myProjectManager == null) {
      myApplicationManager.setSettings(settings);
      return;
    }

    List<C> applicationLevel = new ArrayList<>();
    List<C> projectLevel = new ArrayList<>();
    // Each entry goes to exactly one manager, chosen by its own project-level flag.
    for (C config : settings) {
      if (config.isProjectLevel()) {
        projectLevel.add(config);
      }
      else {
        applicationLevel.add(config);
      }
    }
    // getAllSettings strips the application's local entry from the combined list, so it is added
    // back here; without this the application manager would lose it on every save.
    ContainerUtil.addIfNotNull(applicationLevel,
                               ContainerUtil.find(myApplicationManager.getSettings(), QualityToolConfiguration::isLocal));
    myApplicationManager.setSettings(applicationLevel);
    myProjectManager.setSettings(projectLevel);
  }

  @Nullable
  public C getLocalSettings() {
    return ContainerUtil.find((myProjectManager != null ? myProjectManager : myApplicationManager).getSettings(),
                              QualityToolConfiguration::isLocal);
  }

  @NotNull
  public C getOrCreateLocalSettings() {
    C localConfig = getLocalSettings();
    QualityToolConfiguration configuration = localConfig != null ? localConfig
      : (myProjectManager != null ? myProjectManager : myApplicationManager).initLocalSettings();
    return (C)configuration;
  }

  @NotNull
  public C getOrCreateConfigurationByInterpreter(@Nullable PhpInterpreter interpreter) {
    return getOrCreateConfigurationByInterpreter(interpreter, false);
  }

  @NotNull
  public C getOrCreateConfigurationByInterpreter(@Nullable PhpInterpreter interpreter, boolean onTheFly) {
    // An existing entry wins; when interpreter is null this is the local configuration, created if
    // missing, so the code below is only reached for a non-null interpreter.
    C configuration = getConfigurationByInterpreter(interpreter);
    if (configuration != null) {
      return configuration;
    }
    QualityToolConfigurationProvider<C> provider = myApplicationManager.getQualityToolType().getConfigurationProvider();
    if (interpreter != null && provider != null) {
      C settings = provider.createConfigurationByInterpreter(interpreter);

      QualityToolConfigurationBaseManager<C> manager =
        interpreter.isProjectLevel() ? myProjectManager : myApplicationManager;
      // A normal request stores the new entry in the matching manager; an on-the-fly one is never
      // stored and is instead filled with defaults taken from the local configuration.
      if (!onTheFly) {
        manager.getSettings().add(settings);
      }
      if (onTheFly) {
        if (interpreter.isRemote()) {
          PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
          if (remoteInterpreterManager != null) {
            PathMappingSettings mappings = remoteInterpreterManager.createPathMappings(myProject, interpreter.getPhpSdkAdditionalData());
            // Local paths are mapped through the interpreter's path mappings, and a null path
            // stays null; without a remote interpreter manager the entry is returned unfilled.
            provider.fillSettingsByDefaultValue(settings, getOrCreateLocalSettings(), localPath -> {
              return localPath == null ? null : mappings.convertToRemote(localPath);
            });
          }
        }
        else {
          provider.fillSettingsByDefaultValue(settings, getOrCreateLocalSettings(), localPath -> {
            return localPath;
          });
        }
      }
      return settings;
    }
    // Reached only when the tool type has no configuration provider; it returns the project
    // manager's local entry, creating it if absent.
    C localConfig = ContainerUtil.find(myProjectManager.getSettings(), QualityToolConfiguration::isLocal);
    QualityToolConfiguration localConfiguration = localConfig != null ? localConfig : myProjectManager.initLocalSettings();
    return (C)localConfiguration;
  }

  @Nullable
  public C getConfigurationByInterpreter(@Nullable PhpInterpreter interpreter) {
    if (interpreter == null) {
      return getOrCreateLocalSettings();
    }
    QualityToolConfigurationBaseManager<C> manager =
      interpreter.isProjectLevel() ? myProjectManager : myApplicationManager;
    // Matches on the configuration id being equal to the interpreter id.
    return ContainerUtil.find(manager.getSettings(), setting -> StringUtil.equals(setting.getId(), interpreter.getId()));
  }

  public C getOrCreateByDefaultInterpreterConfiguration() {
    return myProjectManager.getOrCreateByDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);
  }

  public void onInterpretersUpdate() {
    C config = myProjectManager.getByDefaultInterpreterConfiguration();
    if (config != null) {
      List<C> projectSettings = myProjectManager.getSettings();
      //remove saved configuration by default interpreter so that it is re-created for the current default interpreter
      projectSettings.remove(config);
      C newConfig = myProjectManager.getOrCreateByDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);
      // The deleted flag and timeout are copied so the user's choices survive the swap to the new
      // default interpreter.
      newConfig.setDeletedFromTheList(config.isDeletedFromTheList());
      newConfig.setTimeout(config.getTimeout());
      projectSettings.add(newConfig);
    }
    // Writes the merged list back so both managers store the replaced entry.
    setSettings(getAllSettings());
  }

  public String getQualityToolName() {
    return myApplicationManager.getQualityToolType().getDisplayName();
  }
}
