/*
 * Collects rename suggestions for PHP elements into an ordered, duplicate-free set and copies them
 * into the caller's set. The strategy depends on the element kind. Variables and parameters get
 * names from where they are referenced and from their type. Constants and class constants get
 * names from their string value. Other fields use their default value, their references and their
 * type, and files use their content. Any named element then also gets its current name, added
 * last, and the method returns null, so results reach the caller only through suggestedNames.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNameSuggestionProvider implements NameSuggestionProvider {

    @Override
    public SuggestedNameInfo getSuggestedNames(@NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext, @NotNull Set<String> suggestedNames) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so a name produced both by a
        // usage site and by the type appears once, at its earlier position.
        final LinkedHashSet<String> result = new LinkedHashSet<>();

        final Project project = element.getProject();
        if (element instanceof Variable || element instanceof PhpDocVariable) {
            final PsiFile containingFile = element.getContainingFile();
            if (containingFile != null) {
                // The search is limited to the containing file, so usages in other files
                // contribute no names.
                final Collection<PsiReference> references = ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
                for (PsiReference reference : references) {
                    // variableNameByPlace needs an element, so references that are not themselves
                    // PSI elements are skipped.
                    if (reference instanceof PsiElement) {
                        result.addAll(PhpNameSuggestionUtil.variableNameByPlace((PsiElement) reference));
                    }
                }
            }

            // Type-based names are added after the place-based ones, so they come later in the
            // ordered result. The cast requires both accepted kinds to be PhpTypedElement.
            result.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement) element, project, true));
        }
        else if (element instanceof Constant) {
            // A constant yields suggestions only when its value is a string literal; any other
            // value, or none, adds nothing here.
            final PsiElement value = ((Constant) element).getValue();
            if (value instanceof StringLiteralExpression) {
                result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression) value));
            }
        }
        else if (element instanceof final Field field) {
            // Class constants are treated like global constants: only a string-literal default
            // produces names.
            if (field.isConstant()) {
                final PsiElement value = field.getDefaultValue();
                if (value instanceof StringLiteralExpression) {
                    result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression) value));
                }
            }
            else {
                // A field without a default value skips value-based names but still gets
                // place-based and type-based ones below.
                final PsiElement value = field.getDefaultValue();
                if (value != null) {
                    result.addAll(PhpNameSuggestionUtil.variableNameByValue(value));
                }

                final PsiFile containingFile = element.getContainingFile();
                if (containingFile != null) {
                    final Collection<PsiReference>
                        references =
                        ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
                    for (PsiReference reference : references) {
                        // Only FieldReference usages feed place-based names; other reference kinds
                        // are ignored.
                        if (reference instanceof FieldReference) {
                            result.addAll(PhpNameSuggestionUtil.variableNameByPlace((FieldReference) reference));
                        }
                    }
                }

                result.addAll(PhpNameSuggestionUtil.variableNameByType(field, project, false));
            }
        }
        else if (element instanceof Parameter) {
            // Parameter usages are searched only inside the enclosing function. With no enclosing
            // function, place-based names are skipped but type-based names are still added.
            Function parentFunction = PhpPsiUtil.getParentOfClass(element, true, Function.class);
            if (parentFunction != null) {
                Collection<PsiReference>
                    references =
                    ReferencesSearch.search(element, new LocalSearchScope(parentFunction)).findAll();
                for (PsiReference reference : references) {
                    if (reference instanceof Variable) {
                        result.addAll(PhpNameSuggestionUtil.variableNameByPlace((Variable) reference));
                    }
                }
            }
            result.addAll(PhpNameSuggestionUtil.variableNameByType((Parameter) element, project, false));
        }
        else if (element instanceof PhpFile) {
            result.addAll(PhpNameSuggestionUtil.fileNameByContent((PhpFile) element));
        }
        // This check stands outside the else-if chain, so every named element, including those
        // handled above, also offers its current name; null or empty names are skipped.
        if (element instanceof PhpNamedElement) {
            final String oldName = ((PhpNamedElement) element).getName();
            if (StringUtil.isNotEmpty(oldName)) {
                result.add(oldName);
            }
        }

        // Names the caller's set already held keep their place; only new ones are appended.
        suggestedNames.addAll(result);
        return null;
    }
}
