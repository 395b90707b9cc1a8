/*
 * Builds a settings panel with three sections: exception analysis, custom format functions, and
 * include analysis. The exception-analysis group holds a call-tree depth combo, a
 * skip-constant-params checkbox, and the caller's unchecked-exceptions toolbar. The custom-format
 * group wraps the caller's panel, and the include-analysis group holds a document root path field.
 * The lateinit fields are assigned while the panel DSL runs inside the panel property initializer,
 * so they are set once the constructor returns. Callers read and write settings through those
 * fields and show the exposed panel.
 */
package com.jetbrains.php.config

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.jvm.JvmField

class PhpAnalysisTab(uncheckedExceptionsToolbar: JPanel, customFormatFunctionPanel: JPanel) {

  lateinit var myCallTreeAnalysisDepth: ComboBox<Int>
  lateinit var mySkipConstantParams: JCheckBox
  lateinit var customFormatFunctionsRow: CollapsibleRow
  lateinit var myDocumentRootPath: TextFieldWithBrowseButton
  
  @JvmField
  val panel: DialogPanel = panel {
    collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.exception.analysis")) {
      row(PhpBundle.message("PhpProjectConfigurable.exception.analysis.depth")) {
        // The combo is created with an empty list, so it offers no depth choices until items are
        // added to it.
        myCallTreeAnalysisDepth = comboBox(listOf<Int>()).component
        // The checkbox starts checked and sits at the right end of the depth row.
        mySkipConstantParams =
          checkBox(PhpBundle.message("skip.constant.params"))
            .selected(true)
            .align(AlignX.RIGHT)
            .component
      }
      row {
        cell(uncheckedExceptionsToolbar)
          .label(PhpBundle.message("PhpProjectConfigurable.exception.analysis.unchecked.exceptions"), LabelPosition.TOP)
          .align(AlignX.FILL)
      }
    }.apply {
      // Only this group is forced open; the custom-format group keeps its default state, and its
      // row is kept in a field so its expansion can be changed later.
      expanded = true
    }
    
    customFormatFunctionsRow = collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.analysis.custom.format.functions")) {
      row {
        cell(customFormatFunctionPanel).align(AlignX.FILL)
      }
    }
    
    group(PhpBundle.message("border.title.include.analysis")) {
      // The tooltip is attached to the label, not the text field.
      row(JLabel(PhpBundle.message("label.server.document.root")).apply { 
        toolTipText = PhpBundle.message("tooltip.defaults.to.project.folder") 
      }) {
        myDocumentRootPath = cell(TextFieldWithBrowseButton()).align(AlignX.FILL).component
      }
    }
  }
}
