// Stand-in for the platform's DaemonCodeAnalyzerSettings: the user's settings of the code analysis that runs in the
// editor (the platform's defaults).
package com.intellij.codeInsight.daemon;

public class DaemonCodeAnalyzerSettings {
  private static final DaemonCodeAnalyzerSettings INSTANCE = new DaemonCodeAnalyzerSettings();

  /** Whether a line is drawn between the methods of a class. */
  public boolean SHOW_METHOD_SEPARATORS = false;

  public static DaemonCodeAnalyzerSettings getInstance() {
    return INSTANCE;
  }
}
