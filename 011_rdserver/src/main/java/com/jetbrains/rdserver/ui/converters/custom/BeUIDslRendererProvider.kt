package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.impl.DefaultUiDslRendererProvider

import javax.swing.ListCellRenderer

class BeUIDslRendererProvider : DefaultUiDslRendererProvider() {
    override fun <T> getLcrRenderer(renderContent: (LcrRow<T>) -> Unit): ListCellRenderer<T> {
        return if (isApplicable()) BeUIDslListRowRenderer(renderContent) else super.getLcrRenderer(renderContent)
    }

    // The custom renderer is used only when running under a non-local client id.
    private fun isApplicable(): Boolean {
        return !ClientId.isCurrentlyUnderLocalId
    }
}
