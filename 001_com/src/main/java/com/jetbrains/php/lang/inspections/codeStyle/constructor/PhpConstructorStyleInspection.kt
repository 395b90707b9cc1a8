/*
 * For projects below PHP 8.0, flags a class whose own constructor is not new-style according to
 * PhpLangUtil.isNewStyleConstructor. It highlights the constructor name and attaches the quick fix
 * that renames it.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpConstructorStyleInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        if (PhpLanguageLevel.current(holder.project).isAtLeast(PhpLanguageLevel.PHP800)) {
            // Nothing is reported for PHP 8.0 and later
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        return object : PhpElementVisitor() {
            override fun visitPhpClass(clazz: PhpClass) {
                super.visitPhpClass(clazz)

                // Only a constructor declared in the class itself is checked, and classes without
                // one are skipped.
                val constructor = clazz.ownConstructor ?: return
                val constructorName = constructor.name
                if (PhpLangUtil.isNewStyleConstructor(constructorName)) return
                val nameIdentifier = constructor.nameIdentifier
                // Without a name identifier there is no anchor for the problem, so nothing is
                // reported.
                if (nameIdentifier != null) {
                    val message = PhpBundle.message("inspection.constructor.style")
                    // A new quick fix instance is created for each reported constructor.
                    holder.registerProblem(nameIdentifier, message, PhpReplaceOldStyleConstructorWithNewStyleQuickFix())
                }
            }
        }
    }
}
