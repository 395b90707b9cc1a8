/*
 * Keeps two index arrays that map view rows to model rows of a tree table and back. sort()
 * rebuilds both from the tree's currently visible rows whenever the sort keys or the model change.
 * Comparators are registered per model column and compare the rows' tree nodes. Only the first
 * sort key is used, and top-level rows keep their tree order.
 */
package com.jetbrains.php.profiler.ui.xmodel.callTree;

import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Sorts a tree table as a tree: the children of each shown node are ordered by the sorted column's comparator (of the
 * rows' nodes), and each stays under its parent. Clicking a column's header sorts by it, then reverses the order.
 */
public final class TreeTableRowSorter extends RowSorter<TableModel> {
  private final TreeTable myTable;
  /**
   * Comparators keyed by model column index. They are cast to Object comparators so they can
   * compare the tree's path components directly.
   */
  private final Map<Integer, Comparator<Object>> myComparators = new HashMap<>();
  private List<SortKey> mySortKeys = List.of();
  /**
   * Both arrays have one entry per visible tree row as of the last sort.
   */
  private int[] myViewToModel = new int[0];
  private int[] myModelToView = new int[0];

  public TreeTableRowSorter(@NotNull TreeTable table) {
    myTable = table;
    // Sorting once at construction makes the arrays match the rows that are already visible.
    sort();
  }

  @SuppressWarnings("unchecked")
  public void setComparator(int column, @NotNull Comparator<?> comparator) {
    myComparators.put(column, (Comparator<Object>)comparator);
  }

  @Override
  public TableModel getModel() {
    return myTable.getModel();
  }

  @Override
  public void toggleSortOrder(int column) {
    // Columns without a registered comparator do not react to header clicks.
    if (!myComparators.containsKey(column)) return;
    // A click on the column already sorted ascending turns it descending. Every other case starts
    // ascending, so repeated clicks on column 2 go ascending, descending, ascending.
    SortOrder order = !mySortKeys.isEmpty() && mySortKeys.get(0).getColumn() == column && mySortKeys.get(0).getSortOrder() == SortOrder.ASCENDING
                      ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    setSortKeys(List.of(new SortKey(column, order)));
  }

  @Override
  public void setSortKeys(List<? extends SortKey> keys) {
    // The keys are copied so that later changes to the caller's list do not affect the order. A
    // null list clears sorting.
    mySortKeys = keys == null ? List.of() : List.copyOf(keys);
    sort();
    // Listeners are told only after the arrays have been rebuilt.
    fireSortOrderChanged();
  }

  @Override
  public List<? extends SortKey> getSortKeys() {
    return mySortKeys;
  }

  /** The view's rows: the shown nodes depth first, the children of each in the order of the sort key. */
  private void sort() {
    // Only visible rows take part, so the children of a collapsed node are neither sorted nor
    // mapped.
    int rows = myTable.getTree().getRowCount();
    Map<Object, Integer> modelRows = new IdentityHashMap<>();
    Map<Object, List<Object>> children = new IdentityHashMap<>();
    List<Object> roots = new ArrayList<>();
    for (int row = 0; row < rows; row++) {
      TreePath path = myTable.getTree().getPathForRow(row);
      modelRows.put(path.getLastPathComponent(), row);
      TreePath parent = path.getParentPath();
      // Rows come parent first, so a parent already seen makes this row its child. A row whose
      // parent is not shown, such as a child of a hidden root, becomes a top-level row.
      if (parent == null || !modelRows.containsKey(parent.getLastPathComponent())) roots.add(path.getLastPathComponent());
      else children.computeIfAbsent(parent.getLastPathComponent(), p -> new ArrayList<>()).add(path.getLastPathComponent());
    }
    Comparator<Object> order = null;
    // UNSORTED, or a first key for a column without a comparator, leaves order null and keeps the
    // tree's own order.
    if (!mySortKeys.isEmpty() && mySortKeys.get(0).getSortOrder() != SortOrder.UNSORTED) {
      order = myComparators.get(mySortKeys.get(0).getColumn());
      if (order != null && mySortKeys.get(0).getSortOrder() == SortOrder.DESCENDING) order = order.reversed();
    }
    myViewToModel = new int[rows];
    myModelToView = new int[rows];
    // A one-element array lets every level of the recursion advance the same next view position.
    int[] next = {0};
    for (Object root : roots) addInOrder(root, children, modelRows, order, next);
  }

  private void addInOrder(Object node, Map<Object, List<Object>> children, Map<Object, Integer> modelRows, Comparator<Object> order,
                          int[] next) {
    // For example, if model row 0 is the root, row 1 is child A and row 2 is child B, and B sorts
    // first, then viewToModel becomes 0,2,1 and modelToView becomes 0,2,1.
    int modelRow = modelRows.get(node);
    myViewToModel[next[0]] = modelRow;
    myModelToView[modelRow] = next[0]++;
    // A leaf gets a new empty list, so the sort and the loop need no null check.
    List<Object> nodeChildren = children.getOrDefault(node, new ArrayList<>());
    if (order != null) nodeChildren.sort(order);
    // The recursion goes as deep as the visible tree.
    for (Object child : nodeChildren) addInOrder(child, children, modelRows, order, next);
  }

  @Override
  public int convertRowIndexToModel(int index) {
    // An index beyond the arrays built by the last sort is returned unchanged.
    return index < myViewToModel.length ? myViewToModel[index] : index;
  }

  @Override
  public int convertRowIndexToView(int index) {
    return index < myModelToView.length ? myModelToView[index] : index;
  }

  @Override
  public int getViewRowCount() {
    // This is the visible row count at the last sort, not a live count from the model.
    return myViewToModel.length;
  }

  @Override
  public int getModelRowCount() {
    return getModel().getRowCount();
  }

  @Override
  public void modelStructureChanged() {
    // This and each notification below rebuild everything, whatever rows the event names.
    sort();
  }

  @Override
  public void allRowsChanged() {
    sort();
  }

  @Override
  public void rowsInserted(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsDeleted(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsUpdated(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsUpdated(int firstRow, int endRow, int column) {
    sort();
  }
}
