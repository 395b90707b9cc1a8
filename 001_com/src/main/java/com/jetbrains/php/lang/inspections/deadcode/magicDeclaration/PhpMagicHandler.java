package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Tells which magic methods a kind of PHP code calls implicitly (a new expression the constructor, an echo
 * __toString …). Each handler stands for one or more flags of {@link PhpMagicContext}; a class's node keeps the
 * flags of the magic calls found on it.
 */
public interface PhpMagicHandler {
  /**
   * Handlers are found through this extension point, so a handler takes effect only once it is
   * registered under this name.
   */
  ExtensionPointName<PhpMagicHandler> EP_NAME = ExtensionPointName.create("com.jetbrains.php.magicHandler");

  /**
   * True when the handler stands for the magic method of this name.
   */
  boolean accept(@NotNull String magicMethodName);

  /**
   * True when the expression, in the given context, calls one of the handler's magic methods.
   */
  boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression phpExpression,
                 @Nullable Collection<PhpRefMethod> functionDeclarations);

  /**
   * The flags value for a magic method name, in the form isReferencedByMagic takes.
   */
  int getReferencedHash(@NotNull String name);

  /**
   * The flags value for a declared method, in the same form as the name variant.
   */
  int getReferencedHash(@NotNull PhpRefMethod methodDeclaration);

  /**
   * The flags value for a reference in a given context; the read and write flags let the handler
   * tell reading a member apart from writing it.
   */
  int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite,
                        boolean isForRead);

  /**
   * True when a magic call of the given flags was found on the method's class.
   */
  default boolean isReferencedByMagic(@NotNull PhpRefMethod refMethod, int referencedHash) {
    PhpRefClass ownerClass = refMethod.getOwnerClass();
    // A method with no owner class is never counted as referenced by magic.
    return ownerClass != null && ownerClass.isMagicMethodReferenced(referencedHash);
  }
}
