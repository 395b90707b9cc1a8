/*
 * Detects a PHP Mess Detector setup from the project's files and Composer data and copies it into
 * the IDE settings. Rule sets come from a phpmd.xml or phpmd.xml.dist in the project base
 * directory, or from the list getRuleset reads from composer.json. Each comma-separated entry in
 * that list is either a built-in name, stored as the inspection's option, or a path resolved next
 * to composer.json and read as a custom rule set. Composer script strings are scanned for the
 * phpmd command, and the argument in the rule-set position is taken from them.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.google.gson.JsonElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class MessDetectorComposerConfig extends
                                              QualityToolsComposerConfig<MessDetectorConfiguration, MessDetectorValidationInspection> {

  @NonNls private static final String PACKAGE = "phpmd/phpmd";
  /**
   * On Windows the Composer binary is the .bat wrapper, so the relative path becomes
   * bin/phpmd.bat.
   */
  @NonNls private static final String RELATIVE_PATH = "bin/phpmd" + (SystemInfo.isWindows ? ".bat" : "");
  @NonNls private static final String PHPMD_XML = "phpmd.xml";

  public MessDetectorComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }


  @Override
  public @NotNull QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    VirtualFile rulesetPath = detectCustomRulesetFile(project.getBaseDir(), PHPMD_XML);
    // phpmd.xml wins over phpmd.xml.dist; the .dist name is checked only when the first is absent.
    if (rulesetPath == null) rulesetPath = detectCustomRulesetFile(project.getBaseDir(), PHPMD_XML + ".dist");
    if (rulesetPath != null) {
      RulesetDescriptor descriptor = MessDetectorRulesetAnalyzer.readRulesetFile(rulesetPath.getPath(), rulesetPath);
      MessDetectorOptionsConfiguration configuration = MessDetectorOptionsConfiguration.getInstance(project);
      // The descriptor is read once, outside the callback; the callback adds it to the project's
      // custom rule sets and ignores its tool argument.
      return modifyRulesetInspectionSetting(project, tool -> {
        configuration.getCustomRulesets().add(descriptor);
      });
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, MessDetectorConfiguration configuration) {
    String path = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile composerFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (composerFile == null) return false;
    String ruleSets = getRuleset(composerFile);
    boolean hasChanges = false;
    MessDetectorOptionsConfiguration rulesetFormSettings = MessDetectorOptionsConfiguration.getInstance(project);
    if (!StringUtil.isEmpty(ruleSets)) {
      for (String ruleSet : StringUtil.split(ruleSets, ",")) {
        // Names listed in RULESET_OPTIONS are built-in sets and become the inspection's option
        // value; any other entry is treated as a file path relative to the folder holding
        // composer.json.
        if (ArrayUtil.contains(ruleSet, MessDetectorValidationInspection.RULESET_OPTIONS)) {
          hasChanges = modifyRulesetInspectionSetting(project, tool -> {
            tool.setRulesetOptionValue(ruleSet, project);
          });
        }
        else {
          VirtualFile ruleSetFile = detectCustomRulesetFile(composerFile.getParent(), ruleSet);
          if (ruleSetFile != null) {
            hasChanges = modifyRulesetInspectionSetting(project, tool -> {
              rulesetFormSettings.getCustomRulesets().add(
                MessDetectorRulesetAnalyzer.readRulesetFile(ruleSetFile.getPath(), ruleSetFile));
            });
          }
        }
      }
    }
    return hasChanges;
  }


  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    // A file counts as a valid rule set when the analyzer reads it to a non-null result.
    return MessDetectorRulesetAnalyzer.readRulesetFile(file) != null;
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> ref) {
    String script = element.getAsString();
    if (script != null && script.contains("phpmd")) {
      List<String> parameters = StringUtil.split(script, " ");
      // Fewer than four tokens cannot hold the rule-set argument; the bounds check below covers
      // index 4 when exactly four tokens exist.
      if (parameters.size() >= 4) {
        // Example: "vendor/bin/phpmd src text phpmd.xml" starts with a token ending in phpmd, so
        // index 3 gives "phpmd.xml"; "php vendor/bin/phpmd src text phpmd.xml" starts with the
        // interpreter, shifting the rule set to index 4.
        int configurationIndex = !StringUtil.endsWith(parameters.get(0), "phpmd") &&
                                 !StringUtil.endsWith(parameters.get(0), "phpmd.bat") ? 4 : 3;
        if (configurationIndex < parameters.size()) {
          ref.set(parameters.get(configurationIndex));
        }
      }
    }
  }

  @Override
  public String getQualityInspectionShortName() {
    return MessDetectorQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.MESS_DETECTOR;
  }
}
