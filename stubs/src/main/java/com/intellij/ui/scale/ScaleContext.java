// Stand-in for the platform's ScaleContext: the scale images are drawn at; the stand-in UI draws at scale 1.
package com.intellij.ui.scale;

public final class ScaleContext {
  private ScaleContext() {
  }

  public static ScaleContext create() {
    return new ScaleContext();
  }
}
