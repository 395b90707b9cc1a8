/*
 * Shared predicates for the loop inspections. isReturnNull matches a return whose argument
 * PhpLangUtil.isNull accepts. isForeachWithArray requires the global type of the iterated
 * expression to be an array.
 */
@file:JvmName("PhpLoopCanBeConvertedToArrayFindInspectionKt")

package com.jetbrains.php.lang.inspections.codeStyle

import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.resolve.types.PhpType

fun isReturnNull(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isNull(it.argument) } ?: false


fun isForeachWithArray(foreach: ForeachStatement): Boolean = PhpType.isArray(PhpType.global(foreach.array))
