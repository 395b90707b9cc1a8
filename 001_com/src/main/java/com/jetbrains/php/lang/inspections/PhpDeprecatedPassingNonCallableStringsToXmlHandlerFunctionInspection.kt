/*
 * Reports handler arguments of the xml_set_*_handler functions that do not look callable, for PHP
 * 8.4 and later. A call is examined only when both its written name and the resolved function's
 * name, with backslashes trimmed, are keys of XML_SET_HANDLER_FUNCTIONS. Each handler argument
 * listed for that function is then sorted by its syntax: array literal, string literal, other
 * typed expression, or anything else. Each of these kinds has its own callable test.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpReferenceContributor
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDeprecatedPassingNonCallableStringsToXmlHandlerFunctionInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpFunctionCall(reference: FunctionReference) {
                val referenceName = reference.name ?: return
                if (!XML_SET_HANDLER_FUNCTIONS.containsKey(referenceName)) return
                val function = reference.multiResolveStrict<Function>(Function::class.java).firstOrNull() ?: return
                // trim removes backslashes at both ends, so \xml_set_default_handler matches while
                // a namespaced function with the same short name does not.
                if (!XML_SET_HANDLER_FUNCTIONS.containsKey(function.fqn.trim('\\'))) return
                val paramNameToIndex = XML_SET_HANDLER_FUNCTIONS[referenceName] ?: return
                // xml_set_element_handler yields two entries, start_handler at 1 and end_handler
                // at 2, and each is checked and reported on its own; every other function has a
                // single handler entry at 1.
                paramNameToIndex.forEach { paramName, paramIndex ->
                    val handlerParam = reference.getParameter(paramName, paramIndex) ?: return@forEach
                    if (handlerParam is ArrayCreationExpression) {
                        // An array literal is reported when no callback reference can be extracted
                        // from it.
                        if (PhpReferenceContributor.getCallbackRefFromArray(handlerParam) == null) {
                            holder.registerProblem(handlerParam, PhpBundle.message("inspection.php.passing.non.callable.string.is.deprecated"))
                        }
                    } else if (handlerParam is StringLiteralExpression) {
                        // A string literal is reported when the callback it names does not
                        // resolve.
                        if (PhpUndefinedCallbackInspection.hasUnresolvedCallbackReference(handlerParam)) {
                            holder.registerProblem(handlerParam, PhpBundle.message("inspection.php.passing.non.callable.string.is.deprecated"))
                        }
                    } else if (handlerParam is PhpTypedElement) {
                        val type = handlerParam.globalType
                        // Any other typed expression is reported only if its global type converts
                        // to none of callable, Closure or array.
                        if (!type.isConvertibleFromGlobal(handlerParam.project, PhpType.CALLABLE) &&
                            !type.isConvertibleFromGlobal(handlerParam.project, PhpType.CLOSURE) &&
                            !type.isConvertibleFromGlobal(handlerParam.project, PhpType.ARRAY)
                        ) {
                            holder.registerProblem(handlerParam, PhpBundle.message("inspection.php.passing.non.callable.string.is.deprecated"))
                        }
                    } else {
                        // An argument that is not a typed element is always reported.
                        holder.registerProblem(handlerParam, PhpBundle.message("inspection.php.passing.non.callable.string.is.deprecated"))
                    }
                }
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP840
    }
}
