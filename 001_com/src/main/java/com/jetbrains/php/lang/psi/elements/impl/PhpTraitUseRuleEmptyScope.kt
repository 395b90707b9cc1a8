/*
 * Scope that holds nothing: each getControlFlow call builds a new flow from EMPTY, and clear does
 * nothing.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.jetbrains.php.codeInsight.PhpScope
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl

class PhpTraitUseRuleEmptyScope internal constructor() : PhpScope {

    override fun getControlFlow() = PhpControlFlowImpl(PhpControlFlowImpl.EMPTY)

    override fun clear() {}
}
