/*
 * Declares a string-keyed stub index of PhpNamespace elements whose keys are matched without
 * regard to letter case.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.io.CaseInsensitiveEnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public final class PhpNamespaceIndex extends StringStubIndexExtension<PhpNamespace> {
  public static final StubIndexKey<String, PhpNamespace> KEY = StubIndexKey.createIndexKey("php.namespace.shortName");

  @Override
  public @NotNull StubIndexKey<String, PhpNamespace> getKey() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Raise this together with any change to the key descriptor, since the stored keys depend on
    // how it compares strings.
    return 3;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // Keys that differ only in letter case, such as Foo\Bar and foo\bar, are treated as equal, in
    // line with PHP's case-insensitive namespace names.
    return new CaseInsensitiveEnumeratorStringDescriptor();
  }
}
