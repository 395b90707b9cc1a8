/*
 * Reports whether the inspector dialog currently has a selected component, and re-evaluates that
 * on every selection change.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.ui.layout.ComponentPredicate

class LuxInspectorDialogComponentSelectedPredicate internal constructor(private val dialog: LuxInspectorDialog) : ComponentPredicate() {
  override fun addListener(listener: (Boolean) -> Unit) {
    // Calls invoke again so listeners get the state after the change.
    dialog.selectedComponent.afterChange {
      listener(invoke())
    }
  }

  override fun invoke(): Boolean {
    return dialog.selectedComponent.get() != null
  }
}
