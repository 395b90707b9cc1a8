// Stand-in for the platform's StubElementUtil: asks a stub factory whether a PSI element gets a stub.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public final class StubElementUtil {
  private StubElementUtil() {
  }

  public static boolean shouldCreateStubForPsi(StubElementFactory<?, ?> factory, PsiElement psi) {
    return psi.getNode() != null && factory.shouldCreateStub(psi.getNode());
  }
}
