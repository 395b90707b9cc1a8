/*
 * Flags PHPUnit assertion calls whose names PHPUnit 10 deprecates and offers a quick fix that
 * renames each call to its replacement. The inspection plugs into PhpUnitAssertInspectionBase
 * through overrides. DEPRECATED_CALLS decides which assert types are reported and supplies the
 * replacement names, and the quick-fix factory looks up the new name for the reported type.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitDeprecatedCallsIn10VersionInspection extends PhpUnitAssertInspectionBase {
    /**
     * Maps each deprecated assertion name to its replacement; Map.of makes the map immutable and
     * rejects duplicate keys when the class initializes.
     */
    private static final Map<String, String> DEPRECATED_CALLS = Map.of(
            "assertNotIsReadable", "assertIsNotReadable",
            "assertNotIsWritable", "assertIsNotWritable",
            "assertDirectoryNotExists", "assertDirectoryDoesNotExist",
            "assertDirectoryNotIsReadable", "assertDirectoryIsNotReadable",
            "assertDirectoryNotIsWritable", "assertDirectoryIsNotWritable",
            "assertFileNotExists", "assertFileDoesNotExist",
            "assertFileNotIsReadable", "assertFileIsNotReadable",
            "assertRegExp", "assertMatchesRegularExpression",
            "assertNotRegExp", "assertDoesNotMatchRegularExpression"
    );

    @Override
    protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
        return DEPRECATED_CALLS.containsKey(assertType.getValue());
    }

    @Override
    protected Collection<String> getSpecializedAssertMethodNames() {
        // Returns the replacement names, which are the map's values rather than its keys.
        return DEPRECATED_CALLS.values();
    }

    @Override
    protected @NotNull String getMessage(PsiElement[] parameters, String descriptionParameters) {
        return PhpBundle.message("inspection.message.function.deprecated.will.be.removed.in.phpunit");
    }

    @Override
    protected boolean suitableNumberOfParameters(PsiElement[] parameters) {
        // Always true, so a call is never filtered out because of its argument count.
        return true;
    }

    @Override
    protected @Nullable LocalQuickFix getAssertEqualsQuickFix(@NotNull Set<AssertParameter> nonDefaultParametersSet,
                                                              @NotNull AssertType assertType) {
        // requireNonNull throws NullPointerException if the type's value is not a key of
        // DEPRECATED_CALLS. For example, assertRegExp maps to assertMatchesRegularExpression,
        // while an unlisted name would fail here.
        return new PhpUnitReplaceWithExistingMethodQuickFix(Objects.requireNonNull(getNewMethodName(assertType)));
    }

    public static @Nullable String getNewMethodName(@Nullable AssertType assertType) {
        // A null type, or a name that is not in the map, yields null.
        return assertType != null ? DEPRECATED_CALLS.get(assertType.getValue()) : null;
    }

    /**
     * Renames one element in place; HighPriorityAction places it ahead of ordinary intentions in
     * the list.
     */
    public static class PhpUnitReplaceWithExistingMethodQuickFix extends PsiUpdateModCommandQuickFix implements HighPriorityAction {
        private final String myNewMethodName;

        public PhpUnitReplaceWithExistingMethodQuickFix(@NotNull String newMethodName) {
            myNewMethodName = newMethodName;
        }

        @Override
        public @NotNull String getFamilyName() {
            return PhpBundle.message("intention.family.name.replace.with.suggested.call.in.phpunit");
        }

        @Override
        protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
            // Swaps the element the fix receives for a fresh IDENTIFIER token holding the new
            // name. Nothing else in the call changes, so the arguments stay as written.
            element.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, myNewMethodName));
        }

        @Override
        public @NotNull String getName() {
            return PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", myNewMethodName);
        }
    }
}
