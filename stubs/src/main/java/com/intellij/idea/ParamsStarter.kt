// Stand-in for the platform's parameter info hint, as a host command: `params <file> <offset>` asks the parameter info
// handlers registered for the language at the offset (`codeInsight.parameterInfo`) for the call there and its items
// (signatures), lets the handler find the current parameter as it does while the hint follows the caret, and prints
// each item's line as the hint draws it: the current parameter's range in [brackets], a disabled item after "(disabled)".
package com.intellij.idea

import com.intellij.lang.LanguageExtension
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContextEx
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import java.awt.Color
import java.util.function.Function

class ParamsStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: params <file> <offset>")
    val editor = editor(project, file, offset)
    @Suppress("UNCHECKED_CAST")
    for (handler in HANDLERS.allForLanguage(PsiUtilCore.getLanguageAtOffset(file, offset)) as List<ParameterInfoHandler<Any, Any>>) {
      val create = CreateContext(project, file, editor, offset)
      val owner = handler.findElementForParameterInfo(create) ?: continue
      handler.showParameterInfo(owner, create)
      if (!create.shown || create.items.isEmpty()) continue
      val update = UpdateContext(project, file, editor, offset, create.items)
      handler.findElementForUpdatingParameterInfo(update)?.let { handler.updateParameterInfo(it, update) }
      if (update.removed) continue
      for ((index, item) in create.items.withIndex()) {
        val ui = UIContext(update.current, update.parameterOwner, update.isUIComponentEnabled(index))
        handler.updateUI(item, ui)
        println(ui.line)
      }
      return
    }
    println("no parameter info at $offset")
  }

  private open class Context(private val project: Project, private val file: PsiFile, private val editor: Editor, private val offset: Int) {
    fun getProject() = project
    fun getFile() = file
    fun getEditor() = editor
    fun getOffset() = offset
  }

  private class CreateContext(project: Project, file: PsiFile, editor: Editor, offset: Int) : Context(project, file, editor, offset), CreateParameterInfoContext {
    var items: Array<Any> = emptyArray()
    var shown = false

    override fun getItemsToShow(): Array<Any> = items

    override fun setItemsToShow(items: Array<Any>) {
      this.items = items
    }

    /**
     * This only records that the handler asked for the hint, so that run goes on to this handler's
     * items; unlike the platform, no popup is shown at the element.
     */
    override fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>) {
      shown = true
    }
  }

  private class UpdateContext(project: Project, file: PsiFile, editor: Editor, offset: Int, private val items: Array<Any>) :
    Context(project, file, editor, offset), UpdateParameterInfoContext {
    var current = -1
    var removed = false
    private var owner: PsiElement? = null
    private val enabled = BooleanArray(items.size) { true }

    override fun getParameterOwner(): PsiElement? = owner

    override fun setParameterOwner(owner: PsiElement) {
      this.owner = owner
    }

    /**
     * This only sets a flag that makes run skip this handler's items, where the platform closes
     * the shown hint.
     */
    override fun removeHint() {
      removed = true
    }

    override fun setCurrentParameter(index: Int) {
      current = index
    }

    override fun getObjectsToView(): Array<Any> = items

    override fun setUIComponentEnabled(index: Int, enabled: Boolean) {
      this.enabled[index] = enabled
    }

    override fun isUIComponentEnabled(index: Int) = enabled[index]
  }

  private class UIContext(private val currentParameter: Int, private val owner: PsiElement?, private var enabled: Boolean) : ParameterInfoUIContextEx {
    var line = ""
    private var escape: Function<in String, String> = Function { it }

    override fun setupUIComponentPresentation(text: String, highlightStartOffset: Int, highlightEndOffset: Int, isDisabled: Boolean,
                                              strikeout: Boolean, isDisabledBeforeHighlight: Boolean, background: Color?): String {
      // Where the platform draws the current parameter's range highlighted, this marks it with
      // brackets: text "int a, int b" with range 7..12 gives "int a, [int b]". A range outside the
      // text leaves it unmarked.
      val marked = if (highlightStartOffset in 0..highlightEndOffset && highlightEndOffset <= text.length)
        text.substring(0, highlightStartOffset) + "[" + text.substring(highlightStartOffset, highlightEndOffset) + "]" + text.substring(highlightEndOffset)
      else text
      line = (if (isDisabled || !enabled) "(disabled) " else "") + escape.apply(marked)
      return text
    }

    override fun isUIComponentEnabled() = enabled

    override fun setUIComponentEnabled(enabled: Boolean) {
      this.enabled = enabled
    }

    override fun getCurrentParameterIndex() = currentParameter

    override fun getParameterOwner() = owner

    override fun getDefaultParameterColor(): Color? = null

    override fun setEscapeFunction(escapeFunction: Function<in String, String>) {
      escape = escapeFunction
    }
  }

  companion object {
    private val HANDLERS = LanguageExtension<ParameterInfoHandler<*, *>>("com.intellij.codeInsight.parameterInfo")
  }
}
