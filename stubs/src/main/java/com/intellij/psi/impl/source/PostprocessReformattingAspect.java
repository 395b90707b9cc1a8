// Stand-in for the platform's PostprocessReformattingAspect: applies the formatting that PSI edits postponed. This host
// formats nothing after PSI edits, so nothing is ever pending.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;

public class PostprocessReformattingAspect {
  private static final PostprocessReformattingAspect INSTANCE = new PostprocessReformattingAspect();

  public static PostprocessReformattingAspect getInstance(Project project) {
    return INSTANCE;
  }

  public void doPostponedFormatting(FileViewProvider viewProvider) {
  }
}
