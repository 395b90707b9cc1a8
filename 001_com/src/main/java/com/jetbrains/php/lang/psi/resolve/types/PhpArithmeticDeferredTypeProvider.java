/*
 * Infers the result type of an arithmetic or bitwise expression in two steps.
 * encodeBitwiseOperandTypesType packs each operand's raw types into one signature signed with this
 * provider's key. complete later unpacks that signature, resolves each operand globally and picks
 * string, int, or int|string. getType and getBySignature return null, so types reach this provider
 * only through signatures built by the encoder.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.all;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider.wrapTypes;

public final class PhpArithmeticDeferredTypeProvider implements PhpTypeProvider4 {

    private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('∇');

    @NotNull
    private static final PhpType INT_STRING = PhpType.or(PhpType.INT, PhpType.STRING);

    @Override
    public char getKey() {
        return KEY.getKey();
    }

    @Override
    public @Nullable PhpType getType(PsiElement psiElement) {
        return null;
    }

    @Override
    public @Nullable PhpType complete(String expression, Project project) {
        final List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);

        final List<PhpType> operandTypes = map(signatures, s -> computeOperandType(project, s));

        // The result stays string only when every operand is exactly string, e.g. "a" . "b"-style
        // string operands on both sides give string.
        if (all(operandTypes, PhpType.STRING::equals)) {
            return PhpType.STRING;
        }

        // A single operand that is known and cannot be a string is enough to force int, e.g. int
        // with string gives int.
        if (exists(operandTypes, t -> !t.isAmbiguous() && !PhpType.intersects(t, PhpType.STRING))) {
            return PhpType.INT;
        }

        // When every operand is unresolved, the result defaults to int. Mixing string-compatible
        // known operands with ambiguous ones falls through to int|string.
        if (all(operandTypes, PhpType::isAmbiguous)) {
            return PhpType.INT;
        }

        return INT_STRING;
    }

    /**
     * Each operand signature is itself a wrapped list of type strings. They are collected into one
     * PhpType and resolved against the project.
     */
    private static PhpType computeOperandType(final Project project, String signature) {
        final PhpType result = new PhpType();
        PhpParameterBasedTypeProvider.extractSignatures(signature, 0).forEach(result::add);
        return result.global(project);
    }

    @Override
    public Collection<? extends PhpNamedElement> getBySignature(String s, final Set<String> set, final int recursionLevel, final Project project) {
        return null;
    }

    public @NotNull
    static PhpType encodeBitwiseOperandTypesType(final PhpType... typesForArguments) {
        // The inner wrapTypes joins the types of one operand and the outer one joins the operands,
        // which matches the two levels of extractSignatures used in complete and
        // computeOperandType.
        return new PhpType().add(KEY.sign(wrapTypes(map(typesForArguments, t -> wrapTypes(t.getTypes())))));
    }
}
