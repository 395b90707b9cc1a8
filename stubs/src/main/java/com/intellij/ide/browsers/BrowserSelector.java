// Stand-in for the platform's BrowserSelector: a combo box of the configured browsers, led by "Default" (no browser chosen: the
// system's one).
package com.intellij.ide.browsers;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import java.awt.Component;

import org.jetbrains.annotations.Nullable;

public class BrowserSelector {
  private final JComboBox<WebBrowser> myComboBox = new JComboBox<>();

  public BrowserSelector() {
    DefaultComboBoxModel<WebBrowser> model = new DefaultComboBoxModel<>();
    model.addElement(null);
    for (WebBrowser browser : WebBrowserManager.getInstance().getBrowsers()) model.addElement(browser);
    myComboBox.setModel(model);
    myComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, value == null ? "Default" : ((WebBrowser)value).getName(), index, isSelected,
                                                  cellHasFocus);
      }
    });
  }

  public JComponent getMainComponent() {
    return myComboBox;
  }

  @Nullable
  public WebBrowser getSelected() {
    return (WebBrowser)myComboBox.getSelectedItem();
  }

  public void setSelected(@Nullable WebBrowser browser) {
    myComboBox.setSelectedItem(browser);
  }
}
