/*
 * Static helpers for walking and querying PHP PSI trees: climbing to ancestors, collecting
 * children and siblings by predicate or element type, testing node types, finding classes and doc
 * comments, and a few checks on PHP expressions. Ancestor walks follow stub parents where a stub
 * is loaded, and `getParentByCondition` is the core that the parent, scope-holder, loop and
 * outer-parent lookups build on. Child lookups come in two forms: condition-based ones look only
 * at composite nodes, while element-type ones scan every AST child, leaf tokens included. The
 * shared `Condition` constants are meant to be passed as the `ignored` filters of the sibling
 * walkers. The class holds no mutable state; the only caching is the per-element scope-holder
 * cache, which is dropped on any PSI change.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * @see com.intellij.psi.util.PsiTreeUtil
 */
public final class PhpPsiUtil {

    /**
     * Matches comments of any kind, PHP doc comments included; useful as an `ignored` filter for
     * `getNextSibling` and `getPrevSibling`.
     */
    public static final Condition<PsiElement> PSI_COMMENT_INSTANCEOF =
            element -> element instanceof PsiComment;

    public static final Condition<PsiElement> PSI_WHITE_SPACE_INSTANCEOF =
            element -> element instanceof PsiWhiteSpace;

    public static final Condition<PsiElement> PSI_ERROR_ELEMENT_INSTANCEOF =
            element -> element instanceof PsiErrorElement;

    /**
     * Private constructor, because the class only carries static helpers and is never
     * instantiated.
     */
    private PhpPsiUtil() {}

