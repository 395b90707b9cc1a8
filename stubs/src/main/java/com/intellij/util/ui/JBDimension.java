// Stand-in for the platform's JBDimension: a size at a scale of 1.
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
  public JBDimension(int width, int height) {
    // Keeps the width and height as given, where the platform's JBDimension scales them to the UI
    // scale.
    super(width, height);
  }
}
