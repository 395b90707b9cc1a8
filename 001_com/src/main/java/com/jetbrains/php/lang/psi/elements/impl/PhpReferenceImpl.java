/*
 * Base for PHP references whose name is the direct IDENTIFIER child token; the element serves as
 * its own `PsiReference`. Resolution runs `multiResolve`, then `ResolveCache` for complete code,
 * then the resolver lambda, then the overridable `multiResolve(r, ...)`. By default that last step
 * asks the reference for global declarations, and intention-preview copies are dropped from the
 * results. The namespace part starts from a child namespace reference and is qualified by the file
 * or enclosing namespace, a group-use prefix and a leading backslash. `getFQN` then joins it with
 * the name.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpReferenceImpl extends PhpASTElementImpl implements PhpReference, PhpTypedElement, PhpPsiElement {
    /**
     * Always true, so complete-code resolution always goes through `ResolveCache`.
     */
    public static final boolean CACHE_PHP_REF_RESOLVE = true;

    protected PhpReferenceImpl(ASTNode astNode) {
        super(astNode);
    }

    @Nullable
    public String getName() {
        // Null when there is no IDENTIFIER child, whereas `getNameCS` returns an empty sequence in
        // that case.
        ASTNode id = getNameNode();
        return id != null ? id.getText() : null;
    }

    @Nullable
    @Override
    public CharSequence getNameCS() {
        ASTNode id = getNameNode();
        return id != null ? id.getChars() : "";
    }

    /**
     * An element without a name token exposes no reference.
     */
    public PsiReference getReference() {
        ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            return this;
        }
        return null;
    }

    @NotNull
    public TextRange getRangeInElement() {
        // The name token is a direct child, so its offset in this element is its offset in parent;
        // an identifier starting at 5 with length 3 gives range (5, 8). Without a name, the whole
        // text is the range.
        ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            final int start = nameNode.getPsi().getStartOffsetInParent();
            return new TextRange(start, start + nameNode.getTextLength());
        }
        else {
            return new TextRange(0, getTextLength());
        }
    }

    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
        ASTNode id = getNameNode();
        // `getName()` is non-null here because `id` is non-null. The new IDENTIFIER leaf is
        // inserted before the old one, which is then removed, keeping its position in the tree.
        if (id != null && !getName().equals(newElementName)) {
            id.getTreeParent().addLeaf(PhpTokenTypes.IDENTIFIER, newElementName, id);
            id.getTreeParent().removeChild(id);
        }
        return this;
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
        // Always throws, so rebinding through this reference is not supported.
        throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
    }

    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    public @NotNull PsiElement getElement() {
        return this;
    }

    public @NotNull String getCanonicalText() {
        final String name = getName();
        return name != null ? name : "";
    }

    public boolean isSoft() {
        return false;
    }

    @Nullable
    public PsiElement resolve() {
        // Only an unambiguous result is returned; zero or several candidates yield null.
        ResolveResult[] results = multiResolve(false);
        if (results.length == 1) {
            return results[0].getElement();
        }
        return null;
    }

    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        // Incomplete code, as during completion, bypasses the cache and resolves afresh on every
        // call.
        if (CACHE_PHP_REF_RESOLVE && !incompleteCode) {
            final ResolveCache cache = ResolveCache.getInstance(getProject());
            // The third argument asks the cache to guard against recursive resolution of the same
            // reference.
            return cache.resolveWithCaching(this, getResolver(), true, incompleteCode);
        }
        else {
            return getResolver().resolve(this, incompleteCode);
        }
    }

    private ResolveCache.PolyVariantResolver<PhpReference> getResolver() {
        return (r, incompleteCode) -> {
            final var results = multiResolve(r, incompleteCode);

            // When this reference lives in an intention preview copy and at least one result
            // points outside the preview, preview results are dropped and null-element results
            // kept. For example, [previewCopy, realDecl] becomes [realDecl]. If every result is a
            // preview element, the list is returned unchanged.
            if (IntentionPreviewUtils.isPreviewElement(this) &&
                ContainerUtil.exists(results, resolveResult -> resolveResult.getElement() != null && !IntentionPreviewUtils.isPreviewElement(
                    resolveResult.getElement()))) {
                return StreamEx.of(results)
                    .filter(e -> e.getElement() == null || !IntentionPreviewUtils.isPreviewElement(e.getElement()))
                    .toArray(ResolveResult.EMPTY_ARRAY);
            }

            return results;
        };
    }

    /**
     * Default resolution asks the reference for its global declarations; subclasses can override
     * this step.
     */
    protected ResolveResult[] multiResolve(PhpReference r, boolean incompleteCode) {
        final Collection<? extends PhpNamedElement> result = r.resolveGlobal(incompleteCode);
        return PsiElementResolveResult.createResults(result);
    }

    /**
     * Each registered filter narrows the set by intersecting it with its own output, so filters
     * can only remove candidates. Each filter sees the previous filter's result, which makes
     * extension order matter. With no filters, the input comes back as an unmodifiable view.
     */
    public static <T extends PhpNamedElement> Collection<T> extendedResolve2(@NotNull PhpReference r, Collection<T> result) {
        result = Collections.unmodifiableCollection(result);
        final List<PhpMultipleDeclarationFilter> stuToExtend = PhpMultipleDeclarationFilter.EP_NAME.getExtensionList();

        for (PhpMultipleDeclarationFilter resolver : stuToExtend) {
            result = ContainerUtil.intersection(result, resolver.filter(r, result));
        }
        return result;
    }

    public @NotNull String getImmediateNamespaceName() {
        // Empty when the reference has no namespace-qualifier child, that is, when it is
        // unqualified.
        final PhpNamespaceReference reference = PhpPsiUtil.getChildByCondition(this, PhpNamespaceReference.INSTANCEOF);
        return reference != null ? reference.getFullName() : "";
    }

    public @NotNull String getNamespaceName() {
        return findNamespaceName(getImmediateNamespaceName(), this);
    }

    /**
     * A leading backslash, or sitting inside a non-trait use import, both make the name absolute.
     */
    public boolean isAbsolute() {
        String local = getImmediateNamespaceName();
        if (StringUtil.startsWithChar(local, '\\')) {
            return true;
        }

        if (isImport(this)) {
            return true;
        }

        return false;
    }

    /**
     * The parent must be a `PhpUse` whose parent, or grandparent for grouped uses, is a non-trait
     * `PhpUseList`.
     */
    public static boolean isImport(@NotNull PsiElement reference) {
        PsiElement use = reference.getParent();
        if (!(use instanceof PhpUse)) {
            return false;
        }

        PsiElement list = use.getParent();
        if (!(list instanceof PhpUseList)) {
            list = list.getParent();
        }

        if (list instanceof PhpUseList && !((PhpUseList)list).isTraitImport()) {
            return true;
        }
        return false;
    }

    public static @NotNull String findNamespaceName(@NotNull String local, @NotNull PsiElement e) {
        // Relative names take the file's main namespace, or else the enclosing namespace FQN, with
        // the global "\\" treated as "", or else "". An unqualified reference in namespace \\App
        // gives "\\App" + "\\" + "" = "\\App\\".
        if (!StringUtil.startsWithChar(local, '\\') && !isImport(e)) {
            final PhpFile file = ObjectUtils.tryCast(e.getContainingFile(), PhpFile.class);

            String result = file != null ? file.getMainNamespaceName() : null;
            if (result == null) {
                PhpNamespace parent = PhpPsiUtil.getParentOfClass(e, true, PhpNamespace.class);
                if (parent != null) {
                    result = parent.getFQN();
                    if ("\\".equals(result)) result = "";
                } else {
                    result = "";
                }
            }

            // A separating backslash is added unless the prefix already ends with one.
            local = result + (result.endsWith("\\") ? "" : "\\") + local;
        }
        // Inside a grouped use, the prefix named before the braces is prepended to the name.
        if (e.getParent() instanceof PhpUse && PhpPsiUtil.isOfType(e.getParent().getParent(), PhpElementTypes.USE_BRACES)) {
            final PhpNamespaceReference nsr = PhpPsiUtil.getChildByCondition(e.getParent().getParent(), PhpNamespaceReference.INSTANCEOF);
            if (nsr != null) {
                local = nsr.getFullName() + local;
            }
        }

        // Guarantees a leading backslash, so a reference in the global namespace gets "\\".
        if (!StringUtil.startsWithChar(local, '\\')) local = "\\" + local;
        return local;
    }

    public @NotNull PhpType getType() {
        return PhpTypeInfo.getType(this);
    }

    public abstract @NotNull Collection<String> getSignatureParts();

    public @Nullable String getFQN() {
        return getFqn(this);
    }

    protected static @NotNull String getFqn(PhpReference reference) {
        // Concatenates the namespace, which ends with a backslash, and the name: "\\App\\" plus
        // "foo" gives "\\App\\foo".
        return reference.getNamespaceName() + reference.getName();
    }

    public String toString() {
        // Shows the class name with the first 25 escaped characters of the element text.
        return PhpPsiElementImpl.toStringWithValue(this, getText());
    }

    public static boolean allowGlobal(PhpReference reference) {
        String namespaceName = reference.getNamespaceName();
        // True only for an unqualified reference that either lies in the global namespace or is
        // not part of an import.
        return reference.getImmediateNamespaceName().isEmpty() && (PhpLangUtil.isGlobalNamespaceFQN(namespaceName) || !isImport(reference));
    }
}
