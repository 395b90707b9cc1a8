/*
 * Base PSI element for PHP code, built either from an AST node or from a stub. It routes visitors
 * to the PHP visitor, walks children and siblings while skipping leaf tokens, and formats debug
 * strings. It also offers a per-thread cache for stub building. `startBuildingStubs` gives the
 * current thread a fresh build id, and `getCachedValueStubBuildOptimized` keeps values on the AST
 * node, tagged with that id, until `finishBuildingStubs` clears it. Outside that window, lookups
 * fall back to `CachedValuesManager`.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements PhpPsiElement {

    public PhpPsiElementImpl(ASTNode node)
    {
        super(node);
    }

    public PhpPsiElementImpl(T stub, @NotNull IElementType nodeType) {
        super(stub, nodeType);
    }

    @NotNull
    public PsiElement getOriginalElement(){
        // Maps a completion copy back to the element it was copied from; the cast assumes that
        // element is a PHP element, and the assertion message carries this element's text.
        final PhpPsiElement element = (PhpPsiElement) CompletionUtil.getOriginalElement(this);
        assert element != null : getText();
        return element;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @NotNull
    public static String toStringWithValue(@NotNull PsiElement element, @Nullable String value) {
        // Shows a null or empty value as %EMPTY%, escapes control characters, then keeps the first
        // 25 characters with an ellipsis, so value "a\nb" on class Foo gives "Foo: a\\nb".
        return element.getClass().getSimpleName() + ": " + StringUtil.first(StringUtil.escapeStringCharacters(StringUtil.defaultIfEmpty(value, "%EMPTY%")),
            25,
            true);
    }

    /**
     * Hook that subclasses override to call their specific visit method; the default falls back to
     * the generic PHP visit.
     */
    protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
        phpElementVisitor.visitPhpElement(this);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // Non-PHP visitors get the platform's default handling, so only PHP visitors see the typed
        // callbacks.
        if (visitor instanceof PhpElementVisitor) {
            accept((PhpElementVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    public
    @NotNull
    Language getLanguage() {
        return PhpFileType.INSTANCE.getLanguage();
    }

    @Nullable
    public Icon getIcon() {
        return null;
    }

    @Nullable
    @Override
    public Icon getIcon(int flags) {
        // Ignores the flags, so subclasses only need to override the no-argument variant.
        return getIcon();
    }

    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        return findNextPhpPsiElement(getFirstChild());
    }

    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return findNextPhpPsiElement(getNextSibling());
    }

    /**
     * Scans forward from the given element itself, skipping leaf nodes, and stops at the first
     * composite node. That node is returned only if it is a PHP element; otherwise the result is
     * null without looking further. A null start also yields null.
     */
    @Nullable
    public static PhpPsiElement findNextPhpPsiElement(PsiElement returnElement) {
        PsiElement next = returnElement;
        while (next != null) {
            if (next.getNode() instanceof CompositeElement) {
                return next instanceof PhpPsiElement ? (PhpPsiElement)next : null;
            }
            next = next.getNextSibling();
        }
        return null;
    }

    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return findPrevPhpPsiElement(getPrevSibling());
    }

    /**
     * Same scan as `findNextPhpPsiElement` but walking backwards through previous siblings.
     */
    @Nullable
    public static PhpPsiElement findPrevPhpPsiElement(PsiElement returnElement) {
        PsiElement next = returnElement;
        while (next != null) {
            if (next.getNode() instanceof CompositeElement) {
                return next instanceof PhpPsiElement ? (PhpPsiElement)next : null;
            }
            next = next.getPrevSibling();
        }
        return null;
    }

    /**
     * Unlike the platform default, returns only composite children, so tokens and other leaves
     * never appear here.
     */
    public PsiElement @NotNull [] getChildren() {
        return getChildren(this);
    }

    @NotNull
    public IElementType getIElementType() {
        return getElementTypeImpl();
    }

    /**
     * Returns the shared empty array when there is no first child; otherwise collects composite
     * children in source order.
     */
    private static PsiElement @NotNull [] getChildren(@NotNull PsiElement fileElement) {
        PsiElement firstChild = fileElement.getFirstChild();
        if (firstChild == null) {
            return PsiElement.EMPTY_ARRAY;
        }
        List<PsiElement> result = new ArrayList<>();
        PsiElement child = firstChild;
        while (child != null) {
            if (child.getNode() instanceof CompositeElement) {
                result.add(child);
            }
            child = child.getNextSibling();
        }
        return PsiUtilCore.toPsiElementArray(result);
    }

    /**
     * Holds the id of the stub build running on this thread; null means no build is in progress
     * here.
     */
    private static final ThreadLocal<Long> myStubBuildId = new ThreadLocal<>();
    /**
     * Shared across threads so every build session gets a distinct id.
     */
    private static final AtomicLong ourStubBuildIdCounter = new AtomicLong();

    /**
     * Must be paired with `finishBuildingStubs` on the same thread, or the thread keeps its id and
     * later calls keep reusing values cached under it.
     */
    public static void startBuildingStubs() {
        myStubBuildId.set(ourStubBuildIdCounter.getAndIncrement());
    }

    public static void finishBuildingStubs() {
        myStubBuildId.remove();
    }

    @Nullable
    private static Long getStubBuildId() {
        return myStubBuildId.get();
    }

    /**
     * During a stub build, the value is cached in the AST node's user data under the given key. It
     * is reused only while its build id matches the current one, so a later session recomputes it.
     * A null provider result stores null, and any dependencies in the result are ignored in this
     * branch.
     */
    @ApiStatus.Internal
    public static <T> T getCachedValueStubBuildOptimized(
        @NotNull PsiElement dataHolder,
        @NotNull Key<StubBuildCachedValue<T>> stubBuildingKey,
        @NotNull CachedValueProvider<T> provider) {
        Long id = getStubBuildId();
        if (id != null) {
            ASTNode holderNode = dataHolder.getNode();
            StubBuildCachedValue<T> cachedValue =
                holderNode.getUserData(stubBuildingKey);
            // `id` unboxes here, so the comparison is numeric rather than by reference.
            if (cachedValue == null || cachedValue.buildId != id) {
                CachedValueProvider.Result<T> result = provider.compute();
                cachedValue = new StubBuildCachedValue<>(id, result != null ? result.getValue() : null);
                holderNode.putUserData(stubBuildingKey, cachedValue);
            }
            return cachedValue.value;
        }
        else {
            return CachedValuesManager.getCachedValue(dataHolder, provider);
        }
    }

    /**
     * Pairs a computed value with the id of the build session that produced it.
     */
    public static record StubBuildCachedValue<T>(long buildId, T value) {}
}
