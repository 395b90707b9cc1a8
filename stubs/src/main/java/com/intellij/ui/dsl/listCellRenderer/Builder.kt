// Stand-in for the platform's list cell renderer DSL: a renderer that shows each item as the text the function gives.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

fun <T> textListCellRenderer(textExtractor: (T) -> String?): ListCellRenderer<T> {
  val label = DefaultListCellRenderer()
  return ListCellRenderer { list: JList<out T>, value: T?, index: Int, selected: Boolean, focused: Boolean ->
    label.getListCellRendererComponent(list, value?.let(textExtractor) ?: "", index, selected, focused)
  }
}
