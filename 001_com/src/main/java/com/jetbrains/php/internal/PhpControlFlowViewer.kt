/*
 * Shows the control flow of the PHP file in the current editor as a Swing tree in a tool window
 * panel, and links that tree to the editor in both directions. The tree is built by a PSI visitor
 * that is handed the viewer and a root holder; the two internal maps from PSI elements and
 * instructions to tree nodes are cleared before each rebuild and read when linking caret and tree.
 * Moving the caret selects the nearest mapped node. Selecting a node highlights its PSI range in
 * the editor and fills the predecessor and successor lists, which stay public next to the hovered
 * node for the cell renderer that is constructed with the viewer. openToolWindow and
 * closeToolWindow attach and detach the caret listener and decide whether highlights are drawn.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.ScrollPaneConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * The editor passed in must be an EditorEx, because the constructor casts it and a plain Editor
 * fails there.
 */
class PhpControlFlowViewer(val project: Project, val editor: Editor, toolWindow: ToolWindow) : Disposable {
    private var panel: DialogPanel? = null
    /**
     * The editor currently followed; changeSelectedEditor replaces it and moves the caret listener
     * and highlight with it.
     */
    private var myEditor: EditorEx
    /**
     * The PSI file of myEditor's document, looked up again whenever the editor changes; later code
     * dereferences it with !!.
     */
    private var myFile: PsiFile? = null
    internal val myPsiElementToTreeNodeMap: HashMap<PhpPsiElement, DefaultMutableTreeNode?> = HashMap()
    val myPredecessors: ArrayList<PhpInstruction> = ArrayList()
    val mySuccessors: ArrayList<PhpInstruction> = ArrayList()
    internal val myInstructionToTreeNodeMap: HashMap<PhpInstruction, DefaultMutableTreeNode?> = HashMap()
    private val myInstructionTree: Tree
    private var myPane: JBScrollPane
    /**
     * At most one range highlight is kept; each path that draws or leaves a selection removes the
     * old one first.
     */
    private var myHighlighter: RangeHighlighter? = null
    /**
     * This instance is the one added to and removed from caret models, and it is a different
     * object from the listener subscribed to file editor events below.
     */
    private var myEditorListener: MyEditorListener? = null
    /**
     * True while the tool window is open; tree selection draws a highlight only in that state.
     */
    var isOpen: Boolean = false
    var myHoveredNode: DefaultMutableTreeNode? = null

    /**
     * Bound to this Disposable, so the subscriptions end with the viewer; dispose also disconnects
     * explicitly.
     */
    private val connection = project.messageBus.connect(this)

    init {
        myEditor = editor as EditorEx
        myFile = PsiDocumentManager.getInstance(project).getPsiFile(myEditor.document)

        val syntaxHighlighter: SyntaxHighlighter = SyntaxHighlighterFactory
            .getSyntaxHighlighter(PhpFileType.INSTANCE, project, null)

        val globalScheme = EditorColorsManager.getInstance().globalScheme
        val highlighter: EditorHighlighter = EditorHighlighterFactory.getInstance()
            .createEditorHighlighter(syntaxHighlighter, globalScheme)

        // Gives the initial editor a highlighter built from the PHP syntax highlighter and the
        // global color scheme; editors switched to later keep their own.
        myEditor.highlighter = highlighter

        // The first tree is built without exit points, before any listener is attached.
        val model = buildControlFlowTree(false)

        myInstructionTree = Tree(model)
        // Single selection makes selectionPath name exactly one node, which the selection listener
        // and the adjacency check rely on.
        myInstructionTree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION

        myPane = JBScrollPane(myInstructionTree,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        myEditorListener = MyEditorListener(this)
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, MyEditorListener(this))
        connection.subscribe(ToolWindowManagerListener.TOPIC, MyToolWindowListener(toolWindow, project, this))

        myInstructionTree.cellRenderer = MyTreeCellRenderer(this)
    }

    /**
     * Maps the caret offset to a tree node, counting injected-language elements, and selects that
     * node.
     */
    fun selectInstruction() {
        if (myHighlighter != null)
            myEditor.markupModel.removeHighlighter(myHighlighter!!)

        val elementAtOffset =
            InjectedLanguageUtil.findElementAtNoCommit(myFile!!.containingFile, myEditor.caretModel.offset)
                ?: return

        myInstructionTree.selectionModel.clearSelection()
        // Walk up the PSI tree until an element that has a node in the tree is found
        var psiElement = elementAtOffset.parent.originalElement
        // Stops at the first mapped ancestor or at an element without a parent; for a caret in a
        // variable name the leaf token's parent is tried first, then its parents in turn.
        while (psiElement != null && !myPsiElementToTreeNodeMap.containsKey(psiElement) && psiElement.parent != null) {
            psiElement = psiElement.parent.originalElement
        }

        if (psiElement != null) {
            // A key may map to null, so a match can still select nothing.
            val mappedInstruction = myPsiElementToTreeNodeMap.get(psiElement)
            if (mappedInstruction != null) {
                val path = TreePath(mappedInstruction.getPath())
                myInstructionTree.selectionModel.addSelectionPath(path)
                myInstructionTree.scrollPathToVisible(path)
            }
        }
    }

