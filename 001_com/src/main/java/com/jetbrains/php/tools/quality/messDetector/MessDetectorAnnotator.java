/*
 * Supplies PHP Mess Detector specifics to the shared quality-tool annotator: the tool type, the
 * command-line arguments for one file, the processor that reads the tool's output, and whether to
 * run on a temporary copy. getOptions builds the argument list in a fixed order: the input source,
 * the report format "xml", then the enabled rule sets. It returns null when there is no
 * configuration or no rule set is enabled.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessDetectorAnnotator extends QualityToolAnnotator<MessDetectorValidationInspection> {

  static final MessDetectorAnnotator INSTANCE = new MessDetectorAnnotator();

  @Override
  protected @NotNull MessDetectorQualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @Override
  protected @Nullable List<String> getOptions(@Nullable String filePath,
                                              @NotNull MessDetectorValidationInspection inspection,
                                              @Nullable InspectionProfile profile,
                                              @NotNull Project project) {
    assert filePath != null;
    List<String> options = new ArrayList<>();
    // With temp files on, the tool gets the file path; otherwise the placeholder "-" takes its
    // place.
    options.add(runOnTempFiles() ? filePath : "-");
    options.add("xml");
    QualityToolConfiguration configuration = getConfiguration(project, inspection);
    // This check runs after the first two options are added, so a missing configuration discards
    // them and yields null.
    if (configuration == null) {
      return null;
    }
    String enabledRuleSetOptions = inspection.getRuleSetsOption(configuration.getInterpreterId(), project);
    // An empty rule-set string yields null; otherwise the result has three entries: path or "-",
    // "xml", and the rule-set string.
    if (!enabledRuleSetOptions.isEmpty()) {
      options.add(enabledRuleSetOptions);
    }
    else {
      return null;
    }
    return options;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<MessDetectorValidationInspection> collectedInfo) {
    return new MessDetectorMessageProcessor(collectedInfo);
  }

  @Override
  protected boolean runOnTempFiles() {
    // The registry key shown decides this; the same value picks the first argument in getOptions.
    return Registry.is("php.cs.fixer.temp.file");
  }
}
