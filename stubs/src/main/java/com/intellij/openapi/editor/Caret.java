// Stand-in for the platform's Caret: the caret of an editor (an editor here has exactly one).
package com.intellij.openapi.editor;

public final class Caret {
  private final CaretModel myModel;

  Caret(CaretModel model) {
    myModel = model;
  }

  public int getOffset() {
    return myModel.getOffset();
  }
}
