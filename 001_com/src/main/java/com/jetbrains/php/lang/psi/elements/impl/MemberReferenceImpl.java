/*
 * Resolves PHP member references such as $a->b, $a?->b and A::b to their declarations, and derives
 * their types and deferred type signatures. Local resolution looks only in the enclosing class for
 * $this, or in classes defined at the top level of the same file. Global resolution maps the
 * receiver's global type names to classes through PhpIndex and resolves the member in each one,
 * with special cases for traits and class-string types, then passes the set to
 * PhpReferenceImpl.extendedResolve2. lookInSubclasses widens a lookup to subclasses of the
 * receiver types. Results and chain depths are cached on the PSI elements, and chains 100 or more
 * links deep are not resolved locally.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IdempotenceChecker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Subclasses supply the signature key that getSignatureParts and the fluent-call checks use;
 * resolveMember and resolveMemberWithGenerics come from the base class and decide which members of
 * a given class match.
 */
public abstract class MemberReferenceImpl extends PhpBaseMemberReference implements MemberReference {
  
  /**
   * lookInSubclasses returns an empty stream for this name, and subclasses() drops it from the
   * names it expands.
   */
  private static final String STD_CLASS = "\\stdClass";

  protected MemberReferenceImpl(final ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public PhpModifier.State getReferenceType() {
    // With no receiver expression, none of the checks apply and the reference counts as DYNAMIC.
    PhpExpression ref = getClassReference();
    if (ref != null) {
      // Variables and field references are excluded because $parent or ->parent also report the
      // name "parent", and they must not be taken for the parent:: keyword.
      if (!(ref instanceof Variable) && !(ref instanceof FieldReference) && "parent".equals(ref.getName())) {
        return PhpModifier.State.PARENT;
      }

      // Only the token directly after the receiver is inspected; a :: there marks a static access
      // such as A::b or $obj::b, and anything else falls through to DYNAMIC.
      PsiElement nextSibling = ref.getNextSibling();
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
        return PhpModifier.State.STATIC;
      }
    }

    return PhpModifier.State.DYNAMIC;
  }

  @Override
  public boolean hasNullSafeDereference() {
    PhpExpression reference = getClassReference();
    // The check recurses down the receiver chain, so in $a?->b->c the reference ->c also reports
    // true, because its receiver $a?->b is null-safe.
    return isNullSafeDereference() || reference instanceof MemberReference && ((MemberReference)reference).hasNullSafeDereference();
  }

