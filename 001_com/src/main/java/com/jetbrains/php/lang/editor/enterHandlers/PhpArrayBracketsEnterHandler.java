package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Enter between the opening and the closing bracket of an array literal ("[|]" or "array(|)"): the closing bracket
 * goes to a line of its own, and the usual Enter then opens an indented line for the elements.
 */
public class PhpArrayBracketsEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext, @NotNull Project project,
                             @NotNull Document document, int lineNumber, int caret, @NotNull PsiElement elementAt) {
    // The leaf before the caret must be the "[" or "(" of an array literal.
    boolean bracket = PhpPsiUtil.isOfType(elementAt, chLBRACKET);
    if (!bracket && !PhpPsiUtil.isOfType(elementAt, chLPAREN)) return false;
    PsiElement parent = elementAt.getParent();
    if (parent == null || !PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_CREATION_EXPRESSION)) return false;
    // Only when the caret is right after the bracket, not somewhere later in the element.
    if (elementAt.getTextRange().getEndOffset() != caret) return false;
    CharSequence text = document.getCharsSequence();
    // The closing bracket must follow the caret at once: "[|x]" does not qualify. The length check
    // guards a caret at the end of the text.
    if (caret >= text.length() || text.charAt(caret) != (bracket ? ']' : ')')) return false;
    // Moves the closing bracket to a line of its own.
    document.insertString(caret, "\n");
    // Indents the closing bracket's line as the code style says.
    indentLine(project, document, lineNumber + 1);
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The default Enter then runs with forced indent, which opens the element line between the
    // brackets.
    return EnterHandlerDelegate.Result.DefaultForceIndent;
  }
}
