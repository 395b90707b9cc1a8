// Stand-in for the platform's intention popup: `intention <file> <offset>` lists the registered intentions available
// at the offset (the class's short name and the intention's text); `intention <file> <offset> <name>` applies the one of
// that name (short class name, text or family name) and writes the file. Beside the registered intentions it offers the
// platform's own: split a list into lines and join it, for the lists the registered list split/join contexts find.
package com.intellij.idea

import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.modcommand.ActionContext
import com.intellij.openapi.editor.actions.lists.JoinOrSplit
import com.intellij.openapi.editor.actions.lists.ListSplitJoinIntention
import com.intellij.modcommand.ModCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class IntentionStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: intention <file> <offset> [name]")
    val editor = editor(project, file, offset)
    val available = (IntentionManager.EP_INTENTION_ACTIONS.extensionList + HOST_INTENTIONS).mapNotNull { action ->
      val intention = action.asIntention()
      val text = try {
        if (action is ModCommandAction) action.getPresentation(ActionContext.from(editor, file))?.name()
        else if (intention.isAvailable(project, editor, file)) intention.text else null
      }
      catch (e: Exception) {
        // as the platform does, a failing intention is reported and the others are still offered
        System.err.println("intention ${action.javaClass.name} failed: $e")
        null
      }
      text?.let { Triple(action.javaClass.simpleName, it, intention) }
    }
    val name = args.getOrNull(1)
    if (name == null) {
      for ((shortName, text, _) in available) println("$shortName: $text")
      println("${available.size} intentions")
      return
    }
    val chosen = available.firstOrNull { (shortName, text, intention) -> name == shortName || name == text || name == intention.familyName }
      ?: throw IllegalArgumentException("Intention $name is not available at offset $offset")
    ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, chosen.third, chosen.second)
    if (!save(project, file)) println("no change")
  }

  companion object {
    /** The platform's own intentions, offered beside the registered ones: split and join a list. */
    private val HOST_INTENTIONS = listOf(ListSplitJoinIntention(JoinOrSplit.SPLIT), ListSplitJoinIntention(JoinOrSplit.JOIN))
  }
}
