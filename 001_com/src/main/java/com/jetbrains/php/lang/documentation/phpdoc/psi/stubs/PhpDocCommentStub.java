package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

/**
 * The stub of a PhpDoc comment; its tags are its children.
 */
public interface PhpDocCommentStub extends StubElement<PhpDocComment> {
}
