/*
 * Reports PHP methods that override an inherited member but lack the `#[\Override]` attribute, for
 * PHP 8.3 and later. The visitor skips methods without a name or already carrying the attribute
 * and asks hasSuperMethodToOverride about the rest. On a match it registers the problem on the
 * method name with a quick fix that adds the attribute.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpAddOverrideAttributeInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpMethod(method: Method) {
                val methodIdentifier = method.nameIdentifier ?: return
                if (method.getAttributes(OVERRIDE).isNotEmpty()) return
                if (hasSuperMethodToOverride(method)) {
                    holder.registerProblem(
                        methodIdentifier,
                        PhpBundle.message("inspection.add.override.attribute", method.name),
                        PhpAddAttributeQuickFixBase(OVERRIDE)
                    )
                }
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP830
    }

    companion object {
        /**
         * Fully qualified with a leading backslash, and the same string is used both to look up
         * existing attributes and to add one.
         */
        const val OVERRIDE: String = "\\Override"
    }
}
