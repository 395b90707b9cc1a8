/*
 * Offers a change to private set visibility on fields, using the shared field check and the
 * member's current modifiers to decide when it applies.
 */
package com.jetbrains.php.lang.intentions.changeVisibility

import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpModifier

class PhpMakePrivateSetIntention : PhpChangeVisibilityIntentionBase() {
    override fun isChangingSetVisibility(): Boolean = true
    override fun getTargetAccess(): PhpModifier.Access = PhpModifier.Access.PRIVATE

    override fun isAvailable(targetElement: PhpClassMember?): Boolean {
        if (!setVisibilityCanBeChanged(targetElement)) return false

        val modifier = targetElement?.modifier ?: return false
        // Hidden when set access is already private or when the whole member is private.
        return modifier.setAccess != targetAccess && !modifier.isPrivate
    }
}
