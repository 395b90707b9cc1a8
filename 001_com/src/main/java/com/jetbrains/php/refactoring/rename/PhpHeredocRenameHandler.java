package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames the tag of a heredoc or nowdoc: with the caret on its opening or closing tag, the new name (given by the data
 * context, else asked for) replaces the name in both.
 */
public final class PhpHeredocRenameHandler implements RenameHandler {
  /** The tag in an opening token: {@code <<<NAME}, {@code <<<"NAME"} or {@code <<<'NAME'}, after an optional binary prefix. */
  private static final Pattern START_TAG = Pattern.compile("^[bB]?<<<[ \\t]*([\"']?)([^\"'\\s]+)\\1");
  /**
   * find() takes the first run without whitespace, ';', ',' or ')', so indentation and a trailing
   * ';' are skipped. For example, "    EOT;" matches "EOT" at 4..7.
   */
  private static final Pattern END_TAG = Pattern.compile("[^\\s;,)]+");

  @Override
  public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    // The action is offered only where findHeredoc would also succeed in invoke.
    return editor != null && file != null && findHeredoc(file, editor.getCaretModel().getOffset()) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement heredoc = findHeredoc(file, editor.getCaretModel().getOffset());
    if (heredoc == null) return;
    // findHeredoc guarantees the first child is the opening token and the last child the closing
    // one.
    PsiElement start = heredoc.getFirstChild();
    PsiElement end = heredoc.getLastChild();
    // For example, <<<"EOT" gives group 1 as the double quote and group 2 as EOT. Only group 2 is
    // replaced.
    Matcher startTag = START_TAG.matcher(start.getText());
    Matcher endTag = END_TAG.matcher(end.getText());
    // If either tag is not recognized, nothing is renamed.
    if (!startTag.find() || !endTag.find()) return;
    // Only a single-quoted tag marks a nowdoc. Bare and double-quoted tags are heredocs.
    boolean isHereDoc = !"'".equals(startTag.group(1));
    // A name from the data context skips the dialog, but it is still validated below.
    String newName = dataContext != null ? PsiElementRenameHandler.DEFAULT_NAME.getData(dataContext) : null;
    if (newName == null) {
      newName = getNameFromDialog(project, PhpBundle.message("dialog.title.enter.tag.name"), heredoc, startTag.group(2), isHereDoc, true);
    }
    // An invalid name from the data context is dropped without a message.
    if (newName == null || !PhpNameUtil.isValidHeredocIdentifier(newName, isHereDoc)) return;
    // A double-quoted name such as "EOT" is stripped to EOT. The opening tag keeps its own quotes
    // outside group 2, and the closing tag takes none.
    String name = PhpNameUtil.isPhpIdentifierInDoubleQuotes(newName) ? newName.substring(1, newName.length() - 1) : newName;
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // Token offsets are read before the write. Each replaced range is the token start plus the
    // match position inside the token text.
    int endStart = end.getTextRange().getStartOffset();
    int startStart = start.getTextRange().getStartOffset();
    // the closing tag lies after the opening one: it is replaced first, so the opening tag's offsets stay
    WriteCommandAction.runWriteCommandAction(project, () -> {
      document.replaceString(endStart + endTag.start(), endStart + endTag.end(), name);
      document.replaceString(startStart + startTag.start(2), startStart + startTag.end(2), name);
      // The commit brings the PSI back in line with the edited document.
      PsiDocumentManager.getInstance(project).commitDocument(document);
    });
  }

  /**
   * This does nothing. The rename runs only from the editor form.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
  }

  /** The heredoc or nowdoc whose opening or closing tag holds the offset (or ends just before it). */
  private static @Nullable PsiElement findHeredoc(@NotNull PsiFile file, int offset) {
    // Both the caret offset and the one before it are tried, so a caret just past the tag still
    // finds it. For a tag at 10..13, a caret at 13 finds it through offset 12.
    for (int at : new int[]{offset, offset - 1}) {
      // At offset 0, the earlier position -1 is skipped.
      PsiElement leaf = at >= 0 ? file.findElementAt(at) : null;
      // The parent must begin with an opening token and end with a closing one, so invoke can take
      // them as first and last child.
      if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.HEREDOC_START, PhpTokenTypes.HEREDOC_END) && leaf.getParent() != null &&
          PhpPsiUtil.isOfType(leaf.getParent().getFirstChild(), PhpTokenTypes.HEREDOC_START) &&
          PhpPsiUtil.isOfType(leaf.getParent().getLastChild(), PhpTokenTypes.HEREDOC_END)) {
        return leaf.getParent();
      }
    }
    return null;
  }

  /**
   * Asks for a tag name, the name given first, until the answer is a valid tag (a quoted one only for a heredoc) that,
   * where checkBody is set, no line of the expression's text starts with (that line would end the document early).
   * Null when the user cancels.
   */
  public static @Nullable String getNameFromDialog(@NotNull Project project,
                                                   @NlsContexts.DialogTitle @NotNull String title,
                                                   @Nullable PsiElement expression,
                                                   @Nullable String name,
                                                   boolean isHereDoc,
                                                   boolean checkBody) {
    while (true) {
      // The current name appears in the prompt, and an empty answer keeps it.
      String answer = Messages.showInputDialog(project, name != null ? title + " (" + name + ")" : title, title, null);
      // Cancel is the only way out other than a valid answer.
      if (answer == null) return null;
      if (answer.isEmpty() && name != null) answer = name;
      // Quotes are stripped for the clash check because a body line would hold the bare name.
      String bare = PhpNameUtil.isPhpIdentifierInDoubleQuotes(answer) ? answer.substring(1, answer.length() - 1) : answer;
      boolean clash = checkBody && expression != null && startsALine(body(expression), bare);
      if (PhpNameUtil.isValidHeredocIdentifier(answer, isHereDoc) && !clash) return answer;
      Messages.showErrorDialog(PhpBundle.message("validation.invalid.identifier.with.no.identifier"), title);
    }
  }

  private static boolean startsALine(@NotNull String text, @NotNull String name) {
    for (String line : text.split("\n")) {
      // Leading whitespace is ignored because a closing tag may be indented. A line that merely
      // starts with the name also clashes, for example EOTX for EOT.
      if (line.stripLeading().startsWith(name)) return true;
    }
    return false;
  }

  /** The text between a heredoc's tags, or the whole text of another expression. */
  private static @NotNull String body(@NotNull PsiElement expression) {
    PsiElement first = expression.getFirstChild();
    PsiElement last = expression.getLastChild();
    // last != first rules out a single token, which has no body span.
    if (PhpPsiUtil.isOfType(first, PhpTokenTypes.HEREDOC_START) && last != first) {
      // The body is taken from the file text, from the end of the opening token to the start of
      // the closing one.
      return expression.getContainingFile().getText().substring(first.getTextRange().getEndOffset(), last.getTextRange().getStartOffset());
    }
    return expression.getText();
  }
}
