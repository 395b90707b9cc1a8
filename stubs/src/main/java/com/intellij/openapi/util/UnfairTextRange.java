// Stand-in for the platform's UnfairTextRange: a text range whose end may come before its start (an empty or
// inverted span that callers check themselves).
package com.intellij.openapi.util;

public class UnfairTextRange extends TextRange {
  public UnfairTextRange(int startOffset, int endOffset) {
    super(startOffset, endOffset, false);
  }
}
