/*
 * Renders each control flow tree node. The label and icon come from the node's user object, which
 * is a PHP file, a class or function declaration instruction, another instruction, or a PSI
 * element. The border marks the hovered node and the viewer's predecessors and successors of the
 * current instruction. Reads of these objects run inside read actions.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.HighlightableCellRenderer
import com.intellij.ui.IconManager
import com.intellij.ui.JBColor
import com.intellij.ui.PlatformIcons
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl
import java.awt.Component
import javax.swing.JTree
import javax.swing.border.LineBorder
import javax.swing.tree.DefaultMutableTreeNode

class MyTreeCellRenderer(var phpControlFlowViewer: PhpControlFlowViewer) : HighlightableCellRenderer() {

    override fun getTreeCellRendererComponent(
        tree: JTree?,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {

        // The base renderer builds the default text from the node value, which may be a PSI
        // element or an instruction, so it runs under a read action.
        ReadAction.run<RuntimeException> {
            super.getTreeCellRendererComponent(
                tree, value, selected, expanded,
                leaf, row, hasFocus
            )
        }

        // A node without a user object keeps only the base rendering; no border or icon is set for
        // it here.
        val userObject = (value as DefaultMutableTreeNode).userObject ?: return this


        // The renderer component is reused for every row, so the border is reset to the panel
        // colour first, and only the hovered node then turns black.
        this.setBorder(LineBorder(JBColor.PanelBackground))
        if ((value == phpControlFlowViewer.myHoveredNode)) {
            this.setBorder(LineBorder(JBColor.BLACK))
        }


        ReadAction.run<RuntimeException> {
            when (userObject) {
                is PhpFile -> {
                    this.setText(userObject.getName())
                    this.setIcon(PhpIcons.PHP_FILE)
                }

                is PhpClassDeclarationInstruction -> {
                    this.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Class))
                }

                is PhpFunctionDeclarationInstruction -> {
                    this.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Function))
                }

                // Any other non-instruction object is treated as a PHP PSI element, and its name
                // becomes the text. Other instruction types keep the text from the base renderer.
                !is PhpInstruction -> {
                    val text = (value.userObject as PhpPsiElement).name
                    this.setText(text)

                    if (userObject is MethodImpl) {
                        this.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Method))
                    } else if (userObject is FunctionImpl) {
                        this.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Function))
                        // A function with an empty or null name is labelled with the bundle's
                        // anonymous function message.
                        if (StringUtil.isEmpty(text)) {
                            this.setText(PhpBundle.message("anonymous.function"))
                        }
                    }
                }
            }
        }
        // When the viewer reports this case for the node, the predecessor and successor colours
        // are skipped, and the hover or default border stays.
        if (phpControlFlowViewer.successorAndPredecessorAreAdjacentNodesForInstruction((value))) {
            return this
        }

        // Predecessors are checked first, so an object found in both sets gets the pink border.
        if (phpControlFlowViewer.myPredecessors.contains(userObject)) {
            this.setBorder(LineBorder(JBColor.PINK    ))
        } else if (phpControlFlowViewer.mySuccessors.contains(userObject)) {
            this.setBorder(LineBorder(JBColor.BLUE))
        }

        return this
    }
}
