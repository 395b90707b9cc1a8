// Stand-in for the platform's InlayInfo: one inline hint, its text and the offset it is shown before.
package com.intellij.codeInsight.hints;

public final class InlayInfo {
  private final String myText;
  private final int myOffset;

  public InlayInfo(String text, int offset) {
    myText = text;
    myOffset = offset;
  }

  public String getText() {
    return myText;
  }

  public int getOffset() {
    return myOffset;
  }
}
