/*
 * Shared precondition for the set-visibility intentions: the target must be a non-constant,
 * non-static field.
 */
@file:JvmName("PhpMakeProtectedSetIntentionKt")

package com.jetbrains.php.lang.intentions.changeVisibility

import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpClassMember

fun setVisibilityCanBeChanged(targetElement: PhpClassMember?): Boolean {
    if (targetElement !is Field) return false

    // Class constants and static fields are rejected even though they are Field instances.
    if (targetElement.isConstant || targetElement.modifier.isStatic) return false

    return true
}
