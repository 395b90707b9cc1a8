// Stand-in for the platform's BeLink: a text the user clicks to run an action.
package com.jetbrains.ide.model.uiautomation

class BeLink(val text: String, val action: () -> Unit) : BeControl() {
  fun click() = action()
}
