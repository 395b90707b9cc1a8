package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typing in PHP files: before a character is typed, a ';' may first move the caret past a call's closing parentheses
 * and a '?' after '<' may become a full opening tag; after it is typed, a space after "/**" may close a one-line doc
 * comment, a '>' in a doc comment may close the HTML tag it ends, an '@' in a doc comment and a ',' in an argument list
 * may pop up a lookup, and a '}' ending a group statement is indented. Subclasses say how each of these applies.
 */
public abstract class BasicPhpTypedHandler extends TypedHandlerDelegate {
  /** Pops up the member lookup where the caret now is, when it applies. */
  protected abstract void showMemberLookUp(@NotNull Project project, @NotNull Editor editor);

  /** Whether the '<' before the typed '?' at the offset starts an opening tag inside an XML (HTML) tag. */
  protected abstract boolean isOpenTagStringInsideXmlTag(char c, @NotNull Editor editor, @NotNull PsiFile file, int offset);

  /** Moves the caret so that the ';' about to be typed ends the statement. */
  protected abstract void tryToMoveSemicolon(PsiFile file, Editor editor);

  protected abstract boolean isAutoInsertFullPhpOpenTag();

  protected abstract boolean isInsertClosingHtmlTagInPhpDoc();

  /** Whether an HTML tag of this name has no closing tag. */
  protected abstract boolean isSingleHtmlTag(@NotNull String tagName);

  protected abstract void showCompletion(Editor editor);

  /** After a space that ends "/** " at the offset: completes a one-line doc comment. */
  protected abstract Result tryToAddOneLineDocComment(Editor editor, int offset, PsiFile file, Project project);

  protected abstract boolean isDocComment(PsiElement element);

  protected abstract boolean isGroupStatement(@Nullable PsiElement parent);

  /** A doc comment is complete when it is closed: it ends with the comment end after its start. */
  protected static boolean isCompleteDocComment(@NotNull PsiElement comment) {
    String text = comment.getText();
    return text.length() >= 5 && text.startsWith("/**") && text.endsWith("*/");
  }

  @NotNull
  @Override
  public Result beforeCharTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, @NotNull FileType fileType) {
    // Only PHP files; any other file goes on to the next delegate.
    if (!(file instanceof PhpFile)) return Result.CONTINUE;
    // Committed first, so the PSI that the subclass hooks read matches the text typed so far.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    int offset = editor.getCaretModel().getOffset();
    if (c == ';') {
      tryToMoveSemicolon(file, editor);
    }
    else if (c == '?' && offset > 0 && editor.getDocument().getCharsSequence().charAt(offset - 1) == '<' &&
             !isOpenTagStringInsideXmlTag(c, editor, file, offset) && isAutoInsertFullPhpOpenTag()) {
      // Typing '?' after '<' gives "<?php". STOP keeps the plain '?' from being typed as well,
      // since "?php" already holds it.
      EditorModificationUtilEx.insertStringAtCaret(editor, "?php");
      return Result.STOP;
    }
    // The ';' itself is still typed after tryToMoveSemicolon has moved the caret.
    return Result.CONTINUE;
  }

  @NotNull
  @Override
  public Result charTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if (!(file instanceof PhpFile)) return Result.CONTINUE;
    // Committed so that findElementAt sees the character just typed.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    int offset = editor.getCaretModel().getOffset();
    // The caret is already past the typed character, so offset - 1 is that character's leaf. Null
    // at offset 0.
    PsiElement before = offset > 0 ? file.findElementAt(offset - 1) : null;
    if (c == ' ') {
      // Every space returns here, so the subclass's result decides even when no doc comment is
      // made.
      return tryToAddOneLineDocComment(editor, offset, file, project);
    }
    if (c == '@' && inDocComment(before)) {
      showCompletion(editor);
    }
    else if (c == '>' && inDocComment(before) && isInsertClosingHtmlTagInPhpDoc()) {
      insertClosingHtmlTag(editor, offset);
    }
    else if (c == ',') {
      showMemberLookUp(project, editor);
    }
    else if (c == '}' && before != null && isGroupStatement(before.getParent())) {
      // offset - 1 is the '}' just typed, so its own line is reindented.
      CodeStyleManager.getInstance(project).adjustLineIndent(file, offset - 1);
    }
    return Result.CONTINUE;
  }

  private boolean inDocComment(@Nullable PsiElement element) {
    // Stops at the file, so the search never leaves this file's tree.
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (isDocComment(e)) return true;
    }
    return false;
  }

  /** After "<name …>" typed in a doc comment, puts "</name>" after the caret, unless the tag is single or self-closed. */
  private void insertClosingHtmlTag(@NotNull Editor editor, int offset) {
    CharSequence text = editor.getDocument().getCharsSequence();
    // offset - 1 is the typed '>', so the scan for its '<' starts one character before it.
    int start = offset - 2;
    while (start >= 0 && text.charAt(start) != '<' && text.charAt(start) != '>' && text.charAt(start) != '\n') start--;
    // Gives up when there is no '<' before another '>' or a line break, and on a self-closed tag
    // such as "<br/>".
    if (start < 0 || text.charAt(start) != '<' || text.charAt(offset - 2) == '/') return;
    int nameEnd = start + 1;
    while (nameEnd < offset - 1 && Character.isLetterOrDigit(text.charAt(nameEnd))) nameEnd++;
    // The name runs from after '<' to the first character that is not a letter or digit: "<b
    // class=x>" gives "b".
    String name = text.subSequence(start + 1, nameEnd).toString();
    // An empty name covers "</b>" and "<!--". A name must start with a letter, so "<1>" is skipped
    // too.
    if (name.isEmpty() || !Character.isLetter(name.charAt(0)) || isSingleHtmlTag(name)) return;
    // The caret is not moved, so it stays before "</b>" and the tag's content is typed between the
    // two tags.
    EditorModificationUtilEx.insertStringAtCaret(editor, "</" + name + ">", false, false);
  }
}
