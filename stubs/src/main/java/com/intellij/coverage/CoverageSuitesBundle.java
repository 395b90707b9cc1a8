// Stand-in for the platform's CoverageSuitesBundle: the coverage suites shown together, and the data they hold.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.ProjectData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CoverageSuitesBundle {
  private final List<CoverageSuite> mySuites;

  public CoverageSuitesBundle(@NotNull CoverageSuite... suites) {
    mySuites = List.of(suites);
  }

  public @NotNull List<CoverageSuite> getSuites() {
    return mySuites;
  }

  public @NotNull CoverageEngine getCoverageEngine() {
    return mySuites.get(0).getCoverageEngine();
  }

  /** The data of all suites, one unit of code merged from every suite that holds it (later suites win a line). */
  public @NotNull ProjectData getCoverageData() {
    ProjectData merged = new ProjectData();
    for (CoverageSuite suite : mySuites) {
      ProjectData data = suite.getCoverageData();
      if (data == null) continue;
      for (ClassData classData : data.getClasses().values()) {
        // Replaces the lines of earlier suites; the platform merges suites and adds up their hits.
        merged.getOrCreateClassData(classData.getName()).setLines(classData.getLines());
      }
    }
    return merged;
  }
}
