// Stand-in for the platform's Inline action run from an editor: `inline <file> <offset>` takes the element at the
// offset (what the reference there resolves to, else the declaration named there), runs the first registered inline
// handler that is enabled for the file's language and can inline it, and writes the files it changed. The handler asks
// no one here: its dialog takes the option it preselects. Nothing to inline, or an inline the handler refuses (its
// message is logged), ends with exit code 1.
package com.intellij.idea

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.lang.refactoring.InlineActionHandler
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class InlineStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull() ?: throw IllegalArgumentException("Usage: inline <file> <offset>")
    val editor = editor(project, file, offset)
    val element = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED or TargetElementUtil.ELEMENT_NAME_ACCEPTED)
      ?: file.findElementAt(offset) ?: throw IllegalArgumentException("Nothing to inline at offset $offset")
    val handler = InlineActionHandler.EP_NAME.extensionList.firstOrNull { it.isEnabledForLanguage(file.language) && it.canInlineElement(element) }
      ?: throw IllegalArgumentException("Nothing to inline at offset $offset")
    handler.inlineElement(project, editor, element)
    if (saveProjectFiles(project) == 0) throw IllegalStateException("Nothing was inlined at offset $offset")
  }
}
