// Stand-in for the platform's TreeUIHelper: installs speed search on a list: typed characters make up a query (kept
// on the list for renderers to highlight, see SpeedSearchUtil), the first item whose text contains it is selected,
// Backspace shortens the query and Escape clears it.
package com.intellij.ui;

import com.intellij.ui.speedSearch.SpeedSearchUtil;

import javax.swing.JList;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Function;

public class TreeUIHelper {
  private static final TreeUIHelper ourInstance = new TreeUIHelper();

  public static TreeUIHelper getInstance() {
    return ourInstance;
  }

  public <T> void installListSpeedSearch(JList<T> list, Function<? super T, String> convertor) {
    list.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) return;
        update(SpeedSearchUtil.getQuery(list) + c);
        e.consume();
      }

      @Override
      public void keyPressed(KeyEvent e) {
        String query = SpeedSearchUtil.getQuery(list);
        if (query.isEmpty()) return;
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          update("");
          e.consume();
        }
        else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          update(query.substring(0, query.length() - 1));
          e.consume();
        }
      }

      private void update(String query) {
        list.putClientProperty(SpeedSearchUtil.QUERY_PROPERTY, query);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < list.getModel().getSize() && !query.isEmpty(); i++) {
          String text = convertor.apply(list.getModel().getElementAt(i));
          if (text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
            list.setSelectedIndex(i);
            list.ensureIndexIsVisible(i);
            break;
          }
        }
        list.repaint();
      }
    });
  }
}
