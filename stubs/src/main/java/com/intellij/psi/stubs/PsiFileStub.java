// Stand-in for the platform's PsiFileStub: the root of a file's stub tree.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;

public interface PsiFileStub<T extends PsiFile> extends StubElement<T> {
}
