// Stand-in for the platform's MemberSelectionPanelBase: a titled panel around a table of class members to choose.
package com.intellij.refactoring.ui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;

public class MemberSelectionPanelBase<T, M, Table extends JTable> extends JPanel {
  private final Table myTable;

  public MemberSelectionPanelBase(String title, Table table) {
    super(new BorderLayout());
    if (title != null) setBorder(BorderFactory.createTitledBorder(title));
    myTable = table;
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  public Table getTable() {
    return myTable;
  }
}
