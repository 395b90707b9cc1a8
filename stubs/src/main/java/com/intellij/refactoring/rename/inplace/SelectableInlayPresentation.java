// Stand-in for the platform's SelectableInlayPresentation: a button drawn inside an editor line that can be selected.
package com.intellij.refactoring.rename.inplace;

public interface SelectableInlayPresentation {
  boolean isSelected();

  void setSelected(boolean selected);
}
