package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;

/**
 * The root node type of a PHP file; its stub is the file stub (PhpFileStubImpl).
 */
public class PhpFileElementType extends IFileElementType {
  /**
   * The only instance, since the constructor is private; node types compare by identity.
   */
  public static final PhpFileElementType FILE = new PhpFileElementType();

  private PhpFileElementType() {
    super("PHP_FILE", PhpLanguage.INSTANCE);
  }
}
