package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

/**
 * One case of Enter in a PHP file (in a doc comment, a string, after an open tag …), asked in turn by
 * {@link com.jetbrains.php.lang.editor.PhpEnterHandlerAdapter}: the first one whose {@link #beforeEnter} handles the
 * Enter decides, through {@link #getNextAction}, what the usual Enter does next.
 */
public abstract class PhpEnterHandlerBase implements PhpTokenTypes, PhpDocTokenTypes {
  /**
   * Handles Enter with the caret at the offset, on the line, just after the element (the leaf before the caret);
   * false when this handler has nothing to do there.
   */
  public abstract boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext,
                                      @NotNull Project project, @NotNull Document document, int lineNumber, int caret,
                                      @NotNull PsiElement elementAt);

  /** What the usual Enter does after this handler handled it. */
  public abstract EnterHandlerDelegate.Result getNextAction();

  /**
   * Indents the line as the code style says (the document is committed first); the offset of the line's first
   * non-blank character then, or -1 for no such line.
   */
  protected static int indentLine(@NotNull Project project, @NotNull Document document, int line) {
    // An out-of-range line returns -1 rather than reaching getLineStartOffset.
    if (line < 0 || line >= document.getLineCount()) return -1;
    // Committed first because adjustLineIndent works from the PSI, which must match the document.
    PsiDocumentManager.getInstance(project).commitDocument(document);
    // Returns the offset that adjustLineIndent gives back for the line's start.
    return CodeStyleManager.getInstance(project).adjustLineIndent(document, document.getLineStartOffset(line));
  }
}
