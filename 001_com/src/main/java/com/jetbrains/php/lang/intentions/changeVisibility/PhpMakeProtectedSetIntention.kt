/*
 * Offers a change to protected set visibility on fields, using the shared field check and the
 * member's current modifiers to decide when it applies.
 */
package com.jetbrains.php.lang.intentions.changeVisibility

import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpModifier

class PhpMakeProtectedSetIntention : PhpChangeVisibilityIntentionBase() {
    override fun isChangingSetVisibility(): Boolean = true
    override fun getTargetAccess(): PhpModifier.Access = PhpModifier.Access.PROTECTED

    override fun isAvailable(targetElement: PhpClassMember?): Boolean {
        if (!setVisibilityCanBeChanged(targetElement)) return false

        val modifier = targetElement?.modifier ?: return false
        // Requires a public member, so a protected or private member never gets a protected set
        // restriction.
        return modifier.setAccess != targetAccess && modifier.isPublic
    }
}
