// Stand-in for the platform's SyntaxHighlighterFactory: makes the syntax highlighter of a language for a file; the
// factories are the "lang.syntaxHighlighterFactory" extensions of each language. A file type whose language has
// none is highlighted as plain text.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class SyntaxHighlighterFactory {
  public static final LanguageExtension<SyntaxHighlighterFactory> LANGUAGE_FACTORY =
    new LanguageExtension<>("com.intellij.lang.syntaxHighlighterFactory");

  public static SyntaxHighlighter getSyntaxHighlighter(Language language, Project project, VirtualFile file) {
    SyntaxHighlighterFactory factory = LANGUAGE_FACTORY.forLanguage(language);
    return factory != null ? factory.getSyntaxHighlighter(project, file) : null;
  }

  public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile file) {
    SyntaxHighlighter highlighter = fileType instanceof LanguageFileType languageFileType
                                    ? getSyntaxHighlighter(languageFileType.getLanguage(), project, file) : null;
    return highlighter != null ? highlighter : new PlainSyntaxHighlighter();
  }

  public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);
}
