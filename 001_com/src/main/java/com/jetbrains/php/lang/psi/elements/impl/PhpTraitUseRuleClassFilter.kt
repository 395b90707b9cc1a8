/*
 * Predicate that accepts a value only when it is a PhpClass.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.jetbrains.php.lang.psi.elements.PhpClass

object PhpTraitUseRuleClassFilter : (Any?) -> Boolean {

    override fun invoke(element: Any?) = element is PhpClass
}
