/*
 * Feeds PHP_CodeSniffer settings from PhpCSOptionsConfiguration into the shared
 * QualityToolAnnotator flow. It decides whether the file is passed by path or on stdin, builds the
 * command-line arguments, and picks the working directory. It limits runs to files with a
 * configured extension and reads the tool's XML report through PhpCSXmlMessageProcessor. The
 * registry flag "php.no.temp.file" is checked in both runOnTempFiles and getOptions, so the input
 * mode and the arguments stay in step.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSAnnotatorProxy extends QualityToolAnnotator<PhpCSValidationInspection> {

  /**
   * Shared single instance.
   */
  public static final PhpCSAnnotatorProxy INSTANCE = new PhpCSAnnotatorProxy();

  @Override
  protected boolean runOnTempFiles() {
    // Temp files are used unless the registry flag is on; in that case getOptions switches to
    // stdin input.
    return !Registry.is("php.no.temp.file");
  }

  @Override
  @NotNull
  protected List<String> getOptions(@Nullable String filePath, @NotNull PhpCSValidationInspection inspection,
                                    @Nullable InspectionProfile profile, @NotNull Project project) {
    assert filePath != null;
    @NonNls List<String> params = new ArrayList<>();
    // In stdin mode "-" takes the file's place, and the matching --stdin-path at the end gives the
    // report the real path.
    if (Registry.is("php.no.temp.file")) {
      // read the file content from stdin
      params.add("-");
    }
    else {
      params.add(filePath);
    }

    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    if (configuration.isIgnoreWarnings()) {
      // The -n switch is added only when warnings are to be ignored.
      params.add("-n");
    }

    String selectedStandard = configuration.getCodingStandard();
    if (!StringUtil.isEmpty(selectedStandard)) {
      // "Custom" means the standard is the stored custom ruleset path, after it is passed through
      // updateIfRemoteMappingExists for this tool type.
      if ("Custom".equals(selectedStandard)) {
        selectedStandard = updateIfRemoteMappingExists(configuration.getCustomRuleset(), project, getQualityToolType());
      }
      params.add("--standard=" + selectedStandard);
    }

    // Both conditions must hold, so an enabled but empty setting adds nothing; otherwise three
    // arguments follow, e.g. "--runtime-set", "installed_paths", "/opt/standards".
    if (configuration.isUseInstalledPaths() && !StringUtil.isEmpty(configuration.getInstalledPaths())) {
      params.add("--runtime-set");
      params.add("installed_paths");
      params.add(configuration.getInstalledPaths());
    }
    params.add("--encoding=utf-8");
    // The XML report format is what the processor built in createMessageProcessor parses.
    params.add("--report=xml");
    params.add("--extensions=" + configuration.getExtensions());

    if (Registry.is("php.no.temp.file")) {
      params.add("--stdin-path=" + filePath);
    }

    return params;
  }

  @Override
  protected String getWorkingDir(@NotNull Project project, @NotNull PhpCSValidationInspection inspection) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    // The project base path is kept unless a Custom standard is selected.
    String workingDirectory = project.getBasePath();

    if (!StringUtil.isEmpty(configuration.getCodingStandard())) {
      String selectedStandard = configuration.getCodingStandard();
      if ("Custom".equals(selectedStandard)) {
        String customRuleset = configuration.getCustomRuleset();
        customRuleset = updateIfRemoteMappingExists(customRuleset, project, getQualityToolType());
        // For a ruleset file such as /proj/phpcs.xml the directory is /proj; any other value is
        // used as the directory itself.
        workingDirectory = PhpCSCustomRulesetAnalyzer.isCodingStandardFile(customRuleset) ? PathUtil.getParentPath(customRuleset)
                                                                                          : customRuleset;
      }
    }

    return workingDirectory;
  }

  @Override
  protected boolean isFileSuitable(@NotNull PsiFile file, @NotNull Project project) {
    String extension = PathUtil.getFileExtension(file.getVirtualFile().getPath());

    // A file with no extension is rejected; otherwise it is accepted only if the configured
    // extensions value contains its extension.
    return extension != null &&
           PhpCSOptionsConfiguration.getInstance(project).getExtensions()
             .contains(extension);
  }

  @Override
  @NotNull
  protected PhpCSQualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<PhpCSValidationInspection> collectedInfo) {
    // The show-sniffs setting is passed on so the processor can include sniff names in messages.
    return new PhpCSXmlMessageProcessor(collectedInfo,
                                        PhpCSOptionsConfiguration.getInstance(collectedInfo.getProject()).isShowSniffs());
  }
}
