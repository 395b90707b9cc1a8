// Stand-in for the platform's CoverageAnnotator: the coverage text shown beside folders in the project view.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageAnnotator {
  @Nullable
  String getDirCoverageInformationString(@NotNull Project project, @NotNull VirtualFile directory, @NotNull CoverageSuitesBundle currentSuite,
                                         @NotNull CoverageDataManager manager);
}
