// Stand-in for the platform's LanguageUtil: the language a file's PSI is built in (the language of a light file, else of its file type).
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LanguageUtil {
  private LanguageUtil() {
  }

  @Nullable
  public static Language getLanguageForPsi(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return null;
    if (file instanceof LightVirtualFile && ((LightVirtualFile)file).getLanguage() != null) {
      return ((LightVirtualFile)file).getLanguage();
    }
    // The project is not used and no language substitution is applied, unlike the platform, which
    // substitutes the file's language.
    FileType fileType = file.getFileType();
    return fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : null;
  }

  /** Whether code of the language can be injected into a string: a real language (not ANY, not a dependent one) with a parser. */
  public static boolean isInjectableLanguage(@NotNull Language language) {
    if (language == Language.ANY || language.getID().startsWith("$")) return false;
    if (language instanceof DependentLanguage) return false;
    return LanguageParserDefinitions.INSTANCE.forLanguage(language) != null;
  }
}
