/*
 * Shows or hides the open-in-browser group on the editor context bar. update pulls the editor and
 * PSI file from the event, needShowOnHover picks the hover setting that applies to the file, and
 * isEnabled adds the browser-availability and diff-editor checks.
 */
package com.jetbrains.php.actions

import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.ide.browsers.WebBrowserXmlService
import com.intellij.ide.browsers.actions.OpenInBrowserBaseGroupAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diff.impl.DiffUtil
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.php.refactoring.move.dnd.PhpMoveClassesDragAndDropHandlerDelegate

class PhpOpenInBrowserEditorContextBarGroupAction : OpenInBrowserBaseGroupAction.OpenInBrowserEditorContextBarGroupAction() {

  override fun update(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR)
    val browserManager = WebBrowserManager.getInstance()
    val psiFile = e.getData(CommonDataKeys.PSI_FILE)
    val needShowOnHover = needShowOnHover(psiFile, browserManager)
    e.presentation.setEnabledAndVisible(isEnabled(needShowOnHover, browserManager, editor))
  }

  private fun needShowOnHover(psiFile: PsiFile?, browserManager: WebBrowserManager): Boolean {
    return if (psiFile != null && WebBrowserXmlService.getInstance().isXmlLanguage(psiFile.viewProvider.baseLanguage)) {
      browserManager.isShowBrowserHoverXml
    }
    else if (psiFile != null && PhpMoveClassesDragAndDropHandlerDelegate.isValidSingleClassFile(psiFile)) {
      false
    } else {
      // A null PSI file also lands here and uses the general hover setting.
      browserManager.isShowBrowserHover
    }
  }

  /**
   * All conditions must hold, so a null editor or a diff editor always hides the group.
   */
  private fun isEnabled(needShowOnHover: Boolean, browserManager: WebBrowserManager, editor: Editor?) =
    needShowOnHover && (browserManager.activeBrowsers.isNotEmpty() || hasLocalBrowser()) && editor != null && !DiffUtil.isDiffEditor(editor)
}
