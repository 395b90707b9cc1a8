// Stand-in for the platform's LookupFocusDegree: how much a lookup list takes the keyboard (focused: Enter picks the
// first item; unfocused: typing goes on).
package com.intellij.codeInsight.lookup;

public enum LookupFocusDegree {
  FOCUSED, SEMI_FOCUSED, UNFOCUSED
}
