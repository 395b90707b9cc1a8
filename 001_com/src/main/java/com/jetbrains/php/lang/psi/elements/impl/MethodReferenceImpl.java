/*
 * Resolves PHP method-call references to their target methods, and gives their parameter lists,
 * name token and inferred return type. Resolution starts from the qualifier's type, looks the name
 * up in each class, and narrows overloaded candidates by checking the call's arguments against
 * each signature. When the qualifier is `parent::$field` inside a property hook, lookup falls back
 * to that field's get or set hooks, or to the fields themselves. Calls inside a trait-use rule
 * resolve against the traits of the enclosing class. `resolve()` returns a single target,
 * preferring the base-class method when some candidates were found in subclasses.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.model.psi.PsiExternalReferenceHost;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.PhpMemberResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ArrayUtil.getLastElement;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.find;
import static com.jetbrains.php.lang.PhpLangUtil.isParentReference;
import static com.jetbrains.php.lang.PhpLangUtil.isSelfReference;
import static java.util.Arrays.asList;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference, PsiExternalReferenceHost {
  /**
   * Keywords are included with identifiers so that method names spelled like keywords, such as the
   * hook names get and set, are still found as the name node.
   */
  static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));
  /**
   * Sentinel group key for candidates without a containing class; if that key is present,
   * findBaseMethodInHierarchy gives up and returns null.
   */
  private static final String EMPTY_CLASS_FQN = "";

  public MethodReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMethodReference(this);
  }

  @Override
  public ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // Returns the first child whose token is a keyword or identifier, or null when there is none.
    return getNode().findChildByType(NN);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    final ParameterList parameterList = getParameterList();
    // Returns an empty array rather than null when there is no parameter list, so signatureMatches
    // can compare argument counts directly.
    return parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Override
  public @Nullable PhpExpression getClassReference() {
    PhpExpression classReference = super.getClassReference();
    if (classReference != null) return classReference;

    // Workaround for trait calls with only one trait used: [trait] -> -> [method]
    final PhpTraitUseRule traitUseRule = PhpPsiUtil.getParentByCondition(this, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF);
    if (traitUseRule != null) {
      final PhpUseList useList = (PhpUseList)traitUseRule.getParent();
      final PhpUse[] uses = useList.getDeclarations();
      // With several traits in the list the target trait is ambiguous, so null is returned
      // instead.
      if (uses.length == 1) {
        return uses[0].getTargetReference();
      }
    }

    return null;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    // Trait-rule resolution is only a fallback, tried in local-only mode when ordinary local
    // resolution finds nothing.
    final Collection<? extends PhpNamedElement> result = super.resolveLocal();

    if (!result.isEmpty()) {
      return result;
    }

    return resolveTraitUseRule(true);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    Collection<? extends PhpNamedElement> targets = resolveLocal();
    // Targets are split so that calls recursing into the method being inferred do not feed their
    // own type back; the recursive part is typed separately, then unioned with the type of the
    // rest.
    Collection<PhpNamedElement> targetsWithNonRecursiveCalls = FunctionReferenceImpl.getNonRecursiveTargets(this, targets);

    PhpType res = FunctionReferenceImpl.getTypeFromRecursiveTargets(targets, targetsWithNonRecursiveCalls);
    res = res.add(getType(targetsWithNonRecursiveCalls));

    return res;
  }

  @Override
  protected ResolveResult [] multiResolve(PhpReference expression, boolean incompleteCode) {
    // Member references resolve through resolveGlobalDescriptors with the method type provider, so
    // a `parent::$field` qualifier inside a hook gets its widened type; other references use the
    // inherited path.
    if (expression instanceof PhpBaseMemberReference) {
      // Need to resolve our custom expression handled in resolveGlobalDescriptors.
      return ((PhpBaseMemberReference)expression).resolveGlobalDescriptors(METHOD_REFERENCE_TYPE_PROVIDER).toArray(EMPTY_RESOLVE_RESULTS);
    }
    return super.multiResolve(expression, incompleteCode);
  }

  @NotNull
  @Override
  protected Collection<PhpMemberResolveResult> resolveGlobalDescriptors(Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    // A name written directly in a trait-use rule without an explicit class qualifier is looked up
    // in every trait of the enclosing class, in global mode.
    if (getParent() instanceof PhpTraitUseRule && !(getFirstPsiChild() instanceof ClassReference)) {
      return ContainerUtil.map(resolveTraitUseRule(false), e -> new PhpMemberResolveResult(e, false));
    }

    return super.resolveGlobalDescriptors(classReferenceTypeProvider);
  }

  /**
   * Types a qualifier for method lookup: its global type, plus the type of `parent` when the
   * qualifier is a field reference into the parent class from inside a property hook, so
   * `parent::$x::get()` can reach the parent's hooks.
   */
  static final Function<PhpExpression, PhpType> METHOD_REFERENCE_TYPE_PROVIDER = memReference -> {
    PhpType type = memReference.getGlobalType();

    FieldReference fieldReferencedFromPropertyHookCall = getFieldReferencedFromPropertyHookCall(memReference);
    if (fieldReferencedFromPropertyHookCall == null) {
      return type;
    }

    PhpExpression parent = fieldReferencedFromPropertyHookCall.getClassReference();
    if (parent == null) {
      return type;
    }

    PhpType parentType = parent.getGlobalType();
    return PhpType.from(type, parentType);
  };

  @Nullable
  public static FieldReference getFieldReferencedFromPropertyHookCall(@Nullable PhpExpression reference) {
    FieldReference fieldReference = tryCast(reference, FieldReference.class);
    if (fieldReference == null) {
      return null;
    }
    if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(reference.getProject())) {
      return null;
    }
    MethodReference methodReference = tryCast(reference.getParent(), MethodReference.class);
    if (methodReference == null) {
      return null;
    }

    ClassReference parentReference = tryCast(fieldReference.getClassReference(), ClassReference.class);
    if (parentReference == null || !"parent".equals(parentReference.getName())) {
      return null;
    }

    PhpPropertyHook property = PhpPsiUtil.getParentByCondition(reference, PhpPropertyHook.INSTANCEOF, PhpClass.INSTANCEOF);
    if (property == null) {
      return null;
    }
    return fieldReference;
  }

  @NotNull
  private static Set<PhpNamedElement> tryToResolveParentPropertyHookCall(@NotNull PhpClass klass,
                                                                         @NotNull MethodReference reference,
                                                                         boolean localOnly) {
    // Only PhpClassImpl classes are handled; any other PhpClass gives an empty set.
    PhpClassImpl phpClass = tryCast(klass, PhpClassImpl.class);
    if (phpClass == null) {
      return Collections.emptySet();
    }

    FieldReference fieldReference = getFieldReferencedFromPropertyHookCall(reference.getClassReference());
    if (fieldReference == null) {
      return Collections.emptySet();
    }


    String fieldName = fieldReference.getName();
    if (fieldName == null) {
      return Collections.emptySet();
    }

    String hookName = reference.getName();
    if (hookName == null) {
      return Collections.emptySet();
    }

    // The call name is compared case-insensitively with the debug names of the get and set keyword
    // tokens; for example `parent::$x::GET()` maps to GET, and any other name ends the lookup with
    // an empty set.
    PhpPropertyHook.PhpPropertyHookType hookType =
      hookName.equalsIgnoreCase(PhpTokenTypes.kwGET.getDebugName())
      ? PhpPropertyHook.PhpPropertyHookType.GET
      : hookName.equalsIgnoreCase(PhpTokenTypes.kwSET.getDebugName()) ? PhpPropertyHook.PhpPropertyHookType.SET : null;

    if (hookType == null) {
      return Collections.emptySet();
    }

    PhpPropertyHook property = PhpPsiUtil.getParentByCondition(reference, PhpPropertyHook.INSTANCEOF, PhpClass.INSTANCEOF);
    if (property == null) {
      return Collections.emptySet();
    }

    // Local-only mode and global mode use two different field lookups on the class.
    Collection<Field> superFields = localOnly
                                    ? FieldReferenceImpl.resolveFields(reference, phpClass, false, fieldName)
                                    : PhpClassImpl.findFieldsByName(phpClass, fieldName, false, false, null);
    // Null fields are dropped, and only hooks of the same kind as the call are kept from all
    // matching fields.
    Set<PhpNamedElement> propertyHooks = superFields.stream()
      .filter(it -> it != null)
      .flatMap(superField -> superField.getPropertyHooksList().stream())
      .filter(hookProperty -> hookProperty.getHookType() == hookType)
      .collect(Collectors.toSet());
    // When no field has a hook of that kind, the fields themselves are returned, so the call still
    // resolves to the property.
    if (propertyHooks.isEmpty()) {
      return ContainerUtil.map2Set(superFields, (field)-> (PhpNamedElement)field);
    }

    return propertyHooks;

  }

  @Override
  protected boolean resolveInSubclasses(Set<PhpNamedElement> result) {
    return resolveInSubclasses(result, getClassReference());
  }

  static boolean resolveInSubclasses(Set<PhpNamedElement> result, PhpExpression classReference) {
    // True when nothing was found; or when the qualifier is not self/parent and every target is a
    // method of an abstract class; or when the qualifier allows subclass lookup and every target
    // is a trait method. For example, `$this->foo()` resolving only to foo in an abstract class
    // gives true.
    return result.isEmpty() ||
           (!isSelfOrParentReference(classReference) && ContainerUtil.all(result, element -> isAbstractMemberReference(element))) ||
           (PhpLangUtil.canBeResolvedInSubclasses(classReference) && ContainerUtil.all(result, element -> isInsideTrait(element)));
  }

  private static boolean isInsideTrait(PhpNamedElement element) {
    if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      return containingClass != null && containingClass.isTrait();
    }
    return false;
  }

  public static boolean isSelfOrParentReference(@Nullable PhpExpression classReference) {
    return classReference instanceof ClassReference &&
           (isSelfReference((ClassReference)classReference) || isParentReference(classReference));
  }

  /**
   * Only methods count; a field or other element gives false even inside an abstract class.
   */
  private static boolean isAbstractMemberReference(PhpNamedElement element) {
    if (element instanceof Method) {
      PhpClass containingClass = ((PhpClassMember)element).getContainingClass();
      return containingClass != null && containingClass.isAbstract();
    }
    return false;
  }

  @Override
  public @Nullable PsiElement resolve() {
    return resolve(this);
  }

  static @Nullable PsiElement resolve(@NotNull PhpReference reference) {
    // If any result came from a subclass, a single base target is chosen; otherwise a result is
    // returned only when exactly one exists, so ambiguity gives null.
    ResolveResult[] elements = reference.multiResolve(false);

    if (exists(elements, e -> e instanceof PhpMemberResolveResult && ((PhpMemberResolveResult)e).isFromSubclass())) {
      // Some targets were found in subclasses: pick the one from the base class
      return findBaseMethodInHierarchy(elements, reference);
    }

    return elements.length == 1 ? elements[0].getElement() : null;
  }

  private static PsiElement findBaseMethodInHierarchy(ResolveResult[] elements, PhpReference methodReference) {
    if (elements.length == 0) return null;
    if (elements.length == 1) return elements[0].getElement();

    // Candidates are grouped by containing-class FQN with case-insensitive keys, matching PHP's
    // case-insensitive class names.
    Map<String, List<PsiElement>> elementsByCls = StreamEx.of(elements).map(ResolveResult::getElement)
      .groupingBy(MethodReferenceImpl::getContainingClassFQN, CollectionFactory::createCaseInsensitiveStringMap, Collectors.toList());

    if (elementsByCls.containsKey(EMPTY_CLASS_FQN)) {
      return null;
    }

    PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
    // A candidate declared in the class that encloses the call wins outright, provided that group
    // holds exactly one element.
    if (containingClass != null && elementsByCls.containsKey(containingClass.getFQN())) {
      return ContainerUtil.getOnlyItem(elementsByCls.get(containingClass.getFQN()));
    }

    List<String> classes = new ArrayList<>(elementsByCls.keySet());

    if (classes.isEmpty()) {
      return null;
    }

    Comparator<String> comparator = createComparator(methodReference.getProject());
    // The comparator is only a partial order, so min just proposes a candidate and the check below
    // confirms it. With candidates in \A, \B and \C, where B and C extend A, min is \A and the
    // check passes; with unrelated \B and \C only, comparisons give 0 and null is returned.
    String baseClassFQN = classes.stream().min(comparator).orElse(null);

    if (!ContainerUtil.and(classes, fqn -> fqn.equals(baseClassFQN) || comparator.compare(baseClassFQN, fqn) < 0)) {
      return null;
    }

    return ContainerUtil.getOnlyItem(elementsByCls.get(baseClassFQN));
  }

  @NotNull
  private static Comparator<String> createComparator(@NotNull Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    Comparator comparator = (Comparator<String>)(o1, o2) -> {
      boolean isSuper = PhpType.findSuper(o1, o2, index);
      boolean isReverseSuper = PhpType.findSuper(o2, o1, index);
      if (isSuper && !isReverseSuper) return -1;
      if (isReverseSuper && !isSuper) return 1;
      return 0;
    };
    return comparator;
  }

  @NotNull
  private static String getContainingClassFQN(PsiElement c) {
    if (c instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)c).getContainingClass();
      return containingClass != null ? containingClass.getFQN() : EMPTY_CLASS_FQN;
    }
    else {
      return EMPTY_CLASS_FQN;
    }
  }

  private @NotNull Collection<? extends PhpNamedElement> resolveTraitUseRule(boolean localOnly) {
    // Applies only when the parent node is itself a trait-use rule; the LinkedHashSet keeps trait
    // order and drops duplicate targets.
    if (!(getParent() instanceof PhpTraitUseRule)) {
      return Collections.emptyList();
    }

    final Collection<PhpNamedElement> res = new LinkedHashSet<>();

    final PhpClass clazz = PhpPsiUtil.getParentOfClass(this, true, PhpClass.class);

    if (clazz != null) {
      for (PhpClass trait : clazz.getTraits()) {
        res.addAll(resolveMember(trait, localOnly));
      }
    }

    return res;
  }

  @Override
  public @NotNull Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    return resolveMemberWithGenerics(klass, localOnly, null);
  }

  @Override
  public @NotNull Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass,
                                                                 boolean localOnly,
                                                                 @Nullable String genericInstantiationType) {
    if (localOnly) {
      // Local-only lookup sees just methods declared in the class itself, without overload
      // narrowing, and otherwise a parent property hook.
      PhpClass.PhpOverloadedMethods methods = klass.findOwnMethodsByName(getName());
      if (!methods.isEmpty()) {
        return new HashSet<>(methods.getMethods());
      }
      return tryToResolveParentPropertyHookCall(klass, this, true);
    }

    // Global lookup starts with a fresh visited set and passes the generic instantiation type
    // along.
    final PhpClass.PhpOverloadedMethods methods =
      PhpClassImpl.findMethodsByName(klass, getName(), new HashSet<>(), genericInstantiationType);
    if (!methods.isEmpty()) {
      PhpClass containingClass = methods.getAny().getContainingClass();
      // Overload narrowing is skipped when the found methods belong to the object class; the
      // property-hook fallback below is tried instead.
      if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
        return chooseOverloadedMethods(this, methods);
      }
    }

    return tryToResolveParentPropertyHookCall(klass, this, localOnly);
  }

  public static Set<PhpNamedElement> chooseOverloadedMethods(ParameterListOwner reference, PhpClass.PhpOverloadedMethods methods) {
    // Candidates are grouped by containing class and each group is narrowed on its own. For
    // example, two overloads in A and one in B keep B's method plus either A's matching one or
    // both of A's.
    return StreamEx.of(methods.getMethods())
      .groupingBy(PhpClassMember::getContainingClass)
      .values()
      .stream()
      .flatMap(m -> chooseOverloadedMethods(reference, m).stream())
      .collect(Collectors.toSet());
  }

  private static @NotNull Set<PhpNamedElement> chooseOverloadedMethods(ParameterListOwner reference,
                                                                       Collection<Method> methods) {
    // A single method is kept as is; otherwise the first one whose signature matches wins, and if
    // none match, all stay so that resolution is not wrongly narrowed.
    if (methods.size() == 1) return new HashSet<>(methods);
    Method methodWithMatchingSignatures = find(methods, method -> signatureMatches(reference, method));
    return methodWithMatchingSignatures != null ? Collections.singleton(methodWithMatchingSignatures) : new HashSet<>(methods);
  }

  private static boolean signatureMatches(final ParameterListOwner call, final Method method) {
    // A doc-block @method only matches a call with the same static-ness
    if (method instanceof PhpDocMethod && call instanceof MethodReference &&
        ((MethodReference)call).isStatic() != method.isStatic()) {
      return false;
    }

    // One problem map is shared by both inspection checks, and it is tested right after each, so
    // any reported problem rejects the method.
    HashMap<PsiElement, ProblemDescriptor> problems = new HashMap<>();
    PsiElement[] arguments = call.getParameters();
    Parameter[] parameters = method.getParameters();

    // Extra arguments are allowed only when the last parameter is variadic; for example three
    // arguments against two non-variadic parameters gives false.
    if (arguments.length > parameters.length) {
      if (parameters.length <= 0 || !getLastElement(parameters).isVariadic()) {
        return false;
      }
    }

    PhpParamsInspection.checkMissingParameter(call, asList(arguments), asList(parameters), problems, true, true);
    if (!problems.isEmpty()) {
      return false;
    }

    PhpParamsInspection.checkParametersTypes(PhpParamsInspection.createCachedTypeFunc(arguments), call,
                                             asList(arguments), asList(parameters), problems, true);
    if (!problems.isEmpty()) {
      return false;
    }

    // Even after the checks pass, any argument with an empty or unknown type makes the match too
    // uncertain to select this overload.
    return !exists(arguments, argument -> isTypeAmbiguous(argument));
  }

  private static boolean isTypeAmbiguous(PsiElement argument) {
    // The argument's type is resolved globally in its project before being tested for emptiness or
    // unknown parts.
    PhpType t = new PhpType().add(argument).global(argument.getProject());
    return t.isEmpty() || t.hasUnknown();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element instanceof PhpTraitUseRule) {
      return isReferenceToTraitUseRule(this, (PhpTraitUseRule)element);
    }

    return super.isReferenceTo(element);
  }

  static boolean isReferenceToTraitUseRule(PhpReference reference, PhpTraitUseRule element) {
    // True only when the rule names a method and some resolved target of the reference equals it.
    final Method method = element.getMethod();

    return method != null && ContainerUtil.exists(reference.multiResolve(false), c -> method.equals(c.getElement()));
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    // Type signatures for this reference are keyed as method signatures.
    return PhpTypeSignatureKey.METHOD;
  }

}
