/*
 * Builds a Swing tree that mirrors a PHP file's scope holders and their control-flow instructions,
 * and fills the viewer's element-to-node and instruction-to-node maps as it goes. visitPhpFile
 * must run first, because it creates the root and seeds the element map that every upward parent
 * search in visitPhpElement depends on. For each scope holder, visitPhpElement adds a node under
 * the holder's nearest mapped ancestor and then adds one child node per instruction. Instruction
 * anchors are mapped to their instruction nodes, so scope holders nested inside an anchor later
 * attach under that instruction instead.
 */
package com.jetbrains.php.internal

import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor
import java.util.concurrent.atomic.AtomicReference
import javax.swing.tree.DefaultMutableTreeNode

class PhpControlFlowTreeBuildingVisitor internal constructor(private val root: AtomicReference<DefaultMutableTreeNode?>, private val viewer: PhpControlFlowViewer, private val withExitPoints: Boolean) : PhpRecursiveElementVisitor() {

    override fun visitPhpFile(phpFile: PhpFile) {
        val rootNode = DefaultMutableTreeNode(phpFile)
        root.set(rootNode)
        viewer.myPsiElementToTreeNodeMap[phpFile] = rootNode
        visitPhpElement(phpFile)
    }

    override fun visitPhpElement(element: PhpPsiElement) {
        if (element is PhpScopeHolder) {
            // The control flow comes from the exit-point registry when exit points are requested,
            // or from a fresh builder otherwise, and it may be null.
            val controlFlow = if (withExitPoints) PhpCustomExitPointRegistry.getControlFlow(element) else PhpControlFlowBuilder(element).build()
            // A holder already mapped as another holder's instruction anchor gets no node of its
            // own, so its instructions hang under that instruction node.
            if (element !is PhpFile && !viewer.myPsiElementToTreeNodeMap.containsKey(element)) {
                val parent = DefaultMutableTreeNode(element)
                viewer.myPsiElementToTreeNodeMap[element] = parent
                var node: PsiElement = element.parent
                // This terminates only because an ancestor, at worst the file root, is mapped
                // already; children are visited after their parents.
                while (!viewer.myPsiElementToTreeNodeMap.containsKey(node)) {
                    node = node.parent
                }
                val parentNode = viewer.myPsiElementToTreeNodeMap[node] as DefaultMutableTreeNode?
                parentNode?.add(parent)
            }
            if (controlFlow != null) {
                for (instruction in controlFlow.instructions) {
                    val instructionNode = DefaultMutableTreeNode(instruction)
                    viewer.myInstructionToTreeNodeMap[instruction] = instructionNode
                    if (instruction.anchor != null) {
                        val anchor = instruction.anchor as PhpPsiElement
                        if (element != anchor) {
                            // A later instruction with the same anchor overwrites this entry, so
                            // the anchor ends up mapped to its last instruction.
                            viewer.myPsiElementToTreeNodeMap[anchor] = instructionNode
                        }
                    }
                    var mapElement: PhpPsiElement = element
                    // The holder itself was mapped above, so this search normally stops at once.
                    while (!viewer.myPsiElementToTreeNodeMap.containsKey(mapElement)) {
                        mapElement = mapElement.parent as PhpPsiElement
                    }
                    val mapNode = viewer.myPsiElementToTreeNodeMap[mapElement] as DefaultMutableTreeNode?
                    mapNode?.add(instructionNode)
                }
            }
        }
        // Recursing after the holder is processed keeps parents mapped before their descendants
        // are visited.
        super.visitPhpElement(element)
    }
}
