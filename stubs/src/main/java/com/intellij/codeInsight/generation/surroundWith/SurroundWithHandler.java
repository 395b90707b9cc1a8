// Stand-in for the platform's SurroundWithHandler: the range a surrounder gives back when it has placed the caret
// itself and nothing is to be selected.
package com.intellij.codeInsight.generation.surroundWith;

import com.intellij.openapi.util.TextRange;

public final class SurroundWithHandler {
  public static final TextRange CARET_IS_OK = new TextRange(0, 0);

  private SurroundWithHandler() {
  }
}
