/*
 * Builds a PHPDoc comment holding one @throws tag for each exception the function throws but does
 * not document, and attaches it to the function. invoke asks createDocComment for the comment and,
 * if there is one, hands it to addDocCommentForElement. createDocComment gets the exception types
 * from PhpDocMissingThrowsInspection and writes each one as it would appear in the function's
 * use-import scope.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.phpdoc.PhpAddDocCommentFromBaseQuickFix
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.Function

class PhpAddDocCommentWithThrowsQuickFix(containingFunction: Function) : LocalQuickFixOnPsiElement(containingFunction) {
  override fun getFamilyName(): String = PhpBundle.message("intention.family.name.add.doc.tag.with.throws.tags")
  override fun getText(): String = familyName


  override fun invoke(project: Project, psiFile: PsiFile, startElement: PsiElement, endElement: PsiElement) {
    val docComment = createDocComment() ?: return
    PhpAddDocCommentFromBaseQuickFix.addDocCommentForElement(startElement, docComment)
  }


  private fun createDocComment(): PhpDocComment? {
    // startElement is the Function given to the constructor, so this cast matches what the fix was
    // built with.
    val function = startElement as Function
    val allUndocumentedExceptions = PhpDocMissingThrowsInspection.getAllUndocumentedExceptions(function)
    // Each type becomes one "* @throws Name" line, joined by newlines, so two exceptions give two
    // tag lines between the comment's opening and closing markers.
    val tagText = allUndocumentedExceptions.joinToString("\n") { type ->
      "* @throws " + PhpDocUtil.getTypePresentation(
        startElement.project, type, PhpCodeInsightUtil.findScopeForUseOperator(startElement)
      )
    }

    // With no undocumented exceptions the text is empty, and returning null makes invoke leave the
    // file unchanged.
    if (tagText.isEmpty()) return null

    return PhpPsiElementFactory.createPhpPsiFromText(
      startElement.project, PhpDocComment::class.java,
      """/**
$tagText
*/"""
    )
  }
}
