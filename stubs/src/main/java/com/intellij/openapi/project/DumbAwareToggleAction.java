// Stand-in for the platform's DumbAwareToggleAction: a toggle action that works while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.Icon;

public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {
  protected DumbAwareToggleAction() {
  }

  protected DumbAwareToggleAction(String text) {
    super(text);
  }

  protected DumbAwareToggleAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  protected DumbAwareToggleAction(java.util.function.Supplier<String> text, java.util.function.Supplier<String> description, Icon icon) {
    super(text.get(), description.get(), icon);
  }
}
