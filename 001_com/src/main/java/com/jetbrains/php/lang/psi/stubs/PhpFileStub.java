package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStub;
import com.jetbrains.php.lang.psi.PhpFile;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a PHP file.
 */
public interface PhpFileStub extends PsiFileStub<PhpFile> {
  /**
   * Redeclared to add the not-null guarantee to the name.
   */
  @NotNull String getName();
}
