/*
 * Builds the PHP runtime settings panel once, in the constructor, with the Kotlin UI DSL. The
 * given extension tree fills a resizable scrolling row, followed by a warning label, a sync button
 * and a collapsible advanced group that holds the default stubs path field. Each component is kept
 * in a public field so other code can read or wire it after construction.
 */
package com.jetbrains.php.config

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.CheckboxTree
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import com.jetbrains.php.PhpBundle
import javax.swing.JButton
import javax.swing.JLabel

class PhpRuntimeTab(extensionTree: CheckboxTree) {
    @JvmField
    val panel: DialogPanel
    /**
     * These lateinit fields are assigned inside the panel builder, so all of them are initialized
     * once the constructor returns.
     */
    lateinit var myDefaultStubsPath: TextFieldWithBrowseButton
    lateinit var defaultStubsPathRow: CollapsibleRow
    lateinit var mySyncExtensionsWithInterpreterButton: JButton
    lateinit var myExtensionsValidationLabel: JLabel

    init {
        panel = panel {
            row {
                scrollCell(extensionTree)
                    .align(Align.FILL)
            }.resizableRow()
            row {
                myExtensionsValidationLabel = label(PhpBundle.message("html.note.core.extensions.are.part.of.the.php.core.and.cannot.be.left.out.of.a.php.binary.with.compilation.options.html"))
                    .applyToComponent { icon = UIUtil.getBalloonWarningIcon() }
                    .component
            }
            row {
                mySyncExtensionsWithInterpreterButton = button(PhpBundle.message("button.sync.extensions.with.interpreter")) {}.component
            }
            defaultStubsPathRow = collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.advanced.settings")) {
                row(PhpBundle.message("PhpProjectConfigurable.default.stubs.path")) {
                    myDefaultStubsPath = cell(TextFieldWithBrowseButton())
                        .align(AlignX.FILL)
                        .component
                }
            }.apply {
                expanded = true
            }
        }
    }
}
