/*
 * Connects a PHP quality tool to Composer. When an interpreter has no configuration or an empty
 * tool path, updateSettings asks findFromComposerVendor for an executable under the main Composer
 * config, stores it in a configuration from the subclass's manager, then applies inspection
 * settings. Rule sets are applied later on the UI thread by trying three hooks in order; the first
 * that succeeds enables the inspection in the current profile. getRuleset walks the "scripts"
 * section of a composer.json and lets a subclass hook record the first matching value.
 */
package com.jetbrains.php.tools.quality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.Consumer;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.IOException;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <C> Quality tool configuration
 * @param <T> inspection
 */
public abstract class QualityToolsComposerConfig<C extends QualityToolConfiguration, T extends QualityToolValidationInspection<T>> extends PackageComposerConfigClient {
  public QualityToolsComposerConfig(@NotNull String frameworkPackage, @NotNull String relativePath) {
    super(frameworkPackage, relativePath);
  }

  @Override
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable VirtualFile config) {
    QualityToolConfigurationManager<C> manager = getConfigurationManager(project);
    C configuration = manager.getConfigurationByInterpreter(interpreter);
    // Only acts when no configuration exists or its tool path is empty, so a path that is already
    // set is never overwritten.
    if (configuration == null || StringUtil.isEmpty(configuration.getToolPath())) {
      final VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
      String executable = findFromComposerVendor(project, mainConfig);
      // The executable must exist on disk, except in unit test mode where the file check is
      // skipped.
      if (!StringUtil.isEmpty(executable) && (FileUtil.exists(executable) || ApplicationManager.getApplication().isUnitTestMode())) {
        final C newConfig = manager.getOrCreateConfigurationByInterpreter(interpreter);
        newConfig.setToolPath(executable);
        // This subclass hook runs after the tool path is set and before the notification and
        // inspection updates, so custom settings can rely on the new path.
        updateCustomSettings(newConfig);
        notify(project, manager.getQualityToolName(), getSettings());
        updateInspectionSettings(project, newConfig, manager.getQualityToolName());
      }
    }
  }

  @Nullable
  public C getSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter) {
    QualityToolConfigurationManager<C> manager = getConfigurationManager(project);
    return manager.getConfigurationByInterpreter(interpreter);
  }

  protected void updateCustomSettings(C newConfig) {}

  @Nullable
  public String getRuleset(@NotNull VirtualFile config) {
    final JsonElement element;
    try {
      element = ComposerConfigUtils.parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }
    if (element instanceof JsonObject) {
      JsonElement scriptElement = ((JsonObject)element).get("scripts");
      if (scriptElement != null) {
        Ref<String> result = new Ref<>();
        // The lambda writes into the outer result, which is the same Ref passed to parse, so a
        // value set by the hook stops the walk.
        parse(scriptElement, result, (leaf, ref) -> checkComposerScriptsLeaves(leaf, result));
        return result.isNull() ? null : result.get();
      }
    }
    return null;
  }

  /**
   * Depth-first walk that hands each primitive leaf to biConsumer, recursing into array items and
   * object values in order and ignoring object keys. The early return makes every later call a
   * no-op once result holds a value, so the first leaf that sets it wins. Null and JsonNull
   * elements match no branch and are skipped.
   */
  protected void parse(@Nullable JsonElement element, Ref<String> result, BiConsumer<JsonElement, Ref<String>> biConsumer) {
    if (!result.isNull()) {
      return;
    }
    if (element instanceof JsonPrimitive) {
      biConsumer.accept(element, result);
    }
    else if (element instanceof JsonArray) {
      ((JsonArray)element).iterator().forEachRemaining(el -> {
        parse(el, result, biConsumer);
      });
    }
    else if (element instanceof JsonObject) {
      ((JsonObject)element).entrySet().stream().map(Map.Entry::getValue).forEach(el -> {
        parse(el, result, biConsumer);
      });
    }
  }

  @Nullable
  protected VirtualFile detectCustomRulesetFile(@NotNull VirtualFile base, @NotNull String relativeRulesetPath) {
    // The relative path is canonicalized before it is resolved against base. A missing file, a
    // directory, or a file rejected by checkRulesetFile yields null.
    final VirtualFile file = VfsUtil.findRelativeFile(FileUtil.toCanonicalPath(relativeRulesetPath), base);
    return (file != null && !file.isDirectory() && checkRulesetFile(file)) ? file : null;
  }

  protected boolean checkRulesetFile(VirtualFile file) {
    return true;
  }

  /**
   * The default leaves result unset, so getRuleset returns null unless a subclass overrides this.
   */
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {

  }

  protected void updateInspectionSettings(@NotNull Project project, C configuration, final String toolName) {
    applyInspectionSettingsFromComposer(project, configuration);
    applyRulesetInspectionSettings(project, configuration, toolName);
  }

  private void applyRulesetInspectionSettings(@NotNull Project project, C configuration, final String toolName) {
    // Skipped in unit test mode. Otherwise the work is deferred with invokeLater and dropped if
    // the project is disposed first.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().invokeLater(() -> {
        // Short-circuit evaluation tries root, then composer, then extended, and stops at the
        // first that returns true. If all return false, the profile is left unchanged and no
        // notification is sent.
        if (applyRulesetFromRoot(project) || applyRulesetFromComposer(project, configuration) || applyRulesetExtended(project, configuration)) {
          final InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
          profile.enableTool(getQualityInspectionShortName(), project);
          notify(project, toolName + " inspection", getSettings());
        }
      }, project.getDisposed());
    }
  }

  protected void applyInspectionSettingsFromComposer(Project project, C configuration) {}

  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    return false;
  }

  protected boolean applyRulesetFromComposer(@NotNull Project project, C configuration) {
    return false;
  }

  protected boolean applyRulesetExtended(@NotNull Project project, C configuration) {
    return false;
  }

  public abstract String getQualityInspectionShortName();

  /**
   * Applies consumer to the inspection's settings for the project base directory, keyed by the
   * inspection short name. Returns false when the base directory or its PsiDirectory cannot be
   * found, which lets the applyRuleset hooks report whether anything was applied.
   */
  protected boolean modifyRulesetInspectionSetting(@NotNull Project project, @NotNull Consumer<? super T> consumer) {
    final VirtualFile projectDir = project.getBaseDir();
    if (projectDir == null) {
      return false;
    }
    final PsiDirectory file = PsiManager.getInstance(project).findDirectory(projectDir);
    if (file != null) {
      final Key<T> key = Key.create(getQualityInspectionShortName());
      InspectionProfileManager.getInstance(project).getCurrentProfile().modifyToolSettings(key, file, consumer);
      return true;
    }
    return false;
  }

  public boolean canBeEnabled(@NotNull Project project) {
    return true;
  }

  @NotNull
  public abstract QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project);
}
