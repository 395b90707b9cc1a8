// Stand-in for the platform's rename refactoring run from an editor: `rename <file> <offset> <newName>` finds the
// element named at the offset (the declaration its reference resolves to, or the declaration whose name is there),
// checks the new name with the registered rename input validators, renames the element and what its rename processor
// renames with it, changes every reference found in the project, and writes the changed files. A name the validators
// refuse, or a conflict the processor finds, stops it (exit code 1, nothing written). With `--inplace` it renames as the
// editor does in place: the first registered rename handler available at the caret starts its in-place rename, the new
// name is typed over the name at the caret and the rename ends (where no handler starts one, the rename runs as above);
// a handler that renames what no symbol names (a heredoc's tag) takes the new name from the data context.
package com.intellij.idea

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.refactoring.rename.RenameHandlerRegistry
import com.intellij.refactoring.rename.RenameInputValidator
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.util.ProcessingContext

class RenameStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull()
    val newName = args.getOrNull(1)
    if (offset == null || newName == null) throw IllegalArgumentException("Usage: rename <file> <offset> <newName>")
    val editor = editor(project, file, offset)
    val element = targetElement(file, offset)
    val inPlace = "--inplace" in args
    if (element == null && !inPlace) throw IllegalArgumentException("No symbol to rename at offset $offset")
    val context = ProcessingContext()
    for (validator in VALIDATORS.extensionList) {
      // Only the registered input validators are asked; the platform's rename also checks the name
      // against the language's names validator.
      if (element != null && validator.pattern.accepts(element, context) && !validator.isInputValid(newName, element, context)) {
        throw IllegalArgumentException("'$newName' is not a valid name for ${(element as? PsiNamedElement)?.name}")
      }
    }
    if (!inPlace || !renameInPlace(project, editor, file, element, newName)) {
      RenameProcessor(project, element ?: throw IllegalArgumentException("No symbol to rename at offset $offset"), newName, false, false).run()
    }
    val written = saveProjectFiles(project)
    if (written == 0) throw IllegalStateException("Rename to '$newName' was not done")
  }

  /**
   * Runs the registered rename handler available at the caret (the data context names the new name, as a script does);
   * true when it renamed in place: it started its in-place template, which then gets the new name, or changed the text.
   */
  private fun renameInPlace(project: Project, editor: Editor, file: PsiFile, element: PsiElement?, newName: String): Boolean {
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.PSI_FILE.name -> file
        CommonDataKeys.PSI_ELEMENT.name -> element
        PsiElementRenameHandler.DEFAULT_NAME.name -> newName
        else -> null
      }
    }
    val handler = RenameHandlerRegistry.getInstance().getRenameHandler(context) ?: return false
    val before = editor.document.text
    handler.invoke(project, editor, file, context)
    val state = TemplateManagerImpl.getTemplateState(editor) ?: return editor.document.text != before
    val range = state.currentVariableRange ?: return false
    // The new name replaces the variable's range in one step; in the editor it is typed, with the
    // other occurrences following as each key is typed.
    editor.document.replaceString(range.startOffset, range.endOffset, newName)
    state.gotoEnd(false)
    return true
  }

  /** The declaration a reference at the offset resolves to, else the declaration whose name stands at the offset. */
  private fun targetElement(file: PsiFile, offset: Int): PsiElement? {
    var element = file.findElementAt(offset)
    while (element != null && element !is PsiFile) {
      for (reference in element.references) {
        if (reference.rangeInElement.shiftRight(element.textRange.startOffset).containsOffset(offset)) {
          reference.resolve()?.let { return it }
        }
      }
      if (element is PsiNameIdentifierOwner && element.nameIdentifier?.textRange?.containsOffset(offset) == true) return element
      element = element.parent
    }
    return null
  }


  companion object {
    val VALIDATORS = ExtensionPointName.create<RenameInputValidator>("com.intellij.renameInputValidator")
  }
}
