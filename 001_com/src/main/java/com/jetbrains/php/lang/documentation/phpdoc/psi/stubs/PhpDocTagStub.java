package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

/**
 * The stub of a PhpDoc tag: its name ("@param") and its value text.
 */
public interface PhpDocTagStub extends StubElement<PhpDocTag> {
  /**
   * The tag name with its "@".
   */
  String getName();

  /**
   * The tag's value text.
   */
  String getValue();
}
