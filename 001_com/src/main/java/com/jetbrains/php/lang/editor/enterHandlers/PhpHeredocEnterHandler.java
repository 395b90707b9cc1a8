/*
 * Handles Enter right after a heredoc or nowdoc opening label on its own line. If the string has
 * no end label yet, or its contents contain another opening with the same name, it inserts an
 * empty line and a closing label and moves the caret onto that empty line. If the string is
 * already closed, it inserts a line break indented like the existing end label. In every other
 * case it returns false, and getNextAction always answers Stop.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * This handler implements heredoc/nowdoc support for Enter.
 * By pressing Enter right after the opening tag, this handler will add a closing tag
 * if there is no one yet.
 */
public class PhpHeredocEnterHandler extends PhpEnterHandlerBase {

  @Override
  public boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext, @NotNull Project project,
                             @NotNull Document document, int lineNumber, int caret, @NotNull PsiElement elementAt) {
    // The start token must end at most one character past the caret and lie on the caret's line.
    if (PhpPsiUtil.isOfType(elementAt, HEREDOC_START) &&
        elementAt.getTextRange().getEndOffset() <= caret + 1 &&
        lineNumber == document.getLineNumber(elementAt.getTextOffset())) {
      PsiElement parent = elementAt.getParent();
      if (parent instanceof StringLiteralExpression) {
        StringLiteralExpression string = (StringLiteralExpression)parent;
        String name = string.getName();
        if (name == null) {
          return false;
        }

        if (!PhpPsiUtil.isOfType(string.getLastChild(), HEREDOC_END) || containsHeredocOrNowdoc(string, name)) {
          // A string passed as a call argument gets no ";" after its closing label. Otherwise, for
          // name EOT the text "\n\nEOT;\n" is inserted, and the caret then moves up two lines onto
          // the empty line.
          String endOfString = string.getParent() instanceof ParameterList ? "\n" : ";\n";
          EditorModificationUtil.insertStringAtCaret(editor, "\n\n" + name + endOfString);

          editor.getCaretModel().moveCaretRelatively(0, -2, false, false, true);

          return true;
        }

        if (PhpPsiUtil.isOfType(string.getLastChild(), HEREDOC_END)) {
          // For an already closed string, only one line is added, indented like the end tag.
          EditorModificationUtil.insertStringAtCaret(editor, "\n" + PhpFlexibleHeredocHelper.getEndTagIndent(string));

          return true;
        }
      }
    }

    return false;
  }

  private static boolean containsHeredocOrNowdoc(@NotNull StringLiteralExpression string, @NotNull String name) {
    // Matches "<<<" followed by the name, with optional single or double quotes around it. The
    // contents are wrapped in a bombed char sequence with a limit of 1000 to bound the search.
    return Pattern.compile("<<<['\"]?" + name + "['\"]?")
                  .matcher(StringUtil.newBombedCharSequence(string.getContents(), 1000)).find();
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Stop;
  }
}
