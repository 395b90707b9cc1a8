package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

/**
 * The stub of a use statement.
 */
public interface PhpUseListStub extends StubElement<PhpUseList> {
}
