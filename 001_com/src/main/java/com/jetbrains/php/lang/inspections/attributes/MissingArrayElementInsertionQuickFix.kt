/*
 * Quick fix that inserts a missing string key into a PHP array literal as an empty `'key' => `
 * entry. applyFix parses a throwaway array from text to get a ready-made hash element. It then
 * picks an anchor with getAnchorElement, which may first add a comma through ensureComma. Finally
 * it inserts the element after the anchor and moves the caret to the end of the new entry so the
 * value can be typed next.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl

class MissingArrayElementInsertionQuickFix(private val key: String) : LocalQuickFix {
  override fun getFamilyName(): String = PhpBundle.message("intention.family.name.add.missing.array.key", key)
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // Any element other than an array literal makes the fix do nothing.
    when (val array = descriptor.psiElement as? ArrayCreationExpression) {
      null -> return
      else -> {
        val tempShort = PhpPsiElementFactory.createPhpPsiFromText(
          array.project,
          ArrayCreationExpressionImpl::class.java,
          "['$key' => ]"
        ) as ArrayCreationExpressionImpl

        val hashElement = PhpPsiUtil.getChildOfClass(tempShort, ArrayHashElement::class.java) ?: return
        val anchor = getAnchorElement(array) ?: return

        // The caret ends up just after the arrow of the inserted entry, where the missing value
        // belongs.
        repositionCaret(project, array.addAfter(hashElement, anchor) ?: return)
      }
    }
  }

  private fun repositionCaret(project: Project, added: PsiElement) {
    // Nothing happens when no text editor is selected.
    FileEditorManager.getInstance(project).selectedTextEditor?.let {
      val end = added.textRange.endOffset
      it.caretModel.moveToOffset(end)
    }
  }

  private fun getAnchorElement(array: ArrayCreationExpression): PsiElement? {
    val last = array.hashElements.lastOrNull()
    return when (last) {
      // With no elements yet, short syntax inserts right after the opening bracket, and long
      // syntax inserts after the sibling that follows the first child.
      null -> if (array.isShortSyntax) array.firstChild else array.firstChild.nextSibling
      else -> ensureComma(array, last)
    }
  }

  private fun ensureComma(array: ArrayCreationExpression, last: ArrayHashElement): PsiElement {
    // A following sibling that ends in a comma is reused as the anchor, so no second comma is
    // added. Otherwise a comma is created after the last element and returned, so the new entry
    // goes after it.
    val hasComma = last.nextSibling?.text?.endsWith(",") == true
    return when {
      hasComma -> last.nextSibling
      else -> {
        val comma = PhpPsiElementFactory.createComma(last.project)
        array.addAfter(comma, last)
      }
    }
  }

}
