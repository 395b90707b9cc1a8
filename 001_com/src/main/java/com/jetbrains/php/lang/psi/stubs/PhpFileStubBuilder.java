/*
 * Builds stub trees for files. Each build is bracketed by calls that mark stub building as active,
 * and PHP files get a PHP-specific root stub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

import org.jetbrains.annotations.NotNull;

public class PhpFileStubBuilder extends DefaultStubBuilder {

  @Override
  public StubElement buildStubTree(@NotNull PsiFile file) {
    // finishBuildingStubs runs in finally, so the building state is reset even if the superclass
    // build throws.
    PhpPsiElementImpl.startBuildingStubs();
    try {
      return super.buildStubTree(file);
    }
    finally {
      PhpPsiElementImpl.finishBuildingStubs();
    }
  }

  @Override
  protected @NotNull StubElement createStubForFile(@NotNull PsiFile file) {
    // Files that are not PhpFile fall back to the default root stub.
    if (file instanceof PhpFile) {
      return new PhpFileStubImpl((PhpFile)file);
    }
    return super.createStubForFile(file);
  }
}
