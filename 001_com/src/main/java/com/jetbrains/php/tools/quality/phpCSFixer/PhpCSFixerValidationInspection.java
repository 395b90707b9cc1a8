/*
 * Holds the PHP CS Fixer inspection's own settings fields and builds the "fix" command line used
 * for validation. The command reads the coding standard, ruleset path and risky flag from
 * PhpCSFixerOptionsConfiguration, not from these fields; the startup transfer copies the fields
 * into that configuration once.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpCSFixerValidationInspection extends QualityToolValidationInspection<PhpCSFixerValidationInspection> {

  @NlsSafe
  public String CODING_STANDARD = "PSR2";

  public String CUSTOM_RULESET_PATH = "";

  public boolean ALLOW_RISKY_RULES = false;

  @Override
  protected @NotNull PhpCSFixerAnnotatorProxy getAnnotator() {
    return PhpCSFixerAnnotatorProxy.INSTANCE;
  }


  @Override
  @NlsSafe
  public String getToolName() {
    return "PHP CS Fixer";
  }

  public List<String> getCommandLineOptions(@NotNull String filePath,
                                            boolean dryRun,
                                            @NotNull Project project) {

    PhpCSFixerOptionsConfiguration instance = PhpCSFixerOptionsConfiguration.getInstance(project);
    final List<String> options = new ArrayList<>();
    options.add("fix");
    // With the registry flag php.cs.fixer.temp.file on, the given file path is passed; otherwise
    // "-" takes its place, which PHP CS Fixer reads as standard input.
    options.add(Registry.is("php.cs.fixer.temp.file") ? filePath : "-");
    if ("Custom".equals(instance.getCodingStandard())) {
      options.add("--config=" + QualityToolAnnotator.updateIfRemoteMappingExists(instance.getRulesetPath(),
                                                                                 project,
                                                                                 PhpCSFixerQualityToolType.INSTANCE));
    } else if (!StringUtil.isEmpty(instance.getCodingStandard())) {
      options.add("--rules=@" + instance.getCodingStandard());
    }
    if (dryRun) {
      options.add("--dry-run");
    }
    options.add("--diff");
    // Unlike the reformat command, only XML output is requested here, alongside --diff.
    options.add("--format=xml");
    options.add("-vv");
    if (!"Custom".equals(instance.getCodingStandard())) {
      options.add("--allow-risky=" + (instance.isAllowRiskyRules() ? "yes" : "no"));
    }
    return options;
  }

}
