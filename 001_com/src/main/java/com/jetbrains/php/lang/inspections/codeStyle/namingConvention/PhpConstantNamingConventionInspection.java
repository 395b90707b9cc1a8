/*
 * Checks constant names, covering both standalone constants and class fields marked as constant.
 * By default a name must be 5 to 32 characters long, with an uppercase first letter followed by
 * uppercase letters, digits and underscores. Non-constant fields go to the property inspection in
 * this package instead, so each field is checked by exactly one of the two.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpConstantNamingConventionInspection extends PhpBaseNamingConvention {

    private static final int DEFAULT_MIN_LENGTH = 5;
    private static final int DEFAULT_MAX_LENGTH = 32;

    @Override
    protected int getDefaultMaxLength() {
        return DEFAULT_MAX_LENGTH;
    }

    @Override
    protected String getDefaultRegex() {
        // For example, "MAX_SIZE" passes, "MAX" is too short (3 < 5) and "Max_Size" fails the
        // regex because of its lowercase letters.
        return "[A-Z][A-Z_\\d]*";
    }

    @Override
    protected int getDefaultMinLength() {
        return DEFAULT_MIN_LENGTH;
    }

    @Override
    protected String getElementDescription() {
        return PhpBundle.message("inspection.naming.convention.element.description.constant");
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpConstant(Constant constant) {
                super.visitPhpConstant(constant);
                checkElement(constant, holder);
            }

            @Override
            public void visitPhpField(Field field) {
                super.visitPhpField(field);
                if (field.isConstant()) {
                  checkElement(field, holder);
                }
            }
        };
    }

}
