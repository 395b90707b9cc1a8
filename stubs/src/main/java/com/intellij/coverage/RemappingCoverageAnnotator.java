// Stand-in for the platform's RemappingCoverageAnnotator: a file-based coverage annotator (the data holds files by path).
package com.intellij.coverage;

import com.intellij.openapi.project.Project;

public abstract class RemappingCoverageAnnotator extends BaseCoverageAnnotator {
  protected RemappingCoverageAnnotator(Project project) {
    super(project);
  }
}
