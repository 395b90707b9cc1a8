// Stand-in for the platform's UI DSL alignment: how a cell's component fills the room its row gives it.
package com.intellij.ui.dsl.builder

interface Align {
  companion object {
    val FILL: Align = AlignX.FILL
  }
}
