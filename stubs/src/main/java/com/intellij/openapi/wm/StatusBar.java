// Stand-in for the platform's StatusBar: the bar at the bottom of a project frame.
package com.intellij.openapi.wm;

public interface StatusBar {
  /** Shows the text in the bar (the stand-in frames have no bar: it goes nowhere). */
  default void setInfo(String text) {
  }
}
