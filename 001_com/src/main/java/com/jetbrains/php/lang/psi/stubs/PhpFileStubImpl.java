/*
 * Stub for a whole PHP file that keeps only the file name. It can be built from a parsed PhpFile,
 * whose name it copies, or from a bare name with no PSI passed to the parent.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpFileStubImpl extends PsiFileStubImpl<PhpFile> implements PhpFileStub {
  private final String myName;

  public PhpFileStubImpl(@NotNull PhpFile file) {
    super(file);
    myName = file.getName();
  }

  public PhpFileStubImpl(@NotNull String name) {
    super(null);
    myName = name;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  /**
   * Both element-type getters report the same PhpFileElementType.FILE.
   */
  public IElementType getElementType() {
    return PhpFileElementType.FILE;
  }

  public @NotNull IElementType getFileElementType() {
    return PhpFileElementType.FILE;
  }
}
