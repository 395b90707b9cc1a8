/*
 * Reports each unset() argument that is a field reference strictly resolving to at least one
 * property with hooks. The check applies from the PHP 8.4 language level.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.PhpUnset
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpHookedPropertyCantBeUnsetInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    object : PhpElementVisitor() {

      override fun visitPhpUnset(unsetStatement: PhpUnset) {
        unsetStatement.arguments.forEach {
          if (it is FieldReference) {
            val properties = it.multiResolveStrict(Field::class.java)
            // One hooked target among several resolve candidates is enough to report. A reference
            // that resolves to nothing is never reported.
            val hookedProperties = properties.filter { p -> p.propertyHooksList.isNotEmpty() }
            if (hookedProperties.isNotEmpty()) {
              holder.registerProblem(it, PhpBundle.message("inspection.php.hooked.property.cant.be.unset"))
            }
          }
        }
      }
    }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? {
    return PhpLanguageLevel.PHP840
  }
}
