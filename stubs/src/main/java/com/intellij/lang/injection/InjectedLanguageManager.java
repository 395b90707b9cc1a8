// Stand-in for the platform's InjectedLanguageManager: the fragments of other languages inside a file. The host
// injects no languages, so it keeps no fragments to drop.
package com.intellij.lang.injection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class InjectedLanguageManager {
  private static final InjectedLanguageManager INSTANCE = new InjectedLanguageManager();

  private InjectedLanguageManager() {
  }

  public static InjectedLanguageManager getInstance(Project project) {
    return INSTANCE;
  }

  /** Forgets the injected fragments found in the file. */
  public void dropFileCaches(PsiFile file) {
  }
}
