/*
 * Declares a set-visibility change toward public access, but its availability check returns false
 * for every element, so it is never offered.
 */
package com.jetbrains.php.lang.intentions.changeVisibility

import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpModifier

class PhpMakePublicSetIntention : PhpChangeVisibilityIntentionBase() {
    override fun isChangingSetVisibility(): Boolean = true

    override fun getTargetAccess(): PhpModifier.Access = PhpModifier.Access.PUBLIC

    override fun isAvailable(targetElement: PhpClassMember?): Boolean {
        return false
    }
}
