package com.intellij.ide.gdpr.dialog;

import java.util.function.Consumer;
import javax.swing.JComponent;

/** Shows its component while the value it listens to is true (the progress row of the consent panel). */
final class VisibilityTrigger implements Consumer<Boolean> {
  private final StatisticsConsentPanel owner;
  private final JComponent component;

  VisibilityTrigger(StatisticsConsentPanel owner, JComponent component) {
    this.owner = owner;
    this.component = component;
  }

  @Override
  public void accept(Boolean visible) {
    // Null counts as false, so a value not yet published hides the component instead of failing on
    // unboxing.
    component.setVisible(Boolean.TRUE.equals(visible));
  }
}
