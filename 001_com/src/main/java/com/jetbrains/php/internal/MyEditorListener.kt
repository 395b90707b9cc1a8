/*
 * Forwards editor events to the control flow viewer. When the file editor manager's selection
 * changes, the newly selected text editor goes to the viewer, and each caret move asks the viewer
 * to select an instruction.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener

class MyEditorListener(private val phpControlFlowViewer: PhpControlFlowViewer) : FileEditorManagerListener, CaretListener {

    override fun selectionChanged(event: FileEditorManagerEvent) {
        // Get the currently active editor when a file is opened/switched
        val fileEditorManager: FileEditorManager = event.manager
        val newEditor: Editor? = fileEditorManager.selectedTextEditor

        // selectedTextEditor is null when no text editor is selected, and then the viewer is not
        // told of any change.
        if (newEditor != null) {
            // Update the selected editor reference
             phpControlFlowViewer.changeSelectedEditor(newEditor as EditorEx)
        }
    }


    override fun caretPositionChanged(event: CaretEvent) {
        // The caret event's contents are not used; the viewer is only asked to select an
        // instruction.
        phpControlFlowViewer.selectInstruction()
    }
}
