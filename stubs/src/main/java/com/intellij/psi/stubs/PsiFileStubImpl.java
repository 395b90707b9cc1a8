// Stand-in for the platform's PsiFileStubImpl: the root stub of a file, tied to the file's PSI.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public class PsiFileStubImpl<T extends PsiFile> extends StubBase<T> implements PsiFileStub<T> {
  public PsiFileStubImpl(T file) {
    super(null, null);
    setPsi(file);
  }

  @Override
  public IElementType getElementType() {
    T file = getPsi();
    return file == null || file.getNode() == null ? null : file.getNode().getElementType();
  }
}
