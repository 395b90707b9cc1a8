/*
 * Handles __construct and __destruct. Every overload of getReferencedHash returns
 * IS_MAGIC_CREATION_REFERENCED (0x1) whatever its arguments, so any creation site recorded for a
 * class marks both declarations as used. A site is accepted only when it is a new expression whose
 * class part is a ClassReference.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicCreationProvider implements PhpMagicHandler {
  @NotNull public static final Set<String> HANDLERS = ContainerUtil.newHashSet("__construct", "__destruct");

  @Override
  public boolean accept(@NotNull final String magicMethodName) {
    return HANDLERS.contains(magicMethodName);
  }

  @Override
  public int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite, boolean isForRead) {
    return getReferencedHash();
  }

  @Override
  public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
    return getReferencedHash();
  }

  @Override
  public int getReferencedHash(@NotNull String name) {
    return getReferencedHash();
  }

  /**
   * Being static, this lets callers get the creation bit without a handler instance.
   */
  public static int getReferencedHash() {
    return PhpMagicContext.IS_MAGIC_CREATION_REFERENCED;
  }

  @Override
  public boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression phpExpression, @Nullable Collection<PhpRefMethod> functionDeclarations) {
    // Both checks are instanceof tests, so a null for either argument gives false.
    return magicMethodContext instanceof NewExpression && phpExpression instanceof ClassReference;
  }
}
