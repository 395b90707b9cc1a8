// Stand-in for the platform's LanguageSubstitutors: no substitutor is registered here, so a file keeps the language given.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class LanguageSubstitutors {
  private static final LanguageSubstitutors INSTANCE = new LanguageSubstitutors();

  public static LanguageSubstitutors getInstance() {
    return INSTANCE;
  }

  public Language substituteLanguage(Language language, VirtualFile file, Project project) {
    return language;
  }
}
