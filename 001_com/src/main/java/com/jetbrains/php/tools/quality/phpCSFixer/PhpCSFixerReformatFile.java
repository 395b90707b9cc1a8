/*
 * Builds and runs a PHP CS Fixer "fix" command over chosen files for external formatting.
 * getOptions assembles the argument list from the project's PhpCSFixerOptionsConfiguration,
 * fillArguments copies that list into a PhpCommandSettings, and getWorkingDir picks where the
 * command runs. The dry-run flag fixed at construction decides only whether "--dry-run" is
 * appended.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolReformatFile;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpCSFixerReformatFile extends QualityToolReformatFile {
  /**
   * Set once per instance; the no-arg constructor yields false, so files are rewritten rather than
   * only checked.
   */
  private final boolean myDryRun;

  public PhpCSFixerReformatFile() {
    this(false);
  }

  public PhpCSFixerReformatFile(boolean dryRun) {
    myDryRun = dryRun;
  }

  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings command, String workDirectory) {
    // Index 1 holds the first file path, since getOptions puts "fix" at index 0; only that entry
    // goes through addPathArgument, and every other entry, further file paths included, is passed
    // as a plain argument.
    for (int i = 0; i < options.size(); i++) {
      if (i != 1) {
        command.addArgument(options.get(i));
      }
      else {
        command.addPathArgument(options.get(i));
      }
    }
    // A null or empty directory leaves the command's working directory unchanged.
    if (StringUtil.isNotEmpty(workDirectory)) {
      command.setWorkingDir(workDirectory);
    }
  }


  @Override
  public PhpCSFixerConfiguration getCurrentConfiguration(@NotNull Project project) {
    try {
      return PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      LOG.warn(e.getMessage());
      return null;
    }
  }

  @Override
  protected String getName() {
    return PhpBundle.message("external.formatter.phpcsfixer");
  }

  @Override
  public String getWorkingDir(@NotNull Project project) {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    // With the Custom standard and a ruleset path such as /p/conf/.php-cs-fixer.php, the command
    // runs in /p/conf; otherwise it runs in the project base path.
    return "Custom".equals(configuration.getCodingStandard()) && StringUtil.isNotEmpty(configuration.getRulesetPath())
           ? PathUtil.getParentPath(configuration.getRulesetPath())
           : project.getBasePath();
  }

  @Override
  public @NotNull List<String> getOptions(@NotNull Project project, final VirtualFile @NotNull ... virtualFiles) {
    List<String> options = new ArrayList<>();
    final PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);

    options.add("fix");
    Arrays.stream(virtualFiles).map(f -> f.getPath()).forEach(p -> options.add(p));

    // Custom points --config at the ruleset path, mapped for a remote interpreter when a mapping
    // exists; any other non-empty name becomes a rule set, e.g. PSR2 gives --rules=@PSR2, and an
    // empty name adds neither option.
    if ("Custom".equals(configuration.getCodingStandard())) {
      options.add("--config=" +
                  QualityToolAnnotator.updateIfRemoteMappingExists(
                    configuration.getRulesetPath(),
                    project,
                    PhpCSFixerQualityToolType.INSTANCE));
    } else if (!StringUtil.isEmpty(configuration.getCodingStandard())) {
      options.add("--rules=@" + configuration.getCodingStandard());
    }

    if (myDryRun) {
      options.add("--dry-run");
    }

    options.add("--diff");
    options.add("--format=udiff");
    options.add("--format=xml");
    options.add("-vv");
    // Risky rules are set only for named standards; for one file with PSR2 and risky off, the list
    // ends "--diff --format=udiff --format=xml -vv --allow-risky=no".
    if (!"Custom".equals(configuration.getCodingStandard())) {
      options.add("--allow-risky=" + (configuration.isAllowRiskyRules() ? "yes" : "no"));
    }

    return options;
  }
}
