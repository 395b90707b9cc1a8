/*
 * Registers a string-keyed stub index of Constant elements under
 * php.constant.case.sensitive.shortName and exposes the shared KEY through getKey for both
 * indexing and lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

public final class PhpCaseSensitiveConstantIndex extends StringStubIndexExtension<Constant> {

    public static final StubIndexKey<String, Constant> KEY =
        StubIndexKey.createIndexKey("php.constant.case.sensitive.shortName");

    @NotNull
    @Override
    public StubIndexKey<String, Constant> getKey() {
        return KEY;
    }

}
