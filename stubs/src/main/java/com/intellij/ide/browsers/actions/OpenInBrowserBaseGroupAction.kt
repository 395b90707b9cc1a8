// Stand-in for the platform's Open in Browser group: the group of the configured browsers, and its variant on the editor's
// context bar. A local browser is one this machine's desktop opens pages in.
package com.intellij.ide.browsers.actions

import com.intellij.openapi.actionSystem.ActionGroup
import java.awt.Desktop
import java.awt.GraphicsEnvironment

abstract class OpenInBrowserBaseGroupAction : ActionGroup() {
  protected fun hasLocalBrowser(): Boolean =
    !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)

  open class OpenInBrowserEditorContextBarGroupAction : OpenInBrowserBaseGroupAction()
}
