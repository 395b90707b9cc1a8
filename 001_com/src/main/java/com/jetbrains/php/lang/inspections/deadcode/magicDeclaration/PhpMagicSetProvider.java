/*
 * Handles __isset and __unset, flagged 32 and 64. The call-site overload reuses context
 * acceptance, so it returns non-zero only when the context element is an isset expression or
 * unset. In that case the flag is chosen by whether the context is a PhpIsset instance. Acceptance
 * ignores the expression and the declaration collection.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicSetProvider implements PhpMagicHandler {

    @NotNull
    public static final String ISSET = "__isset";
    @NotNull
    public static final String UNSET = "__unset";
    @NotNull
    public static final Set<String> HANDLERS = ContainerUtil.newHashSet(
            ISSET,
            UNSET
    );

    @Override
    public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
        // Delegates to the name overload so declaration and name lookups agree.
        return getReferencedHash(methodDeclaration.getName());
    }

    @Override
    public int getReferencedHash(@NotNull String name) {
        // Exact, case-sensitive match against the shared constants; any other name gives 0.
        if (ISSET.equals(name)) {
            return 32;
        }
        if (UNSET.equals(name)) {
            return 64;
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
        // Passes null declarations. Because accept checks only the context's element type, the
        // class reference has no effect on the result.
        if (accept(referenceContext, classReference, null)) {
            // For example, an isset context that is a PhpIsset gives 32, and an accepted unset
            // context gives 64.
            return referenceContext instanceof PhpIsset ?
                    32 :
                    64;
        }
        return 0;
    }

    @Override
    public boolean accept(
            @Nullable PhpPsiElement magicMethodContext,
            @Nullable PhpExpression phpExpression,
            @Nullable Collection<PhpRefMethod> functionDeclarations) {
        // Matches either element type; any other context, whatever the expression, is rejected.
        return PhpPsiUtil.isOfType(magicMethodContext, PhpElementTypes.ISSET_EXPRESSION, PhpElementTypes.UNSET);
    }

}
