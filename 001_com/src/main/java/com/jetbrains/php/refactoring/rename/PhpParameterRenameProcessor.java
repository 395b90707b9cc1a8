/*
 * Drives renaming of a PHP function parameter. The search-in-comments and text-occurrence options
 * are read from and written to the shared PhpRefactoringSettings instance, so a choice made in one
 * rename is what the next starts with. Conflict checks report another parameter in the same list
 * with a matching name, and an existing non-parameter variable declaration with the new name. When
 * the project's language level supports named arguments, the reference search also covers named
 * arguments at call sites of the enclosing function. The two static helpers have package
 * visibility and can be reused by other processors.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParameterRenameProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof Parameter;
    }

    @Override
    public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
        return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_PARAMETER;
    }

    @Override
    public boolean isToSearchInComments(@NotNull PsiElement element) {
        return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER;
    }

    @Override
    public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
        PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_PARAMETER = enabled;
    }

    @Override
    public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
        PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER = enabled;
    }

    @Override
    public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
        // Sibling parameters are checked first; the loop below covers the other variable
        // declarations.
        findExistingParameterNamesConflicts(element, newName, conflicts);

        // we cannot redeclare variable with the same name as used parameter
        final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(element, true, null);

        for (final PhpNamedElement declaration : declarations) {
            // Parameters are skipped here because the sibling check already covers them. Only the
            // first matching declaration is reported, because of the break.
            if (newName.equals(declaration.getName()) && !(declaration instanceof Parameter)) {
                conflicts.putValue(declaration, PhpBundle.message("conflict.variable.with.same.name.already.exists"));
                break;
            }
        }
    }

    static void findExistingParameterNamesConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
        PsiElement parent = element.getParent();
        // Precondition: the element sits directly in a ParameterList, and every entry in that list
        // is a Parameter.
        assert parent instanceof ParameterList;
        final PsiElement[] parameters = ((ParameterList) parent).getParameters();
        for (final PsiElement parameter : parameters) {
            assert parameter instanceof Parameter;
            // Names are compared with equalsParameterNames rather than plain equality, the renamed
            // parameter itself is skipped, and every matching sibling is reported.
            if (parameter != element && PhpLangUtil.equalsParameterNames(newName, ((Parameter) parameter).getName())) {
                conflicts.putValue(parameter, PhpBundle.message("conflict.parameter.with.same.name.already.exists"));
            }
        }
    }

    @NotNull
    @Override
    public Collection<PsiReference> findReferences(
        @NotNull PsiElement element,
        @NotNull SearchScope searchScope,
        boolean searchInCommentsAndStrings
    ) {
        Collection<PsiReference> references = super.findReferences(element, searchScope, searchInCommentsAndStrings);
        // Without named-argument support, only the standard references are renamed.
        if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(element.getProject())) {
            return references;
        }

        List<PsiReference> referenceFromNamedArguments = findReferencesFromNamedArguments(element);

        // The union merges both collections, so a reference found by both searches is not doubled.
        return ContainerUtil.union(references, referenceFromNamedArguments);
    }

    @NotNull
    static List<@NotNull PsiReference> findReferencesFromNamedArguments(
        @NotNull PsiElement element
    ) {
        Function parentFunction = PhpPsiUtil.getParentOfClass(element, Function.class);
        if (parentFunction != null) {
            // References to the enclosing function are searched in the all-project scope, which
            // also covers libraries.
            PhpRenameSearchParameters searchParams =
                    new PhpRenameSearchParameters(parentFunction, GlobalSearchScope.allScope(element.getProject()));
            // Each reference to the function is mapped to its call-like owner, then to that
            // owner's parameter list. Only argument references that resolve to this parameter are
            // kept.
            return StreamEx.of(ReferencesSearch.search(searchParams).findAll())
                    .map(PhpParameterRenameProcessor::extractParameterListOwner)
                    .nonNull()
                    .map(ParameterListOwner::getParameterList)
                    .nonNull()
                    .flatMap(e -> Arrays.stream(e.getReferences()))
                    .filter(r -> r.isReferenceTo(element))
                    .collect(Collectors.toList());
        }
        // A parameter outside any function has no call sites to search.
        return Collections.emptyList();
    }

    @Nullable
    private static ParameterListOwner extractParameterListOwner(PsiReference reference) {
        // A reference that is itself a ParameterListOwner, such as a call, is used directly. A
        // class reference counts only when its parent is a new expression, so constructor named
        // arguments are found. Anything else yields null and is filtered out.
        if (reference instanceof ParameterListOwner) {
            return (ParameterListOwner) reference;
        } else if (reference instanceof ClassReference) {
            return ObjectUtils.tryCast(((ClassReference)reference).getParent(), NewExpression.class);
        }
        return null;
    }
}
