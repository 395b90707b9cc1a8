// Stand-in for the platform's DialogPanel: a panel built by the UI DSL that remembers its bindings, so apply() writes
// the components' values back, reset() reads them in again, isModified() tells whether they differ and validateAll()
// runs the cells' checks.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class DialogPanel extends JPanel {
  private final List<Runnable> applyCallbacks = new ArrayList<>();
  private final List<Runnable> resetCallbacks = new ArrayList<>();
  private final List<BooleanSupplier> isModifiedCallbacks = new ArrayList<>();
  private final List<Supplier<ValidationInfo>> validations = new ArrayList<>();

  public DialogPanel(LayoutManager layout) {
    super(layout);
  }

  public void registerBinding(Runnable apply, Runnable reset, BooleanSupplier isModified) {
    applyCallbacks.add(apply);
    resetCallbacks.add(reset);
    isModifiedCallbacks.add(isModified);
  }

  /** A check the panel's validations run; it gives the problem found, or null. */
  public void registerValidation(Supplier<ValidationInfo> validation) {
    validations.add(validation);
  }

  /** The problems the registered checks find. */
  public List<ValidationInfo> validateAll() {
    return validations.stream().map(Supplier::get).filter(java.util.Objects::nonNull).toList();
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
