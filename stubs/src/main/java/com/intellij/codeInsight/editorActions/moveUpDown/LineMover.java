// Stand-in for the platform's LineMover: moves the selected lines past the line above or below them.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class LineMover extends StatementUpDownMover {
  @Override
  public boolean checkAvailable(Editor editor, PsiFile file, MoveInfo info, boolean down) {
    LineRange range = getLineRangeFromSelection(editor);
    int lineCount = editor.getDocument().getLineCount();
    if (down ? range.endLine >= lineCount : range.startLine <= 0) return false;
    info.toMove = range;
    info.toMove2 = down ? new LineRange(range.endLine, range.endLine + 1) : new LineRange(range.startLine - 1, range.startLine);
    return true;
  }
}
