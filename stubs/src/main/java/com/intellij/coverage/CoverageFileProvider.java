// Stand-in for the platform's CoverageFileProvider: where a coverage suite's data file is.
package com.intellij.coverage;

public interface CoverageFileProvider {
  String getCoverageDataFilePath();
}
