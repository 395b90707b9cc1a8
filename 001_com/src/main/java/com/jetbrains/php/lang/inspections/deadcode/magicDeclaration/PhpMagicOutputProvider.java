/*
 * Ties __toString to echo and print. Every getReferencedHash overload returns the single flag 256
 * whatever it is given, so only accept(String) tells __toString apart from other names. Context
 * acceptance needs two things: the context element must be a print expression or echo, and the
 * expression must either sit directly under a member reference or lack a known non-extendable
 * primitive type.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicOutputProvider implements PhpMagicHandler {

    @NotNull
    public static final Set<String> HANDLERS = ContainerUtil.newHashSet(
            "__toString"
    );
    /**
     * Element types matched against the context through PhpPsiUtil.isOfType in accept.
     */
    @NotNull
        public static final TokenSet OUTPUT_TOKENS = TokenSet.create(
            PhpElementTypes.PRINT_EXPRESSION,
            PhpElementTypes.ECHO
    );

    @Override
    public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
        // The declaration is not inspected: any method, even one not in HANDLERS, maps to 256.
        return 256;
    }

    @Override
    public int getReferencedHash(@NotNull String name) {
        return 256;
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
        return 256;
    }

    @Override
    public boolean accept(
            @Nullable PhpPsiElement magicMethodContext,
            @Nullable PhpExpression phpExpression,
            @Nullable Collection<PhpRefMethod> functionDeclarations) {
        // A member-reference child is allowed outright, because its type cannot be judged from a
        // declaration here.
        boolean expressionIsAllowed = phpExpression != null && phpExpression.getParent() instanceof MemberReference;
        if (!expressionIsAllowed) {//can't check by declaration
            // A null expression leaves nonAllowed false, so it ends up allowed and only the
            // context check decides. For an echo of a value typed int, the expression is not a
            // member-reference child and is primitive, so the result is false. For an echo of a
            // value typed as a class, the result is true.
            boolean nonAllowed = phpExpression != null && phpExpression.getType().isNotExtendablePrimitiveType();
            if (!nonAllowed) {//can be object
                expressionIsAllowed = true;
            }
        }

        return expressionIsAllowed && PhpPsiUtil.isOfType(magicMethodContext, OUTPUT_TOKENS);
    }

}
