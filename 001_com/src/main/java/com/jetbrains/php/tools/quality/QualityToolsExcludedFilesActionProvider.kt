/*
 * Adds a button to the editor's inspection widget that appears only while the edited file is on
 * the excluded-files list of at least one quality tool type, and lets the user take it off those
 * lists. createAction wraps AddToExcludedAction and a separator in a group whose background-thread
 * update hides the whole group unless some type's list contains the file. The inner action's EDT
 * update runs the same check to choose its icon or hide itself. Its custom button shows a help
 * tooltip whose link removes the file's path from every list that holds it.
 */
package com.jetbrains.php.tools.quality

import com.intellij.icons.AllIcons
import com.intellij.ide.HelpTooltip
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.php.PhpBundle
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.plaf.FontUIResource

class QualityToolsExcludedFilesActionProvider : InspectionWidgetActionProvider {
  override fun createAction(editor: Editor): AnAction? {
    val project = editor.getProject()
    // Default projects and editors without a project get no widget action, because null is
    // returned.
    return if (project != null && !project.isDefault()) {
      object : DefaultActionGroup(*arrayOf<AnAction>(AddToExcludedAction(editor), Separator.create())) {
        override fun getActionUpdateThread(): ActionUpdateThread {
          return ActionUpdateThread.BGT
        }

        override fun update(e: AnActionEvent) {
          // The group starts hidden and turns visible as soon as any quality tool type's list
          // contains the file; each early return leaves it hidden.
          e.getPresentation().setEnabledAndVisible(false)
          val p = e.getProject() ?: return
          if (p.isInitialized) {
            val textEditor = e.getData(CommonDataKeys.EDITOR) ?: return
            val psiFile = PsiDocumentManager.getInstance(p).getPsiFile(textEditor.getDocument())
            val file = psiFile?.getVirtualFile()
            for (type in QualityToolType.getQualityToolTypes()) {
              if (type.getQualityToolBlackList(project).containsFile(file)) {
                e.getPresentation().setEnabledAndVisible(true)
              }
            }
          }
        }
      }
    }
    else {
      null
    }
  }

  /**
   * Works as a status indicator, not a real toggle: isSelected always returns true and setSelected
   * does nothing, so clicking changes no state.
   */
  internal class AddToExcludedAction(val editor: Editor) : DumbAwareToggleAction(
    PhpBundle.messagePointer("action.quality.tools.provider"),
    PhpBundle.messagePointer("action.quality.tools.provider.description"),
    null), CustomComponentAction {

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.EDT
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      val dimension = JBUI.size(18)
      val o = object : ActionButtonWithText(this, presentation, place, dimension) {
        override fun iconTextSpace(): Int {
          return JBUI.scale(2)
        }

        // With IDE help tooltips enabled, any earlier tooltip is disposed before a new one is
        // installed, so they do not stack on the button; otherwise the plain description text is
        // used.
        override fun updateToolTipText() {
          val project = editor.getProject()
          val file = FileDocumentManager.getInstance().getFile(editor.getDocument())
          if (project != null && UISettings.isIdeHelpTooltipEnabled()) {
            HelpTooltip.dispose(this)
            HelpTooltip().setTitle(PhpBundle.message("action.quality.tools.provider"))
              .setDescription(PhpBundle.message("quality.tools.provider.tooltip"))
              .setLink(PhpBundle.message("remove.from.ignored.list")) {
                for (type in QualityToolType.getQualityToolTypes()) {
                  val qualityToolBlackList = type.getQualityToolBlackList(project)
                  if (qualityToolBlackList.containsFile(file)) {
                    // The path list is read, edited and assigned back, so the change is stored
                    // through the filePaths setter.
                    val filePaths = qualityToolBlackList.filePaths
                    if (file != null) {
                      filePaths.remove(file.path)
                    }
                    qualityToolBlackList.filePaths = filePaths
                  }
                }
              }
              .installOn(this)
          }
          else {
            toolTipText = getPresentation().description
          }
        }

        override fun getInsets(): Insets {
          return JBUI.insets(2)
        }

        override fun getMargins(): Insets {
          // A 5px right margin is added only when the icon is not ShowIgnored, which leaves room
          // for text beside any other icon.
          return JBInsets.addInsets(super.getMargins(), if (getPresentation().icon == AllIcons.RunConfigurations.ShowIgnored) JBInsets.emptyInsets() else JBUI.insetsRight(5))
        }

        override fun updateUI() {
          super.updateUI()
          if (!SystemInfo.isWindows) {
            // Outside Windows the font is 2 scaled pixels smaller. It is reapplied here because
            // updateUI runs again on look-and-feel changes and resets the font.
            setFont(FontUIResource(getFont().deriveFont(getFont().getStyle(), getFont().getSize().toFloat() - JBUIScale.scale(2))))
          }
        }
      }
      val foreground = FOREGROUND
      // The colour is resolved lazily from the editor's scheme. It falls back to the key's default
      // colour and then to the inactive text colour.
      o.setForeground(JBColor.lazy {
        editor.getColorsScheme().getColor(foreground) ?: foreground.getDefaultColor() ?: UIUtil.getInactiveTextColor()
      })
      if (!SystemInfo.isWindows) {
        o.setFont(FontUIResource(o.getFont().deriveFont(o.getFont().getStyle(), o.getFont().getSize().toFloat() - JBUIScale.scale(2))))
      }
      return o
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return true
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
    }

    /**
     * The action returns after the first list that contains the file and shows only the
     * ShowIgnored icon; if no list matches, the action is hidden.
     */
    override fun update(e: AnActionEvent) {
      val project = e.getProject() ?: return
      val presentation = e.getPresentation()
      val file = FileDocumentManager.getInstance().getFile(editor.getDocument())
      for (type in QualityToolType.getQualityToolTypes()) {
        if (type.getQualityToolBlackList(project).containsFile(file)) {
          presentation.setText(null)
          presentation.setIcon(AllIcons.RunConfigurations.ShowIgnored)
          presentation.setHoveredIcon(null)
          return
        }
      }

      presentation.setVisible(false)
    }
  }

  companion object {
    /**
     * Colour key for the button text; it defaults to the context-help foreground when the scheme
     * has no value.
     */
    val FOREGROUND: ColorKey = ColorKey.createColorKey("ActionButton.iconTextForeground", UIUtil.getContextHelpForeground())
  }
}
