/*
 * Reports writing, unsetting or indirectly modifying a property whose set visibility is protected
 * or private at a place where that visibility forbids it. The visitor ignores references that are
 * only read. It resolves each remaining reference to its field declarations and asks
 * PhpImmutablePropertyIsWrittenInspection whether this write site is outside the allowed scope.
 * The message text depends on the kind of modification found. The inspection starts at PHP 8.4.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpWorkaroundUtil
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.attributes.PhpImmutablePropertyIsWrittenInspection
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.PhpUnset
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpCannotModifyPropertyOutsideSetVisibilityScopeInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFieldReference(fieldReference: FieldReference) {
        val parent = fieldReference.parent
        val unset = parent is PhpUnset
        // Indirect modification covers array element writes through the property, returns from a
        // return-by-reference function, reference assignment of a non-object property and passing
        // to a by-reference parameter.
        if (!fieldReference.isWriteAccess && !unset && !indirectModification(fieldReference)) return
        // Each resolved declaration is checked on its own, so a reference that resolves to several
        // fields can produce several problems.
        for (field in fieldReference.multiResolveStrict(Field::class.java)) {
          // Properties without an explicit set modifier are skipped, and so are those whose set
          // access is public.
          val setAccess = field.modifier.setAccess ?: continue
          if (setAccess.isPublic) continue
          // Any set access that is neither public nor protected is checked as private scope.
          val propertyScope = if (setAccess.isProtected) PhpImmutablePropertyIsWrittenInspection.PropertyWriteScope.PROTECTED else
            PhpImmutablePropertyIsWrittenInspection.PropertyWriteScope.PRIVATE
          if (!PhpImmutablePropertyIsWrittenInspection.writeAccessIsNotAllowed(fieldReference, propertyScope, field)) continue
          // Unset wins over indirect modification, which wins over a plain write. For example,
          // `unset($o->p)` on a restricted property gets the unset message with the set access
          // text followed by "(set)".
          val message = when {
            unset -> {
              PhpBundle.message("inspection.cannot.unset.property.outside.of.scope", setAccess.toString() + "(set)")
            }
            indirectModification(fieldReference) -> {
              PhpBundle.message("inspection.cannot.indirectly.modify.property.outside.of.scope", setAccess.toString() + "(set)")
            }
            else -> {
              PhpBundle.message("inspection.cannot.modify.property.outside.of.scope", setAccess.toString() + "(set)")
            }
          }
          holder.registerProblem(fieldReference, message)
        }
      }
    }
  }

  /**
   * Returns true as soon as one of the by-reference or array-write patterns matches the reference
   * in its current parent context.
   */
  private fun indirectModification(fieldReference: FieldReference): Boolean {
    val parent = fieldReference.parent

    if (isArrayWriteAccess(fieldReference) ||
        PhpParameterByRefIsNotUsedAsReferenceInspection.isReturnedFromReturnByRefFunction(fieldReference)) {
      return true
    }

    // A reference assignment counts only when the property's global type reads as non-object.
    if (parent is AssignmentExpression && PhpWorkaroundUtil.isAssignByReference(parent) &&
        isNonObjectType(fieldReference.globalType.toString())) {
      return true
    }

    return PhpCodeInsightUtil.isPassByRefParameter(fieldReference, true)
  }

  /**
   * Works on the string form of a type: primitive, array and plural types all count as non-object.
   */
  private fun isNonObjectType(type: String): Boolean {
    return PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type)
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }
}
