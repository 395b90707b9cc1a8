/*
 * Reports a non-empty string literal passed as the escape argument of the CSV functions and the
 * SplFileObject CSV methods, for PHP 8.4 and later. Both visitor callbacks build a lookup key and
 * pass it to doCheckReference. That method finds the escape argument position in CSV_FUNCTIONS,
 * applies the literal checks, and only then resolves the call.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedPassingNonEmptyEscapeToCsvFunctionInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpMethodReference(reference: MethodReference) {
                val classReference = reference.getClassReference() ?: return
                // This matches only when the receiver's inferred types include the exact string
                // \SplFileObject.
                if (classReference.globalType.types.contains("\\SplFileObject")) {
                    // The key takes the form SplFileObject.fputcsv to match the map; a null method
                    // name gives a key that is absent, so the call is ignored.
                    doCheckReference("SplFileObject.${reference.name}", reference)
                }
            }

            override fun visitPhpFunctionCall(reference: FunctionReference) {
                val referenceName = reference.name ?: return
                doCheckReference(referenceName, reference)
            }

            private fun doCheckReference(referenceName: String, reference: FunctionReference) {
                // Escape position: 4 for fputcsv and fgetcsv, 3 for str_getcsv, 2 for
                // SplFileObject.setCsvControl.
                val escapeCharParamIndex = CSV_FUNCTIONS[referenceName] ?: return
                val param = reference.getParameter("escape", escapeCharParamIndex) ?: return
                if (param !is StringLiteralExpressionImpl) return
                // An empty escape string is the accepted form and is not reported; arguments that
                // are not string literals were already skipped above.
                if (param.contents.isEmpty()) return

                // Resolution runs last, and the resolved FQN with its leading backslash removed
                // must also be a key.
                val function = reference.multiResolveStrict<Function>(Function::class.java).firstOrNull() ?: return
                if (CSV_FUNCTIONS.containsKey(function.fqn.trimStart('\\'))) {
                    holder.registerProblem(param, PhpBundle.message("inspection.php.passing.non.empty.enclosure.to.csv.function.is.deprecated"))
                }
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP840
    }
}
