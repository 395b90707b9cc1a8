/*
 * Declares a string-keyed stub index over PhpClass elements under the id php.trait.fqn; getKey
 * hands that key to the platform so lookups and this extension share it.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

// Helps to quickly find traits by their FQN.
public final class PhpTraitFqnIndex extends StringStubIndexExtension<PhpClass> {
  public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.trait.fqn");

  @Override
  public @NotNull StubIndexKey<String, PhpClass> getKey() {
    return KEY;
  }
}
