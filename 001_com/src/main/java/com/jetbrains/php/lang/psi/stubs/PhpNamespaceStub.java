/*
 * Stub of a namespace, also keeping its parent namespace's name as a StringRef.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

/**
 * The stub of a namespace.
 */
public interface PhpNamespaceStub extends PhpNamedTypedStub<PhpNamespace> {
  StringRef getParentNamespaceName();
}
