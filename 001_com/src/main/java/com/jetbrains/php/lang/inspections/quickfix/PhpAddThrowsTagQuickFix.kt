/*
 * Documents an exception with a @throws tag through the overrides that the base tag fix calls. The
 * owner and the doc comment come either from a doc comment passed in directly or from the nearest
 * enclosing function. The tag itself is parsed out of a small generated doc comment.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpAddThrowsTagQuickFix(private val exception: PhpType) : PhpAddTagBaseQuickFix<Function>() {
  override fun getTagName(): String {
    return "@throws"
  }

  override fun getOwner(element: PsiElement): Function {
    // A doc comment passed in must belong to a Function or the cast fails, and any other element
    // needs an enclosing function or !! throws.
    return if (element is PhpDocComment) element.owner as Function else PhpPsiUtil.getParentOfClass(element, Function::class.java)!!
  }

  override fun getDocComment(element: PsiElement): PhpDocComment {
    // Without a doc comment, the inspection helper picks the enclosing function's comment to
    // extend, and a null result throws.
    return (element as? PhpDocComment) ?: with(PhpUnhandledExceptionInspection) { PhpPsiUtil.getParentOfClass(element, Function::class.java)!!.getDocCommentToAddException() }!!
  }

  override fun getTag(project: Project, owner: Function, element: PsiElement): PsiElement {
    // The type is rendered relative to the owner's use-statement scope, so an imported exception
    // can appear by its short name.
    val typePresentation = PhpDocUtil.getTypePresentation(project, exception, PhpCodeInsightUtil.findScopeForUseOperator(owner))
    // Wrapping the tag in a full doc comment lets the factory parse it and extract the
    // PhpDocThrowsTag.
    val template = "/**\n* @throws $typePresentation\n*/"
    return PhpPsiElementFactory.createFromText(project, PhpDocThrowsTag::class.java, template)!!
  }
}
