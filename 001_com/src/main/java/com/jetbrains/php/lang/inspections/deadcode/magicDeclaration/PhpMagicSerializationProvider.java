/*
 * Links __sleep and __wakeup to calls named serialize or unserialize. Declarations get 128 for
 * __sleep and 4096 for __wakeup. A call context named in INVOCATIONS gets 4224, which is 128 +
 * 4096, so either call reports both flags. Context acceptance requires a FunctionReference named
 * in INVOCATIONS whose declaration collection is null or empty. It also requires an argument
 * expression whose global type is not a non-extendable primitive.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicSerializationProvider implements PhpMagicHandler {

    @NotNull
    public static final Set<String> HANDLERS = ContainerUtil.newHashSet(
            "__sleep",
            "__wakeup"
    );
    @NotNull
    public static final String SERIALIZE_INVOCATOR = "serialize";
    @NotNull
    public static final String UNSERIALIZABLE_INVOCATOR = "unserialize";
    /**
     * Checked against the context name both in the call-site getReferencedHash and in accept.
     */
    @NotNull
    public static final Set<String> INVOCATIONS = ContainerUtil.newHashSet(
            SERIALIZE_INVOCATOR,
            UNSERIALIZABLE_INVOCATOR
    );
    @NotNull
    public static final String INTERFACE = "Serializable";

    @Override
    public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
        return getReferencedHash(methodDeclaration.getName());
    }

    @Override
    public int getReferencedHash(@NotNull String name) {
        // Exact, case-sensitive match; names outside HANDLERS give 0.
        if ("__sleep".equals(name)) {
            return 128;
        }
        if ("__wakeup".equals(name)) {
            return 4096;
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
        if (referenceContext != null) {
            // Only the context's name matters here. A null context, or a name not in the set (a
            // null name included), yields 0. For example, a context named serialize gives 4224.
            final String callName = referenceContext.getName();
            if (INVOCATIONS.contains(callName)) {
                // both the __sleep and the __wakeup bits
                return 4224;
            }
        }
        return 0;
    }

    @Override
    public boolean accept(
            @Nullable PhpPsiElement magicMethodContext,
            @Nullable PhpExpression phpExpression,
            @Nullable Collection<PhpRefMethod> functionDeclarations) {
        // Unlike the output provider, a null expression is rejected here. The check also uses the
        // global type rather than the local type.
        boolean expressionIsAllowed = phpExpression != null &&
                                      !phpExpression.getGlobalType().isNotExtendablePrimitiveType();//serializer used on primitive is ignored
        // The instanceof test comes before getName, so the name is read only from a
        // FunctionReference. A non-empty declaration collection rejects the call even when it is
        // named serialize.
        return expressionIsAllowed
                && magicMethodContext instanceof FunctionReference
                && (functionDeclarations == null || functionDeclarations.isEmpty())
                && INVOCATIONS.contains(magicMethodContext.getName());
    }

}
