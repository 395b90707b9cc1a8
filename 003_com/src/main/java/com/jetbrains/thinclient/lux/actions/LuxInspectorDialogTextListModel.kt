/*
 * Lists the texts drawn on the frontend panel. Construction registers a renderer listener, forces
 * a host repaint, and appends each non-blank text draw in draw order until the repaint callback
 * ends the listener's lifetime.
 */
package com.jetbrains.thinclient.lux.actions

import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawTextCommand
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import javax.swing.AbstractListModel

class LuxInspectorDialogTextListModel internal constructor(holder: LuxFrontendComponentHolder) : AbstractListModel<String>() {
  private val allText = mutableListOf<String>()


  init {
    val listener = object : LuxRendererListener {
      override fun afterDrawOperationAppliedOnBuffer(operation: LxDrawOperation) {
        val command = operation.command as? LxDrawTextCommand ?: return

        // Text that is empty after trimming, such as whitespace only, is dropped.
        val text = command.text.trim()
        if (text.isEmpty()) {
          return
        }

        allText.add(text)
        // Fired after the add so getSize already counts the new entry; the third text notifies
        // index 2 to 2.
        fireIntervalAdded(this, allText.size - 1, allText.size - 1)
      }
    }
    // Collect the texts drawn during one forced repaint, then stop listening
    val lifetimeDefinition = LifetimeDefinition()
    holder.panel.addRendererListener(lifetimeDefinition, listener)
    holder.panel.forceHostToRepaint {
      lifetimeDefinition.terminate()
    }
  }

  override fun getSize(): Int {
    return allText.size
  }

  override fun getElementAt(index: Int): String {
    return allText[index]
  }
}
