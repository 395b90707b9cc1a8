/*
 * Flags PHP class declarations named exactly a single underscore. Each visited class is checked on
 * its own, and the problem is placed on the class's name identifier with the deprecation message
 * from the bundle.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedUnderscoreAsClassNameInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpClass(clazz: PhpClass) {
        val name = clazz.name
        if (name != "_") {
          return
        }

        // Classes without a name identifier are skipped, since there is no element to attach the
        // problem to.
        val nameIdentifier = clazz.nameIdentifier ?: return
        holder.registerProblem(
          nameIdentifier,
          PhpBundle.message("inspection.php.underscore.as.class.name.is.deprecated")
        )
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }
}
