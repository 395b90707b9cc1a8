// Stand-in for the platform's UI DSL rows range: its rows in one box; enabling the range enables every component in it.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import java.awt.Container
import javax.swing.JPanel

internal class RowsRangeImpl(private val box: JPanel) : RowsRange {
  override fun enabledIf(predicate: ComponentPredicate): RowsRange {
    val update = { enabled: Boolean -> setEnabled(box, enabled) }
    update(predicate())
    predicate.addListener(update)
    return this
  }

  private fun setEnabled(container: Container, enabled: Boolean) {
    container.isEnabled = enabled
    container.components.forEach { if (it is Container) setEnabled(it, enabled) else it.isEnabled = enabled }
  }
}
