/*
 * Reads Laravel Pint settings from the project so that the IDE's Pint options match how the
 * project runs the tool. A pint.json in the project base directory is used first and becomes the
 * config path. Otherwise the Composer config file is read: checkComposerScriptsLeaves records, for
 * a script string that mentions pint, the text from its first "--". applyRulesetFromComposer
 * splits the ruleset text on spaces and passes each option to applyRuleFromComposer. Each
 * recognised option is written into the project's LaravelPintOptionsConfiguration through
 * modifyRulesetInspectionSetting.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.google.gson.JsonElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class LaravelPintComposerConfig extends QualityToolsComposerConfig<LaravelPintConfiguration, LaravelPintValidationInspection> {
  private static final String PACKAGE = "laravel/pint";

  @NonNls
  private static final String PRESET = "--preset";

  @NonNls
  private static final String CONFIG = "--config";

  @NonNls
  private static final String DIRTY = "--dirty";

  /**
   * Only these preset names are accepted from a --preset option; any other value fails that
   * option.
   */
  private static final Set<String> PRESETS = Set.of("laravel", "symfony", "psr12");

  /**
   * On Windows the launcher under the Composer vendor directory is "bin/pint.bat", elsewhere
   * "bin/pint"; the constructor passes it to the base class along with PACKAGE.
   */
  private static final String RELATIVE_PATH = "bin/pint" + (SystemInfo.isWindows ? ".bat" : "");

  public LaravelPintComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.LARAVEL_PINT;
  }

  @Override
  public String getQualityInspectionShortName() {
    return LaravelPintQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  public @NotNull QualityToolConfigurationManager<LaravelPintConfiguration> getConfigurationManager(@NotNull Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // Looks for pint.json directly in the project base directory.
    VirtualFile configFile = detectCustomRulesetFile(project.getBaseDir(), "pint.json");

    LaravelPintOptionsConfiguration configuration = LaravelPintOptionsConfiguration.getInstance(project);
    // Without a pint.json this returns false and the options configuration is left untouched.
    if (configFile == null) {
      return false;
    }
    // The lambda ignores its tool argument and writes the found path into the options
    // configuration fetched above.
    return modifyRulesetInspectionSetting(project, tool -> {
      configuration.setPintJsonPath(configFile.getPath());
    });
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, LaravelPintConfiguration configuration) {
    String configPath = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) {
      return false;
    }
    String ruleset = getRuleset(config);
    if (ruleset == null) {
      return false;
    }
    // Returns true only if every space-separated option is applied; for "--preset=psr12 --dirty",
    // both the preset and the uncommitted-files flag are set.
    return ContainerUtil.and(StringUtil.split(ruleset, " "), r -> applyRuleFromComposer(project, r, config));
  }

  private boolean applyRuleFromComposer(Project project, String rule, VirtualFile config) {
    LaravelPintOptionsConfiguration configuration = LaravelPintOptionsConfiguration.getInstance(project);
    // Splits an option such as "--preset=psr12" into ["--preset", "psr12"]; an option with nothing
    // to split returns false.
    List<String> ruleParts = StringUtil.split(rule, "=");
    if (ruleParts.isEmpty()) {
      return false;
    }
    String option = ruleParts.get(0);
    // A prefix match, so "--dirty" needs no value and turns on reformatting of uncommitted files
    // only.
    if (option.startsWith(DIRTY)) {
      return modifyRulesetInspectionSetting(project, tool -> {
        configuration.setReformatOnlyUncommittedFiles(true);
      });
    }
    // The remaining options need a value after "="; a bare "--preset" returns false.
    if (ruleParts.size() < 2) {
      return false;
    }
    String value = ruleParts.get(1);
    // "--preset=symfony" sets the ruleset to symfony; "--preset=custom" falls through to the final
    // false.
    if (StringUtil.equals(PRESET, option) && PRESETS.contains(value)) {
      return modifyRulesetInspectionSetting(project, tool -> {
        configuration.setRuleset(value);
      });
    }
    if (StringUtil.equals(CONFIG, option)) {
      // The --config value is resolved against the directory that holds the Composer config file.
      VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), value);
      if (customRulesetFile == null) {
        // A --config file that cannot be found still counts as success, so the other options are
        // applied while the pint.json path stays unchanged.
        return true;
      }
      return modifyRulesetInspectionSetting(project, tool -> {
        configuration.setPintJsonPath(customRulesetFile.getPath());
      });
    }
    // Unknown options return false, which makes the whole Composer import report failure.
    return false;
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
    String string = element.getAsString();
    if (string != null && string.contains("pint")) {
      // For "vendor/bin/pint --preset=psr12" this keeps "--preset=psr12"; a pint script without
      // "--" leaves the result unchanged.
      int index = string.indexOf("--");
      if (index < 0) {
        return;
      }
      result.set(string.substring(index));
    }
  }
}