    /**
     * Each call attaches another set of tree listeners before laying out the panel.
     */
    fun getContent(): JComponent {
        addInstructionListeners()

        panel = panel {
            row {
                myPane.preferredSize = JBUI.size(350, 480)
                cell(myPane).align(Align.FILL)
            }.resizableRow()
            row {
                // Both buttons rebuild the whole tree from the current file, one with exit points
                // included.
                button(PhpBundle.message("build.control.flow")) { rebuildControlFlowTree(false) }
                button(PhpBundle.message("build.control.flow.with.exit.points")) { rebuildControlFlowTree(true) }
            }
        }
        panel!!.preferredSize = JBUI.size(700, 480)
        return panel as DialogPanel
    }

    private fun addInstructionListeners() {
        // Runs on every selection change, including the clear done by selectInstruction, when
        // selectedNode is null and only the old highlight is removed.
        myInstructionTree.addTreeSelectionListener {
            if (myHighlighter != null) myEditor.markupModel.removeHighlighter(myHighlighter!!)

            val selectedNode = myInstructionTree.selectionPath?.lastPathComponent as DefaultMutableTreeNode?

            myInstructionTree.scrollPathToVisible(myInstructionTree.selectionPath)

            if (selectedNode != null) {
                // The file root has no range to show, so the lists are cleared and nothing is
                // highlighted.
                if (selectedNode.userObject is PhpFile) {
                    buildSuccessorsAndPredecessors(null)
                    return@addTreeSelectionListener
                }
                var psiElement: PhpPsiElement? = null
                var instruction: PhpInstructionImpl? = null
                // Instruction nodes fill the predecessor and successor lists first; an instruction
                // with no anchor stops after that, without highlight or scroll.
                if (selectedNode.userObject is PhpInstruction) {
                    instruction = selectedNode.userObject as PhpInstructionImpl
                    buildSuccessorsAndPredecessors(instruction)
                    if (instruction.anchor == null) return@addTreeSelectionListener
                    psiElement = instruction.anchor as PhpPsiElement
                }

                // PSI element nodes carry no edges, so the lists are emptied.
                if (selectedNode.userObject is PhpPsiElement) {
                    buildSuccessorsAndPredecessors(null)
                    psiElement = selectedNode.userObject as PhpPsiElement
                }

                val start = psiElement!!.startOffset
                val end = psiElement.endOffset

                // The editor scrolls to the start offset even while closed; only drawing the box
                // depends on isOpen.
                if (isOpen)
                    myHighlighter = myEditor.markupModel.addRangeHighlighter(
                        start, end, 0,
                        textAttributes(),
                        HighlighterTargetArea.EXACT_RANGE
                    )
                val placeToScroll = myEditor.offsetToLogicalPosition(start)
                myEditor.scrollingModel.scrollTo(placeToScroll, ScrollType.MAKE_VISIBLE)
            }
        }

        // Tracks the node under the mouse, or null off any row, and forces a repaint so the
        // renderer can redraw with it.
        myInstructionTree.addMouseMotionListener(object : MouseMotionListener {
            override fun mouseMoved(e: MouseEvent?) {
                if (e == null) return

                val tree: JTree = e.source as JTree
                val treePath = tree.getPathForLocation(e.x, e.y)
                if (treePath != null)
                    myHoveredNode = treePath.lastPathComponent as DefaultMutableTreeNode
                else
                    myHoveredNode = null

                myPane.updateUI()
            }

            override fun mouseDragged(e: MouseEvent?) {
                return
            }
        })
    }

    /**
     * A blue rounded box is drawn around the range instead of changing the text colors.
     */
    private fun textAttributes(): TextAttributes {
        val attributes = TextAttributes()
        attributes.effectType = EffectType.ROUNDED_BOX
        attributes.effectColor = JBColor.BLUE
        return attributes
    }

    private fun buildControlFlowTree(withExitPoints: Boolean): DefaultTreeModel {
        val controlFlow = buildControlFlow(withExitPoints)
        return DefaultTreeModel(controlFlow)
    }

