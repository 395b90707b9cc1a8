/*
 * Tracks __get and __set. A site qualifies when the expression sits inside a field reference, and
 * the read and write flags of that access decide which bit is recorded. The name-based overloads
 * give __get the get bit (0x8) and __set the set bit (0x10), so each declaration is matched only
 * by the kind of access that reaches it.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicFieldAccessProvider implements PhpMagicHandler {
  @NotNull public static final Set<String> HANDLERS = ContainerUtil.newHashSet("__get", "__set");

  @Override
  public boolean accept(@NotNull final String magicMethodName) {
    return HANDLERS.contains(magicMethodName);
  }

  @Override
  public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
    return getReferencedHash(methodDeclaration.getName());
  }

  @Override
  public int getReferencedHash(@NotNull String name) {
    if ("__get".equals(name)) {
      return PhpMagicContext.IS_MAGIC_GET_REFERENCED;
    }
    if ("__set".equals(name)) {
      return PhpMagicContext.IS_MAGIC_SET_REFERENCED;
    }
    // Any other name yields 0 and so matches no recorded access.
    return 0;
  }

  @Override
  public int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite, boolean isForRead) {
    // Write marks __set and read marks __get. An access that is both, such as $o->p++, marks
    // both.
    int hashFlag = 0;
    if (isForWrite) {
      hashFlag |= PhpMagicContext.IS_MAGIC_SET_REFERENCED;
    }
    if (isForRead) {
      hashFlag |= PhpMagicContext.IS_MAGIC_GET_REFERENCED;
    }
    // An access with neither flag set returns 0, which matches no declaration.
    return hashFlag;
  }

  @Override
  public boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression phpExpression, @Nullable Collection<PhpRefMethod> functionDeclarations) {
    // Walks up from the expression looking for a FieldReference and gives up at a scope holder;
    // the context and the declarations are not consulted.
    return PhpPsiUtil.getParentByCondition(phpExpression, FieldReference.INSTANCEOF, PhpScopeHolder.INSTANCE_OF) != null;
  }
}
