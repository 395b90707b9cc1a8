/*
 * Adds references from the brackets of an array access expression to the `offsetGet` or
 * `offsetSet` method of the accessed value's class. A method counts only when the class that
 * declares it has `\ArrayAccess` among its supers. The provider is registered for every array
 * access expression and creates up to two references, one on `[` and one on `]`. Each reference
 * resolves through `resolveElements`, which picks the method name from the expression's role in an
 * assignment. It then takes the value's fully qualified types, looks the classes up in the PHP
 * index, and keeps the matching methods. For a nested access, the value's types come from the
 * return types of the methods the inner access resolves to.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayOffsetMethodsReferenceContributor extends PsiReferenceContributor {

  private static final String ARRAY_ACCESS_FQN = "\\ArrayAccess";

  public static final String OFFSET_SET_METHOD_NAME = "offsetSet";
  public static final String OFFSET_GET_METHOD_NAME = "offsetGet";

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(ArrayAccessExpression.class), new PhpArrayOffsetMethodsReferenceProvider());
  }

  /**
   * Finds the first direct child of the given token type and returns its range relative to
   * `element`, or null when no such token exists, for example in incomplete code.
   */
  private static @Nullable TextRange computeRange(PsiElement element, IElementType childTokenToProvideTextRange) {
    final ASTNode node = element.getNode();
    final ASTNode child = node.findChildByType(childTokenToProvideTextRange);
    return child != null ? child.getPsi().getTextRangeInParent() : null;
  }

  /**
   * For `$a[1] = 2` the expression is the assignment's variable, so `offsetSet` is chosen. For `$x
   * = $a[1]` it is the assigned value, so `offsetGet` is chosen.
   */
  private static @NotNull String getOffsetMethodName(@NotNull ArrayAccessExpression expression) {
    final boolean assignmentVariable =
      expression.getParent() instanceof AssignmentExpression && ((AssignmentExpression)expression.getParent()).getVariable() == expression;
    return assignmentVariable ? OFFSET_SET_METHOD_NAME : OFFSET_GET_METHOD_NAME;
  }

  /**
   * A value that is not a typed element yields an empty result. The results are collected into a
   * set, so a method reached through several types or classes is listed once.
   */
  public static @NotNull Collection<ResolveResult> resolveElements(@NotNull ArrayAccessExpression expression) {
    final PhpTypedElement value = ObjectUtils.tryCast(expression.getValue_2(), PhpTypedElement.class);
    if (value == null) {
      return Collections.emptyList();
    }
    final PhpIndex index = PhpIndex.getInstance(value.getProject());
    final String offsetMethodName = getOffsetMethodName(expression);
    // Type strings that are not fully qualified names are dropped before the index lookup, because
    // `getAnyByFQN` expects one.
    return getTypes(value).stream()
      .filter(PhpLangUtil::isFqn)
      .flatMap(type -> index.getAnyByFQN(type).stream())
      .map(aClass -> findArrayAccessOffsetMethod(aClass, offsetMethodName))
      .filter(Objects::nonNull)
      .map(PsiElementResolveResult::new)
      .collect(Collectors.toSet());
  }

  public static @Nullable Method findArrayAccessOffsetMethod(PhpClass aClass, String offsetMethodName) {
    final Method offsetMethod = aClass.findMethodByName(offsetMethodName);
    if (offsetMethod != null) {
      // The method may be inherited, so the `\ArrayAccess` check is made on the class that
      // declares it, not on `aClass`.
      final PhpClass methodContainingClass = offsetMethod.getContainingClass();
      if (methodContainingClass != null) {
        if (isImplementsArrayAccess(methodContainingClass)) {
          return offsetMethod;
        }
      }
    }
    return null;
  }

  public static boolean isImplementsArrayAccess(@Nullable PhpClass aClass) {
    if (aClass == null) {
      return false;
    }
    final Ref<Boolean> implementsArrayAccess = new Ref<>(false);
    // walking the supers stops as soon as \ArrayAccess is found
    PhpClassHierarchyUtils.processSupers(aClass, true, true, curClass -> {
      // The flag is overwritten on each visited class. Returning false once it becomes true ends
      // the walk, so the true value stays set.
      implementsArrayAccess.set(PhpLangUtil.equalsClassNames(curClass.getFQN(), ARRAY_ACCESS_FQN));
      return !implementsArrayAccess.get();
    });
    return implementsArrayAccess.get();
  }

  private static Set<String> getTypes(PhpTypedElement value) {
    // For `$a[0][1]` the inner `$a[0]` has its own references to `offsetGet` or `offsetSet`, and
    // the return types of those methods stand in for its type.
    if (value instanceof ArrayAccessExpression) {
      return StreamEx.of(value.getReferences())
        .map(PsiReference::resolve)
        .select(Method.class)
        .flatMap(method -> method.getGlobalType().getTypes().stream())
        .collect(Collectors.toSet());
    }
    return value.getGlobalType().getTypes();
  }

  private final static class PhpArrayOffsetMethodReference extends PsiPolyVariantReferenceBase<ArrayAccessExpression> {

    /**
     * This is the range of a single bracket token inside the expression.
     */
    private final @NotNull TextRange myRange;

    private PhpArrayOffsetMethodReference(@NotNull ArrayAccessExpression psiElement, @NotNull TextRange range) {
      super(psiElement);
      myRange = range;
    }

    @Override
    public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
      // Resolution is recomputed on every call; nothing is cached in this reference.
      return resolveElements(myElement).toArray(ResolveResult.EMPTY_ARRAY);
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      return myRange;
    }
  }

  private static class PhpArrayOffsetMethodsReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // Adding one reference per bracket lets either bracket resolve to the method. A bracket that
      // is missing adds nothing, so the array may hold zero, one or two references.
      final Collection<PsiReference> references = new SmartList<>();
      ContainerUtil.addIfNotNull(references, getArrayOffsetMethodReferenceOnToken(element, PhpTokenTypes.chLBRACKET));
      ContainerUtil.addIfNotNull(references, getArrayOffsetMethodReferenceOnToken(element, PhpTokenTypes.chRBRACKET));
      return references.toArray(PsiReference.EMPTY_ARRAY);
    }

    private static @Nullable PhpArrayOffsetMethodReference getArrayOffsetMethodReferenceOnToken(@NotNull PsiElement element,
                                                                                               IElementType tokenType) {
      final TextRange closeBracketRange = computeRange(element, tokenType);
      // The cast relies on the provider being registered only for the `ArrayAccessExpression`
      // pattern.
      return closeBracketRange != null ? new PhpArrayOffsetMethodReference((ArrayAccessExpression)element, closeBracketRange) : null;
    }
  }
}
