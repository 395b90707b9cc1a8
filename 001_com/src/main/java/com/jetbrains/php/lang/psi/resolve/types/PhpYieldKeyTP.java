/*
 * Types the keys yielded by generators through a two-step lazy signature. getType wraps each type
 * of the element under this provider's key. complete strips that prefix, resolves the inner
 * signature through PhpIndex, and gathers the yield key types recorded in the generators index for
 * each resolved element. getBySignature resolves the same inner signature.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpYieldKeyTP implements PhpKeyTypeProvider {

    private final static char KEY = '\u8710';

    public char getKey() {
        return KEY;
    }

    @NotNull
    @Override
    public PhpType getType(PsiElement array) {
        PhpType r = new PhpType();
        for (String t : new PhpType().add(array).getTypes()) {
            // signIfUnsigned leaves signed types alone and signs plain class names, so the inner
            // part is always something PhpIndex.getBySignature can resolve.
            r.add("#"+KEY+PhpTypeSignatureKey.CLASS.signIfUnsigned(t));
        }
        return r;
    }

    @NotNull
    @Override
    public PhpType complete(String expression, Project project) {
        Collection<? extends PsiElement> bySignature = PhpIndex.getInstance(project)
            .getBySignature(expression.substring(2), new HashSet<>(), 0);
        PhpType type = new PhpType();
        for (PsiElement element : bySignature) {
            for (PhpType keyType : PhpGeneratorsOperandsTypeIndex.getYieldKeyTypes(element)) {
                PhpType global = keyType.global(project);
                if (global.hasUnknown() || global.isEmpty()) {
                    // An unknown or empty key type adds a "?"-prefixed placeholder under this key
                    // alongside the global type, so the result is not silently taken as complete.
                    type.add("?#"+KEY+"DUMMY");
                }
                type.add(global);
            }
        }
        return type;
    }

    public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
        return PhpIndex.getInstance(project).getBySignature(expression.substring(2), visited, depth);
    }
}
