/*
 * Flags calls to the global dba_key_split whose first argument's type includes null or false,
 * which PHP 8.4 treats as deprecated. The text check on the name is cheap and runs before
 * resolution. Checking the fully qualified name then leaves out namespaced functions with the same
 * short name.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedDbaKeySplitArgumentInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFunctionCall(reference: FunctionReference) {
        val name = reference.name ?: return
        if (name != "dba_key_split") return

        val function = reference.multiResolveStrict(Function::class.java).firstOrNull() ?: return
        if (function.fqn != "\\dba_key_split") return

        // Nothing is reported when the first argument is missing or is not a typed element.
        val parameter = reference.getParameter(0) as? PhpTypedElement ?: return
        val type = parameter.globalType

        // When the type holds both null and false, only null is reported, because the branches are
        // exclusive.
        if (type.types.contains("\\null")) {
          holder.registerProblem(
            parameter,
            PhpBundle.message("inspection.php.passing.0.dba.key.split.is.deprecated", "null")
          )
        }
        else if (type.types.contains("\\false")) {
          holder.registerProblem(
            parameter,
            PhpBundle.message("inspection.php.passing.0.dba.key.split.is.deprecated", "false")
          )
        }
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }
}
