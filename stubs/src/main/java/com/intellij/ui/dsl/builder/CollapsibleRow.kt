// Stand-in for the platform's UI DSL collapsible group: a titled group whose content shows only while expanded.
package com.intellij.ui.dsl.builder

interface CollapsibleRow : Row {
  var expanded: Boolean
}
