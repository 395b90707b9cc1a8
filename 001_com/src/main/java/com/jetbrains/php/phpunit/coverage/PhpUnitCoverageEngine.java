/*
 * Plugs PHPUnit code coverage into the IDE's coverage framework. It accepts only
 * PhpUnitLocalRunConfiguration runs, wraps them in a PhpUnitCoverageEnabledConfiguration, and
 * creates PhpCoverageSuite objects to hold the loaded results. Coverage is keyed by the canonical
 * path of each PHP source file, not by class names, so one file maps to at most one name. Editor
 * highlighting and project-view statistics are limited to PHP files, and the coverage view lists
 * directories while hiding the project settings folder. The nested enum lists the coverage
 * backends a run may use and checks, before a run, that the chosen backend is present for the
 * interpreter.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageAnnotator;
import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.coverage.view.CoverageViewExtension;
import com.intellij.coverage.view.DirectoryCoverageViewExtension;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitCoverageEngine extends com.intellij.coverage.CoverageEngine {

  /**
   * Keeps every tree node except one whose name equals the project settings folder name, so that
   * folder stays out of the coverage view built below.
   */
  private static final Condition<AbstractTreeNode<?>> NODE_TO_COVERAGE = node -> !StringUtil.equals(node.getName(), Project.DIRECTORY_STORE_FOLDER);

  /**
   * The class has no instance fields, so one shared instance serves every caller.
   */
  public static final PhpUnitCoverageEngine INSTANCE = new PhpUnitCoverageEngine();
  public static final String PRESENTABLE_TEXT = "PhpCoverage";

  @Override
  public boolean isApplicableTo(@NotNull RunConfigurationBase conf) {

    return conf instanceof PhpUnitLocalRunConfiguration;
  }

  @NotNull
  @Override
  public CoverageEnabledConfiguration createCoverageEnabledConfiguration(@NotNull RunConfigurationBase conf) {

    return new PhpUnitCoverageEnabledConfiguration((PhpUnitLocalRunConfiguration)conf);
  }

  @NotNull
  @Override
  public CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                           @NotNull CoverageFileProvider fileProvider, long timestamp) {

    return new PhpCoverageSuite(name, project, runner, fileProvider, timestamp);
  }

  @Override
  public CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                           @NotNull CoverageFileProvider fileProvider, long timestamp,
                                           @NotNull CoverageEnabledConfiguration config) {

    // Only configurations this engine created get a suite; any other configuration gets null
    // instead of a suite.
    if (config instanceof PhpUnitCoverageEnabledConfiguration) {
      return new PhpCoverageSuite(name, project, runner, fileProvider, timestamp);
    }
    return null;
  }

  @Override
  public CoverageSuite createEmptyCoverageSuite(@NotNull CoverageRunner coverageRunner) {

    // Built with the no-argument constructor, so none of the name, project, runner or timestamp is
    // passed in here.
    return new PhpCoverageSuite();
  }

  @NotNull
  @Override
  public CoverageAnnotator getCoverageAnnotator(@NotNull Project project) {

    return PhpCoverageAnnotator.getInstance(project);
  }

  @Override
  public boolean coverageEditorHighlightingApplicableTo(@NotNull PsiFile psiFile) {

    return psiFile instanceof PhpFile;
  }

  @Override
  public boolean acceptedByFilters(@NotNull PsiFile psiFile, @NotNull CoverageSuitesBundle suite) {

    // No extra filtering is applied: every PHP file passed in is accepted for any bundle.
    return true;
  }

  @Override
  public String getQualifiedName(@NotNull File outputFile, @NotNull PsiFile sourceFile) {

    return getQName(sourceFile);
  }

  @NotNull
  @Override
  public Set<String> getQualifiedNames(@NotNull PsiFile sourceFile) {

    String qName = getQName(sourceFile);

    // A file without a virtual file has no path, so it gets an empty set rather than a set holding
    // null.
    return qName != null ? Collections.singleton(qName) : Collections.emptySet();
  }

  /**
   * The canonical path of the backing virtual file serves as the qualified name; the result is
   * null when the PSI file has no VirtualFile.
   */
  @Nullable
  private static String getQName(PsiFile sourceFile) {

    VirtualFile file = sourceFile.getVirtualFile();
    if (file == null) return null;

    return file.getCanonicalPath();
  }

  @Override
  public List<Integer> collectSrcLinesForUntouchedFile(@NotNull File classFile, @NotNull CoverageSuitesBundle suite) {

    // Returning null means no source lines are supplied for files the run never touched.
    return null;
  }

  @Override
  @Nls
  public String getPresentableText() {

    return PRESENTABLE_TEXT;
  }

  @Override
  public boolean coverageProjectViewStatisticsApplicableTo(VirtualFile fileOrDir) {

    // Directories are excluded, so only files of PHP type get per-file statistics.
    return !fileOrDir.isDirectory() && fileOrDir.getFileType() instanceof PhpFileType;
  }

  @Override
  public CoverageViewExtension createCoverageViewExtension(Project project, CoverageSuitesBundle suiteBundle) {
    return new DirectoryCoverageViewExtension(project, getCoverageAnnotator(project), suiteBundle) {
      @Override
      public List<AbstractTreeNode<?>> getChildrenNodes(AbstractTreeNode node) {
        // Each call filters the nodes the base extension returns through NODE_TO_COVERAGE, so the
        // settings folder is dropped at whatever level it appears.
        return ContainerUtil.filter(super.getChildrenNodes(node), NODE_TO_COVERAGE);
      }
    };
  }

  /**
   * Names a PHP coverage backend together with the ini option tied to it; toString returns the
   * display name, so string conversion gives, for example, PCov.
   */
  public enum CoverageEngine {
    XDEBUG("XDebug", "xdebug.coverage_enable"),
    PCOV("PCov", "pcov.enabled"),

    PHPDBG("PHPDBG", "");

    @NotNull
    private final String myName;
    @NotNull
    private final String myOption;

    CoverageEngine(@NotNull String name, @NotNull String option) {this.myName = name;this.myOption = option;}

    @NotNull
    String getName() {return myName;}

    @NotNull
    String getOption() {return myOption;}

    @Override
    public String toString() {return getName();}

    /**
     * Throws a warning when the chosen backend can't be found for the interpreter. The phpinfo
     * data cached for the interpreter's name is read first, and if none is cached (null), the
     * XDebug and PCov checks pass without a warning. XDebug must appear among the debuggers as
     * "xdebug", and PCov among the loaded extensions as "pcov". PHPDBG is checked only for local
     * interpreters, by calling findPhpDbg, and the text of the exception it throws becomes the
     * warning; remote interpreters pass.
     */
    public static void validateCoverageEngine(@NotNull final PhpInterpreter interpreter,
                                              @NotNull final Project project,
                                              @NotNull final CoverageEngine engine) throws RuntimeConfigurationWarning {
      final PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      switch (engine) {
        case XDEBUG:
          if (phpInfo != null && !ContainerUtil.exists(phpInfo.getDebuggers(), (PhpDebuggerInfo debugger) -> "xdebug".equals(debugger.getDebugger()))) {
            throw new RuntimeConfigurationWarning(PhpBundle.message("validation.0.extension.is.not.installed", XDEBUG.getName()));
          }
          break;
        case PCOV:
          if (phpInfo != null && !phpInfo.getLoadedExtensions().contains("pcov")) {
            throw new RuntimeConfigurationWarning(PhpBundle.message("validation.0.extension.is.not.installed", PCOV.getName()));
          }
          break;
        case PHPDBG:
          try {
            if (!interpreter.isRemote()) PhpDbgCommandSettingsBuilder.findPhpDbg(interpreter);
          }
          catch (ExecutionException e) {
            throw new RuntimeConfigurationWarning(e.getMessage());
          }
          break;
      }
    }
  }
}
