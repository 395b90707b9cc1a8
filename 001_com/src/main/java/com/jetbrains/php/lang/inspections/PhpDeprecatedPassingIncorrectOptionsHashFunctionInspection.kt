/*
 * Flags hash function calls whose inline options array gives "seed" or "secret" a value of the
 * wrong type, for PHP 8.4 and later. The visitor first filters on the name written in the call,
 * then confirms the name of the resolved function. It then takes the options argument position
 * from HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX and checks each string-keyed entry of that
 * array.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedPassingIncorrectOptionsHashFunctionInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpFunctionCall(reference: FunctionReference) {
                val referenceName = reference.name ?: return
                // This cheap name filter runs before the costlier resolve step; the map keys are
                // unqualified names such as hash.
                if (!HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX.containsKey(referenceName)) return
                val function = reference.multiResolveStrict<Function>(Function::class.java).firstOrNull() ?: return
                // The resolved FQN with its leading backslash removed must also be a key, so a
                // function of the same name declared inside a namespace is skipped.
                if (!HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX.containsKey(function.fqn.trimStart('\\'))) return

                // Position of the options argument: 3 for hash, hash_init and hash_file, 6 for
                // hash_pbkdf2.
                val optionsParamIndex = HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX[referenceName] ?: return
                val param = reference.getParameter("options", optionsParamIndex) ?: return
                // Only an array literal written at the call site is checked; a variable that holds
                // the array is not.
                if (param !is ArrayCreationExpression) return

                val hashOptionsToRequiredType = mapOf(
                    "seed" to PhpType.INT,
                    "secret" to PhpType.STRING
                )
                // Entries whose key is not a string literal are ignored, as are string keys other
                // than seed and secret.
                param.hashElements.forEach { hashElement ->
                    val key = hashElement.key as? StringLiteralExpressionImpl ?: return@forEach
                    if (hashOptionsToRequiredType.containsKey(key.contents)) {
                        val value = hashElement.value as? PhpTypedElement ?: return@forEach
                        val requiredType = hashOptionsToRequiredType[key.contents] ?: return@forEach
                        // The inferred type must equal the required type exactly; for example, a
                        // seed inferred as string is reported together with the key and the
                        // required type.
                        if (value.globalType != requiredType) {
                            holder.registerProblem(
                                value,
                                PhpBundle.message("inspection.php.passing.0.type.1.is.deprecated", key.contents, requiredType)
                            )
                        }
                    }
                }
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP840
    }
}
