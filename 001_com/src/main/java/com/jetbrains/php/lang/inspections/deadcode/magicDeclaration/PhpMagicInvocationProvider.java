/*
 * Gives each dynamic-call magic method name its own flag value: 2 for __call and 4 for
 * __callStatic. The name and declaration overloads of getReferencedHash return the same values as
 * the call-site overload. At a call site, that overload picks 4 or 2 depending on whether the
 * enclosing method reference is static. Name acceptance checks HANDLERS. Context acceptance looks
 * only at the expression's direct parent.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicInvocationProvider implements PhpMagicHandler {

    @NotNull
    public static final String CALL_STATIC = "__callStatic";
    @NotNull
    public static final Set<String> HANDLERS = ContainerUtil.newHashSet(
            "__call",
            CALL_STATIC
    );

    @Override
    public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
        return getReferencedHash(methodDeclaration.getName());
    }

    @Override
    public int getReferencedHash(@NotNull String name) {
        // Comparison is exact and case-sensitive, so any other spelling falls through to 0.
        if ("__call".equals(name)) {
            return 2;
        }
        if (CALL_STATIC.equals(name)) {
            return 4;
        }
        return 0;
    }

    @Override
    public boolean accept(@NotNull String magicMethodName) {
        return HANDLERS.contains(magicMethodName);
    }

    @Override
    public int getReferencedHash(
            @Nullable PhpExpression classReference,
            @Nullable PhpPsiElement referenceContext,
            boolean isForWrite,
            boolean isForRead) {
        // A null class reference, or one whose parent is not a MethodReference, yields 0. For
        // example, with $obj in a static call the result is 4, and in $obj->foo() it is 2.
        if (classReference != null) {
            PsiElement parent = classReference.getParent();
            if (parent instanceof MethodReference) {
                // static calls map to the __callStatic bit, instance calls to the __call bit
                return ((MethodReference)parent).isStatic() ?
                        4 :
                        2;
            }
        }
        return 0;
    }

    @Override
    public boolean accept(
            @Nullable PhpPsiElement magicMethodContext,
            @Nullable PhpExpression phpExpression,
            @Nullable Collection<PhpRefMethod> functionDeclarations) {
        // Rejects null. For a non-null expression, the decision rests only on whether its parent
        // is a MethodReference; the context and declarations are not consulted.
        return phpExpression != null && phpExpression.getParent() instanceof MethodReference;
    }
}
