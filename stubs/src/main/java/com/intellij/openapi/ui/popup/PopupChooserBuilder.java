// Stand-in for the platform's PopupChooserBuilder: builds a popup with a list to choose one item from; choosing
// calls the callback and closes the popup.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.editor.Editor;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class PopupChooserBuilder<T> {
  private final JList<T> myList;
  private final JScrollPane myScrollPane;
  private Consumer<? super T> myItemChosenCallback = item -> { };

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

  public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    myItemChosenCallback = callback;
    return this;
  }

  public JScrollPane getScrollPane() {
    return myScrollPane;
  }

  public JBPopup createPopup() {
    JPopupMenu menu = new JPopupMenu();
    menu.add(myScrollPane);
    JBPopup popup = new JBPopup() {
      private boolean myDisposed;

      @Override
      public void showInBestPositionFor(Editor editor) {
        if (!myDisposed) menu.show(editor.getContentComponent(), 0, 0);
      }

      @Override
      public void cancel() {
        myDisposed = true;
        menu.setVisible(false);
      }

      @Override
      public boolean isDisposed() {
        return myDisposed;
      }
    };
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        T item = myList.getSelectedValue();
        if (item == null) return;
        popup.cancel();
        myItemChosenCallback.accept(item);
      }
    });
    return popup;
  }
}
