/*
 * Deletes trailing commas in single-line PHP lists as part of reformatting. processText collects
 * the commas that PhpUselessTrailingCommaInspection.Visitor reports across the whole PHP file,
 * keeps only those inside the range, deletes them, and shrinks the range to match. processElement
 * sends its element's file and range into the same path.
 */
package com.jetbrains.php.lang.formatter

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor
import com.jetbrains.php.lang.inspections.PhpUselessTrailingCommaInspection
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor

/**
 * A post-processor to remove redundant trailing comma (highlighted as "Useless trailing comma" warning) during code reformatting
 */
internal class PhpRemoveTrailingCommaPostFormatProcessor : PostFormatProcessor {
  override fun processElement(source: PsiElement, settings: CodeStyleSettings): PsiElement {
    processText(source.containingFile, source.textRange, settings)
    return source
  }

  override fun processText(file: PsiFile, rangeToReformat: TextRange, settings: CodeStyleSettings): TextRange {
    // Only PHP files are handled; any other file gets its range back untouched.
    if (file !is PhpFile) return rangeToReformat
    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)
    val commas = findRedundantCommas(file, rangeToReformat, phpSettings)
    // All commas are collected before any deletion, so removing them cannot disturb the tree walk.
    for (it in commas) {
      it.delete()
    }

    // Each deleted comma is one character, so three deletions shorten range 0..200 to 0..197.
    return rangeToReformat.grown(-commas.size)
  }

  private fun findRedundantCommas(file: PsiFile, range: TextRange, phpSettings: PhpCodeStyleSettings): List<PsiElement> {
    val commas = mutableListOf<PsiElement>()
    val visitor = PhpUselessTrailingCommaInspection.Visitor({
                                                              // A comma is kept only if the list is single-line
                                                              // and the next sibling is not whitespace containing
                                                              // a line break.
                                                              comma, nextSibling, isMultiline ->
                                                              if ((nextSibling !is PsiWhiteSpace ||
                                                                   !StringUtil.containsLineBreak(nextSibling.text)) &&
                                                                  !isMultiline) {
                                                                commas.add(comma)
                                                              }
                                                            },
                                                            PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineParameterList(file, phpSettings),
                                                            PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineFunctionCall(file, phpSettings),
                                                            PhpCommaAfterLastElementPostFormatProcessor.isTrailingCommaAllowedInOneLineUseList(file, phpSettings))
    val recursiveVisitor = object : PhpRecursiveElementVisitor() {
      override fun visitElement(element: PsiElement) {
        // Each element goes to the inspection visitor first, and then recursion continues into its
        // children, so the whole file is scanned.
        element.accept(visitor)
        super.visitElement(element)
      }
    }
    file.accept(recursiveVisitor)

    // The whole file is scanned, but only commas fully inside the range are returned for deletion.
    return commas.filter { range.contains(it.textRange) }
  }
}
