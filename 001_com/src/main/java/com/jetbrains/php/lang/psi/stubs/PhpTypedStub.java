package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * A stub that keeps the type of its element.
 */
public interface PhpTypedStub<T extends PsiElement> extends StubElement<T> {
  /**
   * Never null; callers need no null check before using the type.
   */
  @NotNull PhpType getType();
}
