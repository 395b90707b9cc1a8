// Stand-in for the platform's TreeTableSpeedSearch: speed search over a tree table's shown rows, by their tree paths.
package com.intellij.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.containers.Convertor;

import javax.swing.tree.TreePath;

public class TreeTableSpeedSearch extends TableSpeedSearch {
  private final TreeTable myTable;
  private final Convertor<? super TreePath, String> myPathToString;

  private TreeTableSpeedSearch(TreeTable table, Convertor<? super TreePath, String> toString) {
    super(table, null);
    myTable = table;
    myPathToString = toString;
  }

  public static TreeTableSpeedSearch installOn(TreeTable table, Convertor<? super TreePath, String> toString) {
    TreeTableSpeedSearch search = new TreeTableSpeedSearch(table, toString);
    search.setupListeners();
    return search;
  }

  @Override
  protected String getRowText(int row) {
    TreePath path = myTable.getTree().getPathForRow(myTable.convertRowIndexToModel(row));
    return path == null ? null : myPathToString.convert(path);
  }
}
