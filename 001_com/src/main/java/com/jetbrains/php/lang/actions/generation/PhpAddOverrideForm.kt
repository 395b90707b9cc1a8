/*
 * Wraps a panel holding one checkbox, labelled from the bundle key checkbox.add.override, whose
 * state is set by init and read by isAddOverride.
 */
package com.jetbrains.php.lang.actions.generation

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JPanel

class PhpAddOverrideForm : Disposable {

    /**
     * This is assigned while topPanel is built during construction, so both accessors can use it
     * right after creation.
     */
    private lateinit var addOverrideBox: JBCheckBox

    val topPanel: JPanel = panel {
        row {
            addOverrideBox = checkBox(PhpBundle.message("checkbox.add.override")).getComponent()
        }
    }

    fun init(addOverride: Boolean) {
        addOverrideBox.setSelected(addOverride)
    }

    fun isAddOverride(): Boolean {
        return addOverrideBox.isSelected()
    }

    /**
     * There is nothing to release.
     */
    override fun dispose() {}
}
