// Stand-in for the platform's button predicates: whether a check box or radio button is selected, as a condition other
// components can follow.
package com.intellij.ui.layout

import javax.swing.AbstractButton

val AbstractButton.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = isSelected

    override fun addListener(listener: (Boolean) -> Unit) {
      addItemListener { listener(isSelected) }
    }
  }
