/*
 * Runs at project open to copy the PHP CS Fixer settings kept on the validation inspection into
 * the project's PhpCSFixerOptionsConfiguration. The copy happens at most once per project:
 * afterwards the transferred flag blocks further copies, even if the inspection values change.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSFixerSettingsTransferStartupActivity implements ProjectActivity {
  @Override
  public @Nullable Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> $completion) {
    if (project.isDefault()) {
      return null;
    }
    Application app = ApplicationManager.getApplication();
    // Nothing is moved in tests, in headless runs or in IDEs other than PhpStorm.
    if (app.isUnitTestMode() || app.isHeadlessEnvironment() || !PlatformUtils.isPhpStorm()) {
      return null;
    }

    PhpCSFixerValidationInspection tool = getTool(project);
    PhpCSFixerOptionsConfiguration instance = PhpCSFixerOptionsConfiguration.getInstance(project);

    // Without the inspection in the current profile there is nothing to copy and the flag stays
    // unset, so a later project open tries again.
    if (tool != null && !instance.isTransferred()) {
      instance.setCodingStandard(tool.CODING_STANDARD);
      instance.setAllowRiskyRules(tool.ALLOW_RISKY_RULES);
      instance.setRulesetPath(tool.CUSTOM_RULESET_PATH);
      instance.setTransferred(true);
    }
    return null;
  }

  private static PhpCSFixerValidationInspection getTool(@NotNull Project project) {
    InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
    InspectionToolWrapper<?, ?> inspectionTool =
      profile.getInspectionTool(PhpCSFixerQualityToolType.INSTANCE.getInspectionId(), project);
    // Null when the profile lacks the tool or its tool is not a PhpCSFixerValidationInspection.
    if (inspectionTool == null) {
      return null;
    }
    else {
      return ObjectUtils.tryCast(inspectionTool.getTool(), PhpCSFixerValidationInspection.class);
    }
  }
}
