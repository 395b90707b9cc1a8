// Stand-in for the platform's ColoredTextContainer: something text is appended to in fragments, each with its own attributes.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);
}
