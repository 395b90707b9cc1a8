package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;

/**
 * The stub of a list of fields or constants declared together.
 */
public interface PhpClassFieldsListStub extends StubElement<PhpClassFieldsList> {
}
