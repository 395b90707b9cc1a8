/*
 * Quick fix that starts a run through PhpRunActionFix with the default debug executor, after
 * making sure a PHP line breakpoint sits on the line where the problem begins. The companion
 * isAvailable checks whether such a breakpoint may be placed there. Both the fix and isAvailable
 * use the file-level getLineNumber helper, which yields -1 when no file or document exists.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.php.debug.common.PhpLineBreakpointType

class PhpDebugActionFix(element: PsiElement)
  : PhpRunActionFix(DefaultDebugExecutor.getDebugExecutorInstance(), element) {

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val element = descriptor.psiElement
    // The descriptor's range start is relative to the element, and getLineNumber adds it to the
    // element's text offset.
    val lineNumber = getLineNumber(element, descriptor.textRangeInElement.startOffset)
    if (lineNumber < 0) return

    val breakPointManager = XDebuggerManager.getInstance(project).breakpointManager
    val breakpointType = PhpLineBreakpointType.getInstance()
    val vFile = element.containingFile.virtualFile
    // Skips adding when a breakpoint of this type already exists on the line. A new one gets null
    // properties and is not temporary.
    if (breakPointManager.findBreakpointsAtLine(breakpointType, vFile, lineNumber).isEmpty()) {
      breakPointManager.addLineBreakpoint(breakpointType, vFile.url, lineNumber, null, false)
    }
    // The run starts only after the breakpoint is in place.
    super.applyFix(project, descriptor)
  }

  companion object {
    internal fun isAvailable(element: PsiElement, offset: Int): Boolean {
      val lineNumber = getLineNumber(element, offset)
      if (lineNumber < 0) {
        return false
      }
      return PhpLineBreakpointType.getInstance().canPutAt(element.containingFile.virtualFile, lineNumber, element.project)
    }
  }
}

/**
 * Returns the document's zero-based line number for an offset relative to the element, or -1 when
 * the element has no file or document.
 */
private fun getLineNumber(element: PsiElement, offset: Int): Int {
  val file = element.containingFile ?: return -1

  val document = PsiDocumentManager.getInstance(element.project).getDocument(file) ?: return -1

  return document.getLineNumber(element.textOffset + offset)
}
