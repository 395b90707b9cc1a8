/*
 * Adjusts text pasted inside a PHP doc comment so it fits the comment's asterisk layout; copying
 * is left unchanged. Leading indentation is stripped from each pasted line. A leading asterisk is
 * also dropped unless the paste lands just before a line's asterisk, or text is selected and every
 * pasted line already starts with one. When the caret line itself starts with an asterisk, the
 * lines are then joined with that line's indent, an asterisk and a space.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.DocumentUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocCopyPasteProcessor implements CopyPastePreProcessor {
  @Nullable
  @Override
  public String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    return null;
  }

  @NotNull
  @Override
  public String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, RawText rawText) {
    if (!(file instanceof PhpFile)) {
      return text;
    }

    int offset = editor.getSelectionModel().getSelectionStart();
    PsiElement elementAtCaret = file.findElementAt(offset);
    boolean pasteBeforeAsterisk = insertedBeforeAsterisk(elementAtCaret, offset, file);
    PhpDocComment docComment = PsiTreeUtil.getParentOfType(elementAtCaret, PhpDocComment.class, false);
    if (docComment == null) {
      return text;
    }

    TextRange range = docComment.getTextRange();
    // A selection reaching the end of the comment or beyond covers more than the comment, so the
    // text is pasted unchanged.
    if (editor.getSelectionModel().getSelectionEnd() >= range.getEndOffset()) {
      return text;
    }

    String selectedText = editor.getSelectionModel().getSelectedText();
    boolean copyAsteriskSelection = selectedText != null &&
                                    !selectedText.isEmpty() &&
                                    StreamEx.of(text.split("\n"))
                                      .map(l -> StringUtil.trimLeading(l))
                                      .allMatch(l -> StringUtil.startsWith(l, "*"));

    // The added line break pushes the existing asterisk and the rest of that line onto a new line
    // after the pasted text.
    if (pasteBeforeAsterisk) {
      text += ("\n");
    }
    // Recorded before splitting because split drops trailing empty strings and so loses the final
    // line break, which is restored at the end.
    boolean endsWithLineFeed = text.endsWith("\n");
    text = StreamEx.of(text.split("\n"))
      .map(l -> StringUtil.trimLeading(l))
      .map(l -> !pasteBeforeAsterisk && !copyAsteriskSelection && StringUtil.startsWith(l, "*") ? l.substring(1) : l)
      .collect(Collectors.joining("\n"));

    Document document = editor.getDocument();
    int lineStart = DocumentUtil.getLineStartOffset(offset, document);
    CharSequence immutableCharSequence = document.getImmutableCharSequence();
    // startOfLine is the first character after the spaces and tabs that open the caret line; only
    // an asterisk there triggers the prefixing below.
    int startOfLine = CharArrayUtil.shiftForward(immutableCharSequence, lineStart, " \t");
    if (immutableCharSequence.charAt(startOfLine) != '*') {
      return text;
    }
    // continue each pasted line with the current line's indent and leading asterisk
    String prefix = "\n" + immutableCharSequence.subSequence(lineStart, startOfLine + 1) + " ";
    text = StringUtil.trimTrailing(text, '\n');
    // With a caret line of "   * x" the prefix is "\n   * ", so the processed text "a\nb" becomes
    // "a\n   * b".
    text = text.replace("\n", prefix);

    return endsWithLineFeed ? (text + "\n") : text;
  }

  /**
   * True when the next non-whitespace sibling of the leaf at the offset is a doc leading asterisk
   * on the same line as the offset.
   */
  private static boolean insertedBeforeAsterisk(PsiElement insertedAt, int offset, PsiFile file) {
    PsiElement following = PhpPsiUtil.getNextSiblingIgnoreWhitespace(insertedAt, false);
    Document doc = file.getFileDocument();
    return PhpPsiUtil.isOfType(following, PhpDocTokenTypes.DOC_LEADING_ASTERISK) &&
           doc.getLineNumber(following.getTextOffset()) == doc.getLineNumber(offset);
  }
}
