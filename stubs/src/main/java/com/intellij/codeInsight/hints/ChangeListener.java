// Stand-in for the platform's inlay ChangeListener: told when a provider's settings were changed in its settings panel.
package com.intellij.codeInsight.hints;

public interface ChangeListener {
  void settingsChanged();
}
