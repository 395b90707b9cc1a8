/*
 * Supplies the PHP stub builder and a stub version formed by adding a local offset to the
 * template-language base version.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.StubBuilder
import com.intellij.psi.stubs.LanguageStubDefinition
import com.intellij.psi.tree.TemplateLanguageStubBaseVersion

class PhpLanguageStubDefinition : LanguageStubDefinition {
    /**
     * Changing this offset changes the stub version, so stored stubs are rebuilt; it needs a bump
     * whenever a serializer's field layout changes.
     */
    private val version = 216
    override fun getStubVersion(): Int {
        return TemplateLanguageStubBaseVersion.getVersion() + version
    }

    override fun getBuilder(): StubBuilder {
        return PhpFileStubBuilder()
    }
}
