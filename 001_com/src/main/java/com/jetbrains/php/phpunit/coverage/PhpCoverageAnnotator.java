/*
 * Produces the coverage text the IDE shows for PHP directories and files, building on the
 * platform's RemappingCoverageAnnotator, and is obtained as a project service. It returns no info
 * for files that lack coverage data and hides the line percentage when there are no lines or no
 * covered lines.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.BaseCoverageAnnotator;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.coverage.RemappingCoverageAnnotator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCoverageAnnotator extends RemappingCoverageAnnotator {
  private static final Logger LOG = Logger.getInstance(PhpCoverageAnnotator.class);

  public static PhpCoverageAnnotator getInstance(@NotNull Project project) {
    return project.getService(PhpCoverageAnnotator.class);
  }

  public PhpCoverageAnnotator(Project project) {
    super(project);
  }

  /**
   * Returns null for files missing from the coverage data instead of building info for them.
   */
  @Override
  protected BaseCoverageAnnotator.FileCoverageInfo fillInfoForUncoveredFile(@NotNull File file) {
    return null;
  }

  @Override
  public @Nullable String getDirCoverageInformationString(@NotNull Project project,
                                                          @NotNull VirtualFile directory,
                                                          @NotNull CoverageSuitesBundle currentSuite,
                                                          @NotNull CoverageDataManager manager) {
    // Delegates entirely to the base class and only adds debug logging of the result.
    String coverageResult = super.getDirCoverageInformationString(project, directory, currentSuite, manager);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Covered " + coverageResult + " in " + directory.getPath());
    }
    return coverageResult;
  }

  @Override
  protected @Nullable String getLinesCoverageInformationString(@NotNull BaseCoverageAnnotator.FileCoverageInfo info) {
    // Either count being zero gives null, so a file with lines but no hits shows no text instead
    // of 0%; otherwise calcCoveragePercentage is formatted through the percentage.lines bundle
    // message.
    if (info.totalLineCount == 0 || info.coveredLineCount == 0) {
      return null;
    }
    return PhpBundle.message("percentage.lines", calcCoveragePercentage(info));
  }
}
