// Stand-in for the platform's whenTableChanged: calls the listener on each change of the table's model.
package com.intellij.openapi.observable.util

import javax.swing.JTable
import javax.swing.event.TableModelEvent

fun JTable.whenTableChanged(listener: (TableModelEvent) -> Unit) {
  model.addTableModelListener { listener(it) }
}
