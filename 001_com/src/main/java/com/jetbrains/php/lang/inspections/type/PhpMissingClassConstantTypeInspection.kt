/*
 * Reports class constants that have no declared type but whose default value has a fully known
 * type, and offers a fix that adds that type. The visitor drops a field as soon as any check
 * fails: it must be a constant without a declared type, with a name identifier and a default value
 * accepted as a constant value whose global type has no unknown part. It also passes only when
 * processOverridingMembers returns true. The nested quick fix reuses the field-type change fix
 * from its parent class, handing it the inferred type.
 */
package com.jetbrains.php.lang.inspections.type

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle.message
import com.jetbrains.php.PhpClassHierarchyUtils.FALSE_PROCESSOR
import com.jetbrains.php.PhpClassHierarchyUtils.processOverridingMembers
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpCodeValidationUtil.isAllowedAsConstantValue
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpMissingClassConstantTypeInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
    override fun visitPhpField(field: Field) {
      // Plain properties and constants that already declare a type are skipped.
      if (!field.isConstant || !field.declaredType.isEmpty) return
      val fieldNameIdentifier = field.nameIdentifier ?: return
      val defaultValue = field.defaultValue
      // The value must be a typed PSI element so that its type can be read on the next line.
      if (defaultValue !is PhpTypedElement || !isAllowedAsConstantValue(defaultValue)) return
      val defaultValueGlobalType = defaultValue.globalType
      // A type with an unknown part would make the fix write an incomplete declaration, so nothing
      // is reported.
      if (defaultValueGlobalType.hasUnknown()) return
      // Any false result from processOverridingMembers with FALSE_PROCESSOR leaves the constant
      // unreported.
      if (!processOverridingMembers(field, FALSE_PROCESSOR)) return

      holder.registerProblem(
        fieldNameIdentifier,
        message("inspection.missing.class.constant.type"),
        PhpAddClassConstantTypeQuickFix(field, defaultValueGlobalType)
      )
    }
  }

  /**
   * Typed class constants are a PHP 8.3 feature, so the inspection does not run below that level.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP830

  class PhpAddClassConstantTypeQuickFix(
    field: Field,
    private val fieldType: PhpType
  ) : PhpChangeFieldTypeToMatchSuperQuickFix(field, fieldType) {
    /**
     * The family name and the display name use the same message with the type filled in.
     */
    override fun getFamilyName(): String = message("quick.fix.missing.class.constant.type", fieldType)

    override fun getName(): String = message("quick.fix.missing.class.constant.type", fieldType)
  }
}
