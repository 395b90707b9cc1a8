/*
 * Reuses the base constant stub format and stamps rebuilt stubs with the CONST element type.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes

class PhpConstantStubSerializer : PhpConstantBaseStubSerializer() {
    override fun getElementType(): IElementType =
        PhpElementTypes.CONST
}
