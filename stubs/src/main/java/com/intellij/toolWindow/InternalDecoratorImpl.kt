// Stand-in for the platform's InternalDecoratorImpl: the panel that frames a tool window's content, with an optional header component on top.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl(content: JComponent) : JPanel(BorderLayout()) {
  init {
    add(content, BorderLayout.CENTER)
  }

  var headerComponent: JComponent? = null
    set(value) {
      field?.let { remove(it) }
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
      revalidate()
    }
}
