// Stand-in for the platform's XValueMarkerProvider: lets values of one class be marked by a marker object.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public abstract class XValueMarkerProvider<V extends XValue, M> {
  private final Class<V> myValueClass;

  protected XValueMarkerProvider(@NotNull Class<V> valueClass) {
    myValueClass = valueClass;
  }

  @NotNull
  public Class<V> getValueClass() {
    return myValueClass;
  }

  public abstract boolean canMark(@NotNull V value);

  public abstract M getMarker(@NotNull V value);
}
