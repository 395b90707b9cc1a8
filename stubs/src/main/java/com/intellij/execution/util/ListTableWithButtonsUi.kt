// Stand-in for the platform's ListTableWithButtons helpers: the rows the table shows without scrolling, and the text it
// shows when empty.
package com.intellij.execution.util

import java.awt.Dimension

fun <T : ListTableWithButtons<*>> T.setVisibleRowCount(rowCount: Int): T {
  val table = tableView
  table.preferredScrollableViewportSize = Dimension(table.preferredScrollableViewportSize.width, table.rowHeight * rowCount)
  return this
}

fun <T : ListTableWithButtons<*>> T.setEmptyState(text: String): T {
  tableView.emptyText.setText(text)
  return this
}
