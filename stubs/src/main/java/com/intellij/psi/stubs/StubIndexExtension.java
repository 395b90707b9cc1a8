// Stand-in for the platform's StubIndexExtension: a stub index, registered as com.intellij.stubIndex (its keys come from the stub serializers).
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.util.io.KeyDescriptor;

public interface StubIndexExtension<Key, Psi extends PsiElement> {
  StubIndexKey<Key, Psi> getKey();

  int getVersion();

  KeyDescriptor<Key> getKeyDescriptor();
}
