/*
 * Reports, in a project's Composer config JSON file, each quality-tool package key whose tool has
 * a configured path while its matching inspection is turned off in the current profile.
 * buildVisitor rules out files in other JSON dialects, projects without the Composer data service,
 * and any file other than the project's Composer config. For the file that remains, it returns a
 * visitor that checks every JSON object against every registered quality-tool Composer extension.
 * Problems sit on the property name and, in on-the-fly mode, carry one of two shared quick-fix
 * singletons. Both fixes map the flagged name back to its extension through getComposerConfig.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.EditInspectionToolsSettingsAction;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.json.JsonDialectUtil;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDisabledQualityToolComposerInspection extends LocalInspectionTool {
  /**
   * Shared one-element fix arrays, so registering a problem allocates no new array; which one is
   * used depends on whether the extension reports that its inspection can be enabled.
   */
  private static final EnableInspectionFix[] ENABLE_INSPECTION_FIX = new EnableInspectionFix[]{EnableInspectionFix.INSTANCE};
  private static final OpenInspectionSettingsFix[] OPEN_INSPECTION_SETTINGS_FIXES = new OpenInspectionSettingsFix[]{OpenInspectionSettingsFix.INSTANCE};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    final PsiFile psiFile = holder.getFile();
    // Files in other JSON dialects get a visitor that does nothing.
    if (!JsonDialectUtil.isStandardJson(psiFile)) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    final Project project = holder.getProject();
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    if (composerDataService == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    final ComposerConfigManager configManager = ComposerConfigManager.getInstance(project);
    final String configPath = configManager.getConfigPath(psiFile);
    // Only the file whose own path equals the Composer config path resolved for it is checked; a
    // null path means no config is known, so nothing is reported.
    if (configPath == null || !FileUtil.pathsEqual(configPath, psiFile.getVirtualFile().getPath())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new JsonElementVisitor() {
      @Override
      public void visitObject(@NotNull JsonObject o) {
        // visitObject runs for every JSON object in the file, nested ones included, and each
        // quality-tool extension is tested on its own, so one object can collect several problems.
        for (ComposerConfigClient<?> eachComposerConfig : ComposerConfigClient.EP_NAME.getExtensions()) {
          if (eachComposerConfig instanceof QualityToolsComposerConfig) {
            final QualityToolsComposerConfig<?, ?> eachQualityToolConfig = (QualityToolsComposerConfig<?, ?>)eachComposerConfig;
            // The interpreter is looked up again for every quality-tool extension, because each
            // extension resolves its settings against it.
            final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
            final QualityToolConfiguration toolConfiguration = eachQualityToolConfig.getSettings(project, interpreter);
            if (toolConfiguration == null || StringUtil.isEmpty(toolConfiguration.getToolPath())) {
              // the tool itself is not configured, so there is nothing to report
              continue;
            }
            // findProperty searches only this object's direct keys for one equal to the
            // extension's framework package name.
            final JsonProperty prop = o.findProperty(eachQualityToolConfig.getFrameworkPackage());
            if (prop != null) {
              final InspectionProfileImpl currentProfile = InspectionProfileManager.getInstance(project).getCurrentProfile();
              // Enablement is checked in the current profile with o as context, so scope-dependent
              // profile settings for this file are taken into account.
              final boolean toolEnabled =
                currentProfile.isToolEnabled(HighlightDisplayKey.find(eachQualityToolConfig.getQualityInspectionShortName()), o);
              if (!toolEnabled) {
                // The problem is anchored on the property's name element, which getComposerConfig
                // later casts to JsonStringLiteral. Batch runs get no fixes; on the fly, the
                // enable fix is offered if canBeEnabled is true, otherwise the fix that opens
                // settings.
                holder.registerProblem(prop.getNameElement(),
                                       PhpBundle.message("inspection.disabled.quality.tool.inspection",
                                                         eachQualityToolConfig.getConfigurationManager(project).getQualityToolName()),
                                       ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                       isOnTheFly ? eachQualityToolConfig.canBeEnabled(project) ? ENABLE_INSPECTION_FIX : OPEN_INSPECTION_SETTINGS_FIXES
                                                  : LocalQuickFix.EMPTY_ARRAY);
              }
            }
          }
        }
      }
    };
  }

  /**
   * Casts the element to JsonStringLiteral, so it expects the name element registered by
   * buildVisitor, and returns the first quality-tool extension whose framework package equals the
   * literal's unquoted value, or null when none matches.
   */
  private static @Nullable QualityToolsComposerConfig getComposerConfig(@NotNull PsiElement element) {
    return ComposerConfigClient.EP_NAME.getExtensionList().stream()
      .filter(QualityToolsComposerConfig.class::isInstance)
      .map(QualityToolsComposerConfig.class::cast)
      .filter(config -> config.getFrameworkPackage().equals(((JsonStringLiteral)element).getValue()))
      .findFirst()
      .orElse(null);
  }

  /**
   * Fix offered when the extension says its inspection cannot be enabled directly; it opens that
   * inspection's settings so the user can change them.
   */
  private static class OpenInspectionSettingsFix extends PhpQuickFixBase {
    static OpenInspectionSettingsFix INSTANCE = new OpenInspectionSettingsFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.disabled.quality.tool.inspection.open.fix");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // If no extension matches the flagged name any more, the fix does nothing.
      final QualityToolsComposerConfig qualityToolsComposerConfig = getComposerConfig(descriptor.getPsiElement());
      if (qualityToolsComposerConfig != null) {
        EditInspectionToolsSettingsAction.editToolSettings(project,
                                                           ProjectInspectionProfileManager.getInstance(project).getCurrentProfile(),
                                                           qualityToolsComposerConfig.getQualityInspectionShortName());
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      final QualityToolsComposerConfig qualityToolsComposerConfig = getComposerConfig(previewDescriptor.getPsiElement());
      if (qualityToolsComposerConfig != null) {
        return new IntentionPreviewInfo.Html(
          PhpBundle.message("opens.inspection.0.setting", qualityToolsComposerConfig.getQualityInspectionShortName()));
      }
      // With no matching extension, the preview is empty, in step with applyFix doing nothing.
      return IntentionPreviewInfo.EMPTY;
    }

    @Override
    public boolean startInWriteAction() {
      // Runs outside a write action because it only opens the inspection settings and does not
      // edit the file.
      return false;
    }
  }

  /**
   * Fix that turns the quality-tool inspection on in the current profile.
   */
  private static class EnableInspectionFix extends PhpQuickFixBase {
    static EnableInspectionFix INSTANCE = new EnableInspectionFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.disabled.quality.tool.inspection.fix");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final QualityToolsComposerConfig qualityToolsComposerConfig = getComposerConfig(descriptor.getPsiElement());
      if (qualityToolsComposerConfig != null) {
        // The tool is enabled first, so the settings editor opened next already shows it switched
        // on for further configuration.
        InspectionProfileManager.getInstance(project).getCurrentProfile().enableTool(qualityToolsComposerConfig.getQualityInspectionShortName(), project);
        EditInspectionToolsSettingsAction.editToolSettings(project,
                                                           ProjectInspectionProfileManager.getInstance(project).getCurrentProfile(),
                                                           qualityToolsComposerConfig.getQualityInspectionShortName());
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      final QualityToolsComposerConfig qualityToolsComposerConfig = getComposerConfig(previewDescriptor.getPsiElement());
      if (qualityToolsComposerConfig != null) {
        return new IntentionPreviewInfo.Html(
          PhpBundle.message("enables.inspection.0", qualityToolsComposerConfig.getQualityInspectionShortName()));
      }
      // With no matching extension, the preview is empty, in step with applyFix doing nothing.
      return IntentionPreviewInfo.EMPTY;
    }

    @Override
    public boolean startInWriteAction() {
      // Runs outside a write action because enabling changes the inspection profile, not the JSON
      // file, and then a settings editor is opened.
      return false;
    }
  }
}
