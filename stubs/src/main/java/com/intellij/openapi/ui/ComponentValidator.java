// Stand-in for the platform's ComponentValidator: checks a component's input and shows the error on the component (as
// its outline); the validator is found again through the component.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import java.util.Optional;
import java.util.function.Supplier;

public class ComponentValidator {
  private static final String KEY = "ComponentValidator";
  private Supplier<? extends ValidationInfo> myValidator = () -> null;
  private JComponent myComponent;

  public ComponentValidator(Disposable parentDisposable) {
    Disposer.register(parentDisposable, () -> {
      if (myComponent != null) myComponent.putClientProperty(KEY, null);
    });
  }

  public ComponentValidator withValidator(Supplier<? extends ValidationInfo> validator) {
    myValidator = validator;
    return this;
  }

  public ComponentValidator installOn(JComponent component) {
    myComponent = component;
    component.putClientProperty(KEY, this);
    return this;
  }

  public static Optional<ComponentValidator> getInstance(JComponent component) {
    return Optional.ofNullable((ComponentValidator)component.getClientProperty(KEY));
  }

  /** Checks the input again and marks the component when it is wrong. */
  public void revalidate() {
    ValidationInfo info = myValidator.get();
    // Only an error outline is set; the platform also pops up the message.
    if (myComponent != null) myComponent.putClientProperty("JComponent.outline", info != null ? "error" : null);
  }
}
