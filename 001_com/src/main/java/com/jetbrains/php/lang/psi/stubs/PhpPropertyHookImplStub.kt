/*
 * Holds the indexed data of a PHP property hook: its declared type and hook kind are fields, and
 * its boolean traits live as bits in the inherited flags short. packFlags builds that short from
 * the PSI element when the stub is created. isShort and isReturningByReference test bits in the
 * same short, so both sides must use the same masks.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.tree.IElementType
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import kotlin.experimental.or

class PhpPropertyHookImplStub(
    parent: StubElement<out PsiElement>,
    elementType: IElementType, name: StringRef?, flags: Short, private val myDeclaredType: PhpType,
    private val hookType: PhpPropertyHook.PhpPropertyHookType?
) : PhpMemberStubImpl<PhpPropertyHook>(parent, elementType, name, flags, null), PhpPropertyHookStub {
    override fun getDeclaredType(): PhpType {
        return myDeclaredType
    }

    override fun getHookType(): PhpPropertyHook.PhpPropertyHookType? {
        return hookType
    }

    /**
     * Always false, whatever bits flags holds.
     */
    override fun isStatic(): Boolean {
        return false
    }

    override fun isShort(): Boolean {
        return (flags.toInt() and IS_SHORT.toInt()) != 0
    }

    override fun isReturningByReference(): Boolean {
        return (flags.toInt() and IS_RETURNING_BY_REF.toInt()) != 0
    }

    companion object {
        /**
         * Values 32 and 64 sit apart from the 4 and 2 that packFlags sets, so each trait has its
         * own bit; for example, a final short hook packs to 4 or 32 = 36.
         */
        private const val IS_SHORT: Short = 32
        private const val IS_RETURNING_BY_REF: Short = 64

        fun packFlags(psi: PhpPropertyHook): Short {
            // Starts at zero, so a hook with none of the four traits stores flags 0.
            var flags: Short = 0

            if (psi.isFinal()) {
                flags = (flags or 4)
            }

            if (psi.isAbstract()) {
                flags = (flags or 2)
            }

            if (psi.isShort()) {
                flags = (flags or IS_SHORT)
            }

            if (psi.isReturningByReference()) {
                flags = (flags or IS_RETURNING_BY_REF)
            }

            return flags
        }
    }
}
