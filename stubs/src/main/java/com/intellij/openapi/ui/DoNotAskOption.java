// Stand-in for the platform's DoNotAskOption: the "do not ask again" check box of a dialog and what to do with it.
package com.intellij.openapi.ui;

public interface DoNotAskOption {
  String getDoNotShowMessage();

  void rememberChoice(boolean isSelected, int exitCode);

  abstract class Adapter implements DoNotAskOption {
  }
}
