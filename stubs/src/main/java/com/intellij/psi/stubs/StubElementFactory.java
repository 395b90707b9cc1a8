// Stand-in for the platform's StubElementFactory: makes the stub of a PSI element of one element type (and PSI from a stub).
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface StubElementFactory<S extends StubElement<?>, T extends PsiElement> {
  S createStub(@NotNull T psi, StubElement<? extends PsiElement> parentStub);

  T createPsi(@NotNull S stub);

  default boolean shouldCreateStub(ASTNode node) {
    return true;
  }
}
