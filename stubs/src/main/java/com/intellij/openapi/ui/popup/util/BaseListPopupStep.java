// Stand-in for the platform's BaseListPopupStep: a popup step over a list of values, closing once one is chosen.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String title;
  private final List<T> values;
  private Runnable finalRunnable;

  public BaseListPopupStep(String title, List<? extends T> values) {
    this.title = title;
    this.values = List.copyOf(values);
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  /** Closes the popup and runs the runnable once it has closed. */
  public PopupStep<?> doFinalStep(Runnable runnable) {
    finalRunnable = runnable;
    return FINAL_CHOICE;
  }

  @Override
  public Runnable getFinalRunnable() {
    return finalRunnable;
  }

  @Override
  public List<T> getValues() {
    return values;
  }

  @Override
  public String getTextFor(T value) {
    return String.valueOf(value);
  }
}
