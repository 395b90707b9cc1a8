// Stand-in for the platform's PsiFileFactory: PSI files parsed from a text, in memory.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;

/**
 * Parses text into a PSI file over an in-memory virtual file, through a single-root view provider.
 */
public class PsiFileFactory {
  private final Project myProject;

  private PsiFileFactory(Project project) {
    myProject = project;
  }

  public static PsiFileFactory getInstance(Project project) {
    // A new factory on each call, unlike the platform's project service.
    return new PsiFileFactory(project);
  }

  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    return createFileFromText(name, language, text, false, true);
  }

  /**
   * markAsCopy is ignored in this stub.
   */
  public PsiFile createFileFromText(String name, Language language, CharSequence text, boolean eventSystemEnabled, boolean markAsCopy) {
    LightVirtualFile file = new LightVirtualFile(name, language, text);
    FileViewProvider provider = new SingleRootFileViewProvider(PsiManager.getInstance(myProject), file, eventSystemEnabled, language);
    return provider.getPsi(language);
  }

  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
    return createFileFromText(name, ((LanguageFileType)fileType).getLanguage(), text);
  }

  /**
   * The modification stamp is ignored here.
   */
  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text, long modificationStamp, boolean eventSystemEnabled) {
    return createFileFromText(name, ((LanguageFileType)fileType).getLanguage(), text, eventSystemEnabled, true);
  }

  public PsiFile createFileFromText(Language language, CharSequence text) {
    return createFileFromText("foo.bar", language, text);
  }
}
