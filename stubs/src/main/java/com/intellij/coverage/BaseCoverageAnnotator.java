// Stand-in for the platform's BaseCoverageAnnotator: the coverage of a folder from the bundle's data: the lines with code
// and the lines run, summed over the folder's files (files by path); a file without data counts as its annotator says.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCoverageAnnotator implements CoverageAnnotator {
  private final Project myProject;

  protected BaseCoverageAnnotator(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * This walks the folder tree and reads the data on every call; the platform answers from
   * coverage it computed in the background.
   */
  @Override
  public @Nullable String getDirCoverageInformationString(@NotNull Project project, @NotNull VirtualFile directory,
                                                          @NotNull CoverageSuitesBundle currentSuite, @NotNull CoverageDataManager manager) {
    FileCoverageInfo total = new FileCoverageInfo();
    if (!collect(directory, currentSuite.getCoverageData(), total)) return null;
    return getLinesCoverageInformationString(total);
  }

  private boolean collect(VirtualFile file, ProjectData data, FileCoverageInfo total) {
    if (file.isDirectory()) {
      boolean any = false;
      for (VirtualFile child : file.getChildren()) any |= collect(child, data, total);
      return any;
    }
    ClassData classData = data.getClassData(file.getPath());
    FileCoverageInfo info = classData == null ? fillInfoForUncoveredFile(new File(file.getPath())) : infoOf(classData);
    if (info == null) return false;
    total.totalLineCount += info.totalLineCount;
    total.coveredLineCount += info.coveredLineCount;
    return true;
  }

  private static FileCoverageInfo infoOf(ClassData classData) {
    FileCoverageInfo info = new FileCoverageInfo();
    for (LineData line : classData.getLines()) {
      if (line == null) continue;
      info.totalLineCount++;
      if (line.getHits() > 0) info.coveredLineCount++;
    }
    return info;
  }

  /** The coverage of a file the data does not hold: none of its lines ran (null: the file is left out). */
  protected @Nullable FileCoverageInfo fillInfoForUncoveredFile(@NotNull File file) {
    return new FileCoverageInfo();
  }

  protected @Nullable String getLinesCoverageInformationString(@NotNull FileCoverageInfo info) {
    return calcCoveragePercentage(info) + "% lines covered";
  }

  protected static int calcCoveragePercentage(@NotNull FileCoverageInfo info) {
    return info.totalLineCount == 0 ? 0 : (int)((double)info.coveredLineCount * 100 / info.totalLineCount);
  }

  /** The lines with code and the lines run of a file or folder. */
  public static class FileCoverageInfo {
    public int totalLineCount;
    public int coveredLineCount;
  }
}
