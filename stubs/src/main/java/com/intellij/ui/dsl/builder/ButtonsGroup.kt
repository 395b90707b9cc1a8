// Stand-in for the platform's UI DSL buttons group: radio buttons of which one is selected, bound to one value.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate

interface ButtonsGroup {
  fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup

  fun enabledIf(predicate: ComponentPredicate): ButtonsGroup
}
