// Stand-in for the platform's Anchor: the place of an action in a group.
package com.intellij.openapi.actionSystem;

public enum Anchor {
  FIRST, LAST
}
