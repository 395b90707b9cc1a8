// Stand-in for the platform's PopupStep: one step of a list popup; a chosen item may lead to a next step.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  /** Returned by onChosen when the popup closes after the choice. */
  PopupStep<?> FINAL_CHOICE = null;

  String getTitle();

  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  /** What runs once the popup has closed after the final choice (null when nothing does). */
  default Runnable getFinalRunnable() {
    return null;
  }
}
