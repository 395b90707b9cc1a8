// Stand-in for the platform's SplitLineAction: only the data key that marks an Enter as part of splitting a line.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.util.Key;

public final class SplitLineAction {
  public static final Key<Boolean> SPLIT_LINE_KEY = Key.create("SplitLineAction.SPLIT_LINE_KEY");

  private SplitLineAction() {
  }
}
