/*
 * Re-indents PHP heredoc literals after formatting, but only when the PHP HEREDOC_ON_SAME_LINE
 * setting is on. Both PostFormatProcessor entry points pass through processRange, which checks the
 * setting, the file type and validity, finds the document and runs a recursive Visitor from the
 * source element. The Visitor rewrites each valid heredoc that lies fully inside the range
 * directly in the document and commits after every edit. It adds up the length changes in delta,
 * so the returned range grows by that amount.
 */
package com.jetbrains.php.lang.formatter

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.impl.source.codeStyle.IndentHelper
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl

internal class PhpHeredocPostFormatProcessor : PostFormatProcessor {

  private fun processRange(source: PsiElement,
                           file: PsiFile,
                           getRange: () -> TextRange,
                           settings: CodeStyleSettings): TextRange? {
    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)
    return if (phpSettings.HEREDOC_ON_SAME_LINE &&
               file.fileType == PhpFileType.INSTANCE &&
               source.isValid) {
      val documentManager = PsiDocumentManager.getInstance(file.project)
      // A non-physical file with no document makes the method return null, so the caller keeps its
      // own range.
      val document = if (file.isPhysical) documentManager.getDocument(file)
                     else file.viewProvider.document ?: return null
      // The range is taken lazily through getRange only after every guard has passed.
      Visitor(getRange(), source, document!!, settings, file.project).processTree()
    }
    else null
  }

  override fun processElement(source: PsiElement, settings: CodeStyleSettings): PsiElement {
    processRange(source, source.containingFile, { source.textRange }, settings)
    return source
  }

  override fun processText(source: PsiFile, rangeToReformat: TextRange, settings: CodeStyleSettings): TextRange {
    // A null result from processRange means nothing was processed, so the requested range is
    // returned unchanged.
    return processRange(source, source.containingFile, { rangeToReformat }, settings) ?: rangeToReformat
  }

  private class Visitor(val range: TextRange, val element: PsiElement, val document: Document, val settings: CodeStyleSettings,
                        val project: Project) : PsiRecursiveElementVisitor() {
    /**
     * Running sum of the length changes from all rewritten heredocs; it can be negative when
     * indentation shrinks.
     */
    private var delta = 0;

    fun processTree(): TextRange {
      element.accept(this)
      // Growing moves only the end offset: range 10..100 with a delta of +8 becomes 10..108.
      return range.grown(delta)
    }

    private fun commitDocument() {
      val documentManager = PsiDocumentManager.getInstance(project)
      documentManager.commitDocument(document)
    }

    override fun visitElement(element: PsiElement) {
      super.visitElement(element)
      if (element !is StringLiteralExpressionImpl ||
          !element.isValid ||
          !range.contains(element.textRange) ||
          !element.isHeredoc) return

      // The target indent is one indent step beyond the parent's indent, for example 4 + 4 = 8
      // spaces.
      val parentIndentSize = IndentHelper.getInstance().getIndent(element.containingFile, element.parent.node, true)
      val indentSize = (settings.getIndentSize(element.containingFile.fileType) + parentIndentSize)
      val oldHeredocContent = element.contents
      // trimIndent removes the common leading whitespace and prependIndent puts indentSize spaces
      // before every line; the trailing newline keeps the end marker on its own line.
      val newHeredocContent = oldHeredocContent.trimIndent().prependIndent(" ".repeat(indentSize)) + "\n"
      val heredocStart = (element.node.findChildByType(PhpTokenTypes.HEREDOC_START) ?: return).text
      val oldHeredocEndContent = (element.node.findChildByType(PhpTokenTypes.HEREDOC_END) ?: return).text
      val newHeredocEndContent = oldHeredocEndContent.trimIndent().prependIndent(" ".repeat(indentSize))

      val newContents = heredocStart + newHeredocContent + newHeredocEndContent
      // The old length is read from element.text before the replacement, so that each edit adds
      // its own difference exactly once.
      delta += newContents.length - element.text.length
      document.replaceString(element.startOffset, element.endOffset, heredocStart + newHeredocContent + newHeredocEndContent)

      // The offsets are needed to be up-to-date
      commitDocument()
    }
  }
}
