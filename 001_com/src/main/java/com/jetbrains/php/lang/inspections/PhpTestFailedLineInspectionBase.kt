/*
 * Shared logic for inspections that mark where a test failed, reporting each line from
 * PhpTestFrameworkFailedLineManager as a runtime-error highlight. Each report offers a run quick
 * fix and, where possible, a debug fix. For every failed line, it finds a PSI element enclosing
 * the line's text and computes a range relative to that element via getRangeForHighlighting. It
 * then registers a problem descriptor on that element.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.psi.PsiElement
import com.jetbrains.php.testFramework.PhpTestFrameworkFailedLineManager

abstract class PhpTestFailedLineInspectionBase : PhpInspection() {
  protected fun process(holder: ProblemsHolder,
                        psiElement: PsiElement,
                        failedLineManager: PhpTestFrameworkFailedLineManager) {
    val failedLines = failedLineManager.getFailedLines(psiElement)
    for (failedLine in failedLines) {
      val file = psiElement.containingFile
      // Failed lines with no enclosing element are skipped.
      val parent = findCommonParent(file, failedLine.textRange) ?: continue
      val failedLineRange = failedLine.getRangeForHighlighting(file, parent)
      // Converts the file-absolute range to a parent-relative one; for example, 120..140 with the
      // parent starting at 100 gives 20..40.
      val range = failedLineRange.shiftLeft(parent.textRange.startOffset)
      val relativeTextRange = range
      // A range that starts or ends past the parent's text stops processing of every remaining
      // failed line, not only this one.
      if (relativeTextRange.startOffset >= parent.textLength) {
        return
      }
      if (relativeTextRange.endOffset > parent.textLength) {
        return
      }
      val quickFixes = mutableListOf<LocalQuickFix>()
      quickFixes.add(PhpRunActionFix(parent))
      // The debug fix is added only when PhpDebugActionFix accepts the element at the relative
      // start offset.
      if (PhpDebugActionFix.isAvailable(parent, relativeTextRange.startOffset)) {
        quickFixes.add(PhpDebugActionFix(parent))
      }

      val descriptor: ProblemDescriptor = InspectionManager.getInstance(holder.project).createProblemDescriptor(parent,
                                                                                                                relativeTextRange,
                                                                                                                failedLine.error,
                                                                                                                ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                                                                holder.isOnTheFly,
                                                                                                                *quickFixes
                                                                                                                  .toTypedArray())
      // Colors the problem as a runtime error instead of the default inspection style.
      descriptor.setTextAttributes(CodeInsightColors.RUNTIME_ERROR)
      holder.registerProblem(descriptor)
    }
  }
}