  public boolean isNullSafeDereference() {
    PhpExpression reference = getClassReference();
    // A ? token right after the receiver (whitespace skipped) is the first half of the ?->
    // operator.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference, true), PhpTokenTypes.opQUEST);
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveLocal() {
    // The cached set depends on this element, so it is recomputed after the reference's own PSI
    // changes.
    return CachedValuesManager.getCachedValue(this, () -> {
      return CachedValueProvider.Result.create(resolveLocal(this), this);
    });
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    return getType(resolveLocal());
  }

  @NotNull
  protected PhpType getType(Collection<? extends PhpNamedElement> phpNamedElements) {
    PhpType resultType = new PhpType();

    for (PhpNamedElement element : phpNamedElements) {
      PhpType type = getResolvedElementType(element);
      Collection<String> types = type.getTypesWithParametrisedParts();
      for (String s : types) {
        // support static:: and $this
        if (("$this".equals(s) || "static".equals(s)) && element instanceof PhpClassMember) {
          resultType.add(((PhpClassMember)element).getContainingClass());
        }
        else {
          resultType.add(s);
        }
      }
    }

    PhpExpression classReference = getClassReference();
    PhpType outType = new PhpType();
    for (String name : resultType.getTypesWithParametrisedParts()) {
      // The first "static" name found with a class-name receiver adds that class's local type and
      // ends the loop. For example, [\X, static] with receiver B:: returns \X plus B's type, and
      // later names are not added.
      if (name.equals("static") && classReference instanceof ClassReference) {
        return outType.add(((ClassReference)classReference).resolveLocalType());
      }
      outType.add(name);
    }
    return outType;
  }

  @NotNull
  protected PhpType getResolvedElementType(PhpNamedElement resolvedElement) {
    return resolvedElement.getType();
  }

  @NotNull
  static Collection<? extends PhpNamedElement> resolveLocal(@NotNull PhpBaseMemberReference reference) {
    final Set<PhpNamedElement> result = new HashSet<>();
    PhpExpression classReference = reference.getClassReference();
    if (classReference instanceof PhpReference) {
      if (chainIsTooDeep(classReference)) return Collections.emptySet();

      // $this resolves in the enclosing class and returns at once. In a trait, or outside any
      // class, resolveThisReference gives null and the general path below runs instead.
      if (PhpLangUtil.isThisReference(classReference)) {
        final Set<? extends PhpNamedElement> c = resolveThisReference(reference);
        if (c != null) {
          result.addAll(c);
          return result;
        }
      }

      // A variable is used as its own typed element, while other references are first resolved
      // locally to find what they name.
      Collection<? extends PhpNamedElement> phpNamedElements = classReference instanceof Variable ? Collections
        .singleton((Variable)classReference) : ((PhpReference)classReference).resolveLocal();
      for (final PhpNamedElement element : phpNamedElements) {
        PhpType type = element.getType();
        final Collection<String> types = type.getTypes();

        final PsiFile file = reference.getContainingFile();
        if (file instanceof PhpFile) {
          // Only top-level definitions of the same PhpFile are consulted, so classes from other
          // files are never found here.
          final MultiMap<String, PhpNamedElement> defs = ((PhpFile)file).getTopLevelDefs();
          for (String fqn : types) {
            Collection<PhpNamedElement> aClasses =
              fqn.startsWith("__anonymous@") ? Collections.singleton(PhpCompletionContributor.findAnonymousClass(reference, fqn))
                                             : defs.get(fqn);
            for (PhpNamedElement aClass : aClasses) {
              // Traits are skipped, so no members are resolved inside them.
              if (aClass instanceof PhpClass && !((PhpClass)aClass).isTrait()) {
                final Set<? extends PhpNamedElement> elements = reference.resolveMember((PhpClass)aClass, true);
                result.addAll(elements);
              }
            }
          }
        }
      }
    }

    return result;
  }

  @Nullable
  public static Set<? extends PhpNamedElement> resolveThisReference(@NotNull PhpBaseMemberReference reference) {
    final PhpClass aClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (aClass != null && !aClass.isTrait()) {
      return reference.resolveMember(aClass, true);
    }
    return null;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // The incompleteCode flag is not used; resolution always goes through the receiver's global
    // type.
    return resolveGlobal(CLASS_REFERENCE_TYPE_PROVIDER);
  }

  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull MemberReference memberReference) {
    return resolveInHierarchy((PhpBaseMemberReference)memberReference, CLASS_REFERENCE_TYPE_PROVIDER);
  }

  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull PhpBaseMemberReference memberReference, Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    // Only the default provider result is cached. A single cached value per element can reflect
    // just one provider, so custom providers are recomputed on each call.
    if (classReferenceTypeProvider != CLASS_REFERENCE_TYPE_PROVIDER) {
      return resolveInHierarchyInner(memberReference, classReferenceTypeProvider);
    }
    else {
      // The cache depends on the global PSI modification count, so any PSI change in the project
      // invalidates it.
      return CachedValuesManager.getCachedValue(memberReference, () ->
        CachedValueProvider.Result.<Collection<? extends PhpNamedElement>>createSingleDependency(resolveInHierarchyInner(memberReference, classReferenceTypeProvider),
                                                                                                 PsiModificationTracker.MODIFICATION_COUNT)
      );
    }
  }

  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(@NotNull PhpBaseMemberReference memberReference, Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    PhpExpression classReference = memberReference.getClassReference();
    // The receiver's type is narrowed with filterPlurals and filter(PhpType.ARRAY) before its type
    // names are read.
    PhpType classReferenceType = classReferenceTypeProvider.apply(classReference).filterPlurals().filter(PhpType.ARRAY);
    // A null receiver gives no type names, so the loop below does nothing and only
    // extendedResolve2 runs on an empty set.
    final Collection<String> classReferenceTypes = classReference != null ? classReferenceType.getTypesWithParametrisedParts() : Collections.emptySet();
    // The trace string is built only when idempotence logging is on, which keeps the formatting
    // cost off the normal path.
    if (classReference != null && IdempotenceChecker.isLoggingEnabled()) {
      IdempotenceChecker.logTrace(String.format("Resolve member reference: %s\nClass reference: %s\n Class type: %s", memberReference.getText(), classReference.getText(), classReferenceTypes));
    }
    return resolveInHierarchyInner(memberReference, classReferenceTypes, classReferenceType);
  }

  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(PhpBaseMemberReference memberReference, Collection<String> classReferenceTypes, PhpType classReferenceType) {
    Project project = memberReference.getProject();
    final Set<PhpNamedElement> result = new HashSet<>();
    // The enclosing class is the context used for the "same class" shortcut and for the
    // private-member preference.
    final PhpClass aClass = PhpPsiUtil.getParentOfClass(memberReference, true, PhpClass.class);

    // try to resolve for each possible class
    for (String fqn : classReferenceTypes) {
      // The generic instantiation for this type name, if any, is passed to every
      // resolveMemberWithGenerics call below.
      String genericInstantiationType = PhpGenericsBaseExtendedWithGenericTypeProvider.findGenericInstantiationType(classReferenceType, fqn);
      // When the receiver type is the enclosing class itself, the member is resolved only in that
      // PSI class and not in any other class with the same name.
      if (aClass != null && PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
        result.addAll(memberReference.resolveMemberWithGenerics(aClass, false, genericInstantiationType));
        // A trait with no matching member of its own is searched through the classes that use it,
        // nested usages included.
        if (result.isEmpty() && aClass.isTrait()) {
          AtomicInteger count = new AtomicInteger(0);
          PhpIndex.getInstance(project).processNestedTraitUsages(aClass, null,
                                                                 usage -> {
                                                                   Set<? extends PhpNamedElement> elements = memberReference.resolveMemberWithGenerics(usage, false, genericInstantiationType);
                                                                   result.addAll(elements);
                                                                   // Returning false stops the walk. This happens once
                                                                   // 100 results are collected, or when the counter
                                                                   // reaches 1000 at the 1000th usage; when the result
                                                                   // cap hits first, the counter is not incremented.
                                                                   return result.size() < 100 && count.incrementAndGet() < 1000;
                                                                 });
        }
        continue;
      }
      // For a class-string type with a generic argument, the member is resolved in the class named
      // by the first parametrized part.
      if (fqn.startsWith("\\class-string") && genericInstantiationType != null) {
        List<String> parts = PhpType.getParametrizedParts(genericInstantiationType);
        if (!parts.isEmpty()) {
          String className = parts.get(0);
          Collection<PhpClass> classes = PhpIndex.getInstance(memberReference.getProject()).getAnyByFQN(className);
          if (!classes.isEmpty()) {
            // Only the first class the index returns for that name is used; any other classes with
            // the same name are ignored.
            result.addAll(memberReference.resolveMemberWithGenerics(classes.iterator().next(), false, genericInstantiationType));
          }
        }
        continue;
      }

      Collection<PhpClass> classes = findClasses(memberReference, fqn);
      // If the enclosing class is among the candidates, it alone is searched, and the other
      // same-named classes are skipped.
      if (aClass != null && classes.contains(aClass)) {
        result.addAll(memberReference.resolveMemberWithGenerics(aClass, false, genericInstantiationType));
      }
      else {
        for (PhpClass phpClass : classes) {
          // When this returns true, the context-class members have already been added and phpClass
          // itself is not searched.
          if (tryToAddMembersFromContextClass(memberReference, result, aClass, phpClass)) continue;

          result.addAll(memberReference.resolveMemberWithGenerics(phpClass, false, genericInstantiationType));
        }
      }
    }

    return PhpReferenceImpl.extendedResolve2(memberReference, result);
  }

  /**
   * If the members found in the context class are all private, they are used instead of resolving in {@code phpClass}.
   */
  private static boolean tryToAddMembersFromContextClass(PhpBaseMemberReference memberReference,
                                                         Set<PhpNamedElement> result,
                                                         PhpClass aClass,
                                                         PhpClass phpClass) {
    // Applies only when the enclosing class is related to phpClass by isSuperClass. If the context
    // class has no match, or any match is not private, the caller falls back to phpClass.
    if (aClass != null && PhpClassHierarchyUtils.isSuperClass(aClass, phpClass, false)) {
      Set<? extends PhpNamedElement> elementsFromContextClass = memberReference.resolveMember(aClass, true);
      if (!elementsFromContextClass.isEmpty() &&
          ContainerUtil.all(elementsFromContextClass, e -> e instanceof PhpClassMember && ((PhpClassMember)e).getModifier().isPrivate())) {
        result.addAll(elementsFromContextClass);
        return true;
      }
    }
    return false;
  }

  public static Stream<? extends PhpNamedElement> lookInSubclasses(Project project,
                                                                   @NotNull MemberReference memberReference,
                                                                   @NotNull String classFqn) {
    return lookInSubclasses(project, (PhpBaseMemberReference)memberReference, classFqn);
  }

  static Stream<? extends PhpNamedElement> lookInSubclasses(Project project, @NotNull PhpBaseMemberReference memberReference, @NotNull String classFqn) {
    PhpExpression classReference = memberReference.getClassReference();
    // A static access through a class name that PhpLangUtil.canBeResolvedInSubclasses rejects
    // yields no subclass candidates.
    if (memberReference.isStatic() && classReference instanceof ClassReference && !PhpLangUtil.canBeResolvedInSubclasses(classReference)) {
      return Stream.empty();
    }
    if (!(memberReference instanceof MemberReferenceImpl) || PhpLangUtil.equalsClassNames(STD_CLASS, classFqn)) return Stream.empty();

    PhpIndex index = PhpIndex.getInstance(project);
    final PhpType classReferenceType = classReference != null ? classReference.getGlobalType() : PhpType.EMPTY;
    // ContainerUtil.and over an empty index result is true, so a type name the index does not know
    // still counts as a plain class here.
    boolean classReferenceResolveOnlyToClasses = !classReferenceType.getTypes().isEmpty() &&
                                                 ContainerUtil.and(classReferenceType.getTypes(), typeFqn -> isPlainClass(index, typeFqn));

    // When every class found for classFqn is an interface, its supertypes are added as well.
    Collection<PhpClass> classesByFQN = index.getAnyByFQN(classFqn);
    boolean allInterfaces = !classesByFQN.isEmpty() && ContainerUtil.all(classesByFQN, c -> c.isInterface());

    // If all receiver types are plain classes, their subclasses are searched; otherwise the
    // subclasses of classFqn are searched.
    StreamEx<PhpClass> subclasses =
      classReferenceResolveOnlyToClasses ? subclasses(index, classReferenceType.getTypes()) :
      subclasses(index, Collections.singleton(classFqn));

    if (allInterfaces) {
      subclasses = withSuperClasses(subclasses);
    }

    // The first distinct removes classes reached through several types, and the second removes
    // members found through several classes.
    return subclasses
      .distinct()
      .flatMap(subclass -> memberReference.resolveMember(subclass, true).stream())
      .distinct();
  }

  private static StreamEx<PhpClass> withSuperClasses(Stream<PhpClass> subclasses) {
    Collection<PhpClass> res = new HashSet<>();
    // Returning false for a class already in res stops the upward walk there, so shared ancestors
    // and their traits are processed once.
    subclasses.forEach(subclass -> PhpClassHierarchyUtils.processSuperClasses(subclass, true, true, phpClass-> {
      if (res.add(phpClass)) {
        PhpClassHierarchyUtils.processSuperTraits(phpClass, res::add);
        return true;
      }
      return false;
    }));

    return StreamEx.of(res);
  }

  /**
   * stdClass is dropped before expansion, and the subclass streams of all remaining names are
   * concatenated.
   */
  private static StreamEx<PhpClass> subclasses(PhpIndex index, @NotNull Set<@NlsSafe String> fqns) {
    return StreamEx.of(fqns)
      .filter(t -> !PhpLangUtil.equalsClassNames(STD_CLASS, t))
      .flatMap(fqn -> subClasses(index, fqn));
  }

  private static Stream<PhpClass> subClasses(PhpIndex index, String fqn) {
    // getAllSubclasses supplies the class subclasses of fqn.
    Stream<PhpClass> subclasses = index.getAllSubclasses(fqn).stream();
    Collection<PhpClass> traits = index.getTraitsByFQN(fqn);
    if (!traits.isEmpty()) {
      // When fqn names a trait, the classes that use it join the candidate stream.
      return Stream.concat(subclasses, traits.stream().flatMap(t -> index.getTraitUsages(t).stream()));
    }
    return subclasses;
  }

  private static boolean isPlainClass(PhpIndex index, String fqn) {
    // True only when no class of that name is an interface or a trait, and also when no class of
    // that name exists at all.
    return ContainerUtil.and(index.getAnyByFQN(fqn), c -> !c.isInterface() && !c.isTrait());
  }

  private static @NotNull @Unmodifiable Collection<PhpClass> findClasses(@NotNull PhpBaseMemberReference reference, @NotNull String fqn) {
    Collection<PhpClass> classes;
    if (fqn.startsWith("__anonymous@")) {
      // anonymous class names carry the class offset in the file
      PhpClass phpClass = PsiTreeUtil
        .findElementOfClassAtOffset(reference.getContainingFile(), Integer.parseInt(fqn.substring("__anonymous@".length())), PhpClass.class, true);
      classes = phpClass != null ? Collections.singletonList(phpClass) : ContainerUtil.emptyList();
    }
    else {
      classes = PhpIndex.getInstance(reference.getProject()).getAnyByFQN(fqn);
    }
    // Local classes named fqn are always included, whether they came from the index lookup or from
    // the anonymous-class lookup.
    return ContainerUtil.union(PhpLangUtil.getLocalClasses(reference, fqn), classes);
  }

  public static int getDepth(PhpExpression reference) {
    // A null receiver has depth 0. Otherwise the value is cached per expression and depends on
    // that expression.
    if (reference == null) return 0;
    return CachedValuesManager.getCachedValue(reference, () -> CachedValueProvider.Result.create(doGetDepth(reference), reference));
  }

  private static int doGetDepth(PhpExpression reference) {
    int d = 0;
    while (true) {
      // Each member-reference link counts one; for the receiver $a->b of $a->b->c the count is 1,
      // because $a is not a member reference.
      if (reference instanceof MemberReference) {
        ++d;
        // stop counting once the chain is clearly too deep
        if (d > 101) return d;
        // The walk moves to the next receiver and ends at the first expression that is not a
        // member reference.
        reference = ((MemberReference)reference).getClassReference();
      }
      else break;
    }
    return d;
  }

  @NotNull
  @Override
  public Collection<String> getSignatureParts() {
    PhpExpression reference = getClassReference();
    // A parent:: access inside a method yields one signature: the member key over the CLASS-signed
    // FQN of the method's class, wrapped with the PARENT key.
    if (reference instanceof ClassReference && PhpLangUtil.isParentReference(reference)) {
      com.jetbrains.php.lang.psi.elements.Function method =
        PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);

      PhpClass containingClass = method instanceof Method ? ((Method)method).getContainingClass() : null;
      if (containingClass != null) {
        String rs = PhpTypeSignatureKey.CLASS.sign(containingClass.getFQN());
        return Collections.singletonList(PhpTypeSignatureKey.PARENT.sign(getTypeSignatureKey().sign(rs + "." + getName())));
      }
    }

    Collection<String> result = new ArrayList<>();
    if (reference != null) {
      Set<String> types = reference.getType().getTypesWithParametrisedParts();

      for (String type : types) {
        // Types that are too complex for the index depth limit, and primitives that cannot be
        // extended, produce no signature.
        if (PhpParameterBasedTypeProvider.estimateComplexity(type) > PhpIndexImpl.getMaxDepth() || PhpType.isNotExtendablePrimitiveType(type)) continue;
        if (type.startsWith("\\class-string")) {
          // A class-string type yields one member signature per parametrized part, one for each
          // class it may name.
          for (String part : PhpType.getParametrizedParts(type)) {
            result.add(getTypeSignatureKey().sign(part + "." + getName()));
          }
          continue;
        }
        String rs = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
        // Signatures of two characters or fewer are skipped.
        if (rs.length() > 2) {
          // A fluent chain such as $q->m()->m()->m() reuses its receiver's signature when both
          // that signature and its inner receiver already name this member with this key, so the
          // nesting does not grow with the chain length.
          result.add(isFluentMethodCall(rs) ? rs : getTypeSignatureKey().sign(rs + "." + getName()));
        }
      }

      // For $obj::member, the class names inferred from $obj are added as optional-completion
      // signatures.
      if (reference instanceof Variable && mayHaveDynamicClassFQN(this)) {
        for (String dynamicClassFQN : ClassReferenceImpl.inferDynamicClassReferenceFQNs((Variable)reference)) {
          result.add(PhpOptionalCompletionTP.TYPE_KEY.sign(getTypeSignatureKey().sign(dynamicClassFQN + "." + getName())));
        }
      }
    }

    return result;
  }

  private boolean isFluentMethodCall(String signature) {
    // Both this signature and the signature it was built on must be signed by this key and end in
    // this member's name.
    return isSignedByCurrentMemberReference(signature) && isSignedByCurrentMemberReference(extractClassReference(signature));
  }

  @NotNull
  private static String extractClassReference(String signature) {
    // Drops the first two characters of the signature along with the final dot-separated segment,
    // keeping the inner signature.
    return signature.substring(2, signature.lastIndexOf('.'));
  }

  private boolean isSignedByCurrentMemberReference(String rs) {
    // Reads the text after the last dot and compares it with this reference's name.
    return getTypeSignatureKey().isSigned(rs) && rs.substring(rs.lastIndexOf('.') + 1).equals(getName());
  }

  /**
   * Subclasses return the key used to sign member signatures in getSignatureParts and to recognize
   * them in the fluent-call checks.
   */
  protected abstract PhpTypeSignatureKey getTypeSignatureKey();

  /**
   * {@code $obj::staticFQNReference()}
   */
  public static boolean mayHaveDynamicClassFQN(@NotNull PhpBaseMemberReference memberReference) {
    PhpExpression classReference = memberReference.getClassReference();
    // Only a static access on a variable other than $this qualifies; $this:: and plain class names
    // do not.
    return classReference instanceof Variable &&
           !PhpLangUtil.isThisReference(classReference) &&
           memberReference.isStatic();
  }

  /**
   * The identity of this provider decides whether resolveInHierarchy caches its result.
   */
  static final Function<PhpExpression, PhpType> CLASS_REFERENCE_TYPE_PROVIDER = PhpTypedElement::getGlobalType;

  public static boolean chainIsTooDeep(PhpExpression classReference) {
    // The threshold is 100 links, and doGetDepth stops counting at 102, so any chain that long is
    // reported as too deep.
    return getDepth(classReference) >= 100;
  }
}