    /**
     * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
     */
    @Contract(value = "null, _ -> null", pure = true)
    @Deprecated
    @Nullable
    public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
        // Strict form: the search starts at the parent, so `element` itself is never returned, and
        // no stop condition applies.
        return getParentByCondition(element, true, condition, null);
    }

    /**
     * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
     */
    @Contract(value = "null, _, _ -> null", pure = true)
    @Deprecated
    @Nullable
    public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict, @NotNull Condition<? super PsiElement> condition) {
        return getParentByCondition(element, strict, condition, null);
    }

    /**
     * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
     */
    @Contract(value = "null, _ -> null", pure = true)
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element, @NotNull Class<T> aClass) {
        // Strict by default, so the starting element is never returned even when it already has
        // the requested class.
        return getParentOfClass(element, true, aClass);
    }

    /**
     * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
     */
    @Contract(value = "null, _, _ -> null", pure = true)
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element, boolean strict, @NotNull Class<T> aClass) {
        // When the requested class is an expression type, the climb halts at the enclosing
        // `Statement`, so an expression lookup never leaves its statement. For a non-expression
        // class `stopAt` is null and the walk can reach the file.
        Condition<? super PsiElement> stopAt = PhpExpression.class.isAssignableFrom(aClass) ? Statement.class::isInstance : null;
        // The cast only adapts `Class.isInstance` to a `PsiElement` condition; the predicate
        // itself accepts any object.
        return getParentByCondition(element, strict, (Condition<PsiElement>) aClass::isInstance, stopAt);
    }

    /**
     * @param element  starting element
     * @param condition condition on stub or psi
     * @param stopAt stopping condition, can be null
     * @return first element satisfying {@code condition}, ascending from {@code element} with a stop at {@code stopAt} condition
     */
    @Contract(value = "null, _, _ -> null", pure = true)
    @Nullable
    public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition, @Nullable Condition<? super PsiElement> stopAt) {
        // Strict by default, so the starting element itself is skipped and checks begin at its
        // parent.
        return getParentByCondition(element, true, condition, stopAt);
    }

    /**
     * @param element  starting element
     * @param strict   if parameter {@code strict} is true, then {@code element} will not be returned even if it satisfy the {@code condition}
     * @param condition   condition on stub or psi
     * @param stopAt stopping condition, can be null
     * @return first element satisfying {@code condition}, ascending from {@code element} with a stop at {@code stopAt} condition
     */
    @SuppressWarnings("unchecked")
    @Contract(value = "null, _, _, _ -> null", pure = true)
    @Nullable
    public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict, @NotNull Condition<? super PsiElement> condition, @Nullable Condition<? super PsiElement> stopAt) {
        // `getStubOrPsiParent` climbs through the stub tree when one is loaded, so the walk need
        // not build the AST. In non-strict mode `element` itself is the first candidate.
        PsiElement curElement = strict ? PsiTreeUtil.getStubOrPsiParent(element) : element;
        while (curElement != null) {
            // The stop condition is tested before `condition`, so an ancestor that matches both is
            // not returned and the result is null.
            if (stopAt != null && stopAt.value(curElement)) {
                break;
            }

            if (condition.value(curElement)) {
                return (T) curElement;
            }

            // The file is the last candidate: it is tested against `condition` first, and the walk
            // never goes above it into directories.
            if (curElement instanceof PsiFile) {
                break;
            }
            curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
        }

        return null;
    }

    /**
     * @param stopAt stopping condition
     * @return all children matching conditions and before stopping at stopping element
     */
    @NotNull
    @Contract(pure = true)
    public static <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition, @NotNull Condition<? super PsiElement> stopAt) {
        if (element == null) {
            return Collections.emptyList();
        }
        // The list is allocated only on the first match, so the common no-match case returns the
        // shared empty list without allocating.
        List<T> result = null;
        PsiElement child = element.getFirstChild();
        while (child != null) {
            // Only composite nodes can match, so leaf tokens such as keywords or operators are
            // never collected, whatever `condition` says.
            if (child.getNode() instanceof CompositeElement && condition.value(child)) {
                if (result == null) {
                    result = new SmartList<>();
                }
                result.add((T) child);
            } else if (stopAt.value(child)) {
                break;
            }
            child = child.getNextSibling();
        }
        return result != null ? result : Collections.emptyList();
    }

    /**
     * @see #getChildren(PsiElement, Condition, Condition)
     */
    @NotNull
    @Contract(pure = true)
    public static <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
        // A stop condition that is always false makes this scan every direct child.
        return getChildren(element, condition, psiElement -> false);
    }

    /**
     * Collects children of the given element which elementType belongs to the passed tokenSet.
     */
    @NotNull
    @Contract(pure = true)
    public static List<PsiElement> getChildrenOfType(@Nullable PsiElement element, @NotNull TokenSet set) {
        if (element == null) {
            return Collections.emptyList();
        }
        List<PsiElement> res = new ArrayList<>();
        ASTNode elementNode = element.getNode();
        if (elementNode == null) {
            return Collections.emptyList();
        }
        // Unlike `getChildren`, this walks the raw AST, so leaf tokens are collected as well
        // whenever their type is in `set`.
        for (ASTNode child = elementNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (set.contains(child.getElementType())) {
                PsiElement psi = child.getPsi();
                if (psi != null) {
                    res.add(psi);
                }
            }
        }
        return res;
    }

    /**
     * Collects children of the given element which elementType is equal the passed type.
     */
    @NotNull
    @Contract(pure = true)
    public static List<PsiElement> getChildrenOfType(@Nullable PsiElement element, @NotNull IElementType type) {
        if (element == null) {
            return Collections.emptyList();
        }
        List<PsiElement> res = new ArrayList<>();
        ASTNode elementNode = element.getNode();
        if (elementNode == null) {
            return Collections.emptyList();
        }
        // Type identity is compared with `==`, since element types are singletons. Leaf children
        // are matched too.
        for (ASTNode child = elementNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == type) {
                PsiElement psi = child.getPsi();
                if (psi != null) {
                    res.add(psi);
                }
            }
        }
        return res;
    }

    /**
     *
     * @param element based element
     * @param condition  condition on stub or psi
     * @return first element matching condition
     */
    @Contract(value = "null, _ -> null", pure = true)
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T getChildByCondition(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
        if (element == null) {
            return null;
        }
        PsiElement child = element.getFirstChild();
        while (child != null) {
            // Only composite nodes are tested, as in `getChildren`, so a leaf token can never be
            // the result.
            if (child.getNode() instanceof CompositeElement && condition.value(child)) {
                return (T) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    @Contract(pure = true)
    @Nullable
    public static PsiElement getChildOfType(@Nullable PsiElement element, @NotNull IElementType type) {
        if (element == null) {
            return null;
        }
        ASTNode elementNode = element.getNode();
        if (elementNode != null) {
            ASTNode childNode = elementNode.findChildByType(type);
            if (childNode != null) {
                return childNode.getPsi();
            }
        }
        return null;
    }

    @Contract(pure = true)
    @Nullable
    public static PsiElement getChildOfType(@Nullable PsiElement element, @NotNull TokenSet typesSet) {
        if (element == null) {
            return null;
        }
        ASTNode elementNode = element.getNode();
        if (elementNode != null) {
            ASTNode childNode = elementNode.findChildByType(typesSet);
            if (childNode != null) {
                return childNode.getPsi();
            }
        }
        return null;
    }

    @Contract(pure = true)
    @Nullable
    public static PsiElement getChildOfType(@NotNull PsiElement element, @NotNull IElementType type, @NotNull PsiElement anchor) {
        ASTNode elementNode = element.getNode();
        ASTNode anchorNode = anchor.getNode();
        if (anchorNode == null) {
            return null;
        }
        // The search starts at the node after the anchor, so the anchor itself never matches. If
        // the anchor is the last child, nothing follows and the result is null.
        anchorNode = anchorNode.getTreeNext();
        if (elementNode != null && anchorNode != null) {
            ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), anchorNode);
            if (childNode != null) {
                return childNode.getPsi();
            }
        }
        return null;
    }

    /**
     * Collects the PHP PSI siblings lying strictly between {@code beginRange} and {@code endRange}.
     */
    @Contract(pure = true)
    public static PhpPsiElement @NotNull [] getPhpPsiElementsInRange(@NotNull PsiElement beginRange, @NotNull PsiElement endRange) {
        List<PhpPsiElement> elements = new ArrayList<>();
        // An empty range gives an empty result. If `endRange` is not a later sibling of
        // `beginRange`, the loop below runs to the end of the sibling list.
        if (beginRange == endRange) {
            return PhpPsiElement.EMPTY_ARRAY;
        }
        PsiElement curChild = beginRange.getNextSibling();
        while (curChild != null && curChild != endRange) {
            // Only PHP PSI siblings are kept; whitespace, comments and other non-PHP nodes in
            // between are skipped.
            if (curChild instanceof PhpPsiElement) {
                elements.add((PhpPsiElement) curChild);
            }
            curChild = curChild.getNextSibling();
        }
        return elements.isEmpty() ? PhpPsiElement.EMPTY_ARRAY : elements.toArray(PhpPsiElement.EMPTY_ARRAY);
    }

    @Contract(pure = true)
    @Nullable
    public static PhpScopeHolder getScopeHolder(@Nullable PsiElement variable) {
        if (variable == null) {
            return null;
        }
        //noinspection UnnecessaryLocalVariable
        PhpScopeHolder phpScopeHolder = CachedValuesManager.getCachedValue(variable, () -> CachedValueProvider.Result.create(
            doGetScopeHolder(variable), PsiModificationTracker.MODIFICATION_COUNT));
        return phpScopeHolder;
    }

    @Nullable
    private static PhpScopeHolder doGetScopeHolder(@NotNull PsiElement variable) {
        // use statements of anonymous function do not belong to its scope holder
        PsiElement parent = variable.getParent();
        // A variable inside a closure's `use (...)` list takes its value from the enclosing scope.
        // The search therefore starts above the closure's parent instead of at the closure.
        if (parent instanceof PhpUseList) {
            PsiElement parentParent = parent.getParent();
            if (parentParent instanceof Function) {
                PsiElement parentParentParent = parentParent.getParent();
                if (parentParentParent != null) {
                    PhpScopeHolder parentOfType = (PhpScopeHolder) getParentByCondition(parentParentParent, PhpScopeHolder.INSTANCE_OF);
                    // A `PhpDocMethod` is never reported as a scope holder; it is mapped to null.
                    return parentOfType instanceof PhpDocMethod ? null : parentOfType;
                }
            }
        }
        // The strict climb skips `variable` itself, so a scope holder passed in directly yields
        // its own enclosing holder.
        PhpScopeHolder parentOfType = (PhpScopeHolder) getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF);
        return parentOfType instanceof PhpDocMethod ? null : parentOfType;
    }

    @Contract(pure = true)
    @NotNull
    public static Collection<Variable> getUsedVariables(@NotNull Function function) {
        // Looks only at composite direct children of `function` for the `use` list, and then at
        // the `Variable` nodes directly inside it.
        PhpUseList useList = getChildByCondition(function, PhpUseList.INSTANCEOF);
        if (useList != null) {
            List<Variable> children = getChildren(useList, Variable.INSTANCEOF);
            if (!children.isEmpty()) {
                return children;
            }
        }
        // Functions without a `use` clause, or with an empty one, get a shared empty set; the
        // non-empty case instead returns the list built by `getChildren`.
        return Collections.emptySet();
    }

    @Contract(pure = true)
    public static @Nullable Statement getLoopStatement(@NotNull PhpPsiElement element, int argument) {
        // `argument` is the nesting depth counted outward, as in `break 2;`; values below 1, such
        // as 0 or negatives, count as 1.
        if (argument < 1) {
            argument = 1;
        }
        // The climb stops at the nearest scope holder, so a loop outside the current function or
        // closure is never returned. The walk is strict, so a loop passed in as `element` is not
        // counted itself.
        Statement loopStatement = getParentByCondition(element, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
        // Each pass climbs one more loop level. For `argument` 3: the first loop is found,
        // `--argument` gives 2 and the code climbs again, then 1 and it climbs again, then 0 and
        // the loop ends with the third enclosing loop. If fewer loops exist, the result is null.
        while (loopStatement != null && --argument > 0) {
            loopStatement = getParentByCondition(loopStatement, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
        }
        return loopStatement;
    }

    /**
     * @param strict if parameter {@code strict} is false, then the search starts at {@code element} itself
     * @return the prev sibling of the given element, excluding whitespaces
     */
    @Contract(value = "null, _ -> null", pure = true)
    @Nullable
    public static PsiElement getPrevSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
        if (element == null) {
            return null;
        }
        element = strict ? element.getPrevSibling() : element;
        // Only `PsiWhiteSpace` is skipped; comments are returned like any other sibling.
        while (element instanceof PsiWhiteSpace) {
            element = element.getPrevSibling();
        }
        return element;
    }

    /**
     * @param strict if parameter {@code strict} is false, then the search starts at {@code element} itself
     * @return the next sibling of the given element, excluding whitespaces
     */
    @Contract(value = "null, _ -> null", pure = true)
    @Nullable
    public static PsiElement getNextSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
        if (element == null) {
            return null;
        }
        element = strict ? element.getNextSibling() : element;
        // With `strict` false and `element` not whitespace, `element` itself is returned
        // unchanged.
        while (element instanceof PsiWhiteSpace) {
            element = element.getNextSibling();
        }
        return element;
    }

    /**
     * @return the next sibling of the given element that matches none of {@code ignored}
     */
    @SafeVarargs
    @Contract(pure = true)
    @Nullable
    public static PsiElement getNextSibling(@NotNull PsiElement element, Condition<PsiElement> @NotNull ... ignored) {
        // Always starts at the next sibling, so `element` is never returned. With no conditions
        // given, nothing is skipped and the immediate next sibling is the result.
        PsiElement sibling = element.getNextSibling();
        while (sibling != null && appliesAtLeastOne(sibling, ignored)) {
            sibling = sibling.getNextSibling();
        }
        return sibling;
    }

    /**
     * @return the prev sibling of the given element that matches none of {@code ignored}
     */
    @SafeVarargs
    @Contract(pure = true)
    @Nullable
    public static PsiElement getPrevSibling(@Nullable PsiElement element, Condition<PsiElement> @NotNull ... ignored) {
        if (element == null) {
            return null;
        }
        // Mirrors `getNextSibling` in the backward direction, with the extra rule that a null
        // start gives null.
        PsiElement sibling = element.getPrevSibling();
        while (sibling != null && appliesAtLeastOne(sibling, ignored)) {
            sibling = sibling.getPrevSibling();
        }
        return sibling;
    }

    /**
     * Returns true as soon as one condition accepts `child`; with an empty array it is always
     * false.
     */
    @Contract(pure = true)
    public static boolean appliesAtLeastOne(@NotNull PsiElement child, Condition<PsiElement> @NotNull ... conditions) {
        for (Condition<PsiElement> condition : conditions) {
            if (condition.value(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return next sibling of the given element with condition satisfied
     */
    @Contract(pure = true)
    @Nullable
    public static <T extends PsiElement> T getNextSiblingByCondition(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
        if (element == null) {
            return null;
        }
        // Unlike the AST-based finders, this walks PSI siblings and tests leaves as well as
        // composites.
        PsiElement nextSibling = element.getNextSibling();
        while (nextSibling != null) {
            if (condition.value(nextSibling)) {
                return (T)nextSibling;
            }
            nextSibling = nextSibling.getNextSibling();
        }

        return null;
    }

    /**
     * @return prev sibling of the given element with condition satisfied
     */
    @Contract(pure = true)
    @Nullable
    public static <T extends PsiElement> T getPrevSiblingByCondition(@NotNull PsiElement element, @NotNull Condition<? super PsiElement> condition) {
        // Walks backwards from the previous sibling; `element` itself is never tested.
        PsiElement prevSibling = element.getPrevSibling();
        while (prevSibling != null) {
            if (condition.value(prevSibling)) {
                return (T)prevSibling;
            }
            prevSibling = prevSibling.getPrevSibling();
        }

        return null;
    }

    /**
     * @return the first following sibling node whose element type is one of {@code types}
     */
    @Contract(pure = true)
    @Nullable
    public static PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, IElementType @NotNull ... types) {
        ASTNode elementNode = element.getNode();
        if (elementNode == null) {
            return null;
        }
        // Works on AST nodes, so the matching sibling can be a leaf token. The scan stops at the
        // first node whose type is any of `types`.
        ASTNode curNext = elementNode.getTreeNext();
        while (curNext != null) {

            IElementType curType = curNext.getElementType();
            for (IElementType type : types) {
                if (curType.equals(type)) {
                    return curNext.getPsi();
                }
            }
            curNext = curNext.getTreeNext();
        }
        return null;
    }

    /**
     * @return the first preceding sibling node whose element type is one of {@code types}
     */
    @Contract(pure = true)
    @Nullable
    public static PsiElement findPrevSiblingOfAnyType(@Nullable PsiElement element, IElementType ... types) {
        // A null element, or one without an AST node, gives null instead of failing.
        ASTNode elementNode = element != null ? element.getNode() : null;
        if (elementNode == null) {
            return null;
        }
        // Backward counterpart of `findNextSiblingOfAnyType`; the first match found walking left
        // is the nearest one.
        ASTNode curPrev = elementNode.getTreePrev();
        while (curPrev != null) {

            IElementType curType = curPrev.getElementType();
            for (IElementType type : types) {
                if (curType.equals(type)) {
                    return curPrev.getPsi();
                }
            }
            curPrev = curPrev.getTreePrev();
        }
        return null;
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable PsiElement element, IElementType @NotNull ... aType) {
        IElementType elementType = PsiUtilCore.getElementType(element);
        // A null element has no type, so the result is false and `ArrayUtil.contains` is never
        // reached.
        return elementType != null && ArrayUtil.contains(elementType, aType);
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable ASTNode node, IElementType @NotNull ... aType) {
        IElementType elementType = PsiUtilCore.getElementType(node);
        return elementType != null && ArrayUtil.contains(elementType, aType);
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable PsiElement element, @NotNull IElementType type) {
        // Element types are compared by identity; a null element has a null type and so never
        // equals `type`.
        return PsiUtilCore.getElementType(element) == type;
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable ASTNode node, @NotNull IElementType type) {
        return PsiUtilCore.getElementType(node) == type;
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable PsiElement element, @NotNull TokenSet types) {
        // The null element type of a null element is passed straight to `TokenSet.contains`, and
        // the contract declares the result false in that case.
        return types.contains(PsiUtilCore.getElementType(element));
    }

    @Contract(value = "null, _ -> false", pure = true)
    public static boolean isOfType(@Nullable ASTNode node, @NotNull TokenSet types) {
        return types.contains(PsiUtilCore.getElementType(node));
    }

    /**
     * Goes up into syntax tree until reaches an outer element of the given <code>parentType</code>.
     */
    @Contract(pure = true)
    @NotNull
    public static <T extends PsiElement> T getOuterParentOfType(@NotNull T element, @NotNull Class<T> parentType) {
        // Returns the outermost element in a chain of nested `parentType` ancestors. The walk is
        // non-strict and stops at the first element whose parent is not a `parentType`. For `x`
        // inside `T1` inside `T2` inside a non-`T` parent, with `x` and both `T`s of class `T`, it
        // checks `x` (parent `T1`, continue), then `T1` (parent `T2`, continue), then `T2` (parent
        // not `T`) and returns `T2`. Each element passed over had a `parentType` parent, so the
        // result is either `element` or an instance of `parentType`.
        return getParentByCondition(element, false, e -> !parentType.isInstance(e.getParent()));
    }

    /**
     * Checks whether the given element has usages in current project.
     */
    @Contract(pure = true)
    public static boolean hasReferences(@NotNull Project project, @NotNull PsiElement psiElement) {
        // The search covers project content only, so usages found only in libraries do not count.
        GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
        ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
        // `FindFirstProcessor` halts the search at the first reference, so the check costs no more
        // than finding one usage.
        CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindFirstProcessor<>();
        ReferencesSearch.search(searchParameters).forEach(finder);
        return finder.isFound();
    }

    /**
     * Checks whether the given element has usages in given scope.
     */
    @Contract(pure = true)
    public static boolean hasReferencesInSearchScope(@NotNull SearchScope scope, @NotNull PsiElement psiElement, @NotNull CommonProcessors.FindProcessor<? super PsiReference> finder) {
        // Here `ignoreAccessScope` is true, unlike in `hasReferences`. The caller's finder decides
        // which references count and keeps its found state after the call.
        ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, true);
        ReferencesSearch.search(searchParameters).forEach(finder);
        return finder.isFound();
    }

    /**
     * Finds psi element that belongs to given class within passed offset range.
     *
     * @param strictEnd  is true if resulting psi element must end at the endOffset
     */
    @Contract(pure = true)
    @Nullable
    public static <T extends PsiElement> T findElementOfClassAtRange(@NotNull PsiFile file, int startOffset, int endOffset, @NotNull Class<T> clazz, boolean first, boolean strictEnd) {
        T result = null;

        FileViewProvider viewProvider = file.getViewProvider();
        // A file can hold several languages, such as PHP mixed with HTML, so each language tree is
        // searched and the best match across all of them is kept.
        for (Language lang : viewProvider.getLanguages()) {
            PsiElement elementAt = viewProvider.findElementAt(startOffset, lang);
            // Starts at the leaf at `startOffset` and climbs non-strictly to the nearest `clazz`
            // instance. For expression classes the climb also stops at the enclosing statement.
            T parent = getParentOfClass(elementAt, false, clazz), optimal = parent;
            // Keeps widening to larger `clazz` ancestors while they still start at `startOffset`
            // and end no later than `endOffset`. `optimal` holds the last one that fit.
            while (parent != null && parent.getTextRange().getStartOffset() == startOffset && parent.getTextRange().getEndOffset() <= endOffset) {
                optimal = parent;
                // With `strictEnd` false, a `first` search stops at the smallest fitting element
                // and a non-first search keeps climbing to the largest. With `strictEnd` true it
                // climbs until an element ends exactly at `endOffset`, if `first` is set. Example:
                // for start 10 and end 20 with nested `clazz` ranges [10,15), [10,20) and [10,30),
                // `first` false and `strictEnd` false yields [10,20), while `first` true yields
                // [10,15).
                if (strictEnd ? !(parent.getTextRange().getEndOffset() == endOffset && first) : !first) {
                    parent = getParentOfClass(parent, clazz);
                } else {
                    break;
                }
            }

            // The first candidate is assigned before any range check, so bounds and `strictEnd`
            // are checked again here before it is accepted.
            if (optimal != null && (!strictEnd || optimal.getTextRange().getEndOffset() == endOffset)) {
                int elementStartOffset = optimal.getTextRange().getStartOffset();
                int elementEndOffset = optimal.getTextRange().getEndOffset();
                // Across languages the candidate reaching furthest toward `endOffset` wins. On
                // equal ends the earlier language's result is kept.
                if (elementStartOffset == startOffset && elementEndOffset <= endOffset && (result == null || result.getTextRange().getEndOffset() < elementEndOffset)) {
                    result = optimal;
                }
            }
        }
        return result;
    }

    @Contract(pure = true)
    @Nullable
    public static PhpClass findClass(@NotNull PhpFile file, @NotNull Condition<? super PhpClass> condition) {
        // The classes come from a hash set, so when several match, which one is returned is not
        // defined by file order.
        return ContainerUtil.getFirstItem(findClasses(file, condition));
    }

    @Contract(pure = true)
    @NotNull
    public static Collection<PhpClass> findClasses(@NotNull PhpFile file, @NotNull Condition<? super PhpClass> condition) {
        //noinspection unchecked
        return ((PsiFileImpl) file).withGreenStubOrAst(
            fileStub -> {
                Set<PhpClass> classes = new HashSet<>();
                // In the stub branch, only classes at file level or directly inside a namespace
                // stub are collected. Classes nested deeper, such as inside functions, are not
                // reached.
                for (StubElement fileChildStub : fileStub.getChildrenStubs()) {
                    if (fileChildStub instanceof PhpClassStub) {
                        PhpClass phpClass = ((PhpClassStub) fileChildStub).getPsi();
                        if (condition.value(phpClass)) {
                            classes.add(phpClass);
                        }
                    } else if (fileChildStub instanceof PhpNamespaceStub) {
                        for (StubElement namespaceChildStub : ((PhpNamespaceStub) fileChildStub).getChildrenStubs()) {
                            if (namespaceChildStub instanceof PhpClassStub) {
                                PhpClass phpClass = ((PhpClassStub) namespaceChildStub).getPsi();
                                if (condition.value(phpClass)) {
                                    classes.add(phpClass);
                                }
                            }
                        }
                    }
                }
                return !classes.isEmpty() ? classes : Collections.emptySet();
            },
            ast -> {
                Set<PhpClass> classes = new HashSet<>();
                // The AST branch relies on the file's top-level definitions map and keeps only the
                // entries that are classes.
                for (PhpNamedElement element : file.getTopLevelDefs().values()) {
                    if (element instanceof PhpClass && condition.value((PhpClass) element)) {
                        classes.add((PhpClass) element);
                    }
                }
                return !classes.isEmpty() ? classes : Collections.emptySet();
            });
    }

    @Contract(pure = true)
    @NotNull
    public static Collection<PhpClass> findAllClasses(@NotNull PhpFile file) {
        // Every class that `findClasses` reaches is accepted, so this lists them without
        // filtering.
        return findClasses(file, Conditions.alwaysTrue());
    }

    @Contract(pure = true)
    @NotNull
    public static Collection<PhpClass> findAllClasses(@NotNull PsiFile file) {
        // Non-PHP files give an empty list instead of an error.
        return file instanceof PhpFile ? findAllClasses((PhpFile) file) : Collections.emptyList();
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public static PhpReference getClassReferenceAt(@Nullable PsiElement element) {
        // Narrows the base reference to `PhpReference`, giving null when the match is of another
        // `PhpReferenceBase` kind.
        return ObjectUtils.tryCast(getClassBaseReferenceAt(element), PhpReference.class);
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public static PhpReferenceBase getClassBaseReferenceAt(@Nullable PsiElement element) {
        if (element == null) {
            return null;
        }
        // Non-strict: `element` itself counts when it is a `PhpReferenceBase`.
        PhpReferenceBase classReference = getParentOfClass(element, false, PhpReferenceBase.class);
        // A reference is kept only if it has a `PhpNamespaceReference` among its descendants (the
        // check excludes the reference itself). Otherwise the result is null even when a reference
        // was found.
        return classReference != null && PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class, true) != null
            ? classReference
            : null;
    }

    /**
     * Returns the doc comment attached to the given element.
     */
    @Contract(pure = true)
    public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element) {
        // The element itself is the doc holder, so the comment is looked up right beside it.
        return getDocCommentFor(element, e -> e);
    }

    /**
     * @param docHolderExtractor
     *            an extractor function which is used to retrieve the element which could possibly have the doc comment attached
     *            from the given element, e.g. {@code e -> e}
     */
    @Contract(pure = true)
    public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element, @NotNull NullableFunction<? super PhpPsiElement, ? extends PhpPsiElement> docHolderExtractor) {
        // A file is never treated as having a doc comment of its own.
        if (element instanceof PsiFile) {
            return null;
        }
        if (element instanceof StubBasedPsiElementBase) {
            // With a green stub present, the answer comes from the stub tree alone, without
            // parsing; `docHolderExtractor` is used only on the AST path below.
            StubElement elementStub = ((StubBasedPsiElementBase<?>) element).getGreenStub();
            if (elementStub != null) {
                // the named stub records whether a doc comment is present
                if (elementStub instanceof PhpNamedStubBase && !((PhpNamedStubBase) elementStub).hasDocComment()) {
                    return null;
                }
                StubElement parent = elementStub.getParentStub();
                if (parent != null) {
                    List<StubElement> parentChildren = parent.getChildrenStubs();
                    // `indexOf` gives -1 when the stub is missing and 0 when it is the first
                    // child; the `index > 0` check rules out both before looking at the previous
                    // stub.
                    int index = parentChildren.indexOf(elementStub);
                    PhpDocComment firstEnclosingComment = index > 0 ? ObjectUtils.tryCast(parentChildren.get(index - 1).getPsi(), PhpDocComment.class) : null;
                    if (firstEnclosingComment != null) {
                        return firstEnclosingComment;
                    }
                }
                List<StubElement> elementChildren = elementStub.getChildrenStubs();
                // When attributes come first, the doc comment is stored as a child of the element
                // itself, after the attribute list, not as a preceding sibling. So the element's
                // own child stubs are searched only in that case.
                if (ContainerUtil.exists(elementChildren, PhpAttributeStub.class::isInstance)) {
                    StubElement docCommentStub = ContainerUtil.find(elementChildren, PhpDocCommentStub.class::isInstance);
                    return docCommentStub != null ? ObjectUtils.tryCast(docCommentStub.getPsi(), PhpDocComment.class) : null;
                }
                return null;
            }
        }

        // The extractor may return null; both the sibling search and the `instanceof` check below
        // treat null as "no comment".
        PhpPsiElement docHolder = docHolderExtractor.fun(element);
        PhpDocComment prevComment = getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(docHolder);
        if (prevComment != null) {
            return prevComment;
        }
        if (docHolder instanceof PhpAttributesOwner && !((PhpAttributesOwner) docHolder).getAttributes().isEmpty()) {
            // Starts after the holder's first child and skips whitespace and attribute lists; the
            // first other node counts only if it is a doc comment.
            return ObjectUtils.tryCast(getNextSibling(docHolder.getFirstChild(), e -> e instanceof PsiWhiteSpace || e instanceof PhpAttributesList), PhpDocComment.class);
        }
        return null;
    }

    private static @Nullable PhpDocComment getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(@Nullable PsiElement searchFrom) {
        if (searchFrom == null) {
            return null;
        }
        // Searches backward from the previous sibling for the nearest PHP PSI element, so
        // `searchFrom` itself is never the result.
        PhpPsiElement prevPsiSibling = PhpPsiElementImpl.findPrevPhpPsiElement(searchFrom.getPrevSibling());
        // Attribute lists and doc comments that hold only a no-inspection tag are stepped over, so
        // the real doc comment above them is still found.
        while (prevPsiSibling instanceof PhpAttributesList
                || (prevPsiSibling instanceof PhpDocComment && PhpDocUtil.hasOnlyNoInspectionTag((PhpDocComment)prevPsiSibling))) {
            prevPsiSibling = prevPsiSibling.getPrevPsiSibling();
        }
        return ObjectUtils.tryCast(prevPsiSibling, PhpDocComment.class);
    }

    @NotNull
    public static String getLiteralText(@NotNull PsiElement element) {
        // strip all underscores for numeric literals as they are just separators
        return isOfType(element, PhpElementTypes.NUMBER) || (element instanceof UnaryExpression && isOfType(((UnaryExpression)element).getValue(), PhpElementTypes.NUMBER))
                ? element.getText().replaceAll("_+", "")
                : element.getText();
    }

    public static @Nullable PsiElement unparenthesize(@Nullable PsiElement element) {
        // Only a direct `ParenthesizedExpression` is unwrapped, through `extract()`; any other
        // element, or null, is returned unchanged.
        return element instanceof ParenthesizedExpression ? ((ParenthesizedExpression)element).extract() : element;
    }

    public static @Nullable <T extends PsiElement> T getNthChildOfClass(@Nullable PsiElement element, int index, Class<? extends T> aClass) {
        // A negative index can never match, so it returns null before walking the children.
        if (index < 0) {
            return null;
        }
        if (element == null) {
            return null;
        }
        int counter = 0;
        PsiElement cur = element.getFirstChild();
        while (cur != null) {
            if (aClass.isInstance(cur)) {
                // The counter rises only on matching children, so `index` is zero-based among
                // `aClass` children. With index 1, the second matching child is returned; leaf
                // children count too when they match.
                if (counter++ == index) {
                    return aClass.cast(cur);
                }
            }
            cur = cur.getNextSibling();
        }
        return null;
    }

    public static boolean classConstantReferenceViaVariable(@Nullable FieldReference fieldReference) {
        ASTNode nameNode = fieldReference != null ? fieldReference.getNameNode() : null;
        // True for a static field reference whose name does not start with `$`, such as `A::NAME`
        // but not `A::$name`. A non-null name node implies a non-null `fieldReference`.
        return nameNode != null && fieldReference.isStatic() && !StringUtil.startsWithChar(nameNode.getText(), '$');
    }

    public static boolean isArgumentUnpacking(@Nullable PsiElement argument) {
        // Checks only the immediately preceding sibling for the `...` token, with no whitespace
        // skipping; an argument with no previous sibling gives false.
        return argument != null && isOfType(argument.getPrevSibling(), PhpTokenTypes.opVARIADIC);
    }

    /**
     * Walks the children from the last one to find the last match. See {@link ASTNode#findChildByType(IElementType)}
     * for reference.
     */
    public static @Nullable ASTNode getLastChildByType(@NotNull ASTNode astNode, IElementType type) {
        // Scans from the last child backward, so the first hit is the last child of `type`. Types
        // are compared by identity.
        ASTNode element = astNode.getLastChildNode();
        while (element != null) {
            if (element.getElementType() == type) {
                return element;
            }
            element = element.getTreePrev();
        }
        return null;
    }

    /**
     * See {@link PsiTreeUtil#findChildrenOfType(PsiElement, Class)}
     * for reference.
     */
    @NotNull
    public static <T extends PsiElement> @Unmodifiable Collection<T> findChildrenNonStrict(PsiElement element, Class<? extends T> aClass) {
        Collection<T> children = PsiTreeUtil.findChildrenOfType(element, aClass);
        // Unlike `PsiTreeUtil.findChildrenOfType`, `element` itself is included when it has the
        // class; the result is then a union of both collections.
        Collection<T> res = aClass.isInstance(element) ? ContainerUtil.union(Collections.singleton(aClass.cast(element)), children) : children;
        //noinspection ConstantConditions
        return res;
    }

    public static boolean areElementsEquivalent(@Nullable PsiElement first, @Nullable PsiElement second) {
        // A null on either side gives false, even when both are null.
        if (first == null || second == null) {
            return false;
        }
        // Delegates to `PsiEquivalenceUtil` with a callback that accepts every pair it is given,
        // so two elements are judged only by what that utility compares by itself.
        return PsiEquivalenceUtil.areEquivalent(first, second, (e1, e2) -> true, null, null, false);
    }

    public static @Nullable <T extends PsiElement> T getOnlyPsiChild(@Nullable Statement statement, Class<T> childClass) {
        // A null statement gives a null child, and `isInstance(null)` is false, so the method
        // returns null without further checks.
        PhpPsiElement onlyChild = statement != null ? statement.getFirstPsiChild() : null;
        if (childClass.isInstance(onlyChild)) {
            PsiElement trailingSemicolon = getNextSiblingIgnoreWhitespace(onlyChild, true);
            // The child counts as the only one when, after whitespace, the next sibling is a
            // semicolon that is also the statement's last child. For `$a = 1;` the assignment is
            // returned, but any further sibling before or after the semicolon gives null.
            if (isOfType(trailingSemicolon, PhpTokenTypes.opSEMICOLON) && trailingSemicolon == statement.getLastChild()) {
                return childClass.cast(onlyChild);
            }
        }
        return null;
    }

    @Contract(value = "null, _ -> null", pure = true)
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T getChildOfClass(@Nullable PsiElement element, @NotNull Class<T> aClass) {
        // Goes through `getChildByCondition`, so only composite children are tested and leaf
        // tokens of `aClass` are never returned.
        return getChildByCondition(element, aClass::isInstance);
    }
}
