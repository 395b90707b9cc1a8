// Stand-in for the platform's HintManager: shows short messages at an editor's caret; the host has no editor windows,
// so the message goes to the log.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;

public final class HintManager {
  private static final Logger LOG = Logger.getInstance(HintManager.class);
  private static final HintManager INSTANCE = new HintManager();

  public static HintManager getInstance() {
    return INSTANCE;
  }

  public void showErrorHint(Editor editor, String text) {
    LOG.warn(text);
  }

  public void showInformationHint(Editor editor, String text) {
    LOG.info(text);
  }
}
