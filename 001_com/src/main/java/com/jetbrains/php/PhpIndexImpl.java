/*
 * Implements the project's PHP index. It answers lookups of classes, interfaces, traits,
 * functions, constants, variables, namespaces and aliases from stub and file-based indexes. It
 * also turns incomplete type signatures (strings made of '#', a one-character key and a body) into
 * complete types. completeType expands signatures pass by pass through doCompleteType.
 * doCompleteType first asks type providers whose key matches the signature's second character,
 * then falls back to getBySignature and reads the declared types of the elements it finds.
 * getBySignature dispatches on that same key character and recurses with depth + 1, bounded by the
 * max chain depth setting. Results are memoised in the project's PhpCaches maps, so callers share
 * those collections.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpIteratedAccessTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpKeyTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpOverriddenTraitMethodTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpReturnTypeContractTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider2;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider3;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderProxyTP;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericConstructorTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsArrayAccessExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpYieldGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.prophecy.ProphecyInheritanceMethodTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.prophecy.ProphecyProphesizeTypeProvider;
import com.jetbrains.php.lang.psi.stubs.PhpAvailableInLanguageLevelRangeElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPathInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitUsageIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitCoversIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIndexImpl extends PhpIndex {
  private static final Logger LOG = Logger.getInstance(PhpIndexImpl.class);

  private final Project project;

  /**
   * Hard ceiling for type completion complexity. getTypeCompletionComplexityLimit takes the
   * smaller of this and the advanced setting, so a setting of 500 still yields 100.
   */
  private static final int ABSOLUTE_TYPE_COMPLETION_COMPLEXITY_LIMIT = 100;

  /**
   * Guard keyed by the signature being completed. doCompleteType runs each provider through it, so
   * a provider that re-enters completion of the same signature gets null instead of recursing
   * without end.
   */
  private static final RecursionGuard<Object> RECURSION_GUARD = RecursionManager.createGuard("php.index");

  /**
   * Maps an interface FQN to a member signature template. getTypeMethods replaces '*' with the
   * concrete class FQN, so for class '\\Foo' this entry becomes '#M#C\\Foo.offsetGet'.
   */
  public static final Map<String, String> ARRAY_VALUE_PROVIDERS = new HashMap<>();
  static {
    ARRAY_VALUE_PROVIDERS.put("\\ArrayAccess", "#M#C*.offsetGet");
  }

  /**
   * Insertion order matters. getTypeMethods tries entries in this order and returns the first
   * template that resolves to methods, so the '\\Iterator' entry is tried before '\\Traversable'
   * for a class with both supers.
   */
  public static final Map<String, String> ITERATOR_VALUE_PROVIDERS = new LinkedHashMap<>();
  static {
    ITERATOR_VALUE_PROVIDERS.put("\\Iterator", "#M#C*.current");
    ITERATOR_VALUE_PROVIDERS.put("\\Traversable", "#M#C*.__iterator");
    // The getIterator template is wrapped with PhpIteratedAccessTP's key. Completion therefore
    // routes it to the provider with that key instead of taking the method's return type directly.
    ITERATOR_VALUE_PROVIDERS.put("\\IteratorAggregate", PhpIteratedAccessTP.TYPE_KEY.sign("#M#C*.getIterator"));
  }

  /**
   * Key templates use the same '*' substitution as the value maps. The IteratorAggregate entry
   * carries an extra key prefix in front of the method signature.
   */
  public static final Map<String, String> ARRAY_KEY_PROVIDERS = new LinkedHashMap<>();
  static {
    ARRAY_KEY_PROVIDERS.put("\\Iterator", "#M#C*.key");
    ARRAY_KEY_PROVIDERS.put("\\IteratorAggregate", "#Y#M#C*.getIterator");
  }

  /**
   * Holds only the project. Every cache used below is fetched from PhpCaches for this project on
   * each call.
   */
  PhpIndexImpl(Project project) {
    this.project = project;
  }

  /**
   * Read on every call, so a changed advanced setting applies at once. It bounds recursion depth
   * in getBySignatureInternal, and half of it caps the number of '#' characters a signature may
   * contain in getBySignature.
   */
  public static int getMaxDepth() {
    return AdvancedSettings.getInt("php.max.chain.resolve.depth");
  }

  @NotNull
  @Override
  public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements,
                                                                     @Nullable String namespaceName) {
    return filterByNamespace(elements, namespaceName, false);
  }

  @NotNull
  @Override
  public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements,
                                                                     @Nullable String namespaceName,
                                                                     boolean allowGlobal) {
    // Returns the input collection itself when it is empty or no namespace is given. Otherwise it
    // builds a new HashSet, so order and duplicates of the input are not kept.
    if (elements.isEmpty() || StringUtil.isEmpty(namespaceName)) return elements;
    return StreamEx.of(elements).filter(e -> PhpCompletionUtil.hasNamespace(namespaceName, allowGlobal, e)).into(new HashSet<>());
  }

  @NotNull
  public PhpType completeType(@NotNull Project p, @NotNull PhpType type, @Nullable Set<String> visited) {
    return completeType(p, type, visited, 0, null);
  }

  @NotNull
  public PhpType completeType(@NotNull Project p,
                              @NotNull PhpType type,
                              @Nullable Set<String> visited,
                              @Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer) {
    return completeType(p, type, visited, 0, incompleteTypeCustomProducer);
  }

  /**
   * It is an internal method.
   * This method transforms given type {@param type} which must contains signature portion into a complete type,
   * moving through the chain of complete types until any signature is resolved.
   *
   * @param type - type to substitute for complete type
   * @param depth - internal parameter that represents the number of resolving chain transitions
   *
   * @return type with resolved internal types, contains only complete types
   */
  @ApiStatus.Internal
  @NotNull
  public PhpType completeType(@NotNull Project p,
                              @NotNull PhpType type,
                              @Nullable Set<String> visited,
                              int depth,
                              @Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer) {
    // incompleteTypesCount counts signatures skipped because they were already visited, and it is
    // added to the result size in the complexity check. hasIncomplete keeps the '?' marker to at
    // most one per call, across all passes.
    int incompleteTypesCount = 0;
    boolean hasIncomplete = false;
    // Each pass expands one layer: entries of type go into promise, and promise then becomes type.
    // The loop repeats while any signature remains, because providers and element types can yield
    // further signatures.
    while (!type.isComplete()) {
      PhpType promise = new PhpType();

      for (String typeName : type.getTypesWithParametrisedParts()) {
        ProgressIndicatorProvider.checkCanceled();
        final String typeNameSaved = typeName;
        long t = System.currentTimeMillis();

        // Only strings with '#' followed by at least one key character are signatures. Anything
        // else is already a complete type and is copied into promise unchanged.
        if (typeName.length() > 1 && typeName.charAt(0) == '#') {
          if (visited == null) {
            visited = new HashSet<>();
          }
          // visited is shared with the recursive lookups. A signature met a second time anywhere
          // in the chain is treated as a cycle and not expanded again.
          if (visited.add(typeName)) {
            // A custom producer is tried first. When it returns a type, provider and index
            // resolution for this signature are skipped entirely.
            if (!doAddCustomIncompleteType(incompleteTypeCustomProducer, promise, typeName)) {
              typeName = doCompleteType(p, visited, depth, promise, typeName, typeNameSaved, incompleteTypeCustomProducer);
              // null means a provider's result settled the signature. The loop moves straight on,
              // skipping the timing log and the complexity check for this entry.
              if (typeName == null) {
                continue;
              }
            }
          }
          else {
            incompleteTypesCount++;
            // A cyclic signature adds a single '?' only if none was added yet. Signature kinds
            // listed in incompleteSignatureCanBeOmitted add nothing.
            if (!incompleteSignatureCanBeOmitted(typeName) && !hasIncomplete) {
              promise.add("?");
              hasIncomplete = true;
            }
          }
        }
        else {
          promise.add(typeName);
        }

        // Expansions slower than 500 ms are logged with the whole visited set, which shows the
        // chain that led here.
        t = System.currentTimeMillis() - t;
        if (t > 500) {
          LOG.warn("Completing type '" + typeName + "' took " + t + "ms, visited:" + ObjectUtils.notNull(visited, ContainerUtil.<String>emptyList()));
        }

        // Once promise size plus skipped cycles exceeds the limit (for example 101 with a limit of
        // 100), the remaining entries of this pass are dropped. This happens because type is
        // replaced by promise right after the loop.
        if (promise.size() + incompleteTypesCount > getTypeCompletionComplexityLimit()) {
          break;
        }
      }

      // promise may still hold signatures produced in this pass. If so, the while condition sends
      // them through another pass.
      type = promise;
    }
    return type;
  }

  /**
   * Expands one signature into promise and records the expansion in TYPE_COMPLETION_CACHE. Returns
   * null when a provider's result ends the work. Otherwise returns the name that was looked up by
   * signature, with its plural dimension removed.
   */
  @Nullable
  private String doCompleteType(@NotNull Project p,
                                @NotNull Set<String> visited,
                                int depth,
                                PhpType promise,
                                String typeName,
                                String typeNameSaved,
                                @Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer) {
    // A cached expansion is reused only when there is no custom producer and the cached type is
    // non-empty. With a producer, nothing is added to cacheInfo, so the entry stored at the end
    // stays empty and is recomputed next time.
    PhpType cacheInfo = PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.get(typeName);
    if (incompleteTypeCustomProducer == null && cacheInfo != null && !cacheInfo.isEmpty()) {
      promise.add(cacheInfo);
    }
    else {
      cacheInfo = new PhpType();
      Collection<PhpTypeProvider4> providers = getTypeProviders();
      boolean typeWasAdded = false;

      for (PhpTypeProvider4 provider : providers) {
        // Providers are chosen by the key character right after the leading '#'.
        if (provider.getKey() != typeName.charAt(1)) continue;
        final String finalTypeName = typeName;
        // doPreventingRecursion returns null when this signature is already being completed
        // further up the stack. The empty check below then treats that like an empty answer.
        PhpType result = RECURSION_GUARD.doPreventingRecursion(typeName, true, () -> completeType(depth, provider, finalTypeName));

        // Empty or null results move on to the next provider, unless the provider declares an
        // empty result final. A final empty result is still added to promise.
        if ((result == null || result.isEmpty()) && !provider.emptyResultIsComplete()) {
          continue;
        }

        promise.add(result);
        if (incompleteTypeCustomProducer == null) {
          cacheInfo.add(result);
        }
        // Intercepting providers add their result but do not end the search. Later providers and
        // the index lookup below still run.
        if (provider.interceptsNativeSignature()) {
          continue;
        }

        // A non-intercepting provider's result normally ends the signature through return null.
        // The exception is an ambiguous result when the same key also has an intercepting
        // provider: then the remaining providers still run, and typeWasAdded skips the index
        // lookup afterwards.
        if (ContainerUtil.exists(providers, t -> t.getKey() == finalTypeName.charAt(1) && t.interceptsNativeSignature()) &&
            result != null && !result.isEmpty() && result.isAmbiguous()) {
          // we have to continue for ambiguous types such for example union 'C1|C2|int'
          typeWasAdded = true;
          continue;
        }

        return null;
      }

      if (typeWasAdded) {
        return null;
      }

      // The plural dimension is stripped so the element lookup uses the bare signature. The types
      // found are pluralised back by the same count c0 further down.
      int c0 = PhpType.getPluralDimension(typeName);
      typeName = PhpType.unpluralize(typeName, c0);

      // The lookup receives a copy of visited, so entries it adds do not leak into this
      // completion's set. depth + 1 counts this step of the chain.
      final Collection<? extends PhpNamedElement> targets = getInstance(p).getBySignature(typeName, new HashSet<>(visited), depth + 1);

      if (!targets.isEmpty()) {
        // Mockery types are added ahead of the element types. Their class check also works on its
        // own copy of visited.
        tryAddMockeryType(depth, promise, typeName, incompleteTypeCustomProducer, cacheInfo, targets, new HashSet<>(visited));
        // When every target is a FakePsiElement, there is no real declaration. In that case fields
        // with an empty declared type are widened with mixed below.
        boolean realDeclarationExists = ContainerUtil.exists(targets, t -> !(t instanceof FakePsiElement));

        for (PhpNamedElement element : targets) {
          PhpType outType = new PhpType();

          // Resolve polymorphic types of the element, looking them up in the super member hierarchy first
          PhpType elementType = element.getType();
          // Each declared type part goes to the custom producer first. Failing that, a polymorphic
          // type inherited from a super member is preferred over the part itself, and either one
          // has class placeholders rewritten against the looked-up signature.
          for (String name : elementType.getTypesWithParametrisedParts()) {
            if (doAddCustomIncompleteType(incompleteTypeCustomProducer, outType, name)) continue;
            // A fresh visited set per part keeps the hierarchy walks for different parts
            // independent.
            String superMemberPolymorphicType = findPolymorphicTypeInHierarchy(p, name, depth, new HashSet<>());
            if (superMemberPolymorphicType != null) {
              outType.add(resolveNamePolymorphicAware(project, typeName, superMemberPolymorphicType));
            }
            else {
              outType.add(resolveNamePolymorphicAware(project, typeName, name));
            }
          }

          // Restores the array dimension that was stripped from the signature before the lookup.
          outType = outType.pluralise(c0);

          // For function and method signatures, replaceVoidWithNull maps void in the resolved type
          // to null.
          if (PhpTypeSignatureKey.FUNCTION.isSigned(typeName) || PhpTypeSignatureKey.METHOD.isSigned(typeName)) {
            outType = PhpTypeAnalyserVisitor.replaceVoidWithNull(outType);
          }
          else if (PhpTypeSignatureKey.FIELD.isSigned(typeName)) {
            // && binds tighter than ||. Widening applies either to a typed, non-private,
            // non-static field with a default value and no declared type, or to an element with an
            // empty type when no real declaration exists.
            if (!elementType.isEmpty() && isNonPrivateFieldWithTypeOnlyFromDefaultValue(element) ||
                !realDeclarationExists && elementType.isEmpty()) {
              // fields typed only by a default value, or without a real declaration, are widened with mixed
              outType = PhpType.or(outType, PhpType.MIXED);
            }
          }

          if (incompleteTypeCustomProducer == null) {
            cacheInfo.add(outType);
          }
          promise.add(outType);
        }
      }
      else {
        // When no element is found, a single '?' is added unless the signature kind is omittable.
        // The cache still receives an entry: either '?' or an empty type.
        if (!incompleteSignatureCanBeOmitted(typeName) && !promise.hasUnknown()) {
          // don't add duplicate of "?" if has
          if (incompleteTypeCustomProducer == null) {
            cacheInfo.add("?");
          }
          promise.add("?");
        }
      }

      // Stored under typeNameSaved, the name before unpluralising, which is the same key the
      // lookup at the top of this method used.
      PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.put(typeNameSaved, cacheInfo);
    }
    return typeName;
  }

  /**
   * Providers implementing PhpTypeProviderEx also receive the chain depth. Any other provider gets
   * the two-argument completion.
   */
  @Nullable
  private PhpType completeType(int depth, PhpTypeProvider4 provider, String finalTypeName) {
    return provider instanceof PhpTypeProviderEx ?
              ((PhpTypeProviderEx)provider).complete(project, finalTypeName, depth) :
              provider.complete(finalTypeName, project);
  }

  /**
   * Adds Mockery-related types for a member signature. The class part is the text between the
   * two-character key and the last dot: '#M#C\\Foo.bar' gives '#C\\Foo', which getClasses
   * completes back into classes.
   */
  private void tryAddMockeryType(int depth,
                                 PhpType promise,
                                 String typeName,
                                 @Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer,
                                 PhpType cacheInfo,
                                 Collection<? extends PhpNamedElement> targets,
                                 Set<String> visited) {
    int dot = typeName.lastIndexOf('.');
    // dot < 2 means there is no class part after the key, so there is nothing to inspect.
    if (dot < 2) {
      return;
    }
    String classRef = typeName.substring(2, dot);
    PhpType res = new PhpType();
    // If any target is a method outside the Mockery namespace and the receiver resolves to the
    // Mockery expectation interface itself, that interface type is added.
    if (ContainerUtil.exists(targets, e -> e instanceof Method && !PhpMockeryTypeInferenceUtil.isMockeryNamespace(e.getFQN())) &&
        ContainerUtil.exists(getClasses(classRef, visited, depth + 1), this::isMockeryExpectationInterface)) {
      res.add(PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE);
    }
    // Mockery methods whose type converts to the expectation or mock interface add the mocked type
    // that getMockedType builds for the class part.
    if (ContainerUtil.exists(targets, e -> isMockeryMethodWithType(e, PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE))) {
      res.add(PhpMockeryTypeInferenceUtil.getMockedType(project, PhpType.from(classRef), "\\Mockery\\ExpectationInterface"));
    }
    if (ContainerUtil.exists(targets, e -> isMockeryMethodWithType(e, PhpMockeryTypeInferenceUtil.MOCKERY_MOCK))) {
      res.add(PhpMockeryTypeInferenceUtil.getMockedType(project, PhpType.from(classRef), "\\Mockery\\MockInterface"));
    }
    if (!res.isEmpty()) {
      if (incompleteTypeCustomProducer == null) {
        cacheInfo.add(res);
      }
      promise.add(res);
    }
  }

  private boolean isMockeryMethodWithType(PhpNamedElement e, PhpType type) {
    return e instanceof Method && PhpMockeryTypeInferenceUtil.isMockeryNamespace(e.getFQN()) &&
           type.isConvertibleFromGlobal(project, e.getType());
  }

  private boolean isMockeryExpectationInterface(PhpClass c) {
    return PhpMockeryTypeInferenceUtil.isMockeryNamespace(c.getFQN()) &&
           PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE.isConvertibleFromGlobal(project, PhpType.from(c.getFQN()));
  }

  /**
   * True only for a non-private, non-static FieldImpl that has a default value and an empty
   * declared type.
   */
  public static boolean isNonPrivateFieldWithTypeOnlyFromDefaultValue(PhpNamedElement field) {
    return field instanceof FieldImpl && !((FieldImpl)field).getModifier().isPrivate() &&
           !((FieldImpl)field).getModifier().isStatic() && ((FieldImpl)field).hasDefaultValue() &&
           PhpVariableInferredTypeAnalyzerProcessor.isDeclaredTypeEmpty(field);
  }

  /**
   * Breadth-first walk over super-member signatures. Each DOC_OF_SUPER_MEMBER-signed name loses
   * its two-character prefix, is re-signed as SUPER_MEMBER and looked up. The first
   * POLYMORPHIC_CLASS-signed type on any super member is returned; otherwise that member's types
   * are queued. A repeated name ends the whole walk, and the result is then null.
   */
  @Nullable
  private static String findPolymorphicTypeInHierarchy(@NotNull Project p,
                                                       @NotNull String initialName,
                                                       int depth,
                                                       Set<String> visited) {
    final Deque<String> names = new ArrayDeque<>();
    names.addFirst(initialName);

    while (!names.isEmpty()) {
      final String name = names.poll();
      if (!visited.add(name)) break;

      if (!PhpTypeSignatureKey.DOC_OF_SUPER_MEMBER.isSigned(name)) continue;

      for (PhpNamedElement superMember : getInstance(p).getBySignature(
        PhpTypeSignatureKey.SUPER_MEMBER.sign(name.substring(2)), visited, depth + 1)) {
        final String polymorphicType = ContainerUtil.find(superMember.getType().getTypes(),
                                                          PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
        if (polymorphicType != null) {
          return polymorphicType;
        }
        names.addAll(superMember.getType().getTypes());
      }
    }
    return null;
  }

  /**
   * Completes a class reference signature into a type, then collects classes, interfaces and
   * traits for each resulting FQN. For types starting with '\\class-string', the parametrised
   * parts are looked up instead of the type itself.
   */
  private Collection<PhpClass> getClasses(@NotNull String classRef, @Nullable Set<String> visited, int depth) {
    PhpType global = new PhpType().add(classRef);
    // Long completion chains can overflow the stack. The error is caught here and logged as an
    // error under unit tests and as a warning otherwise, and an empty list is returned.
    try {
      global = ((PhpIndexImpl)getInstance(project)).completeType(project, global, visited, depth, null);
    }
    catch (StackOverflowError soe) {
      String message = "SOE in PhpType.global.getClasses @ " + global;
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(message);
      }
      else {
        LOG.warn(message);
      }
      return Collections.emptyList();
    }
    Collection<PhpClass> classes = new HashSet<>();
    for (String type : global.getTypesWithParametrisedParts()) {
      if (type.startsWith("\\class-string")) {
        for (String part : PhpType.getParametrizedParts(type)) {
          classes.addAll(getAnyByFQN(part));
        }
      }
      else {
        classes.addAll(getAnyByFQN(type));
      }
    }
    return classes;
  }

  /**
   * Resolves a self-in-trait type. It walks each class found for className through processSupers
   * until one uses the trait directly or through nested traits, then returns that class's FQN with
   * the given parametrised parts. Returns null if no class is found or no walk finds the trait.
   */
  @Nullable
  public static String resolveSelfClassInTrait(Project project,
                                               String rawClassName,
                                               Collection<String> parametrisedParts,
                                               String rawTraitName) {
    String className = PhpTypeSignatureKey.CLASS.unsign(rawClassName);
    String traitName = PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.unsign(rawTraitName);
    Collection<PhpClass> classes = getInstance(project).getClassesByFQN(className);
    if (classes.isEmpty()) return null;

    Ref<String> superClassWithTrait = new Ref<>();
    // the visited set is shared across all the classes
    HashSet<String> visited = new HashSet<>();
    // Classes are tried in index order, and the first one whose walk finds the trait decides the
    // result. Because visited is shared, a class or trait name examined for an earlier class is
    // not examined again.
    for (PhpClass phpClass : classes) {
      PhpClassHierarchyUtils.processSupers(phpClass, true, true, superClass -> {
        if (isMyTrait(superClass, traitName, visited)) {
          superClassWithTrait.set(superClass.getFQN());
          return false;
        }
        return true;
      });
      if (!superClassWithTrait.isNull()) {
        String name = superClassWithTrait.get();
        return PhpType.createParametrizedType(name, parametrisedParts);
      }
    }

    return null;
  }

  /**
   * Compares the class's own trait names with traitName first, then searches each used trait's
   * traits recursively. Class FQNs and trait names share the visited collection, which stops
   * repeats.
   */
  private static boolean isMyTrait(@NotNull PhpClass me, @NotNull String traitName, @NotNull Collection<? super String> visited) {
    if (!visited.add(me.getFQN())) return false;

    String[] myTraits = me.getTraitNames();
    for (String candidateName : myTraits) {
      if (visited.add(candidateName) && candidateName.equals(traitName)) {
        return true;
      }
    }

    for (String candidateName : myTraits) {
      Collection<PhpClass> candidateTraits = getInstance(me.getProject()).getTraitsByFQN(candidateName);
      for (PhpClass candidate : candidateTraits) {
        if (isMyTrait(candidate, traitName, visited))
          return true;
      }
    }
    return false;
  }

  /**
   * Rewrites a polymorphic or self-in-trait type against the class named in the lookup signature.
   * The class is the text after the earliest '#M' or '#P' marker up to the last dot:
   * '#M#C\\Foo.bar' gives '#C\\Foo'. Parametrised names are rewritten part by part, and any other
   * name is returned unchanged.
   */
  public static String resolveNamePolymorphicAware(Project project, String typeName, String name) {
    if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(name) || PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(name)) {
      int c = PhpType.getPluralDimension(name);

      Collection<String> parametrisedParts = PhpType.hasParameterizedPart(name) ? PhpType.getParametrizedParts(name) :
                                             ContainerUtil.emptyList();

      int index = typeName.lastIndexOf('.');
      int indexOfMethod = typeName.indexOf("#M");
      int indexOfProperty = typeName.indexOf("#P");
      // Takes the earlier of the two markers, ignoring a marker that is absent (index -1).
      int indexOfMemberSig = indexOfMethod < 0 ? indexOfProperty : indexOfProperty < 0 ? indexOfMethod : Math.min(indexOfMethod,
                                                                                                                  indexOfProperty);

      // If the dot or the marker is missing, the class part runs to the end of typeName. With no
      // marker, Math.max makes the start index 0 + 2.
      if (index < 0 || indexOfMemberSig < 0) {
        index = typeName.length();
      }
      String className = typeName.substring(Math.max(indexOfMemberSig, 0) + 2, index);
      // When resolveSelfClassInTrait finds a class, its name is returned as is. Otherwise the
      // class part is returned with the parametrised parts and c array dimensions.
      if (PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(name)) {
        String selfClassName = resolveSelfClassInTrait(project, className, parametrisedParts, name);
        if (selfClassName != null) return selfClassName;
      }
      return PhpType.pluralise(PhpType.createParametrizedType(className, parametrisedParts), c);
    }
    // A parametrised type that is not itself polymorphic has each part resolved recursively, and
    // is then rebuilt around the same base type.
    if (PhpType.hasParameterizedPart(name)) {
      List<String> parametrizedParts = PhpType.getParametrizedParts(name);
      String type = PhpType.removeParametrisedType(name);
      List<String> resolvedParts = ContainerUtil.map(parametrizedParts, part -> resolveNamePolymorphicAware(project, typeName, part));
      return PhpType.createParametrizedType(type, resolvedParts);
    }
    return name;
  }

  /**
   * Returns the registered PhpTypeProvider4 extensions in registration order. Before that, it logs
   * an error when the cached duplicate check found more than one provider class sharing a key.
   */
  @NotNull
  public Collection<PhpTypeProvider4> getTypeProviders() {
    String message = getDuplicatedProvidersErrorMessage(project);
    if (StringUtil.isNotEmpty(message)) {
      LOG.error(message);
    }

    List<PhpTypeProvider4> result = PhpTypeProvider4.EP_NAME.getExtensionList();

    return result;
  }

  @NotNull
  private static String getDuplicatedProvidersErrorMessage(@NotNull Project project) {
    // The message is cached on the project and recomputed only when
    // PhpTypeProvidersKeysModificationTracker reports a different count.
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> getDuplicatedProvidersErrorMessage());
  }

  private static CachedValueProvider.Result<String> getDuplicatedProvidersErrorMessage() {
    // Groups providers by key, leaving out PhpGenericsExtendedTypeProvider instances. Within each
    // group, generic array-access and intercepting providers are dropped and the distinct class
    // names counted. Two such classes under one key give one 'Duplicate type providers with key
    // ...' line, and the lines are joined with newlines.
    String r =
      StreamEx.of(PhpTypeProvider4.EP_NAME.getExtensionList()).filter(p -> !(p instanceof PhpGenericsExtendedTypeProvider)).groupingBy(f -> f.getKey())
        .values().stream()
        .map(v -> Pair.create(v.get(0).getKey(), getUniqueClassNames(v)))
        .filter(p -> p.second.size() > 1)
        .map(p -> String.format("Duplicate type providers with key '%s': %s", p.first, StringUtil.join(p.second, ",")))
        .collect(Collectors.joining("\n"));

    return new CachedValueProvider.Result<>(r, PhpTypeProvidersKeysModificationTracker.INSTANCE);
  }

  private static Collection<String> getUniqueClassNames(List<PhpTypeProvider4> typeProviders) {
    return typeProviders.stream()
      .filter(t -> !(t instanceof PhpGenericsArrayAccessExtendedWithGenericTypeProvider))
      .filter(t -> !t.interceptsNativeSignature())
      .map(t -> t.getClass().getName())
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Cached on the project under the caller's key and dropped on VFS structure changes. fqn is only
   * read when the value is computed, so each key must always be used with the same FQN.
   */
  @Override
  public Collection<PhpClass> getLibClassesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key) {
    return CachedValuesManager.getManager(getProject()).getCachedValue(getProject(), key, () ->
        CachedValueProvider.Result.create(getClassesByFQN(fqn), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS), false);
  }

  /**
   * Same scheme as getLibClassesCached, but for interfaces; the key must likewise stay tied to one
   * FQN.
   */
  public Collection<PhpClass> getLibInterfacesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key) {
    return CachedValuesManager.getManager(getProject()).getCachedValue(getProject(), key, () ->
        CachedValueProvider.Result.create(getInterfacesByFQN(fqn), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS), false);
  }

  /**
   * True for signature kinds that may stay unresolved without adding '?' to the completed type.
   * Some kinds are matched anywhere in the string, others only by the key right after a leading
   * '#', and array-key signatures are checked separately.
   */
  public static boolean incompleteSignatureCanBeOmitted(@NotNull final String typeName) {
    return typeName.contains("#Ё") ||
           typeName.contains("#π") ||
           typeName.contains("#a") ||
           typeName.contains("#l") ||
           typeName.contains("#" + PhpUnitMockBuilderProxyTP.BUILDER_TYPE_KEY.getKey()) ||
           typeName.contains("#" + PhpGenericsExtendedTypeProvider.KEY.getKey()) ||
           typeName.startsWith("#") && PhpOptionalCompletionTP.TYPE_KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpGenericConstructorTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpGenericTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && ProphecyProphesizeTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && ProphecyInheritanceMethodTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpYieldGenericTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpReturnTypeContractTP.KEY.is(typeName.charAt(1)) ||
           PhpKeyTypeProvider.isArrayKeySignature(typeName);
  }

  /**
   * An empty name gives an empty set. In alternative resolve mode, namespaces are not looked up at
   * all.
   */
  @Override
  public Collection<PhpNamespace> getNamespacesByName(String name) {
    if (name == null || name.isEmpty()) return Collections.emptySet();
    if (shouldUseSlowResolve()) return ContainerUtil.emptyList();
    return getElements(PhpNamespaceIndex.KEY, name, project, getSearchScope(), PhpNamespace.class);
  }

  private boolean shouldUseSlowResolve() {
    return DumbService.getInstance(project).isAlternativeResolveEnabled();
  }

  @Override
  @NotNull
  public Collection<String> getAllChildNamespacesFqns(@NotNull String parentNamespaceFqn) {
    final Set<String> result = new HashSet<>();
    // Scans every namespace key and keeps those that start with the parent and are strictly
    // longer. Only a string prefix is compared, so parent '\\A' matches both '\\A\\B' and '\\AB'.
    StubIndex.getInstance().processAllKeys(PhpNamespaceIndex.KEY, project, childFqn -> {
      if (childFqn.length() > parentNamespaceFqn.length() && childFqn.startsWith(parentNamespaceFqn)) {
        result.add(childFqn);
      }
      return true;
    });
    return result;
  }

  /**
   * Keys come from the file-based index and are filtered by the prefix matcher. filterKeys then
   * drops keys with no containing file in getSearchScope.
   */
  @NotNull
  public Collection<String> getAllConstantNames(@Nullable PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpConstantNameIndex.KEY);
  }

  @Override
  @NotNull
  public Collection<String> getAllVariableNames(@Nullable PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpVariableNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpVariableNameIndex.KEY);
  }

  @Override
  @NotNull
  public Collection<String> getAllFunctionNames(@Nullable PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpFunctionNameIndex.KEY);
  }

  /**
   * Alias names are appended without checking them against the indexed names. When no indexed name
   * passes, the alias collection is returned directly.
   */
  @NotNull
  public Collection<String> getAllClassNames(@Nullable PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpClassNameIndex.KEY, processor, project);
    List<String> result = filterKeys(processor.getResults(), PhpClassNameIndex.KEY);
    if (result.isEmpty()) {
      return getClassAliasesNames();
    }
    return ContainerUtil.concat(result, new ArrayList<>(getClassAliasesNames()));
  }

  @NotNull
  @Override
  public Collection<String> getAllClassFqns(@Nullable PrefixMatcher prefixMatcher) {
    // FQN listings skip filterKeys, so these keys are not checked for a containing file in scope.
    CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpClassFqnIndex.KEY, uniquesProcessor, project);
    return uniquesProcessor.getResults();
  }

  @NotNull
  @Override
  public Collection<String> getAllInterfacesFqns(@Nullable PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpInterfaceFqnIndex.KEY, uniquesProcessor, project);
    return uniquesProcessor.getResults();
  }

  /**
   * Reads keys from the stub index, while the class and interface FQN listings above read the
   * file-based index.
   */
  public Collection<String> getAllTraitsFqns(PrefixMatcher prefixMatcher) {
    CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    StubIndex.getInstance().processAllKeys(PhpTraitFqnIndex.KEY, project, uniquesProcessor);
    return uniquesProcessor.getResults();
  }

  @NotNull
  @Override
  public Collection<String> getClassAliasesNames() {
    return PhpClassAliasIndex.getInstance(project).getClassNames();
  }

  @NotNull
  @Override
  public Collection<String> getInterfaceAliasesNames() {
    return PhpClassAliasIndex.getInstance(project).getInterfaceNames();
  }

  public Collection<String> getTraitsAliasesNames(){
    return PhpClassAliasIndex.getInstance(project).getTraitNames();
  }

  @NotNull
  public Collection<String> getAllInterfaceNames() {
    // Interface short names and interface alias names are merged into one set, without any prefix
    // filtering.
    Collection<String> result = new HashSet<>(StubIndex.getInstance().getAllKeys(PhpInterfaceIndex.KEY, project));
    result.addAll(PhpClassAliasIndex.getInstance(project).getInterfaceNames());
    return result;
  }

  @NotNull
  public Collection<String> getAllTraitNames() {
    Collection<String> result = new HashSet<>(StubIndex.getInstance().getAllKeys(PhpTraitIndex.KEY, project));
    result.addAll(PhpClassAliasIndex.getInstance(project).getTraitNames());
    return result;
  }

  @Override
  @NotNull
  public Collection<String> getChildNamespacesByParentName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    // The namespace inheritance index is keyed by the lower-cased name. Multiple value sets are
    // merged into a new set, while a single set is returned as is.
    List<Set<String>> values =
      FileBasedIndex.getInstance().getValues(PhpNamespaceInheritanceIndex.KEY, StringUtil.toLowerCase(name), getSearchScope());

    if (values.isEmpty()) {
      return Collections.emptySet();
    }
    if (values.size() == 1) {
      return values.get(0);
    }
    Set<String> strings = new HashSet<>();
    for (Set<String> value : values) {
      strings.addAll(value);
    }
    return strings;
  }

  @NotNull
  public Collection<String> getTraitUsagesByFQN(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    // Same merging as getChildNamespacesByParentName, but keyed by the exact FQN without
    // lower-casing.
    List<Set<String>> values =
      FileBasedIndex.getInstance().getValues(PhpTraitUsageIndex.KEY, name, getSearchScope());
    if (values.isEmpty()) {
      return Collections.emptySet();
    }
    if (values.size() == 1) {
      return values.get(0);
    }
    Set<String> strings = new HashSet<>();
    for (Set<String> value : values) {
      strings.addAll(value);
    }
    return strings;
  }


  @Override
  @NotNull
  public Collection<PhpUse> getUseAliasesByReferenceName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    return getElements(PhpUseReferenceNameIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(), PhpUse.class);
  }

  @NotNull
  @Override
  public Collection<Constant> getConstantsByFQN(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    // Splits at the last backslash: '\\A\\B\\C' looks up name 'C' and keeps constants in namespace
    // '\\A\\B\\'. A name without any backslash is filtered to the global namespace '\\'.
    int i = name.lastIndexOf('\\');

    Collection<Constant> elements = getConstantsByName(name.substring(i + 1));
    elements = filterByNamespace(elements, i >= 0 ? name.substring(0, i + 1) : "\\");
    return elements;
  }

  @NotNull
  @Override
  public Collection<Constant> getConstantsByName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    // The case-sensitive and case-insensitive constant indexes are queried separately, each cached
    // under its own key form. The two results are concatenated without removing duplicates.
    PhpCaches caches = PhpCaches.getInstance(project);
    Map<String, Collection<Constant>> cache = caches.caseSensitiveConstantsCache;
    final Collection<Constant> sensitive = getCached(name, cache,
                                             () -> StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, getSearchScope(),
                                                                         Constant.class));
    final Collection<Constant> insensitive = getCached(StringUtil.toLowerCase(name), caches.caseInsensitiveConstantsCache,
                                         () -> StubIndex.getElements(PhpConstantIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(),
                                                                     Constant.class));

    ArrayList<Constant> constants = new ArrayList<>(sensitive);
    constants.addAll(insensitive);

    return constants;
  }

  /**
   * A present key is returned even if its stored value is null. A null supplier result is not
   * stored, so it is computed again next time. Callers get the cached collection instance itself.
   */
  private static <T> Collection<T> getCached(String key, Map<String, Collection<T>> cache, Supplier<Collection<T>> supplier) {
    if (cache.containsKey(key)) {
      return cache.get(key);
    }
    Collection<T> result = supplier.get();
    if (result != null) {
      cache.put(key, result);
    }
    return result;
  }

  @NotNull
  @Override
  public Collection<Variable> getVariablesByName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }

    // Variables are cached by the exact name. Functions, below, are cached and looked up by the
    // lower-cased name.
    return getCached(name, PhpCaches.getInstance(project).globalVariablesCache,
      () -> getElements(PhpVariableIndex.KEY, name, project, getSearchScope(), Variable.class));
  }

  @Override
  @NotNull
  public Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    return getCached(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).functionsCache,
                     () -> getElements(PhpFunctionIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(),
                                       com.jetbrains.php.lang.psi.elements.Function.class));
  }

  @Override
  @NotNull
  public Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByFQN(@Nullable String name) {
    // Generic parameters are stripped first. The rest works like getConstantsByFQN: the short name
    // is looked up, then filtered by the namespace before the last backslash.
    name = sanitizeParameters(name);
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    int i = name.lastIndexOf('\\');

    Collection<com.jetbrains.php.lang.psi.elements.Function> elements = getFunctionsByName(name.substring(i + 1));
    elements = filterByNamespace(elements, i >= 0 ? name.substring(0, i + 1) : "\\");
    return elements;
  }


  @NotNull
  @Override
  public Collection<PhpClass> getInterfacesByName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }

    // The lower-cased short name goes through the interface cache. Aliases are then added unless
    // their FQN, compared case-insensitively, equals one already found.
    StubIndexKey<String, PhpClass> key = PhpInterfaceIndex.KEY;
    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).interfaceCache, key);

    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  @Override
  public Collection<PhpClass> getTraitsByName(String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    StubIndexKey<String, PhpClass> key = PhpTraitIndex.KEY;
    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).traitCache, key);
    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  @NotNull
  @Override
  public Collection<PhpClass> getClassesByName(@Nullable String name) {
    if (name == null || name.isEmpty()) {
      return Collections.emptySet();
    }
    StubIndexKey<String, PhpClass> key = PhpClassIndex.KEY;

    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).classCache, key);
    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  /**
   * Not cached and without alias lookup. An empty name is passed on to the index rather than
   * short-circuited.
   */
  @NotNull
  @Override
  public Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope) {
    if (name == null) {
      return Collections.emptyList();
    }
    StubIndexKey<String, PhpClass> key = PhpClassIndex.KEY;
    return getElements(key, StringUtil.toLowerCase(name), project, scope, PhpClass.class);
  }

  /**
   * For function element types, FunctionImpl entries whose declared language-level range excludes
   * the project's level are removed. Other element types pass through unfiltered.
   */
  @NotNull
  private static <T extends PhpNamedElement> Collection<T> getElements(StubIndexKey<String, T> key, String name, Project project, GlobalSearchScope scope, Class<T> aClass) {
    Collection<T> elements = StubIndex.getElements(key, name, project, scope, aClass);
    if (com.jetbrains.php.lang.psi.elements.Function.class.isAssignableFrom(aClass)) {
      return ContainerUtil.filter(elements, e -> !(e instanceof FunctionImpl) || suitsPhpStormStubsLanguageLevel(project, (FunctionImpl)e));
    }
    return elements;
  }

  /**
   * Both bounds are optional and inclusive: level L passes when L is at least 'from' and 'to' is
   * at least L. A missing bound imposes no limit on that side.
   */
  public static boolean suitsPhpStormStubsLanguageLevel(Project project, @NotNull PhpAvailableInLanguageLevelRangeElement element) {
    PhpLanguageLevel currentLevel = PhpLanguageLevel.current(project);
    String from = element.getAvailableInLanguageLevelFrom();
    String to = element.getAvailableInLanguageLevelTo();
    PhpLanguageLevel fromLevel = from != null ? PhpLanguageLevel.parse(from) : null;
    PhpLanguageLevel toLevel = to != null ? PhpLanguageLevel.parse(to) : null;
    return (fromLevel == null || currentLevel.isAtLeast(fromLevel)) && (toLevel == null || toLevel.isAtLeast(currentLevel));
  }

  /**
   * Tries classes, then interfaces, then traits, and returns the first kind that yields exactly
   * one match. Zero or several matches for all three kinds give null.
   */
  @Nullable
  @Override
  public PhpClass getClassByName(@Nullable String name) {
    if (name == null) return null;
    Collection<PhpClass> classes = getClassesByName(name);
    if (classes.size() == 1) return classes.iterator().next();
    classes = getInterfacesByName(name);
    if (classes.size() == 1) return classes.iterator().next();
    classes = getTraitsByName(name);
    if (classes.size() == 1) return classes.iterator().next();
    return null;
  }

  @NotNull
  @Override
  public Collection<PhpClass> getDirectSubclasses(@Nullable final String fqn) {
    if (fqn == null) {
      return Collections.emptyList();
    }
    // Keyed by the lower-cased FQN, so the lookup is case-insensitive and each key is computed
    // once for as long as the cache keeps it.
    return PhpCaches.getInstance(project).directSubclassesCache
        .computeIfAbsent(StringUtil.toLowerCase(PhpLangUtil.toFQN(fqn)), this::getDirectSubclassesInner);
  }

  @NotNull
  private Collection<PhpClass> getDirectSubclassesInner(String fqn) {
    // Also adds classes that extend any alias of fqn, looking each alias up by its lower-cased
    // FQN.
    Collection<PhpClass> result = getElements(PhpInheritanceIndex.KEY, fqn, project, getSearchScope(), PhpClass.class);
    for (String aliasFqn : PhpClassAliasIndex.getInstance(project).getAliasFqnsByClass(fqn)) {
      result.addAll(getElements(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(aliasFqn), project, getSearchScope(), PhpClass.class));
    }
    return result;
  }

  @NotNull
  @Override
  public Collection<PhpClass> getAllSubclasses(@Nullable String fqn) {
    // The transitive closure is cached per lower-cased FQN as an unmodifiable view.
    // fillAllSubclasses gathers it depth-first through getDirectSubclasses.
    String lowerCaseFQN = StringUtil.toLowerCase(fqn);
    Collection<PhpClass> result = PhpCaches.getInstance(project).subclassCache.get(lowerCaseFQN);

    if (result != null) {
      return result;
    }

    result = fillAllSubclasses(fqn, new LinkedHashSet<>());
    PhpCaches.getInstance(project).subclassCache.put(lowerCaseFQN, Collections.unmodifiableCollection(result));

    return result;
  }

  /**
   * visited doubles as the result. A class already collected is not descended into again, so
   * cycles in the inheritance data end the recursion.
   */
  private Collection<PhpClass> fillAllSubclasses(String fqn, @NotNull Collection<PhpClass> visited) {
    for (PhpClass aDirect : getDirectSubclasses(fqn)) {
      if (visited.add(aDirect)) {
        fillAllSubclasses(aDirect.getFQN(), visited);
      }
    }
    return visited;
  }

  @Override
  public GlobalSearchScope getSearchScope() {
    // Every index lookup here that uses getSearchScope covers the whole project plus libraries, as
    // allScope does.
    return GlobalSearchScope.allScope(project);
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s) {
    return getBySignature(s, null, 0);
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s, @Nullable Set<String> visited, int depth) {
    // Each '#' marks a nested signature. More than half of the max depth returns empty without
    // resolving: with a max depth of 10, a signature containing six '#' is rejected.
    if (StringUtil.countChars(s, '#') * 2 > getMaxDepth()) {
      LOG.trace("MAX_DEPTH(" + getMaxDepth() + ") has been exceeded for signature: <<<" + s + ">>>");
      return Collections.emptySet();
    }

    // an unmodifiable view is cached, so callers can't modify the cached collection
    Collection<? extends PhpNamedElement> result = PhpCaches.getInstance(project).SIGNATURES_CACHE.get(s);
    // The cache key is only the signature string. The visited set and depth of whichever caller
    // computes it first decide the result that every later caller sees.
    if (result == null) {
      result = Collections.unmodifiableCollection(getBySignatureInternal(s, visited, depth));
      PhpCaches.getInstance(project).SIGNATURES_CACHE.put(s, result);
    }
    return result;
  }

  /**
   * Collects elements by the given signature {@param s}.
   *
   * For signature what is represents the complex types (i.e. class-string<\Exception>), resolving is performed of the nested types.
   *
   * @param depth - is an internal parameter that represents the number of resolving chain transitions
   */
  @NotNull
  protected Collection<? extends PhpNamedElement> getBySignatureInternal(@NotNull String s,
                                                                         @Nullable Set<String> visited,
                                                                         int depth) {
    // depth grows by one for each step across getBySignature, completeType and the providers. Past
    // the setting, an empty set is returned with a warning.
    if (depth > getMaxDepth()) {
      LOG.warn("getBySignature recursion hit level " + getMaxDepth() + " @ <<<" + s + ">>>");
      return Collections.emptySet();
    }

    if (visited == null) {
      visited = new HashSet<>();
    }

    if (s.isEmpty()) {
      return Collections.emptySet();
    }

    // A signature needs a leading '#' and a key character. Anything else is logged and yields an
    // empty set.
    if (s.length() < 2 || s.charAt(0) != '#') {
      LOG.warn("Invalid Signature '" + s + "'");
      return Collections.emptySet();
    }

    // Dispatch on the key character. entityName is everything after the first two characters.
    char key = s.charAt(1);
    String entityName = s.substring(2);
    if (PhpTypeSignatureKey.CONSTANT.is(key)) {
      return getConstantsByFQN(entityName);
    }

    if (PhpTypeSignatureKey.PARAMETER.is(key)) {
      // The entity is a function signature followed by two characters, the last a digit giving the
      // parameter index. '<sig>x3' resolves <sig> and takes parameter 3, so only indices 0 to 9
      // can be expressed.
      String entitySig = entityName.substring(0, entityName.length() > 2 ? entityName.length() - 2 : 0);
      Collection<? extends PsiElement> elements = getBySignature(entitySig, visited, depth + 1);
      Collection<PhpNamedElement> params = new ArrayList<>();
      for (PsiElement element : elements) {
        if (element instanceof com.jetbrains.php.lang.psi.elements.Function) {
          int n = entityName.charAt(entityName.length() - 1) - '0';
          // addIfNotNull drops functions that have no parameter at that index. Non-function
          // elements are only logged.
          ContainerUtil.addIfNotNull(params, ((com.jetbrains.php.lang.psi.elements.Function)element).getParameter(n));
        }
        else {
          LOG.warn("Function expected in " + s + ", got " + element);
        }
      }
      return params;
    }

    if (PhpTypeSignatureKey.FUNCTION.is(key)) {
      return getFunctionsByFQN(entityName);
    }

    if (isClassSignature(key)) {
      // Class-like keys look up classes, interfaces and traits together. For a self-in-trait key,
      // each trait found is replaced by itself plus the classes that use it.
      Collection<PhpClass> classes = getAnyByFQN(entityName);
      if (PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.is(key)) {
        Collection collection = classes.stream()
          .flatMap(c -> c.isTrait() ? StreamEx.of(PhpOverriddenTraitMethodTP.traitUsages(c)).append(c) : Stream.of(c))
          .collect(Collectors.toSet());
        return collection;
      }
      return classes;
    }

    // Parent signatures resolve the inner signature first. Without a '#C' class and a dot in it,
    // the result is the superclasses of the classes found. Otherwise each member found is mapped
    // through findParentMembers against that call-site class.
    if (PhpTypeSignatureKey.PARENT.is(key)) {
      Collection<? extends PhpNamedElement> elementsBySignature = getBySignature(entityName, visited, depth + 1);
      String callSiteClassFqn = extractClassFqn(entityName);

      if (callSiteClassFqn == null) {
        return StreamEx.of(elementsBySignature).select(PhpClass.class).map(PhpClass::getSuperClass).nonNull().toList();
      }
      return (Collection)StreamEx.of(elementsBySignature).select(PhpClassMember.class).flatMap(member -> findParentMembers(member, callSiteClassFqn).stream()).nonNull().collect(Collectors.toList());
    }

    if (PhpTypeSignatureKey.FIELD.is(key) || PhpTypeSignatureKey.METHOD.is(key)
        || PhpTypeSignatureKey.CLASS_CONSTANT.is(key)) {

      // The text between the key and the last dot is the class signature, and the text after the
      // dot is the member name with generic parameters removed: '#M#C\\Foo.bar' gives class
      // '#C\\Foo' and name 'bar'.
      int dot = s.lastIndexOf('.');
      if (dot < 2) {
        reportInvalidMemberSignature(s);
        return Collections.emptySet();
      }
      String classRef = s.substring(2, dot);
      String name = sanitizeParameters(s.substring(dot + 1));
      // visited is not passed on here, so completing the class reference starts with a fresh
      // visited set.
      Collection<PhpClass> classes = getClasses(classRef, null, depth + 1);
      return getMembers(key, name, classes);
    }

    // Remaining keys go to provider extensions: PhpTypeProvider4, then PhpTypeProvider3, then
    // PhpTypeProvider2, each in registration order. The first non-empty result wins, and
    // PhpTypeProvider2 receives neither visited nor depth.
    for (PhpTypeProvider4 provider : getTypeProviders()) {
      if (provider.getKey() != key) continue;

      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, visited, depth + 1, project);
      if (result != null && !result.isEmpty()) {
        return result;
      }
    }

    for (PhpTypeProvider3 provider : PhpTypeProvider3.EP_NAME.getExtensionList()) {
      if (provider.getKey() != key) continue;

      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, visited, depth + 1, project);
      if (result != null && !result.isEmpty()) {
        return result;
      }
    }

    for (PhpTypeProvider2 provider : PhpTypeProvider2.EP_NAME.getExtensionList()) {
      if (provider.getKey() != key) continue;

      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, project);
      if (result != null && !result.isEmpty()) {
        return result;
      }
    }

    return Collections.emptySet();
  }

  /**
   * Collects same-named members from every class into one set. An abstract class with no match
   * borrows members from its single concrete descendant, when getOnlyConcreteChild finds one.
   */
  @NotNull
  public static Set<PhpNamedElement> getMembers(char key, String name, Collection<PhpClass> classes) {
    final Set<PhpNamedElement> result = new HashSet<>();
    for (PhpClass phpClass : classes) {
      Collection<? extends PhpNamedElement> members = getMembers(phpClass, name, key);
      result.addAll(members);
      // For abstract classes Web Storm handle calls if there is only one child.
      if (members.isEmpty() && phpClass.isAbstract()) {
        PhpClass onlyChild = getOnlyConcreteChild(phpClass, new HashSet<>());
        if (onlyChild != null) {
          result.addAll(getMembers(onlyChild, name, key));
        }
      }
    }
    return result;
  }

  /**
   * Logged only in internal, headless or unit-test runs. Elsewhere, invalid member signatures pass
   * silently.
   */
  public static void reportInvalidMemberSignature(@NotNull String s) {
    if (ApplicationManager.getApplication().isInternal() ||
        ApplicationManager.getApplication().isHeadlessEnvironment() ||
        ApplicationManager.getApplication().isUnitTestMode()) {
      LOG.warn("Invalid Signature " + s);
    }
  }

  public static boolean isClassSignature(char key) {
    return PhpTypeSignatureKey.SELF_CLASS.is(key) || PhpTypeSignatureKey.CLASS.is(key) || PhpTypeSignatureKey.POLYMORPHIC_CLASS.is(key) ||
           PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.is(key);
  }

  /**
   * Follows the chain while each class has exactly one direct subclass, skipping abstract classes
   * and interfaces, and returns the first concrete one. Zero or several subclasses, or a loop back
   * to a visited class, give null.
   */
  @Nullable
  private static PhpClass getOnlyConcreteChild(@Nullable PhpClass phpClass, Collection<PhpClass> visited) {
    if (phpClass != null && visited.add(phpClass)) {
      PhpClass onlyChild = ContainerUtil.getOnlyItem(getInstance(phpClass.getProject()).getDirectSubclasses(phpClass.getFQN()));
      return onlyChild == null || onlyChild.isAbstract() || onlyChild.isInterface()
             ? getOnlyConcreteChild(onlyChild, visited)
             : onlyChild;
    }
    return null;
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> getMembers(@NotNull PhpClass phpClass, String name, char key) {
    if (PhpTypeSignatureKey.FIELD.is(key)) {
      // Properties are searched with false, while class constants below pass true to the same
      // lookup.
      Collection<Field> member = PhpClassImpl.findFieldsByName(phpClass, name, false, null);
      if (!member.isEmpty()) {
        return member;
      }
      // fall back to the magic __get method
      PhpClassMember m = phpClass.findMethodByName("__get");
      return m != null ? Collections.singleton(m) : ContainerUtil.emptyList();
    }
    else if (PhpTypeSignatureKey.CLASS_CONSTANT.is(key)) {
      // Enum cases take priority over constants of the same name. Only when no case matches are
      // constants searched.
      if (phpClass.isEnum()) {
        Set<PhpNamedElement> enumCases = PhpClassImpl.tryResolveEnumCases(phpClass, name);
        if (!enumCases.isEmpty()) {
          return enumCases;
        }
      }
      return PhpClassImpl.findFieldsByName(phpClass, name, true, null);
    }
    else if (PhpTypeSignatureKey.METHOD.is(key)) {
      return phpClass.findMethodsByName(name);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Returns the text between the first '#C' and the last dot: '#M#C\\Foo.bar' gives '\\Foo'.
   * Returns null if either marker is missing.
   */
  private static String extractClassFqn(String name) {
    int classSignature = name.indexOf("#C");
    int methodSeparatorIndex = name.lastIndexOf('.');
    return classSignature >= 0 && methodSeparatorIndex >= 0 ? name.substring(classSignature + 2, methodSeparatorIndex) : null;
  }

  /**
   * A member whose containing class differs from the call-site class is kept as is. Otherwise,
   * including when there is no containing class, the callback returns false after its first add,
   * so at most the first super member reported is collected.
   */
  private static Collection<PhpClassMember> findParentMembers(PhpClassMember member, @Nullable String callSiteClassFqn) {
    PhpClass containingClass = member.getContainingClass();
    if (containingClass != null && !PhpLangUtil.equalsClassNames(containingClass.getFQN(), callSiteClassFqn)) {
      return Collections.singleton(member);
    }
    Collection<PhpClassMember> res = new HashSet<>();
    PhpClassHierarchyUtils.processSuperMembers(member, (classMember, subClass, baseClass) -> {
      res.add(classMember);
      return false;
    });
    return res;
  }

  /**
   * For each class resolved from classSign, records the lower-cased FQNs of its supers. It then
   * tries the provider templates in map order, and the first template whose interface is among
   * them and whose signature resolves to methods gives the result. Returns an empty list when
   * nothing matches.
   */
  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getTypeMethods(@NotNull final String classSign,
                                                              @Nullable final Set<String> visited,
                                                              final Map<String, String> providers,
                                                              final int depth) {
    Set<String> allSupers = new HashSet<>();
    for (PhpClass phpClass : getClasses(classSign, visited, depth + 1)) {
      PhpClassHierarchyUtils.processSupers(phpClass, true, true, aClass -> allSupers.add(StringUtil.toLowerCase(aClass.getFQN())));

      for (Map.Entry<String, String> arrayClass : providers.entrySet()) {
        if (allSupers.contains(StringUtil.toLowerCase(arrayClass.getKey()))) {
          final String name = arrayClass.getValue().replace("*", phpClass.getFQN());
          Collection<? extends PhpNamedElement> methods = getBySignature(name);

          if (!methods.isEmpty()) {
            return methods;
          }
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Returns true only when a producer exists and gives a non-null type, which has then already
   * been added to promise.
   */
  private static boolean doAddCustomIncompleteType(@Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer,
                                                   PhpType promise,
                                                   String typeName) {
    if (incompleteTypeCustomProducer != null) {
      PhpType customIncompleteType = incompleteTypeCustomProducer.apply(typeName);
      if (customIncompleteType != null) {
        promise.add(customIncompleteType);
        return true;
      }
    }
    return false;
  }


  /**
   * Resolves classes without using indexes. It reads PHP files whose path matches the FQN and
   * keeps classes with that FQN whose kind (class, interface or trait) matches the key.
   */
  @NotNull
  private Collection<PhpClass> tryFindClassesInDumbMode(String fqn, StubIndexKey<String, PhpClass> key) {

    Collection<PhpClass> result = new HashSet<>();
    processPossibleFiles(fqn, file -> addClassesFromFile(file, fqn, key, result));

    return result;
  }

  private void processPossibleFiles(String fqn, Processor<PhpFile> processor) {
    // The FQN's namespace path becomes a relative file path with the platform separator and a
    // '.php' suffix, matching a one-class-per-file layout.
    String possibleFileName = StringUtil.replace(PhpLangUtil.toPresentableFQN(fqn), "\\", File.separator) + ".php";
    PsiManager manager = PsiManager.getInstance(project);

    for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
      VirtualFile possibleClassFile = findFileWithName(possibleFileName, root);

      if (possibleClassFile != null) {
        PsiFile psiFile = manager.findFile(possibleClassFile);
        // A processor returning false stops the search. addClassesFromFile always returns true, so
        // every candidate file is read.
        if (psiFile instanceof PhpFile && !processor.process((PhpFile)psiFile)) return;
      }
    }

    // Names in the global namespace also scan every file collected from the runtime library roots.
    if (PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn))) {
      for (VirtualFile stubExtensionFile : getStubExtensionsFiles()) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(stubExtensionFile);
        if (psiFile instanceof PhpFile && !processor.process((PhpFile)psiFile)) return;
      }
    }
  }

  /**
   * Walks each runtime library root recursively and keeps every non-directory entry, whatever its
   * extension.
   */
  private Collection<VirtualFile> getStubExtensionsFiles() {
    Collection<VirtualFile> result = new HashSet<>();

    for (VirtualFile root : PhpRuntimeLibraryRootsProvider.getLibraryRoots(project)) {
      VfsUtilCore.iterateChildrenRecursively(root, null, file -> {
        if (!file.isDirectory()) result.add(file);

        return true;
      });
    }

    return result;
  }

  private static boolean addClassesFromFile(PhpFile file, String classFQN, StubIndexKey<String, PhpClass> classKey, Collection<PhpClass> result) {
    Collection<PhpClass> classes = PhpPsiUtil.findClasses(file, c -> PhpLangUtil.equalsClassNames(classFQN, c.getFQN()) && isTypeMatchesKey(c, classKey));

    result.addAll(classes);

    return true;
  }

  private static boolean isTypeMatchesKey(PhpClass aClass, StubIndexKey<String, PhpClass> key) {
    if (aClass.isInterface()) {
      return key == PhpInterfaceIndex.KEY;
    }
    else if (aClass.isTrait()) {
      return key == PhpTraitIndex.KEY;
    }
    else {
      return key == PhpClassIndex.KEY;
    }
  }

  /**
   * Tries the whole relative path, then drops leading directories one at a time. 'A/B/Foo.php'
   * tries 'A/B/Foo.php', then 'B/Foo.php', then 'Foo.php' under root, and returns null after the
   * last one fails.
   */
  private static VirtualFile findFileWithName(String fileName, VirtualFile root) {
    VirtualFile path = root.findFileByRelativePath(fileName);

    if (path != null) return path;

    int i = fileName.indexOf(File.separator);

    if (i < 0) return null;

    return findFileWithName(fileName.substring(i + 1), root);
  }

  /**
   * Null or empty input passes through unchanged, so getByFQN can answer it with an empty set.
   */
  private static String toFqn(String possibleFQN) {
    if(StringUtil.isEmpty(possibleFQN)) {
      return possibleFQN;
    }
    return PhpLangUtil.toFQN(possibleFQN);
  }

  @NotNull
  private Collection<PhpClass> getByFQN(String fqn, Map<String, Collection<PhpClass>> cache, StubIndexKey<String, PhpClass> key) {

    // Empty names, non-extendable primitives, signatures, plural types and names starting with '?'
    // are never classes. They return an empty set without touching the cache.
    if (StringUtil.isEmpty(fqn) ||
        PhpType.isNotExtendablePrimitiveType(fqn) ||
        fqn.startsWith("#") || PhpType.isPluralType(fqn) ||
        StringUtil.startsWithChar(fqn, '?')) {
      return Collections.emptySet();
    }

    // The alternative resolve check comes before the cache, so classes found without indexes are
    // never cached.
    if (shouldUseSlowResolve()) {
      return tryFindClassesInDumbMode(fqn, key);
    }

    // The same map holds entries under FQN keys from here and under lower-cased short-name keys
    // from getByName. FQNs from toFqn start with '\\', which keeps the two kinds of key apart.
    Collection<PhpClass> result = cache.get(fqn);

    if (result != null) {
      return result;
    }

    String name = PhpLangUtil.toShortName(fqn);

    // Looks up the lower-cased short name, then keeps results in the FQN's namespace: '\\A\\Foo'
    // looks up 'foo' and filters to '\\A\\'.
    if (!name.isEmpty()) {
      result = getByName(StringUtil.toLowerCase(name), cache, key);
    }

    if (result == null || result.isEmpty()) {
      result = Collections.emptySet();
    }
    else {
      result = filterByNamespace(result, getNamespace(fqn));
    }

    // Empty results are cached too, as an empty set, so a missing class is not looked up again.
    cache.put(fqn, result);

    return result;
  }

  @NotNull
  public static String getNamespace(String fqn) {
    int i = fqn.lastIndexOf('\\');
    return i >= 0 ? fqn.substring(0, i + 1) : "\\";
  }

  @NotNull
  private Collection<PhpClass> getByName(@NotNull String name, @NotNull Map<String, Collection<PhpClass>> cache, @NotNull StubIndexKey<String, PhpClass> key) {
    // Both a cached hit and a freshly computed result go into the shared cache. Only a freshly
    // computed empty result is swapped for an empty list on return.
    Collection<PhpClass> elements = cache.get(name);
    if (elements != null) {
      return elements;
    }
    elements = getElements(key, name, project, getSearchScope(), PhpClass.class);

    cache.put(name, elements);

    if (elements.isEmpty()) {
      return Collections.emptyList();
    }
    return elements;
  }

  /**
   * No aliases are returned while indexes are dumb. A null key asks for aliases of every kind, and
   * any other unknown key gives none.
   */
  private Collection<PhpClassAlias> getAliasesByName(@NotNull String name, @Nullable StubIndexKey<String, PhpClass> key) {
    if (DumbService.isDumb(project)) {
      return ContainerUtil.emptyList();
    }

    if (key == PhpClassIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getClassesByName(name);
    }
    else if (key == PhpInterfaceIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getInterfacesByName(name);
    }
    else if (key == PhpTraitIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getTraitsByName(name);
    }

    else if (key == null) {
      return PhpClassAliasIndex.getInstance(project).getAllAliasesByName(name);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Drops aliases whose FQN, compared case-insensitively, equals an element's FQN. The result is
   * always an unmodifiable view, over a new set when aliases were present and over the input
   * otherwise.
   */
  private static Collection<PhpClass> addAllWithUniqueFqn(Collection<PhpClass> elements, Collection<PhpClassAlias> aliases) {
    if (!aliases.isEmpty()) {
      elements = new HashSet<>(elements);

      Set<String> fqns = CollectionFactory.createCaseInsensitiveStringSet(elements.size());

      for (PhpClass phpClass : elements) {
        fqns.add(phpClass.getFQN());
      }

      for (PhpClassAlias alias : aliases) {
        if (!fqns.contains(alias.getFQN())) {
          elements.add(alias);
        }
      }
    }

    return Collections.unmodifiableCollection(elements);
  }

  @NotNull
  @Override
  public Collection<PhpClass> getClassesByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpClassIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);

    return addAliases(fqn, key, result);
  }

  @NotNull
  public Collection<PhpClass> getClassesByFQNInternal(String fqn, StubIndexKey<String, PhpClass> key) {
    // Generic parameters are removed first. An intersection such as '\\A&\\B' is split, each part
    // is looked up, and the results are merged into one set.
    fqn = sanitizeParameters(fqn);

    if (fqn != null && fqn.contains("&")) {
      return StringUtil.split(fqn, "&").stream().flatMap(f -> getByFqnCacheAware(f, key).stream()).collect(Collectors.toSet());
    }

    return getByFqnCacheAware(fqn, key);
  }

  @NotNull
  private Collection<PhpClass> getByFqnCacheAware(String fqn, StubIndexKey<String, PhpClass> key) {
    Map<String, Collection<PhpClass>> cache = getCache(key);
    return getByFQN(toFqn(fqn), cache, key);
  }

  /**
   * Only the class, interface and trait keys have caches. Any other key throws
   * IllegalArgumentException.
   */
  private Map<String, Collection<PhpClass>> getCache(StubIndexKey<String, PhpClass> key) {
    if (key == PhpClassIndex.KEY) {
      return PhpCaches.getInstance(project).classCache;
    }
    else if (key == PhpInterfaceIndex.KEY) {
      return PhpCaches.getInstance(project).interfaceCache;
    }
    else if (key == PhpTraitIndex.KEY) {
      return PhpCaches.getInstance(project).traitCache;
    }
    throw new IllegalArgumentException();
  }

  private Collection<PhpClass> addAliases(String fqn, @Nullable StubIndexKey<String, PhpClass> key, Collection<PhpClass> result) {
    if (StringUtil.isEmpty(fqn)) {
      return result;
    }

    String name = PhpLangUtil.toShortName(fqn);
    // Aliases are found by short name for the given kind and kept only when they are in the FQN's
    // namespace.
    Collection<PhpClassAlias> aliases = filterByNamespace(getAliasesByName(name, key), getNamespace(fqn));

    return addAllWithUniqueFqn(result, aliases);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getInterfacesByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpInterfaceIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);

    return addAliases(fqn, key, result);
  }

  @NotNull
  @Override
  public Collection<PhpClass> getTraitsByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpTraitIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);

    return addAliases(fqn, key, result);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getAnyByFQN(String fqn) {
    // A leading backslash is added so a relative name is treated as fully qualified. Class,
    // interface and trait results are concatenated, then aliases of every kind are added.
    if (!StringUtil.startsWithChar(fqn, '\\')) {
      fqn = "\\" + fqn;
    }
    Collection<PhpClass> classes = getClassesByFQNInternal(fqn, PhpClassIndex.KEY);
    Collection<PhpClass> interfaces = getClassesByFQNInternal(fqn, PhpInterfaceIndex.KEY);
    Collection<PhpClass> traits = getClassesByFQNInternal(fqn, PhpTraitIndex.KEY);

    Collection<PhpClass> result = new SmartList<>();
    result.addAll(classes);
    result.addAll(interfaces);
    result.addAll(traits);

    return addAliases(fqn, null, result);
  }

  @Contract("!null -> !null")
  @Nullable
  private static String sanitizeParameters(@Nullable String fqn) {
    return fqn != null && PhpType.hasParameterizedPart(fqn) ? PhpType.removeParametrisedType(fqn) : fqn;
  }

  @NotNull
  @Override
  public Collection<PhpClass> getCoveringTestClasses(@NotNull Project project, @NotNull String targetClassFqn) {
    // Reads covers-index entries for the target class in project scope, resolves each entry's
    // class, and keeps only those PhpUnitUtil treats as test classes.
    Collection collection = (Collection)FileBasedIndex.getInstance()
      .getValues(PhpUnitCoversIndex.KEY, PhpPathInfo.byClass(targetClassFqn), GlobalSearchScope.projectScope(project))
      .stream()
      .flatMap(Collection::stream)
      .flatMap(s -> getClassesByFQN(s.getClassFQN()).stream())
      .filter(PhpUnitUtil::isTestClass)
      .collect(Collectors.toList());
    return collection;
  }

  /**
   * Checks only the test class's own methods, not inherited ones, and keeps those PhpUnitUtil
   * treats as test methods.
   */
  @NotNull
  private List<Method> getTestMethods(@NotNull String classFqn, @NotNull String methodName) {
    List list = StreamEx.of(getClassesByFQN(classFqn))
      .map(testClass -> testClass.findOwnMethodByName(methodName))
      .nonNull()
      .filter(PhpUnitUtil::isTestMethod)
      .toList();
    return list;
  }

  @NotNull
  @Override
  public Collection<Method> getCoveringTestMethods(@NotNull Project project, @NotNull Method method) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    List list = StreamEx.of(getCoveringPaths(method))
      .flatMap(path -> ContainerUtil.flatten(index.getValues(PhpUnitCoversIndex.KEY, path, scope)).stream())
      .toFlatList(path -> getTestMethods(path.getClassFQN(), path.getMethodName()));
    return list;
  }

  /**
   * Builds every covers path that could match the method. For each access other than its own, it
   * adds a byAccess path with true; then it appends the method path, its own access with false,
   * and the class path.
   */
  @NotNull
  public static List<PhpPathInfo> getCoveringPaths(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return Collections.emptyList();
    }
    String classFQN = containingClass.getFQN();
    String methodAccess = method.getAccess().toString();
    List<PhpPathInfo> result = Arrays.stream(PhpModifier.Access.values())
      .map(PhpModifier.Access::toString)
      .filter(access -> !StringUtil.equals(methodAccess, access))
      .map(access -> PhpPathInfo.byAccess(classFQN, access, true)).toList();
    return ContainerUtil.append(result,
                                PhpPathInfo.byMethod(classFQN, method.getName()),
                                PhpPathInfo.byAccess(classFQN, methodAccess, false),
                                PhpPathInfo.byClass(classFQN));
  }

  @Override
  public Collection<PhpClass> getTraitUsages(PhpClass me) {
    // The result is cached on the trait's PSI and dropped on any PSI modification.
    return CachedValuesManager.getCachedValue(me, () -> CachedValueProvider.Result.create(getTraitUsageInternal(me), PsiModificationTracker.MODIFICATION_COUNT));
  }

  @NotNull
  private Collection<PhpClass> getTraitUsageInternal(PhpClass me) {
    Collection<PhpClass> usages = new ArrayList<>();
    // A using FQN may name a class or a trait, so both lookups are added to the result.
    Collection<String> traitUsagesByName = getTraitUsagesByFQN(me.getFQN());
    for (String usage : traitUsagesByName) {
      usages.addAll(getClassesByFQN(usage));
      usages.addAll(getTraitsByFQN(usage));
    }
    return usages;
  }

  /**
   * Collects the users of a trait transitively. A user that is itself a trait is expanded
   * recursively with the shared visited set, which is case-insensitive when created here.
   */
  @Override
  public Collection<PhpClass> getNestedTraitUsages(PhpClass me, @Nullable Collection<String> _visited) {
    Collection<PhpClass> result = new SmartList<>();
    Collection<String> visited = _visited != null ? _visited : PhpStringUtil.createCaseInsensitiveSet();

    String fqn = me.getFQN();
    if (!visited.add(fqn)) {
      return result;
    }

    Collection<PhpClass> direct = getTraitUsages(me);

    for (PhpClass aDirect : direct) {
      result.add(aDirect);
      if (aDirect.isTrait()) {
        Collection<PhpClass> usages = getNestedTraitUsages(aDirect, visited);
        result.addAll(usages);
      }
    }

    PhpClassHierarchyUtils.processSupers(me, false, true,
                                         aClass -> {
                                           if (visited.add(me.getFQN())) {
                                             result.add(me);
                                           }
                                           return true;
                                         });

    return result;
  }

  /**
   * Streaming form of getNestedTraitUsages. Each direct user goes to the processor before its own
   * users are expanded, and a false from the processor stops everything and returns false.
   */
  @Override
  public boolean processNestedTraitUsages(PhpClass me,
                                          @Nullable Collection<String> _visited,
                                          Processor<? super PhpClass> processor) {
    Collection<String> visited = _visited != null ? _visited : PhpStringUtil.createCaseInsensitiveSet();

    String fqn = me.getFQN();
    if (!visited.add(fqn)) {
      return true;
    }

    Collection<PhpClass> direct = getTraitUsages(me);

    for (PhpClass aDirect : direct) {
      if (!processor.process(aDirect)) {
        return false;
      }
      if (aDirect.isTrait() && !processNestedTraitUsages(aDirect, visited, processor)) {
        return false;
      }
    }

    PhpClassHierarchyUtils.processSupers(me, false, true,
                                         aClass -> {
                                           if (visited.add(me.getFQN()) && processor.process(me)) {
                                             return true;
                                           }
                                           return false;
                                         });
    return true;
  }

  /**
   * Keeps only keys with at least one containing file in getSearchScope, which costs one index
   * query per key.
   */
  private List<String> filterKeys(Collection<String> keys, ID id) {
    return ContainerUtil.filter(keys, key -> belongToProject(id, key));
  }

  private boolean belongToProject(@NotNull ID id, @NotNull String key) {
    return !FileBasedIndex.getInstance().getContainingFiles(id, key, getSearchScope()).isEmpty();
  }

  public Project getProject() {
    return project;
  }

  /**
   * The advanced setting can lower the limit but never raise it above
   * ABSOLUTE_TYPE_COMPLETION_COMPLEXITY_LIMIT.
   */
  private static int getTypeCompletionComplexityLimit() {
    return Math.min(ABSOLUTE_TYPE_COMPLETION_COMPLEXITY_LIMIT, AdvancedSettings.getInt("php.type.completion.complexity.limit"));
  }

  /**
   * Reports the number of registered PhpTypeProvider4 extensions as its count. Only a change in
   * that number invalidates the cached duplicate-provider message.
   */
  private static class PhpTypeProvidersKeysModificationTracker implements ModificationTracker {
    private static final PhpTypeProvidersKeysModificationTracker INSTANCE = new PhpTypeProvidersKeysModificationTracker();

    @Override
    public long getModificationCount() {
      return PhpTypeProvider4.EP_NAME.getExtensionList().size();
    }
  }

  /**
   * Collects unique keys that match the prefix. Rejected keys return true so the index scan
   * continues, and a null matcher accepts every key.
   */
  public static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
    private final PrefixMatcher myPrefixMatcher;

    public CollectFilteredUniquesProcessor(PrefixMatcher prefixMatcher) {
      myPrefixMatcher = prefixMatcher;
    }

    @Override
    public boolean process(String s) {
      if (myPrefixMatcher != null && !myPrefixMatcher.prefixMatches(s)) {
        return true;
      }

      return super.process(s);
    }
  }
}
