// Stand-in for the platform's VcsSelection: the part of a document whose history the "show history for selection"
// action shows, and the name the action takes for it.
package com.intellij.vcsUtil;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

/**
 * Lacks the platform's getters.
 */
public class VcsSelection {
  private final Document myDocument;
  private final TextRange myRange;
  private final String myActionName;

  public VcsSelection(Document document, TextRange range, String actionName) {
    myDocument = document;
    myRange = range;
    myActionName = actionName;
  }
}
