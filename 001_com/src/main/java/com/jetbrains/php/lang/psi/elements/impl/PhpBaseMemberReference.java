/*
 * Shared base for member references that resolves members through the type of the class-reference
 * expression. resolveGlobalDescriptors first collects members along the class hierarchy, then
 * optionally searches subclasses, and wraps each candidate in a PhpMemberResolveResult flagged
 * with whether it came only from subclasses. multiResolve feeds that method the class-reference
 * type provider, and isReferenceTo checks an element against the valid results. Subclasses supply
 * member lookup and may widen the subclass-search rule.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpMemberResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseMemberReference extends PhpReferenceImpl implements PhpExpression {

  protected PhpBaseMemberReference(ASTNode node) {
    super(node);
  }

  public boolean isStatic() {
    // A reference counts as static exactly when it has a scope-resolution token child.
    return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
  }

  public @Nullable PhpExpression getClassReference() {
    PhpPsiElement classRef = getFirstPsiChild();
    // When the first child is a PhpDefine, its own first PSI child is used as the class reference.
    if (classRef instanceof PhpDefine) {
      classRef = classRef.getFirstPsiChild();
    }

    return classRef instanceof PhpExpression ? (PhpExpression) classRef : null;
  }

  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(Function<PhpExpression, PhpType> getType) {
    // The subclass flag is dropped here; only the elements are returned.
    return ContainerUtil.map(resolveGlobalDescriptors(getType), PhpMemberResolveResult::getElement);
  }

  protected @NotNull Collection<PhpMemberResolveResult> resolveGlobalDescriptors(Function<PhpExpression, PhpType> getType) {
    // The all set holds every candidate. The fromSubClasses set holds only candidates first added
    // by the subclass search, so a member found in both places counts as a hierarchy result.
    Set<PhpNamedElement> all = new HashSet<>();
    Set<PhpNamedElement> fromSubClasses = new HashSet<>();
    PhpExpression phpExpression = getClassReference();
    if (phpExpression != null) {
      Function<PhpExpression, PhpType> fullGetType = getFullClassReferenceTypeProvider(getType, phpExpression);
      // An overly deep reference chain yields no results instead of resolving.
      if (MemberReferenceImpl.chainIsTooDeep(phpExpression)) {
        return Collections.emptySet();
      }

      Project project = getProject();

      all.addAll(MemberReferenceImpl.resolveInHierarchy(this, fullGetType));

      // Constant references never trigger a subclass search. By default the search runs only when
      // the hierarchy lookup found nothing.
      if (!(getClassReference() instanceof ConstantReference) && resolveInSubclasses(all)) {
        boolean resultIsEmpty = all.isEmpty();
        // If we didn't find a class with members by classReference's type try to find subclasses
        // that have members and match signature by classReference's type
        Collection<@NlsSafe String> subClasses = resultIsEmpty ?
                                                 fullGetType.apply(phpExpression).getTypes() :
                                                 // If we found methods, use their containing classes to find methods in subclasses
                                                 StreamEx.of(all)
                                                   .select(Method.class)
                                                   .map(PhpClassMember::getContainingClass)
                                                   .nonNull()
                                                   .map(PhpNamedElement::getFQN)
                                                   .toSet();


        // For example, if the hierarchy yields method m of \A, the subclass search from \A may add
        // \B's m. That candidate is new to the all set, so it is flagged; duplicates are never
        // flagged.
        for (String subClass : subClasses) {
          MemberReferenceImpl.lookInSubclasses(project, this, subClass)
            .forEach(candidate -> {
              if (all.add(candidate)) {
                fromSubClasses.add(candidate);
              }
            });
        }
      }
    }
    // Every candidate passes through extendedResolve2, and its flag is decided by membership in
    // fromSubClasses.
    return ContainerUtil.map(extendedResolve2(this, all), candidate -> new PhpMemberResolveResult(candidate, fromSubClasses.contains(candidate)));
  }

  @Override
  protected ResolveResult[] multiResolve(PhpReference element, boolean b) {
    // Non-member references fall back to the inherited resolution.
    if (element instanceof PhpBaseMemberReference) {
      return ((PhpBaseMemberReference)element).resolveGlobalDescriptors(MemberReferenceImpl.CLASS_REFERENCE_TYPE_PROVIDER)
        .toArray(EMPTY_RESOLVE_RESULTS);
    }
    return super.multiResolve(element, b);
  }

  private Function<PhpExpression, PhpType> getFullClassReferenceTypeProvider(Function<PhpExpression, PhpType> getType, PhpExpression phpExpression) {
    // For a possibly dynamic class name, the provider also adds the FQNs inferred from the class
    // reference. This path casts that reference to Variable.
    if (MemberReferenceImpl.mayHaveDynamicClassFQN(this)) {
      return e -> {
        PhpType res = new PhpType();
        ClassReferenceImpl.inferDynamicClassReferenceFQNs((Variable)phpExpression).forEach(res::add);
        res.add(getType.apply(e));
        return res;
      };
    }
    else {
      return getType;
    }
  }

  protected static final PhpMemberResolveResult[] EMPTY_RESOLVE_RESULTS = new PhpMemberResolveResult[0];

  public abstract @NotNull Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass clazz, boolean searchHierarchyUpAndDown);

  public abstract @NotNull Set<? extends PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass clazz,
                                                                                   boolean searchHierarchyUpAndDown,
                                                                                   @Nullable String memberType);

  /**
   * Overriding this rule lets subclasses also search subclasses when results exist; the containing
   * classes of found methods are then used as the starting points.
   */
  protected boolean resolveInSubclasses(Set<PhpNamedElement> all) {
    return all.isEmpty();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Only class members can match, and only if they appear among the valid multiResolve results.
    return element instanceof PhpClassMember &&
           Arrays.stream(multiResolve(false))
             .filter(ResolveResult::isValidResult)
             .map(ResolveResult::getElement)
             .anyMatch(element::equals);
  }
}
