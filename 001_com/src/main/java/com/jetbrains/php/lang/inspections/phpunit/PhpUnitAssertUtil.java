/*
 * Answers two questions for PHPUnit inspections: whether a PSI element sits inside a class that
 * PhpUnitUtil.extendsRootTestClass accepts, and whether a method call resolves only into the
 * PHPUnit assert class. Both checks are static, keep no state, and accept the assert class under
 * its older underscore name or its namespaced name.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertUtil {
    private static final String PHPUNIT_ASSERT_FQN = "\\PHPUnit_Framework_Assert";
    private static final String PHPUNIT6_ASSERT_FQN = "\\PHPUnit\\Framework\\Assert";

    private PhpUnitAssertUtil() {

    }

    public static boolean isInsideTestClass(final @Nullable PsiElement psiElement) {
        // Looks for the nearest enclosing PhpClass; when none is found the result is false.
        PhpClass currentClass = PhpPsiUtil.getParentOfClass(psiElement, PhpClass.class);
        return currentClass != null && PhpUnitUtil.extendsRootTestClass(currentClass);
    }

    /**
     * Checks if given {@link MethodReference method reference} is implemented in PHPUnit assert class.
     *
     * @param methodReference method reference
     * @return {@code true} if every resolved method of the reference is inside PHPUnit assert class,
     * {@code false} otherwise.
     */
    public static boolean isImplementedInPhpUnitAssertClass(@NotNull MethodReference methodReference) {
        // Collecting into a set merges repeated resolves from the same class and drops members
        // that have no containing class.
        Set<PhpClass> classes = methodReference.multiResolveStrict(Method.class).stream()
                .map(PhpClassMember::getContainingClass)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The emptiness check matters because ContainerUtil.and is true for an empty set. For
        // example, a call that resolves to nothing gives false, and so does one that resolves to
        // methods in both the assert class and a user class.
        return !classes.isEmpty() && ContainerUtil.and(classes, aClass -> StringUtil.equalsIgnoreCase(PHPUNIT_ASSERT_FQN, aClass.getFQN())
                || StringUtil.equalsIgnoreCase(PHPUNIT6_ASSERT_FQN, aClass.getFQN()));
    }
}
