/*
 * Wires PHP CS Fixer into the shared quality-tool annotator by overriding its tool-specific hooks.
 * The overrides pick the tool type and build the command-line options for the checked file from
 * the inspection. They also choose the working directory, add one environment variable and hand
 * the tool's output to a PhpCSFixerMessageProcessor. A registry flag decides whether the tool runs
 * on temporary file copies.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSFixerAnnotatorProxy extends QualityToolAnnotator<PhpCSFixerValidationInspection> {

  /**
   * Shared instance; the class has no state of its own, so one object serves every project.
   */
  public static final PhpCSFixerAnnotatorProxy INSTANCE = new PhpCSFixerAnnotatorProxy();

  @Override
  @NotNull
  protected PhpCSFixerQualityToolType getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  @NotNull
  protected List<String> getOptions(@Nullable String inputFileName,
                                    @NotNull PhpCSFixerValidationInspection inspection,
                                    @Nullable InspectionProfile profile,
                                    @NotNull Project project) {
    // The parameter is declared nullable, but this tool needs a concrete file name, so null is
    // rejected here when assertions are enabled.
    assert inputFileName != null;
    return inspection.getCommandLineOptions(inputFileName, true, project);
  }

  @Override
  protected String getWorkingDir(@NotNull Project project, @NotNull PhpCSFixerValidationInspection inspection) {
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    // With the "Custom" standard and a non-empty ruleset path, the tool runs in the ruleset's
    // folder, e.g. "/p/.php-cs-fixer.php" gives "/p", so relative paths inside that file resolve
    // there; otherwise it runs in the project base path.
    return "Custom".equals(configuration.getCodingStandard()) && StringUtil.isNotEmpty(configuration.getRulesetPath())
           ? PathUtil.getParentPath(configuration.getRulesetPath())
           : project.getBasePath();
  }

  @Override
  protected Map<String, String> getEnvironment() {
    Map<String, String> env = new HashMap<>();
    // The default is written first and the base environment is merged over it, so a value for the
    // same key from super.getEnvironment() replaces "yes".
    env.put("PHP_CS_FIXER_ALLOW_RISKY", "yes");
    env.putAll(super.getEnvironment());

    return env;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<PhpCSFixerValidationInspection> collectedInfo) {
    return new PhpCSFixerMessageProcessor(collectedInfo);
  }

  @Override
  protected boolean runOnTempFiles() {
    // Read on every call, so toggling the registry key takes effect without restarting.
    return Registry.is("php.cs.fixer.temp.file");
  }
}
