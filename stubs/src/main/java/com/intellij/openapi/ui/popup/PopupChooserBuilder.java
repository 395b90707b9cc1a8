// Stand-in for the platform's PopupChooserBuilder: builds a popup with a list to choose one item from; choosing
// calls the callback and closes the popup.
package com.intellij.openapi.ui.popup;


import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JList<T> myList;
  private final JScrollPane myScrollPane;
  private Consumer<? super T> myItemChosenCallback = item -> { };
  private Consumer<? super java.util.Set<? extends T>> myItemsChosenCallback = items -> { };
  private final java.util.List<JBPopupListener> myListeners = new java.util.ArrayList<>();
  private String myTitle;

  public PopupChooserBuilder(List<? extends T> items, Function<? super T, String> textOf) {
    @SuppressWarnings("unchecked") T[] array = (T[])items.toArray();
    myList = new JList<>(array);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.setCellRenderer((list, value, index, selected, focused) -> {
      javax.swing.JLabel label = new javax.swing.JLabel(textOf.apply(value));
      label.setOpaque(selected);
      if (selected) label.setBackground(list.getSelectionBackground());
      return label;
    });
    myScrollPane = new JScrollPane(myList);
  }

  public PopupChooserBuilder<T> setFont(Font font) {
    myList.setFont(font);
    return this;
  }

  /** The list's hints follow the selection; the plain list has none to update. */
  public PopupChooserBuilder<T> withHintUpdateSupply() {
    return this;
  }

  /** Draws the list's items with the renderer. */
  @Override
  public PopupChooserBuilder<T> setRenderer(javax.swing.ListCellRenderer<? super T> renderer) {
    myList.setCellRenderer(renderer);
    return this;
  }

  public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    myItemChosenCallback = callback;
    return this;
  }

  public JScrollPane getScrollPane() {
    return myScrollPane;
  }

  @Override
  public PopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super java.util.Set<? extends T>> callback) {
    myItemsChosenCallback = callback;
    return this;
  }

  public PopupChooserBuilder<T> setItemSelectedCallback(Consumer<? super T> callback) {
    myList.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) callback.accept(myList.getSelectedValue());
    });
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  /** The popup may be moved: a popup menu stays where it is shown. */
  public PopupChooserBuilder<T> setMovable(boolean movable) {
    // The argument is ignored here; in the platform a movable popup can be dragged to a new place.
    return this;
  }

  /**
   * Ignored in this stub, unlike the platform, where a resizable popup can be resized by its
   * border.
   */
  public PopupChooserBuilder<T> setResizable(boolean resizable) {
    return this;
  }

  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    myList.setFocusable(requestFocus);
    return this;
  }

  @Override
  public PopupChooserBuilder<T> setSelectionMode(int selectionMode) {
    myList.setSelectionMode(selectionMode);
    return this;
  }

  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  @Override
  public JBPopup createPopup() {
    com.intellij.ui.popup.AbstractPopup popup = new com.intellij.ui.popup.AbstractPopup(myScrollPane, myTitle);
    for (JBPopupListener listener : myListeners) popup.addListener(listener);
    // Only a mouse click chooses an item here; the platform's chooser also chooses the selected
    // item when Enter is pressed.
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        T item = myList.getSelectedValue();
        if (item == null) return;
        popup.closeOk();
        myItemChosenCallback.accept(item);
        myItemsChosenCallback.accept(new java.util.LinkedHashSet<>(myList.getSelectedValuesList()));
      }
    });
    return popup;
  }
}
