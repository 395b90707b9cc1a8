/*
 * Builds the small inplace Extract Method popup: a checkbox that toggles PHPDoc generation and a
 * "more options" link that opens the full dialog. Callers plug in the dialog-opening action and a
 * change listener through the setters. The panel itself is created lazily on first access. The
 * stored lambdas are looked up when an event fires, so setting them after the panel exists still
 * takes effect.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.actionListener
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.refactoring.PhpRefactoringSettings
import javax.swing.LayoutFocusTraversalPolicy

class PhpExtractMethodPopupProvider {
  /**
   * Defaults to a no-op, so clicks or shortcuts before a setter is called do nothing.
   */
  private var showDialogAction: (AnActionEvent?) -> Unit = { }
  private var changeListener: () -> Unit = { }
  /**
   * Starts from the shared refactoring settings; checkbox clicks update only this property, never
   * the settings.
   */
  var generatePhpDoc: Boolean = PhpRefactoringSettings.getInstance().EXTRACT_METHOD_GENERATE_PHPDOC
    private set

  private val ACTION_EXTRACT_METHOD = "ExtractMethod"
  val panel: DialogPanel by lazy { createPanel() }

  fun setShowDialogAction(action: (AnActionEvent?) -> Unit) {
    showDialogAction = action
  }

  fun setChangeListener(listener: () -> Unit) {
    changeListener = listener
  }

  private fun createPanel(): DialogPanel {
    var hasFocusedElement = false

    // Only the first cell asking for it gets the initial focus
    fun <T : JBCheckBox> Cell<T>.focusIfEmpty() {
      if (!hasFocusedElement) {
        hasFocusedElement = true
        focused()
      }
    }

    val panel = panel {
      row {
        checkBox(PhpBundle.message("PhpExtractMethodDialog.generate.php.doc.inplace"))
          .selected(generatePhpDoc)
          .actionListener { _, component ->
            generatePhpDoc = component.isSelected
            // Runs after the property is updated, so the listener already sees the new value.
            changeListener()
          }
          .focusIfEmpty()
      }
      row {
        // A link click has no action event, so null is passed; the shortcut path below passes the
        // real event.
        link(PhpBundle.message("extract.method.link.label.more.options")) { showDialogAction(null) }
          .applyToComponent {
            isFocusable = true
          }

        // Shows the first keyboard shortcut of the Extract Method action as a hint next to the
        // link.
        @Suppress("DialogTitleCapitalization")
        comment(KeymapUtil.getFirstKeyboardShortcutText(ACTION_EXTRACT_METHOD))
      }
    }

    // As a focus cycle root with a layout-order policy, Tab moves between the checkbox and the
    // link inside the popup.
    panel.isFocusCycleRoot = true
    panel.focusTraversalPolicy = LayoutFocusTraversalPolicy()
    // Pressing the Extract Method shortcut again while the panel has focus opens the full dialog
    // with that event.
    DumbAwareAction.create { showDialogAction(it) }
      .registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(ACTION_EXTRACT_METHOD), panel)
    return panel
  }
}
