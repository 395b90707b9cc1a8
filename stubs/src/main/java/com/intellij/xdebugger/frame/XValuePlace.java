// Stand-in for the platform's XValuePlace: where a value is shown (variables tree or tooltip).
package com.intellij.xdebugger.frame;

public enum XValuePlace {
  TREE, TOOLTIP
}
