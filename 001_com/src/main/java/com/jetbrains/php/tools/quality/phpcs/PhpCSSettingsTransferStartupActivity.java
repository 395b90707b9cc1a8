/*
 * Runs once at project startup to copy the old PHP_CodeSniffer options, stored as public fields on
 * the inspection in the current profile, into PhpCSOptionsConfiguration. It does nothing for the
 * default project, in tests or headless runs, outside PhpStorm, when the profile has no PHPCS
 * inspection, or when the transfer flag is already set. After copying, it sets that flag so later
 * startups skip the step.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSSettingsTransferStartupActivity implements ProjectActivity {
  @Nullable
  @Override
  public Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> $completion) {
    // The default project is a template with no real profile to migrate.
    if (project.isDefault()) {
      return null;
    }
    Application application = ApplicationManager.getApplication();
    // Tests and headless runs are skipped so they do not alter stored settings as a side effect.
    if (application.isUnitTestMode() || application.isHeadlessEnvironment()) {
      return null;
    }
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }
    PhpCSValidationInspection tool = getTool(project);
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    // The transferred flag makes the copy one-time, so options the user edits later are not
    // overwritten by stale inspection fields.
    if (tool == null || configuration.isTransferred()) {
      return null;
    }

    configuration.setCodingStandard(tool.CODING_STANDARD);
    configuration.setExtensions(tool.EXTENSIONS);
    configuration.setCustomRuleset(tool.CUSTOM_RULESET_PATH);
    configuration.setIgnoreWarnings(tool.IGNORE_WARNINGS);
    configuration.setInstalledPaths(tool.INSTALLED_PATHS);
    configuration.setShowSniffs(tool.SHOW_SNIFF_NAMES);
    configuration.setUseInstalledPaths(tool.USE_INSTALLED_PATHS);

    // The stored level is a severity name; only a name matching one of the default severities is
    // copied, otherwise the configuration keeps its existing highlight level.
    HighlightSeverity warningSeverity =
      ContainerUtil.find(HighlightSeverity.DEFAULT_SEVERITIES, sev -> tool.WARNING_HIGHLIGHT_LEVEL_NAME.equals(sev.getName()));
    if (warningSeverity != null) {
      configuration.setHighlightLevel(warningSeverity.myName);
    }

    // Set only after every field is copied, so an early return above leaves the transfer pending
    // for a later startup.
    configuration.setTransferred(true);
    return null;
  }

  /**
   * Returns null when the current profile has no tool under the PHPCS inspection id or when that
   * tool is not a PhpCSValidationInspection.
   */
  private static PhpCSValidationInspection getTool(@NotNull Project project) {
    InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
    final InspectionToolWrapper tool = profile.getInspectionTool(PhpCSQualityToolType.INSTANCE.getInspectionId(), project);
    if (tool == null) return null;
    return ObjectUtils.tryCast(tool.getTool(), PhpCSValidationInspection.class);
  }
}
