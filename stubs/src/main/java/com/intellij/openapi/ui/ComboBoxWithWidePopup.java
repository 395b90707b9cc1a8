// Stand-in for the platform's ComboBoxWithWidePopup: a combo box whose list may be wider than the box (a plain one).
package com.intellij.openapi.ui;

public class ComboBoxWithWidePopup<E> extends ComboBox<E> {
  public ComboBoxWithWidePopup() {
  }
}
