// Stand-in for the platform's TabOutScopesTracker: remembers empty scopes (like "()") at the caret that typing Tab
// jumps out of. This host types no Tab, so there is no scope to remember.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;

public final class TabOutScopesTracker {
  private static final TabOutScopesTracker INSTANCE = new TabOutScopesTracker();

  public static TabOutScopesTracker getInstance() {
    return INSTANCE;
  }

  public void registerEmptyScopeAtCaret(Editor editor) {
  }
}
