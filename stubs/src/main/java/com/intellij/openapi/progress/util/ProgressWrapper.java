// Stand-in for the platform's ProgressWrapper: an indicator that passes everything on to the one it wraps.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

/**
 * Forwards every call to the wrapped indicator and keeps no cancellation or progress state of its
 * own; wrap gives null for a null indicator.
 */
public final class ProgressWrapper implements ProgressIndicator {
  private final ProgressIndicator myOriginal;

  private ProgressWrapper(ProgressIndicator original) {
    myOriginal = original;
  }

  public static ProgressWrapper wrap(ProgressIndicator indicator) {
    return indicator == null ? null : new ProgressWrapper(indicator);
  }

  @Override public boolean isCanceled() { return myOriginal.isCanceled(); }
  @Override public void cancel() { myOriginal.cancel(); }
  @Override public void setText(String text) { myOriginal.setText(text); }
  @Override public void setText2(String text) { myOriginal.setText2(text); }
  @Override public String getText2() { return myOriginal.getText2(); }
  @Override public void setFraction(double fraction) { myOriginal.setFraction(fraction); }
  @Override public double getFraction() { return myOriginal.getFraction(); }
  @Override public void setIndeterminate(boolean indeterminate) { myOriginal.setIndeterminate(indeterminate); }
  @Override public boolean isIndeterminate() { return myOriginal.isIndeterminate(); }
  @Override public boolean isRunning() { return myOriginal.isRunning(); }
}
