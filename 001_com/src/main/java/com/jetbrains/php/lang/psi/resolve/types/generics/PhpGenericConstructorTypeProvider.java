/*
 * Types `new` expressions with a signature holding the class FQN followed by one signature per
 * constructor argument, so generic templates can later be bound from the arguments. getType builds
 * the signature. complete yields nothing. getBySignature decodes the signature and looks up the
 * class by its first part.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpIntermediateTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGenericConstructorTypeProvider implements PhpIntermediateTypeProvider {

    public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u8012');

    public char getKey() {
        return KEY.getKey();
    }

    @Override
    public @Nullable PhpType getType(PsiElement element) {
        if (!(element instanceof NewExpression newExpression)) {
            return null;
        }

        ClassReference classReference = newExpression.getClassReference();
        // Special class names, as judged by PhpLangUtil.isClassNameSpecial, and missing class
        // references give no FQN, hence no type.
        String fqn = classReference == null || PhpLangUtil.isClassNameSpecial(classReference.getName()) ? null : classReference.getFQN();
        if (fqn == null) {
            return null;
        }

        // Each argument becomes one string: all of its signatures, each wrapped and then
        // concatenated.
        List<String> argumentsSignature = ContainerUtil.map(
            newExpression.getParameters(),
            p -> signatures(element, p).map(PhpParameterBasedTypeProvider::wrap).joining()
        );
        // A constructor call without arguments has nothing to bind from, so no signature is
        // produced.
        if (argumentsSignature.isEmpty()) {
            return null;
        }
        // Argument signatures judged too long are replaced before packing, bounding the size of
        // the final signature.
        argumentsSignature = PhpParameterBasedTypeProvider.replaceTooLongWithEmptyParams(argumentsSignature);

        // The FQN is prepended, so index 0 of the decoded list is always the class that
        // getBySignature looks up.
        return new PhpType().add(KEY.sign(PhpParameterBasedTypeProvider.wrapTypes(ContainerUtil.prepend(argumentsSignature, fqn))));
    }

    private static @NotNull StreamEx<String> signatures(PsiElement element, PsiElement p) {
        return StreamEx.of(PhpParameterBasedTypeProvider.getParameterSignature(p, element))
                       .map(s -> StringUtil.isQuotedString(s) ? "\\string" : s);
    }

    @Override
    public @Nullable PhpType complete(String expression, Project project) {
        return null;
    }

    @Override
    public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
        // Element 0 is the class FQN that getType placed first.
        List<String> split = PhpParameterBasedTypeProvider.extractSignatures(expression, 0);
        return PhpIndex.getInstance(project).getAnyByFQN(split.get(0));
    }

}
