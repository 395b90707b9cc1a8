// Stand-in for the platform's CheckboxTreeListener: told when a node of a check box tree is checked or unchecked.
package com.intellij.ui;

public interface CheckboxTreeListener {
  default void nodeStateChanged(CheckedTreeNode node) {
  }
}
