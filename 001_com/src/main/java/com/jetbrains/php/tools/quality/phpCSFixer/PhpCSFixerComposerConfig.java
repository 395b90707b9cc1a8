/*
 * Detects a PHP CS Fixer installed through Composer and copies its ruleset into the project's
 * fixer options. The base class QualityToolsComposerConfig receives the package name and the
 * binary's path relative to the vendor folder. applyRulesetFromRoot looks for a known config file
 * in the project root. applyRulesetFromComposer parses a "--rules=..." or "--config=..." value
 * obtained by getRuleset. Both paths end in applyRuleset, which writes the ruleset path and coding
 * standard into PhpCSFixerOptionsConfiguration. canBeEnabled adds two conditions to the base
 * check: the inspection must be in the current profile and a coding standard must already be set.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.google.gson.JsonElement;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpCSFixerComposerConfig extends QualityToolsComposerConfig<PhpCSFixerConfiguration, PhpCSFixerValidationInspection> {

  @NonNls private static final String PACKAGE = "friendsofphp/php-cs-fixer";
  /**
   * Windows installs get the ".bat" launcher, other systems the plain script.
   */
  @NonNls private static final String RELATIVE_PATH = "bin/php-cs-fixer" + (SystemInfo.isWindows ? ".bat" : "");
  private static final String SEPARATOR = "=";

  @NonNls private static final String RULES = "--rules";
  @NonNls private static final String CONFIG = "--config";

  public PhpCSFixerComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @NotNull
  @Override
  public QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSFixerConfigurationManager.getInstance(project);
  }

  @Override
  public String getQualityInspectionShortName() {
    return PhpCSFixerQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // File names are tried in the order of PHP_CS_CONFIG and the first match returns at once; if
    // none is found the ruleset is left unchanged and false is returned.
    for (final String configFileName : PhpCSFixerRulesetAnalyzer.PHP_CS_CONFIG) {
      final VirtualFile customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), configFileName);
      if (customRulesetFile != null) {
        final String path = customRulesetFile.getPath();
        return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", path));
      }
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, PhpCSFixerConfiguration configuration) {
    final String configPath = ComposerDataService.getInstance(project).getConfigPath();
    final VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) {
      return false;
    }

    final String ruleset = getRuleset(config);
    if (ruleset == null) {
      return false;
    }

    // Exactly two parts are accepted, so a value that itself contains "=", as in "--rules=a=b",
    // gives three parts and is rejected.
    final List<String> rulesetParts = StringUtil.split(ruleset, SEPARATOR);
    if (rulesetParts.size() != 2) {
      return false;
    }

    final String type = rulesetParts.get(0);
    // Leading '@' characters are dropped so "--rules=@PSR12" yields "PSR12", matching the names of
    // the installed standards.
    final String rules = StringUtil.trimLeading(rulesetParts.get(1), '@');
    // A rules value is applied only if it names an installed standard, and it is stored with an
    // empty ruleset path since no file is involved.
    if (StringUtil.equals(RULES, type) && ArrayUtil
      .contains(rules, PhpCSFixerOptionsPanel.getInstalledStandards(project, configuration, null))) {
      return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, rules, StringUtil.EMPTY));
    }

    // A config value is a file name resolved against the folder holding the Composer config file;
    // when found, the standard becomes "Custom" with that file's path.
    if (StringUtil.equals(CONFIG,  type)) {
      final VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), rules);
      if (customRulesetFile != null) {
        return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", customRulesetFile.getPath()));
      }
    }

    return false;
  }

  @NotNull
  @Override
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.CS_FIXER;
  }

  /**
   * Overwrites both project-level fields together, so a named standard clears any earlier custom
   * path.
   */
  private static void applyRuleset(@NotNull Project project, String codingStandard, String customRuleset) {
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    configuration.setRulesetPath(customRuleset);
    configuration.setCodingStandard(codingStandard);
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
    // Only strings mentioning php-cs-fixer are scanned, split on single spaces; each matching
    // token overwrites the result, so "php-cs-fixer fix --rules=@PSR2 --config=.php_cs" leaves
    // "--config=.php_cs".
    final String string = element.getAsString();
    if (string != null && string.contains("php-cs-fixer")) {
      final List<String> parts = StringUtil.split(string, " ");
      for (String arg : parts) {
        if (StringUtil.startsWith(arg, CONFIG) || StringUtil.startsWith(arg, RULES)) {
          result.set(arg);
        }
      }
    }
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    return PhpCSFixerRulesetAnalyzer.isCodingStandardFile(file.getPath());
  }

  @Override
  public boolean canBeEnabled(@NotNull Project project) {
    // Looks up this tool's inspection by short name in the project's current inspection profile;
    // without it the tool cannot be enabled.
    final InspectionToolWrapper<?, ?> tool = InspectionProfileManager.getInstance(project)
      .getCurrentProfile()
      .getInspectionTool(getQualityInspectionShortName(), project);

    if (tool != null) {
      final PhpCSFixerValidationInspection inspection = ObjectUtils.tryCast(tool.getTool(), PhpCSFixerValidationInspection.class);
      // All three must hold: the base check passes, the profile entry is a
      // PhpCSFixerValidationInspection, and a coding standard is already stored.
      return super.canBeEnabled(project) &&
             inspection != null &&
             !StringUtil.isEmpty(PhpCSFixerOptionsConfiguration.getInstance(project).getCodingStandard());
    }
    return false;
  }
}
