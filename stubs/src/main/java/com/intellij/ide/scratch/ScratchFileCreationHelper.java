// Stand-in for the platform's ScratchFileCreationHelper (registered as scratch.creationHelper for a language): prepares
// the text a new scratch file of the language starts with, and the caret's place in it.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;

public abstract class ScratchFileCreationHelper {
  /** What the new scratch file is made of: its language, text and caret offset. */
  public static final class Context {
    public String text = "";
    public Language language;
    public int caretOffset;
  }

  /** Changes the context's text and caret as the language needs; false when the text is not for this language. */
  public boolean prepareText(Project project, Context context, DataContext dataContext) {
    return false;
  }

  /** The text parsed as a file of the language. */
  public static PsiFile parseHeader(Project project, Language language, String text) {
    return PsiFileFactory.getInstance(project).createFileFromText("scratch", language, text, false, false);
  }

  /** The text laid out by the code formatter as a file of the language. */
  public static String reformat(Project project, Language language, String text) {
    PsiFile file = parseHeader(project, language, text);
    return CodeStyleManager.getInstance(project).reformat(file).getText();
  }
}
