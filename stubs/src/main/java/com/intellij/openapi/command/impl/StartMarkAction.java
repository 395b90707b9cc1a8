// Stand-in for the platform's StartMarkAction: the mark an in-place refactoring sets in an editor while it runs. canStart
// answers the refactoring already running in the editor (its template), which another one must not start over.
package com.intellij.openapi.command.impl;

import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.openapi.editor.Editor;

public final class StartMarkAction {
  private final TemplateState myState;

  private StartMarkAction(TemplateState state) {
    myState = state;
  }

  /** null when no in-place refactoring runs in the editor, else the one that runs. */
  public static StartMarkAction canStart(Editor editor) {
    TemplateState state = TemplateManagerImpl.getTemplateState(editor);
    return state == null || state.isFinished() ? null : new StartMarkAction(state);
  }
}
