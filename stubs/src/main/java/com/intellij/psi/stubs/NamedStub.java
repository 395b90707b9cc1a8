// Stand-in for the platform's NamedStub: a stub with a name.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public interface NamedStub<T extends PsiElement> extends StubElement<T> {
  String getName();
}
