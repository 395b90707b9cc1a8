// Stand-in for the platform's LocalQuickFixProvider: a reference that offers the fixes of its own problem.
package com.intellij.codeInspection;

import org.jetbrains.annotations.Nullable;

public interface LocalQuickFixProvider {
  LocalQuickFix @Nullable [] getQuickFixes();
}
