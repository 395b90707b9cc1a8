// Stand-in for the platform's ScrollingModel: scrolls an editor's view (a headless editor has no view to move).
package com.intellij.openapi.editor;

public class ScrollingModel {
  public void scrollToCaret(ScrollType scrollType) {
  }

  public void scrollTo(LogicalPosition position, ScrollType scrollType) {
  }
}
