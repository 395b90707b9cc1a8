/*
 * When Enter is pressed right after a PHP opening tag that follows HTML, this handler can complete
 * the block. The parser must report a "statement expected" error right after the tag. The handler
 * then inserts a blank line and a closing ?> tag, indents the three lines and puts the caret on
 * the empty middle one. getNextAction returns Stop.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpStartTagEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int line, int caret,
                             @NotNull PsiElement elementAt) {
    ASTNode node;

    if ((node = elementAt.getNode()) != null && node.getElementType() == PHP_OPENING_TAG) {
      PsiElement prevElement = elementAt.getPrevSibling();

      // Only opening tags placed directly after HTML content are handled.
      if (!PhpPsiUtil.isOfType(prevElement, PhpElementTypes.HTML)) return false;

      // The caret must be past the tag's start offset, not in front of the tag.
      if (isClosingTagNeeded(elementAt) && elementAt.getTextOffset() < caret) {
        EditorModificationUtil.insertStringAtCaret(editor, "\n\n ?>");
        indentLine(project, document, line);
        // The offset returned for the empty middle line is where the caret is moved afterwards.
        int offset = indentLine(project, document, line + 1);
        indentLine(project, document, line + 2);

        editor.getCaretModel().moveToOffset(offset);
        return true;
      }
    }

    return false;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Stop;
  }

  /**
   * Detection compares the error text with the bundle's localized message, so it depends on that
   * exact wording.
   */
  private static boolean isClosingTagNeeded(PsiElement element) {
    if (element == null) {
      return false;
    }
    PsiElement next = element.getNextSibling();
    if (next instanceof PsiErrorElement &&
        PhpFrontBackBundle.message("parsing.error.statement.expected").equals((((PsiErrorElement)next).getErrorDescription()))) {
      return true;
    }
    return false;
  }
}
