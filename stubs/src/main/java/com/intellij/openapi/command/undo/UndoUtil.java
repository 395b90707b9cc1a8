// Stand-in for the platform's UndoUtil: marks a document whose changes are not to be undone.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;

public final class UndoUtil {
  private static final Key<Boolean> DONT_RECORD_UNDO = Key.create("DONT_RECORD_UNDO");

  private UndoUtil() {
  }

  public static void disableUndoFor(Document document) {
    document.putUserData(DONT_RECORD_UNDO, Boolean.TRUE);
  }

  public static boolean isUndoDisabledFor(Document document) {
    return Boolean.TRUE.equals(document.getUserData(DONT_RECORD_UNDO));
  }
}