    private fun buildControlFlow(withExitPoints: Boolean): DefaultMutableTreeNode {
        // A mutable holder lets the visitor swap or fill the root node; the result is read back
        // with !! after the walk.
        val root: AtomicReference<DefaultMutableTreeNode?> = AtomicReference<DefaultMutableTreeNode?>()
        root.set(DefaultMutableTreeNode())
        myFile!!.accept(PhpControlFlowTreeBuildingVisitor(root, this, withExitPoints))
        return root.get()!!
    }

    /**
     * Maps are cleared first so entries from the previous tree cannot point at nodes of a
     * discarded model.
     */
    private fun rebuildControlFlowTree(withExitPoints: Boolean) {
        myPsiElementToTreeNodeMap.clear()
        myInstructionToTreeNodeMap.clear()
        myInstructionTree.model = buildControlFlowTree(withExitPoints)
    }

    override fun dispose() {
        connection.disconnect()
        mySuccessors.clear()
        myPredecessors.clear()
        myInstructionToTreeNodeMap.clear()
        myPsiElementToTreeNodeMap.clear()
        closeToolWindow()
    }

    fun changeSelectedEditor(newEditor: EditorEx) {
        // Switching to the same editor does nothing, so listeners are not added twice.
        if (this.myEditor == newEditor) return

        if (myHighlighter != null)
            myEditor.markupModel.removeHighlighter(myHighlighter!!)
        this.myEditor.caretModel.removeCaretListener(myEditorListener!!)

        this.myEditor = newEditor
        myFile = PsiDocumentManager.getInstance(project).getPsiFile(myEditor.document)
        // The tree is rebuilt for any file, but caret tracking resumes only when it is a PHP file.
        rebuildControlFlowTree(false)

        if (myFile is PhpFile) {
            myEditor.caretModel.addCaretListener(myEditorListener!!)
        }
    }

    /**
     * Removes the highlight and the caret listener; it also runs from dispose.
     */
    fun closeToolWindow() {
        isOpen = false
        if (myHighlighter != null)
            myEditor.markupModel.removeHighlighter(myHighlighter!!)
        myEditor.caretModel.removeCaretListener(myEditorListener!!)
    }

    /**
     * For a non-PHP file only isOpen changes, and the old tree stays.
     */
    fun openToolWindow() {
        isOpen = true
        if (myFile is PhpFile) {
            myEditor.caretModel.addCaretListener(myEditorListener!!)
            rebuildControlFlowTree(false)
        }
    }

    private fun setPredecessors(instruction: PhpInstruction?) {
        myPredecessors.clear()
        if (instruction != null) {
            myPredecessors.addAll(instruction.predecessors)
        }
    }

    private fun setSuccessors(instruction: PhpInstructionImpl?) {
        mySuccessors.clear()
        if (instruction != null) {
            mySuccessors.addAll(instruction.successors)
        }
    }

    /**
     * Both lists are replaced together and the pane is repainted so every row's decoration
     * updates.
     */
    private fun buildSuccessorsAndPredecessors(instruction: PhpInstructionImpl?) {
        setPredecessors(instruction)
        setSuccessors(instruction)
        myPane.updateUI()
    }

    /**
     * True only when value is a predecessor or successor of the selected instruction, each list
     * has at most one entry, and those entries sit right before and after the selected node in
     * preorder. Example: selected node N with one predecessor P at N.previousNode and one
     * successor S at N.nextNode gives true for P or S; two successors give false.
     */
    fun successorAndPredecessorAreAdjacentNodesForInstruction(value: DefaultMutableTreeNode): Boolean {
        if (myInstructionTree.selectionPath == null) return false

        val selected: DefaultMutableTreeNode = myInstructionTree.selectionPath!!.lastPathComponent as DefaultMutableTreeNode
        if (myPredecessors.contains(value.userObject) || mySuccessors.contains(value.userObject)) {
            // getOnlyItem gives null unless the list has exactly one element, so an empty list
            // puts no condition on that side.
            val predecessor: PhpInstruction? = ContainerUtil.getOnlyItem(myPredecessors)
            val successor: PhpInstruction? = ContainerUtil.getOnlyItem(mySuccessors)

            if (myPredecessors.size > 1 || mySuccessors.size > 1)
                return false

            if ((successor == null || selected.nextNode == myInstructionToTreeNodeMap[successor])
                && (predecessor == null || selected.previousNode == myInstructionToTreeNodeMap[predecessor])) {
                return true
            }
        }

        return false
    }
}
