// Stand-in for the platform's RawText: the text as it was copied, before any copy processor changed it.
package com.intellij.openapi.editor;

public final class RawText {
  public final String rawText;

  public RawText(String rawText) {
    this.rawText = rawText;
  }
}
