/*
 * On project startup, copies the Mess Detector ruleset choices stored on the inspection in the
 * current inspection profile into the project's MessDetectorOptionsConfiguration. The transferred
 * flag on the options guards the copy, so later startups leave the options untouched. Nothing is
 * returned; the activity works only through these side effects.
 */
package com.jetbrains.php.tools.quality.messDetector;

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

public final class MessDetectorSettingsTransferStartupActivity implements ProjectActivity {
  @Override
  public @Nullable Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> completion) {
    // The default project is a template and is skipped.
    if (project.isDefault()) {
      return null;
    }

    Application application = ApplicationManager.getApplication();
    // Runs only in an interactive PhpStorm session, never in unit tests or headless runs.
    if (application.isUnitTestMode() || application.isHeadlessEnvironment() || !PlatformUtils.isPhpStorm()) {
      return null;
    }

    MessDetectorValidationInspection messDetectorValidationInspection = getTool(project);
    MessDetectorOptionsConfiguration options = MessDetectorOptionsConfiguration.getInstance(project);
    // Copies only when the profile holds the inspection and no earlier transfer happened;
    // otherwise the options keep their current values.
    if (messDetectorValidationInspection != null && !options.isTransferred()) {
      options.setCodeSize(messDetectorValidationInspection.CODESIZE);
      options.setControversial(messDetectorValidationInspection.CONTROVERSIAL);
      options.setDesign(messDetectorValidationInspection.DESIGN);
      options.setNaming(messDetectorValidationInspection.NAMING);
      options.setUnusedCode(messDetectorValidationInspection.UNUSEDCODE);
      options.setCustomRulesets(messDetectorValidationInspection.customRulesets);
      // Set only after all values are copied. A project whose profile lacks the inspection stays
      // untransferred and is checked again on the next startup.
      options.setTransferred(true);
    }
    return null;
  }

  private static MessDetectorValidationInspection getTool(@NotNull Project project) {
    // Looks up the tool in the project's current profile by the Mess Detector tool type's
    // inspection id.
    InspectionProfileImpl currentProfile = InspectionProfileManager.getInstance(project).getCurrentProfile();
    InspectionToolWrapper<?, ?> toolWrapper = currentProfile.getInspectionTool(
      MessDetectorQualityToolType.INSTANCE.getInspectionId(),
      project);
    // A missing wrapper means the profile has no such tool. The cast that follows also yields null
    // if the tool is of another class.
    if (toolWrapper == null) {
      return null;
    }

    //noinspection ConstantConditions
    return ObjectUtils.tryCast(toolWrapper.getTool(), MessDetectorValidationInspection.class);
  }
}
