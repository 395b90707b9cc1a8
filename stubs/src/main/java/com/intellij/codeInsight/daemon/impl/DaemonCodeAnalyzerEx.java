// Stand-in for the platform's DaemonCodeAnalyzerEx: the daemon that can tell whether a file's analysis is finished.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
  protected DaemonCodeAnalyzerEx(Project project) {
    super(project);
  }

  /** Whether the file was analysed since it last changed. */
  public abstract boolean isErrorAnalyzingFinished(PsiFile file);
}
