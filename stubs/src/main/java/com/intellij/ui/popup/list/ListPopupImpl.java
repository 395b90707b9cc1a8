// Stand-in for the platform's ListPopupImpl: a popup listing its step's values (with their separators' titles);
// choosing a value hands it to the step and closes the popup, unless the step leads on to a next step, which is then
// shown in the popup's place.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.ui.popup.AbstractPopup;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ListPopupImpl<T> extends AbstractPopup implements ListPopup {
  public ListPopupImpl(ListPopupStep<T> step) {
    this(step, new JList<>(new DefaultListModel<>()));
  }

  private ListPopupImpl(ListPopupStep<T> step, JList<T> list) {
    super(new JScrollPane(list), step.getTitle());
    DefaultListModel<T> model = (DefaultListModel<T>)list.getModel();
    for (T value : step.getValues()) model.addElement(value);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer((l, value, index, selected, focused) -> {
      ListSeparator separator = step.getSeparatorAbove(value);
      String text = step.getTextFor(value);
      JLabel label = new JLabel(separator == null ? text : "<html><i>" + separator.getText() + "</i><br>" + text + "</html>");
      label.setOpaque(selected);
      if (selected) label.setBackground(l.getSelectionBackground());
      return label;
    });
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        T value = list.getSelectedValue();
        if (value == null) return;
        // Any clicked value is chosen without asking step.isSelectable; the platform's
        // ListPopupImpl checks that first.
        PopupStep<?> next = step.onChosen(value, true);
        closeOk();
        Runnable finalRunnable = step.getFinalRunnable();
        if (finalRunnable != null) finalRunnable.run();
        if (next instanceof ListPopupStep<?> nextList) new ListPopupImpl<>(nextList).showInFocusCenter();
      }
    });
  }
}
