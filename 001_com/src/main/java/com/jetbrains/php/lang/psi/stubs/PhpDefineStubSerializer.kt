/*
 * Reuses the base constant stub format and stamps rebuilt stubs with the DEFINE element type.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpElementTypes

class PhpDefineStubSerializer : PhpConstantBaseStubSerializer() {
    override fun getElementType(): IElementType =
        PhpElementTypes.DEFINE
}
