/*
 * Offers fixed doc-tag completions only inside a PHPDoc comment that belongs to a trait. Starting
 * from the caret's original element, the code walks up to the nearest doc comment, with the file
 * given as the stop condition. The comment's owner must be a trait class. Each configured string
 * is then added as a bold item that inserts a trailing space.
 */
package com.jetbrains.php.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.util.ProcessingContext
import com.jetbrains.php.completion.insert.PhpSymbolInsertHandler
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpTraitDocTagCompletionProvider(private vararg val completionItems: String) : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(parameters: CompletionParameters,
                              context: ProcessingContext,
                              result: CompletionResultSet) {
    val commentsBlock = PhpPsiUtil.getParentByCondition<PhpDocComment>(parameters.position.originalElement,
                                                                       false,
                                                                       PhpDocComment.INSTANCEOF,
                                                                       PhpFile.INSTANCE_OF)
    // Outside a doc comment, or when the comment's owner is null or not a trait, the result set is
    // left untouched.
    if (commentsBlock != null) {
      val pc = commentsBlock.owner
      if (pc is PhpClass && pc.isTrait) {
        addCompletionElements(result, *completionItems)
      }
    }
  }

  private fun addCompletionElements(results: CompletionResultSet, vararg contents: String) {
    // With no strings passed to the constructor, this loop adds nothing.
    for (item in contents) {
      val builder = LookupElementBuilder.create(item).withBoldness(true).withInsertHandler(PhpSymbolInsertHandler.SPACE)
      results.addElement(builder)
    }
  }
}
