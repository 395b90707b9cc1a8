// Stand-in for the platform's NavigatableWithText: a navigatable that names what navigating to it does.
package com.intellij.pom;

public interface NavigatableWithText extends Navigatable {
  String getNavigateActionText(boolean focusEditor);
}
