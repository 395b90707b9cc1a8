/*
 * Runs the PHP Code Beautifier as an external formatter through QualityToolReformatFile. It reads
 * the beautifier path from the selected PhpCSConfiguration and builds arguments from the same
 * coding-standard settings the annotator uses. The file paths come last, and fillArguments relies
 * on that order. Non-zero exit codes are not reported as failures.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolReformatFile;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSBeautifierReformatFile extends QualityToolReformatFile {

  private static final Logger LOG = Logger.getInstance(PhpCSBeautifierReformatFile.class);

  @Override
  public @Nullable PhpCSConfiguration getCurrentConfiguration(@NotNull Project project) {
    try {
      return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      // A validation failure is only logged as a warning, and the method returns null instead of
      // throwing.
      LOG.warn(e.getMessage());
    }
    return null;
  }

  @Override
  protected String getName() {
    return PhpBundle.message("external.formatter.phpcbf");
  }

  @Override
  public @NotNull List<String> getOptions(@NotNull Project project, VirtualFile @NotNull ... virtualFiles) {
    @NonNls List<String> options = new ArrayList<>();
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    if (!StringUtil.isEmpty(configuration.getCodingStandard())) {
      String selectedStandard = configuration.getCodingStandard();

      if ("Custom".equals(selectedStandard)) {
        // The Custom ruleset is resolved the same way as in PhpCSAnnotatorProxy, so formatting and
        // checking use the same standard.
        selectedStandard = QualityToolAnnotator.updateIfRemoteMappingExists(configuration.getCustomRuleset(), project, getQualityToolType());
      }

      options.add("--standard=" + selectedStandard);
    }
    options.add("--encoding=utf-8");
    options.add("--extensions=" + configuration.getExtensions());
    // File paths are appended last, in the given order.
    Arrays.stream(virtualFiles).map(VirtualFile::getPath).forEach(options::add);
    return options;
  }

  @Override
  protected boolean reportNonZeroCodes() {
    return false;
  }

  @Override
  protected String getToolPath(QualityToolConfiguration settings) {
    // The settings are assumed to be a PhpCSConfiguration; the beautifier path is read from it
    // rather than the checker path.
    return ((PhpCSConfiguration) settings).getPhpCodeBeautifierPath();
  }

  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings command, String workDirectory) {
    // The options list always holds at least the encoding and extensions entries, so size() - 1 is
    // never negative. Every entry but the last is added as a plain argument.
    for (int i = 0; i < options.size() - 1; i++) {
      command.addArgument(options.get(i));
    }
    // The final entry, a file path, goes through addPathArgument.
    command.addPathArgument(options.get(options.size() - 1));
  }
}
