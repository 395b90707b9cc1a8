// Stand-in for the platform's EnterHandlerDelegate: a language's part in what Enter does — before the line break is
// inserted (preprocessEnter, which may change the text, the caret offset and how far the caret then moves) and after.
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;

public interface EnterHandlerDelegate {
  ExtensionPointName<EnterHandlerDelegate> EP_NAME = ExtensionPointName.create("com.intellij.enterHandlerDelegate");

  enum Result {
    /** The usual Enter, with no more delegates asked. */
    Default,
    /** The usual Enter, and the indent of the new line is adjusted. */
    DefaultForceIndent,
    /** The usual Enter, and the new line keeps no indent. */
    DefaultSkipIndent,
    /** The next delegate is asked. */
    Continue,
    /** Enter is done: no line break is inserted. */
    Stop
  }

  Result preprocessEnter(PsiFile file, Editor editor, Ref<Integer> caretOffset, Ref<Integer> caretAdvance, DataContext dataContext,
                         EditorActionHandler originalHandler);

  default Result postProcessEnter(PsiFile file, Editor editor, DataContext dataContext) {
    return Result.Continue;
  }
}
