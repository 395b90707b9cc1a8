// Stand-in for the platform's CommonProblemDescriptor: a problem's text and the fixes offered for it.
package com.intellij.codeInspection;

public interface CommonProblemDescriptor {
  String getDescriptionTemplate();

  QuickFix<?>[] getFixes();
}
