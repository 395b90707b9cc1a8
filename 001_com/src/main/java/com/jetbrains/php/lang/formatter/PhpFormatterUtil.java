package com.jetbrains.php.lang.formatter;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * What the PHP formatter and code generation tell apart in the tokens of the code.
 */
public final class PhpFormatterUtil {
  private PhpFormatterUtil() {
  }

  /** A member modifier keyword: public, protected, private, abstract, final or static. */
  public static boolean isModifier(IElementType type) {
    return PhpTokenTypes.tsMODIFIERS.contains(type);
  }
}
