// Stand-in for the platform's IPopupChooserBuilder: builds a popup that lists items to choose from (PopupChooserBuilder).
package com.intellij.openapi.ui.popup;

import java.util.Set;
import java.util.function.Consumer;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setSelectionMode(int selectionMode);

  IPopupChooserBuilder<T> setRenderer(javax.swing.ListCellRenderer<? super T> renderer);

  IPopupChooserBuilder<T> setTitle(String title);

  /** Called with the items chosen together (a list that allows several). */
  IPopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super Set<? extends T>> callback);

  JBPopup createPopup();
}
