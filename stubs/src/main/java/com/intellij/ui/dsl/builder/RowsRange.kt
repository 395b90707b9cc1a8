// Stand-in for the platform's UI DSL rows range: rows grouped so they can be enabled together.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate

interface RowsRange {
  fun enabledIf(predicate: ComponentPredicate): RowsRange
}
