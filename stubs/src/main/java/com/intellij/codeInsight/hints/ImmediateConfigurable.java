// Stand-in for the platform's ImmediateConfigurable: the settings panel of an inlay provider.
package com.intellij.codeInsight.hints;

import javax.swing.JComponent;

public interface ImmediateConfigurable {
  JComponent createComponent(ChangeListener listener);
}
