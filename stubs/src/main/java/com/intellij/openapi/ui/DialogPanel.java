// Stand-in for the platform's DialogPanel: a panel built by the UI DSL that remembers its bindings, so apply() writes
// the components' values back, reset() reads them in again and isModified() tells whether they differ.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DialogPanel extends JPanel {
  private final List<Runnable> applyCallbacks = new ArrayList<>();
  private final List<Runnable> resetCallbacks = new ArrayList<>();
  private final List<BooleanSupplier> isModifiedCallbacks = new ArrayList<>();

  public DialogPanel(LayoutManager layout) {
    super(layout);
  }

  public void registerBinding(Runnable apply, Runnable reset, BooleanSupplier isModified) {
    applyCallbacks.add(apply);
    resetCallbacks.add(reset);
    isModifiedCallbacks.add(isModified);
  }

  public void apply() {
    applyCallbacks.forEach(Runnable::run);
  }

  public void reset() {
    resetCallbacks.forEach(Runnable::run);
  }

  public boolean isModified() {
    return isModifiedCallbacks.stream().anyMatch(BooleanSupplier::getAsBoolean);
  }
}
