/*
 * Builds the Laravel Pint command line for inspections and passes Pint's XML output to the Pint
 * message processor. getOptions starts from the shared getCommandLineOptions, which adds the
 * config path arguments, --dirty, --config and --preset as the project's Pint options require. It
 * then appends test, XML format and verbose flags. INSTANCE is the single annotator used for Pint.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LaravelPintAnnotatorProxy extends QualityToolAnnotator<LaravelPintValidationInspection> {
  public static final LaravelPintAnnotatorProxy INSTANCE = new LaravelPintAnnotatorProxy();

  @Override
  protected @NotNull LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  protected @Nullable List<String> getOptions(@Nullable String configFilePath,
                                              @NotNull LaravelPintValidationInspection inspection,
                                              @Nullable InspectionProfile profile,
                                              @NotNull Project project) {
    // getCommandLineOptions returns a new ArrayList, so appending to it here is allowed.
    List<String> options = getCommandLineOptions(project, configFilePath);
    // These flags come after the shared ones so that inspection output is the XML that
    // LaravelPintXmlMessageProcessor reads.
    options.add("--test");
    options.add("--format=xml");
    options.add("-vvv");
    return options;
  }

  /**
   * A preset is passed only for a non-empty ruleset other than the "defined in pint.json" entry;
   * for example "" and "defined in pint.json" give false, any other name gives true. A null
   * ruleset throws.
   */
  public static boolean addPresetOption(String ruleset) {
    return !ruleset.isEmpty() && !ruleset.equals("defined in pint.json");
  }

  public static List<String> getCommandLineOptions(Project project, String... configFilePath) {
    LaravelPintOptionsConfiguration options = LaravelPintOptionsConfiguration.getInstance(project);
    ArrayList<String> result = new ArrayList<>();
    // Null entries are dropped, so a null configFilePath adds nothing and the list starts with the
    // flags.
    Arrays.stream(configFilePath).filter(Objects::nonNull).forEach(item -> result.add(item));
    if (options.isReformatOnlyUncommittedFiles()) {
      result.add("--dirty");
    }
    // The pint.json path is rewritten through the remote path mapping for Pint when one exists; an
    // empty result adds no --config.
    String pintJsonPath = updateIfRemoteMappingExists(
      options.getPintJsonPath(), project, LaravelPintQualityToolType.INSTANCE);
    if (!StringUtil.isEmpty(pintJsonPath)) {
      result.add("--config=%s".formatted(pintJsonPath));
    }
    String ruleset = options.getRuleset();
    if (addPresetOption(ruleset)) {
      // For example a ruleset "PSR12" becomes "--preset=psr12"; Locale.ROOT keeps the lowercasing
      // independent of the user's locale.
      result.add("--preset=%s".formatted(ruleset.toLowerCase(Locale.ROOT)));
    }
    return result;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<LaravelPintValidationInspection> collectedInfo) {
    // A new XML processor is built for each annotation pass, bound to that pass's collected info.
    return new LaravelPintXmlMessageProcessor(collectedInfo);
  }
}
