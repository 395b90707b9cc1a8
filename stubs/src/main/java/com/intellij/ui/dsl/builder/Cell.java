// Stand-in for the platform's UI DSL cell: one component placed in a row (the rest of what a cell offers is in CellBase).
package com.intellij.ui.dsl.builder;

import javax.swing.JComponent;

public interface Cell<T extends JComponent> extends CellBase<T> {
  T getComponent();
}
