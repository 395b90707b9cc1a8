/*
 * Inspection that flags a property or promoted constructor parameter whose set visibility equals
 * its ordinary visibility. The visitor routes class properties, checked against their field list's
 * modifier list, and promoted parameters into checkField. checkField works out the text range to
 * highlight and the PSI element to delete. A field is skipped when an overriding field carries its
 * own set modifier, which is checked through ChildFieldContainsSetModifierProcessor. Problems are
 * shown like unused code, with a delete quick fix, from PHP 8.4 on.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList
import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpModifierList
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Checks if promoted parameter or property set visibility repeats the visibility and can be removed:
 * ```
 * class Person {
 *   protected protected(set) $name; // --> protected $name
 *
 *   public function __construct(private private(set) int $age) {} // --> public function __construct(private int $age) {}
 * }
 * ```
 */
class PhpSetVisibilityCanBeRemovedInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpField(field: Field) {
        // For class properties, the problem is attached to the modifier list of the declaring
        // field list.
        if (field !is FieldImpl) return

        val parentList: PhpClassFieldsList = field.parentList ?: return

        val modifierList: PhpModifierList = parentList.modifierList ?: return

        checkField(field, modifierList)
      }

      override fun visitPhpParameter(parameter: Parameter) {
        if (!parameter.isPromotedField) {
          return
        }

        // A promoted parameter is both the field that is checked and the element the problem is
        // attached to.
        checkField(parameter as Field, parameter)
      }

      private fun checkField(field: Field, elementToRegisterProblem : PsiElement) {
        val modifier = field.modifier
        // Nothing is reported unless a set visibility exists and equals the get visibility, as in
        // protected protected(set).
        if (modifier.setAccess == null || modifier.access != modifier.setAccess) {
          return
        }

        val setModifierPsi: PsiElement? = PhpModifierListImpl.getSetOperationModifierPsiElement(field)
        // A non-public set visibility with no explicit visibility modifier is left alone, as is a
        // field whose set-modifier PSI cannot be found.
        if (!modifier.setAccess!!.isPublic && !(field.modifierIsDefined) || setModifierPsi == null
            || childFieldContainsSetModifier(field)) {
          return
        }

        // Public set visibility with no written modifier highlights only the text after the public
        // token and deletes the kwSET child. Otherwise, the set modifier plus the following (set)
        // text is highlighted and deleted.
        val removeSetKw = modifier.setAccess!!.isPublic && !field.modifierIsDefined
        val textRangeInParent = setModifierPsi.textRangeInParent
        val range = if (removeSetKw)
          // Take a set modifier at 10..16 in its parent: this branch gives 16..21, while grown(5)
          // in the other branch keeps the start and gives 10..21.
          TextRange(textRangeInParent.startOffset + "public".length, textRangeInParent.endOffset + "(set)".length)
        else
          textRangeInParent.grown("(set)".length)

        // No problem is reported if the range would end beyond the end offset of the element the
        // problem is registered on.
        if (elementToRegisterProblem.textRangeInParent.endOffset < range.endOffset) {
          return
        }
        val elementToRemove = (if (removeSetKw)
          PhpPsiUtil.getChildOfType(elementToRegisterProblem, PhpTokenTypes.kwSET)
        else
          setModifierPsi) ?: return

        holder.problem(elementToRegisterProblem, PhpBundle.message("inspection.set.visibility.can.be.removed"))
          .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
          .range(range).fix(PhpDeleteElementQuickFix(elementToRemove)).register()
      }
    }
  }

  /**
   * Walks the overriding fields with the processor, which stops at the first one that has a set
   * modifier.
   */
  private fun childFieldContainsSetModifier(field: Field): Boolean {
    val childFieldContainsSetModifier = Ref(false)
    PhpClassHierarchyUtils.processOverridingFields(field, ChildFieldContainsSetModifierProcessor<PhpClassMember>(childFieldContainsSetModifier))
    return childFieldContainsSetModifier.get()
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? = PhpLanguageLevel.PHP840
}
