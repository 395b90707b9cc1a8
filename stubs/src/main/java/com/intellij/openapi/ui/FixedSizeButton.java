// Stand-in for the platform's FixedSizeButton: a small square button (e.g. an icon beside a field).
package com.intellij.openapi.ui;

import javax.swing.JButton;
import java.awt.Dimension;

public class FixedSizeButton extends JButton {
  private static final int SIZE = 22;

  public FixedSizeButton() {
    setPreferredSize(new Dimension(SIZE, SIZE));
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }
}
