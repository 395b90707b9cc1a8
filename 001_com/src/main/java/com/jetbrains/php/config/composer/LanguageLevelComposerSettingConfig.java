/*
 * Reads the PHP version constraint from composer.json data and applies the level it implies to the
 * project. parse scans the JSON objects it is given and takes the first "php" value found directly
 * or under "platform". updateSetting passes that string to LanguageLevelComposerParser and changes
 * the project level on the UI thread, but only when the level differs.
 */
package com.jetbrains.php.config.composer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LanguageLevelComposerSettingConfig implements ComposerSettingSyncConfigClient<String> {
  /**
   * Returned by getPath as the composer.json sections this client works with.
   */
  @NonNls
  private static final List<String> TAGS = new SmartList<>("require", "config");

  @Override
  public @Nullable String parse(@NotNull Project project,
                                @NotNull Map<String, JsonElement> elements,
                                @NotNull VirtualFile config) {
    if (elements.isEmpty()) return null;
    // Entries are checked in map iteration order and non-object values are skipped; the first
    // object that yields a version wins.
    for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
      JsonElement jsonElement = entry.getValue();
      if (jsonElement != null && jsonElement.isJsonObject()) {
        String phpVersion = extractPhpVersionFromJsonObject(jsonElement.getAsJsonObject());
        if (phpVersion != null) {
          return phpVersion;
        }
      }
    }
    return null;
  }

  @Override
  public void updateSetting(@NotNull Project project, @Nullable String setting, @NotNull Runnable onSuccess) {
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    PhpLanguageLevel currentLanguageLevel = facade.getLanguageLevel();
    // A null or empty setting yields PhpLanguageLevel.current(project) as the fallback level.
    PhpLanguageLevel requiredLanguageLevel = LanguageLevelComposerParser.getMinRequiredLanguageLevel(setting, project);
    // onSuccess runs only when the level changes, and only inside the invokeLater task after the
    // new level has been set.
    if (currentLanguageLevel != requiredLanguageLevel) {
      ApplicationManager.getApplication().invokeLater(() -> {
        facade.setLanguageLevel(requiredLanguageLevel);
        onSuccess.run();
      });
    }
  }

  @Override
  public @NotNull String getSettingTitle() {
    return PhpBundle.message(PlatformUtils.isPhpStorm()
                             ? "actions.detect.language.level.loaded.from.composer.title"
                             : "actions.detect.language.level.loaded.from.composer.idea.title");
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings showSettings() {
    return ComposerLogMessageBuilder.Settings.PHP;
  }

  @Override
  public boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    // composerJsonPath is not consulted; the result depends only on whether the project's level
    // equals the default project's level.
    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    return PhpLanguageLevel.current(project) == PhpLanguageLevel.current(defaultProject);
  }

  @Override
  public @NotNull List<String> getPath() {
    return TAGS;
  }

  /**
   * Checks for a direct "php" key first, as in a require block, and otherwise looks inside the
   * nested "platform" object, as in config.platform.
   */
  private static @Nullable String extractPhpVersionFromJsonObject(@NotNull JsonObject object) {
    String phpVersion = getPhpVersion(object);
    if (phpVersion != null) {
      return phpVersion;
    }
    JsonObject platformObject = getPlatformObject(object);
    return (platformObject != null) ? getPhpVersion(platformObject) : null;
  }

  private static @Nullable JsonObject getPlatformObject(@NotNull JsonObject configObject) {
    JsonElement platformElement = configObject.get("platform");
    if (platformElement != null && platformElement.isJsonObject()) {
      return platformElement.getAsJsonObject();
    }
    return null;
  }

  /**
   * Lowercase "php" takes precedence over "PHP", and non-primitive values such as arrays or
   * objects give null.
   */
  private static @Nullable String getPhpVersion(@NotNull JsonObject object) {
    JsonElement phpElement = object.get("php");
    if (phpElement == null) {
      phpElement = object.get("PHP");
    }
    return phpElement != null && phpElement.isJsonPrimitive() ? phpElement.getAsString() : null;
  }
}
