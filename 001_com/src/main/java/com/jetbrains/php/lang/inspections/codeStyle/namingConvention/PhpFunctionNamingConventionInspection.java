/*
 * Checks function names against a lowercase snake-case convention. By default a name must be 4 to
 * 16 characters long, with a lowercase first letter followed by lowercase letters, digits and
 * underscores. Every visited function goes to the shared checkElement with no exclusions.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionNamingConventionInspection extends PhpBaseNamingConvention {

    @Override
    protected int getDefaultMaxLength() {
        return 16;
    }

    @Override
    protected String getDefaultRegex() {
        // Uppercase letters are not allowed anywhere, so "getData" fails while "get_data" passes.
        // "run" fails only on length (3 < 4).
        return "[a-z][_a-z\\d]*";
    }

    @Override
    protected int getDefaultMinLength() {
        return 4;
    }

    @Override
    protected String getElementDescription() {
        return PhpBundle.message("inspection.naming.convention.element.description.function");
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                super.visitPhpFunction(function);
                checkElement(function, holder);
            }
        };
    }

}
