// Stand-in for the platform's JBInsets: insets at a scale of 1, fixed or worked out when read.
package com.intellij.util.ui;

import java.awt.Insets;
import java.util.function.Supplier;

public class JBInsets extends Insets {
  private final Supplier<? extends Insets> supplier;

  private JBInsets(Insets insets, Supplier<? extends Insets> supplier) {
    super(insets.top, insets.left, insets.bottom, insets.right);
    this.supplier = supplier;
  }

  public static JBInsets emptyInsets() {
    return empty();
  }

  public static JBInsets empty() {
    return new JBInsets(new Insets(0, 0, 0, 0), null);
  }

  /** Insets that take the supplier's value each time they are read (the default until then). */
  public static JBInsets create(Supplier<? extends Insets> supplier, Insets defaultValue) {
    return new JBInsets(defaultValue, supplier);
  }

  /** The sum of the insets. */
  public static JBInsets addInsets(Insets... insets) {
    Insets sum = new Insets(0, 0, 0, 0);
    for (Insets i : insets) {
      sum.set(sum.top + i.top, sum.left + i.left, sum.bottom + i.bottom, sum.right + i.right);
    }
    return new JBInsets(sum, null);
  }

  public Insets getUnscaled() {
    return supplier != null ? supplier.get() : new Insets(top, left, bottom, right);
  }
}
