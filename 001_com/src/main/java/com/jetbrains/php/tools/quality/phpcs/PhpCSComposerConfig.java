/*
 * Sets up PHP_CodeSniffer for a project that uses Composer, picking the coding standard and the
 * installed-paths option for the inspection. A ruleset is looked for in three places: a phpcs.xml
 * or phpcs.xml.dist file in the project base directory, a standard named in the Composer config,
 * and the default standard of a known non-PSR standard package. The field myDefaultStandard links
 * the second and third cases. applyRulesetExtended sees a value only after
 * applyRulesetFromComposer has run setupInstalledStandardPaths. Every path writes its result into
 * PhpCSOptionsConfiguration through applyRuleset or applyInstalledPaths.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.google.gson.JsonElement;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import java.nio.file.Paths;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSComposerConfig extends QualityToolsComposerConfig<PhpCSConfiguration, PhpCSValidationInspection> {
  @NonNls public static final String PACKAGE = "squizlabs/php_codesniffer";

  /**
   * This is the launcher path inside the package, with ".bat" added on Windows so that it matches
   * the script Composer installs there.
   */
  @NonNls private static final String RELATIVE_PATH = "bin/phpcs" + (SystemInfo.isWindows ? ".bat" : "");
  @NonNls private static final String PHPCS_XML = "phpcs.xml";

  /**
   * Holds the standard name of the first installed package that matches NonPSRStandard. It stays
   * null until setupInstalledStandardPaths finds one.
   */
  private String myDefaultStandard;

  /**
   * Maps a Composer package name to the standard it provides and to the subdirectory holding its
   * sniffs. The id and the relative path are joined to form the vendor path, for example DOCTRINE
   * gives "doctrine/coding-standard/lib/Doctrine".
   */
  private enum NonPSRStandard {
    DOCTRINE("doctrine/coding-standard", "Doctrine", "/lib/Doctrine"),
    DRUPAL("drupal/coder", "Drupal", "/coder_sniffer"),
    WP("wp-coding-standards/wpcs", "WordPress"),
    PHP_COMPATIBILITY("phpcompatibility/php-compatibility", "PHPCompatibility", "/PHPCompatibility"),
    JOOMLA("joomla/coding-standards", "Joomla"),
    SYMFONY("escapestudios/symfony2-coding-standard", "Symfony"),
    YII("yiisoft/yii2-coding-standards", "Yii2"),
    /**
     * This entry shares the "PHPCompatibility" standard name with PHP_COMPATIBILITY but uses
     * another package name and has no subdirectory.
     */
    WIMG_COMPATIBILITY("wimg/php-compatibility", "PHPCompatibility"),
    MAGENTO("magento-ecg/coding-standard", "Ecg"),
    MEDIAWIKI("mediawiki/mediawiki-codesniffer", "MediaWiki"),
    CAKE_PHP("cakephp/cakephp-codesniffer", "CakePHP");

    private final String myId;
    private final String myDefaultStandard;
    private final String myRelativePath;

    NonPSRStandard(@NotNull String id, @NotNull String standard) {
      this(id, standard, "");
    }

    NonPSRStandard(@NotNull String id, @NotNull String standard, @NotNull String relativePath) {
      myId = id;
      myDefaultStandard = standard;
      myRelativePath = relativePath;
    }

    @NotNull
    private String getId() {
      return myId;
    }

    private String getDefaultStandard() {
      return myDefaultStandard;
    }

    private String getRelativePath() {
      return myRelativePath;
    }

    @Nullable
    private static NonPSRStandard findById(String id) {
      // A null id returns null without a scan. Otherwise the first constant whose package name
      // equals id exactly is returned.
      return id == null ? null : ContainerUtil.find(values(), standard -> standard.getId().equals(id));
    }
  }

  public PhpCSComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @Override
  @NotNull
  public QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // phpcs.xml takes precedence, and the ".dist" variant is tried only when it is absent. Either
    // file is applied as the "Custom" standard with its full path.
    VirtualFile customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), PHPCS_XML);
    if (customRulesetFile == null) {
      customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), PHPCS_XML + ".dist");
    }
    if (customRulesetFile != null) {
      final String path = customRulesetFile.getPath();
      return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", path));
    }

    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, PhpCSConfiguration configuration) {
    final String configPath = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) {
      return false;
    }
    // This runs before the ruleset check for its side effects. It records myDefaultStandard and
    // stores the installed paths even when no ruleset is found and the method returns false.
    final String standardPaths = setupInstalledStandardPaths(config, project);
    final String ruleset = getRuleset(config);
    if (ruleset == null) {
      return false;
    }
    // The ruleset name is checked against the known standards, including any under standardPaths.
    // A known name is applied with an empty custom path. Any other name is treated as a file path
    // relative to the composer.json directory.
    if (ArrayUtil.contains(ruleset, PhpCSOptionsPanel.getInstalledStandards(project, configuration, null, standardPaths))) {
      return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, ruleset, ""));
    }
    else {
      final VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), ruleset);
      if (customRulesetFile != null) {
        return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", customRulesetFile.getPath()));
      }
    }
    return false;
  }

  @Override
  protected boolean applyRulesetExtended(@NotNull Project project, PhpCSConfiguration configuration) {
    if (!StringUtil.isEmpty(myDefaultStandard)) {
      return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, myDefaultStandard, ""));
    }
    return false;
  }

  @Override
  @NotNull
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.CODE_SNIFFER;
  }

  /**
   * The standard and the custom file are always set together. The name "Custom" is paired with a
   * file path, and a named standard is paired with "".
   */
  private static void applyRuleset(Project project, String codingStandard, String customRuleset) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    configuration.setCustomRuleset(customRuleset);
    configuration.setCodingStandard(codingStandard);
  }

  @Nullable
  private String setupInstalledStandardPaths(@NotNull VirtualFile configFile, @NotNull Project project) {
    // Only the first installed package that matches a NonPSRStandard is used, and any later ones
    // are ignored. The vendor lookup resolves against the project's main Composer config, not
    // configFile. It returns null when no package matches.
    for (InstalledPackageData packageData : ComposerConfigUtils.getInstalledPackagesFromConfig(configFile)) {
      final NonPSRStandard codingStandard = NonPSRStandard.findById(packageData.getName());
      if (codingStandard != null) {
        myDefaultStandard = codingStandard.getDefaultStandard();
        final VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
        String installedPaths = findFromComposerVendor(project, codingStandard.getId() + codingStandard.getRelativePath(), mainConfig);
        modifyRulesetInspectionSetting(project, tool -> applyInstalledPaths(project, installedPaths));
        return installedPaths;
      }
    }
    return null;
  }

  private static void applyInstalledPaths(Project project, String installedPaths) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    configuration.setUseInstalledPaths(true);
    configuration.setInstalledPaths(installedPaths);
  }

  @Override
  protected void updateCustomSettings(PhpCSConfiguration config) {
    // phpcbf is looked for in the same directory as the configured phpcs, with ".bat" on Windows.
    // If either file is not found, the beautifier path is left unchanged.
    final VirtualFile phpcs = VfsUtil.findFile(Paths.get(config.getToolPath()), true);
    if (phpcs != null) {
      VirtualFile phpcbf = phpcs.getParent().findChild("phpcbf" + (SystemInfo.isWindows ? ".bat" : ""));
      if (phpcbf != null) {
        config.setPhpCodeBeautifierPath(phpcbf.getPath());
      }
    }
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    return PhpCSCustomRulesetAnalyzer.isCodingStandardFile(file.getPath());
  }

  @Override
  public String getQualityInspectionShortName() {
    return PhpCSQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
    // Only script strings that mention "phpcs" are scanned. They are split on spaces, and each
    // "--standard=" argument overwrites result, so the last one wins. For example, "phpcs
    // --standard=PSR2 src" yields "PSR2".
    String string = element.getAsString();
    if (string != null && string.contains("phpcs")) {
      for (String arg : StringUtil.split(string, " ")) {
        final String prefix = "--standard=";
        if (StringUtil.startsWith(arg, prefix)) {
          result.set(StringUtil.trimStart(arg, prefix));
        }
      }
    }
  }

  @Override
  public boolean canBeEnabled(@NotNull Project project) {
    // The tool can be enabled only when all of these hold: the inspection exists in the current
    // profile, its tool is a PhpCSValidationInspection, the base checks pass, and a coding
    // standard is set.
    InspectionToolWrapper<?, ?> tool = InspectionProfileManager.getInstance(project).getCurrentProfile().getInspectionTool(getQualityInspectionShortName(), project);
    if (tool != null) {
      PhpCSValidationInspection inspection = ObjectUtils.tryCast(tool.getTool(), PhpCSValidationInspection.class);
      return super.canBeEnabled(project) && inspection != null && !StringUtil.isEmpty(PhpCSOptionsConfiguration.getInstance(project).getCodingStandard());
    }
    return false;
  }
}
