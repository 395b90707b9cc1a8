/*
 * Resolves the types of generic class members when the class that owns them extends, uses, mixes
 * in or is constructed as a generic class with concrete type arguments. `complete` takes a member
 * signature and cuts out its class reference. It builds a map from each extended class FQN to the
 * lists of type arguments substituted for that class's templates. Those lists are decoded from
 * extends/use/mixin doc tags, `getIterator` return tags, constructor argument signatures and
 * polymorphic factory calls. It then resolves the target members through the subclass hooks
 * (`getElementClass`, `getContainingClass`, `getDeclaredTypes`), rewrites each declared type with
 * template names turned into `$i` placeholders, and fills those placeholders from the map. The
 * per-class hierarchy walk is cached until the next PSI change.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.all;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.getFirstItem;
import static com.intellij.util.containers.ContainerUtil.mapNotNull;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.createParametrizedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.getParametrizedParts;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.hasParameterizedPart;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.pluralise;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.removeParametrisedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.CLASS;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.METHOD;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.POLYMORPHIC_CLASS;

public abstract class PhpGenericsBaseExtendedWithGenericTypeProvider<T> extends PhpTypeProviderEx {

  /**
   * Returns null when the signature has no member part or no extended class carries substituted
   * templates. Otherwise it unions every substituted type found for the resolved members, starting
   * from an empty `PhpType`, so the result can be empty but not null. The template map is built
   * from the original class reference before the meta-call unwrapping, so polymorphic call
   * arguments stay available for substitution.
   */
  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    PhpIndex index = PhpIndex.getInstance(project);
    String classRef = getClassRef(expression);
    if (classRef == null) return null;
    // A resolved reference with type arguments, such as `\Coll<\Foo>`, is signed as a class so
    // that the decoder can complete it globally and also read the arguments written in the
    // reference itself.
    if (PhpType.hasParameterizedPart(classRef) && !PhpType.isUnresolved(classRef)) {
      classRef = CLASS.sign(classRef);
    }
    Map<@NlsSafe @NotNull String, @NotNull Set<@NotNull List<@NotNull String>>> extendedClassesToSubstitutedTemplates =
      getExtendedClassesToSubstitutedTemplates(index, classRef, depth);
    if (extendedClassesToSubstitutedTemplates.isEmpty()) {
      return null;
    }

    // The members are looked up with the plain method signature, while the template map above was
    // built from the wrapped form.
    expression = unwrapMetaMethodCall(expression);
    return resolveTargetMembers(project, expression, index, extendedClassesToSubstitutedTemplates, depth)
      .flatMap(m -> getSubstitutedTemplateInfo(m, true).stream())
      .flatMap(info -> substituteTemplateType(extendedClassesToSubstitutedTemplates, info).stream())
      .nonNull()
      .reduce(new PhpType(), PhpType::add, PhpType::or);
  }

  /**
   * We may receive `#Mπ\fully\qualified\SomeClass.methodName` or `#Mπ#C\fully\qualified\SomeClass.methodName`,
   * whereas we work with methods that are signed like `#M#C\fully\qualified\SomeClass.methodName`.
   * This method is only for dealing with the former.
   */
  private static String unwrapMetaMethodCall(String expression) {
    // `substring(2, dotIndex)` drops the two-character method key and the `.member` suffix. Only
    // references that start with the `#π` prefix are rewritten: the first extracted signature is
    // the class, and it is re-signed as a method together with the original `.member` suffix.
    // Anything else is returned unchanged.
    if (METHOD.isSigned(expression)) {
      int dotIndex = expression.lastIndexOf('.');
      String classReference = expression.substring(2, dotIndex); // Extract the class reference
      if (classReference.startsWith("#\u03c0")) {
        List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classReference, 2);
        if (!signatures.isEmpty()) {
          return METHOD.sign(signatures.get(0) + expression.substring(dotIndex));
        }
      }
    }
    return expression;
  }

  /**
   * Looks the members up by the full signature one level deeper and keeps only instances of the
   * subclass's element type. The template map is passed so that overrides can narrow the lookup.
   */
  protected StreamEx<? extends T> resolveTargetMembers(Project project,
                                                       String expression,
                                                       PhpIndex index,
                                                       Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates,
                                                       int depth) {
    return StreamEx.of(index.getBySignature(expression, null, depth + 1)).select(getElementClass());
  }

  abstract protected Class<T> getElementClass();

  /**
   * Strips the two-character key and everything from the last dot, so `#M#C\Foo.bar` gives
   * `#C\Foo`. A signature without a dot has no member and yields null.
   */
  protected @Nullable String getClassRef(@Nullable String expression) {
    if (expression == null) return null;
    int dot = expression.lastIndexOf('.');
    if (dot < 0) return null;
    return expression.substring(2, dot);
  }

  /**
   * Merges pairs for the same class into one set of argument lists, and skips null pairs. For
   * example `(\Coll,[\A])` and `(\Coll,[\B])` become `\Coll -> {[\A],[\B]}`, so both
   * instantiations are tried during substitution.
   */
  public static Map<@NlsSafe @NotNull String, @NotNull Set<@NotNull List<@NotNull String>>> getExtendedClassesToSubstitutedTemplates(
    PhpIndex index, String classRef, int depth) {
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, depth).nonNull()
      .mapToEntry(c -> c.getFirst(), c -> Collections.singleton(c.getSecond()))
      .toMap(ContainerUtil::union);
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index, String classRef, int depth) {
    // Starts the recursion with a fresh visited set and normalises the class part of every pair
    // before it is used as a map key.
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, new HashSet<>(), depth)
      .map(p -> Pair.create(PhpGenericsGenericMetaSignatureResolver.normalizeCallable(p.getFirst()), p.getSecond()));
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index, String classRef,
                                                                                                   Collection<String> visited,
                                                                                                   int depth) {
    // The visited set stops cycles between references. A reference that is neither signed (`#`
    // prefix) nor parameterized carries no type arguments, so it yields nothing.
    if (!visited.add(classRef) || !classRef.startsWith("#") && !PhpType.hasParameterizedPart(classRef)) {
      return StreamEx.empty();
    }
    // Constructor call: the first signature is the class FQN and the rest are the call arguments.
    // Each argument keeps the first of its signatures that completes globally, or `""` when none
    // does, so argument positions stay aligned with constructor parameters.
    if (PhpGenericConstructorTypeProvider.KEY.signed(classRef)) {
      List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classRef, 2);
      String classFQN = signatures.get(0);
      List<String> argumentsSignatures = signatures.stream().skip(1)
        .map(s -> completeArgumentSignature(index, PhpParameterBasedTypeProvider.extractSignatures(s, 0)))
        .collect(Collectors.toList());
      return substituteConstructorArgumentSignatures(index, classFQN, argumentsSignatures);
    }
    else if (classRef.startsWith("#\u03c0")) {
      List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classRef, 2);
      if (signatures.size() > 1) {
        String classFQN = signatures.get(0);
        return StreamEx.of(index.getBySignature(classFQN))
          .select(Function.class)
          .map(m -> substituteTemplateTypeInPolymorphicMethod(signatures.get(0), signatures.subList(1, signatures.size()), m))
          .filter(Objects::nonNull)
          .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
      }
      return StreamEx.empty();
    }
    else {
      // General case: the reference is completed globally one level deeper, and only its forms
      // that keep type arguments are examined.
      PhpType globalTypes = ((PhpIndexImpl)index).completeType(((PhpIndexImpl)index).getProject(), PhpType.from(classRef), null, depth + 1, null);
      StreamEx<String> types = StreamEx.of(globalTypes.getTypesWithParametrisedParts());

      // For a class-signed reference, the unsigned reference is added as well, so arguments
      // written directly in it (such as `#C\Coll<\Foo>`) are decoded even when completion drops
      // them.
      if (classRef.length() > 1 && PhpIndexImpl.isClassSignature(classRef.charAt(1))) {
        types = types.append(classRef.substring(2));
      }


      // Each type is split into its raw class and its argument list. A type is dropped when it has
      // no arguments or when every argument still holds an unresolved part. Each kept pair is
      // followed by the same arguments applied to the ancestors that pass their templates through
      // unchanged.
      List<Pair<String, List<String>>> results = types
        .map(v -> Pair.create(PhpType.removeParametrisedType(v), PhpType.getParametrizedParts(v)))
        .filter(v -> !v.getSecond().isEmpty() && !all(v.getSecond(), t -> containsUnresolved(t)))
        .flatMap(decoded -> StreamEx.of(decoded)
          .append(expandExtendedTemplates(index, decoded, new HashSet<>())))
        .collect(Collectors.toList());
      if (!results.isEmpty()) {
        return StreamEx.of(results);
      }

      // Only unresolved references reach the element-based fallback below; a resolved one that
      // produced no pairs contributes nothing.
      if (!PhpType.isUnresolved(classRef)) {
        return StreamEx.empty();
      }

      // Fallback: elements found by signature plus classes named by the completed types. A
      // polymorphic method reached through a method signature is replaced by the elements of its
      // class reference. Classes contribute their cached extended pairs, and any other element is
      // decoded again through the signatures of its own type.
      return StreamEx.<PhpNamedElement>of(index.getBySignature(classRef))
        .append(StreamEx.of(globalTypes.getTypesWithParametrisedParts())
                  .flatMap(fqn -> index.getAnyByFQN(fqn).stream()))
        .flatMap(e -> isPolymorphicMethod(e) && METHOD.isSigned(classRef) ? unwrapClassReference(index, classRef) : Stream.of(e))
        .flatMap(e -> {
          return e instanceof PhpClass
                 ? getExtendedClassesAndSubstitutedTemplates((PhpClass)e).stream()
                 : decodeExtendedClassesAndSubsittutedTemplates(index, e, visited, depth);
        });
    }
  }

  /**
   * An argument counts as unresolved when any part of it, after unwrapping a serialized closure
   * parameter, is unresolved and is not class- or polymorphic-class-signed, since those two kinds
   * can still be resolved later.
   */
  private static boolean containsUnresolved(String type) {
    return exists(PhpExpressionImpl.getTypeFromSerializedClosureParameter(type).getSecond().getTypesWithParametrisedParts(), t -> PhpType.isUnresolved(t)
                                                                                                                && !POLYMORPHIC_CLASS.isSigned(t)
                                                                                                                && !CLASS.isSigned(t));
  }

  /**
   * Returns null without call arguments. Otherwise it takes the generic-signed parts of the
   * function's return type, resolves any polymorphic class name in them and substitutes the call
   * arguments, returning the first rewrite that succeeds.
   */
  @Nullable
  private static String substituteTemplateTypeInPolymorphicMethod(String classRefSignature,
                                                                  List<String> arguments,
                                                                  @NotNull Function function) {

    PhpType type = function.getType();
    if (!arguments.isEmpty()) {
      Set<String> types = type.getTypesWithParametrisedParts();
      //1. get generic parts of polymorphic signature of the given function, e.g. $T:my factory array{class:$T} => array{class:$T}
      //2. resolve template type of the above generic signature e.g. for array{class:RealService} => $T.array{class:$T}
      return types.stream()
        .filter(PhpGenericTypeProvider.KEY::signed)
        .map(s -> resolvePolymorphicSignature(function.getProject(), types, s, classRefSignature))
        .map(s -> substituteTemplateTypeInPolymorphicMethodReturnType(function, s, arguments))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  /**
   * The polymorphic resolution applies only when the same return type also has a polymorphic-class
   * part with the same short signature. Otherwise the generic signature is returned unchanged.
   */
  private static String resolvePolymorphicSignature(Project project, Set<String> types, String resolveSignature, String classRefSignature) {
    String shortSignature = getShortSignature(resolveSignature);
    if (exists(types, t -> POLYMORPHIC_CLASS.isSigned(t) && getShortSignature(t).equals(shortSignature))) {
      // resolve polymorphic class name as fqn. e.g. $T::MORPH:$T:my factory array{class:$T} => array{class:My\Real\Service}
      return PhpIndexImpl.resolveNamePolymorphicAware(project, classRefSignature, POLYMORPHIC_CLASS.sign(resolveSignature));
    }
    return resolveSignature;
  }

  @NotNull
  private static String getShortSignature(String signature) {
    // Drops the two-character key and any type arguments, leaving the bare reference used to pair
    // a generic part with its polymorphic-class twin.
    return removeParametrisedType(signature.substring(2));
  }

  //@return   now we support only simple cases, e.g.
  // class PolymorphicClass  {
  //     /**
  //      * @template T
  //      * @phpstan-param array{class: T} $arg
  //      * @phpstan-return T
  //      */
  //     function factory(array $arg): mixed
  //     {
  //         return new ($arg['class'])();
  //     }
  // }
  @Nullable
  private static String substituteTemplateTypeInPolymorphicMethodReturnType(Function m,
                                                                            String genericType,
                                                                            List<String> callSignaturesArguments) {
    //3. get complex generic part signature, e.g. array{class:$T}
    //4. Adjust type, e.g. array{class:RealService}
    String genericSignature = removeParametrisedType(genericType);
    // After the arguments are removed, the raw part may still carry the generic key, and it is
    // stripped so the rebuilt type uses the bare raw signature.
    if (PhpGenericTypeProvider.KEY.signed(genericSignature)) {
      genericSignature = genericSignature.substring(2);
    }
    // Each generic argument is first turned from array form into plural form, then every union
    // member is matched against the call arguments.
    List<String> genericArgumentSignatures = getParametrizedParts(genericType);
    if (!genericArgumentSignatures.isEmpty()) {
      List<String> substitutedSignatures =
        genericArgumentSignatures.stream()
          .map(PhpGenericsBaseExtendedWithGenericTypeProvider::convertArraySignature)
          .map(signature -> mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments, signature))
          .collect(Collectors.toList());
      // When the first substituted argument comes out equal to the bare raw signature, no type is
      // produced for this part.
      if (!substitutedSignatures.isEmpty() && substitutedSignatures.get(0).equals(genericSignature)) {
        return null;
      }
      // Rebuilds the type with the raw signature and the substituted arguments in their original
      // order.
      return createParametrizedType(genericSignature, ArrayUtil.toStringArray(substitutedSignatures));
    }
    return null;
  }

  private static String convertArraySignature(String signature) {
    // Only `\array<...>` types are converted, and only their last type argument (the value type)
    // is used; any other signature is returned unchanged.
    if (hasParameterizedPart(signature) && "\\array".equals(removeParametrisedType(signature))) {
      // #ARRAY\array<\string,\one\two|\three>
      String parts = ContainerUtil.getLastItem(getParametrizedParts(signature));
      if (parts != null) {
        // \string,\one\two|\three
        return StringUtil.split(parts, "|").stream()
          // \string -> \strings, \one\two|\three -> \one\twos|\threes
          .map(t -> PhpType.pluralise(t, 1))
          .collect(Collectors.joining("|"));
      }
    }
    return signature;
  }

  @NotNull
  private static String mapCallArgumentToGenericTemplateInMethod(Function m,
                                                                 List<String> callSignaturesArguments,
                                                                 String genericSignature) {
    // Each union member is mapped on its own and the results are joined with `|` again, so
    // `$T|\int` can become `\Foo|\int` when only `$T` matches a parameter.
    return StringUtil.split(genericSignature, "|").stream().map(s1 -> mapCallArgumentToGenericTemplateInMethodImpl(m, callSignaturesArguments, s1))
      .collect(Collectors.joining("|"));
  }

  @Nullable
  private static String mapCallArgumentToGenericTemplateInMethodImpl(Function m,
                                                                     List<String> callSignaturesArguments,
                                                                     String s) {
    // Only positions present in both the parameter list and the call arguments are paired. Each
    // doc type of parameter `p` is tried against call argument `p`, the first match wins, and when
    // nothing matches the template is kept as written.
    Parameter[] parameters = m.getParameters();
    return IntStream.range(0, Math.min(parameters.length, callSignaturesArguments.size())).boxed()
      .flatMap(p -> parameters[p].getDocType().getTypesWithParametrisedParts()
        .stream()
        .map(t -> Pair.create(p, t)))
      .map(p -> unwrapGenericFromCallArgument(m.getProject(),
                                              callSignaturesArguments.get(p.first),
                                              p.second,
                                              s))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(s);
  }

  @Nullable
  private static String unwrapGenericFromCallArgument(Project project, String callType, String paramType, String template) {
    // A call argument can carry several encoded signatures; the first one that yields a match is
    // used.
    for (String callTypeSignature : PhpParameterBasedTypeProvider.extractSignatures(callType, 0)) {
      String res = doUnwrapGenericFromCallArgument(project, callTypeSignature, CLASS.signIfUnsigned(paramType), template);
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  @Nullable
  private static String doUnwrapGenericFromCallArgument(Project project, String callType, String paramType, String template) {
    // Array levels are peeled from both sides together: the parameter `$T[]` against the call type
    // `\Foo[]` becomes `$T` against `\Foo`. A parameter with more levels than the call type cannot
    // match.
    while (isPluralType(paramType)) {
      if (!isPluralType(callType)) {
        return null;
      }
      paramType = PhpType.unpluralize(paramType, 1);
      callType = PhpType.unpluralize(callType, 1);
    }
    // A parameter that is the template itself, or a typed class string over it, binds the template
    // directly to the call type.
    if (paramType.equals(toPresentableTemplate(template)) || isTypedString(project, paramType, template)) {
      return callType;
    }
    else {
      // A parameterized parameter matches only a call type with the same raw prefix (the call
      // prefix may first be class-signed). Their arguments are then compared pairwise, so
      // `\Coll<$T>` against `\Coll<\Foo>` gives `\Foo`.
      if (hasParameterizedPart(paramType)) {
        var paramPrefix = removeParametrisedType(paramType);
        if (hasParameterizedPart(callType)) {
          var callPrefix = removeParametrisedType(callType);
          if (callPrefix.equals(paramPrefix) || CLASS.signIfUnsigned(callPrefix).equals(paramPrefix)) {
            List<String> paramParts = getParametrizedParts(paramType);
            List<String> callParts = getParametrizedParts(callType);
            for (int i = 0; i < Math.min(paramParts.size(), callParts.size()); i++) {
              String unwrappedGenericPart = unwrapGenericFromCallArgument(project, callParts.get(i), paramParts.get(i), template);
              if (unwrappedGenericPart != null) {
                return unwrappedGenericPart;
              }
            }
          }
        }
      }
      else {
        // A parameter equal to the template with one array level removed binds the template to the
        // call type made plural by one level.
        if (paramType.equals(toPresentableTemplate(PhpType.unpluralize(template)))) {
          return PhpType.pluralise(callType, 1);
        }
      }
    }
    return null;
  }

  /**
   * Requires exactly one type argument on the parameter, so even the class-string prefix check
   * applies only to single-argument forms. Otherwise the parameter matches when that argument
   * equals the template and the parameter resolves globally to string.
   */
  private static boolean isTypedString(Project project, String paramType, String template) {
    var paramTypeTemplate = ContainerUtil.getOnlyItem(getParametrizedParts(paramType));
    if (paramTypeTemplate == null) return false;
    return paramTypeTemplate.equals(toPresentableTemplate(template)) && PhpType.global(project, paramType).equals(PhpType.STRING) ||
           paramType.startsWith("#C\\class-string");
  }

  @NotNull
  private static String toPresentableTemplate(String template) {
    if (PhpGenericsExtendedTypeProvider.KEY.signed(template)) {
      return PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template.substring(2, template.length() - 1)));
    }
    return PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template));
  }

  /**
   * Finds the instantiation of a class within a type: the first part starting with `className<`,
   * or, when `className` already has arguments, the part equal to it. Returns null when none is
   * found.
   */
  @Nullable
  public static String findGenericInstantiationType(PhpType type, String className) {
    return ContainerUtil.find(type.getTypesWithParametrisedParts(),
                              t -> t.startsWith(className + "<") || className.contains("<") && t.equals(className));
  }

  /**
   * substitutes types with given mapping
   * Note: custom template types are also kept in the mapping
   *
   * @param fullType                     type to substitute
   * @param mapping                      mapping type -> substituted type
   * @param pluralizeDimensionAdjustment depth will be lowered by this on pluralized types after substitutions
   * @return substituted type
   */
  public static @NotNull PhpType substituteTypesWithMapping(
    PhpType fullType,
    Map<String, String> mapping,
    int pluralizeDimensionAdjustment
  ) {
    // Each part is stripped of its array dimension first. Parts with arguments are rewritten
    // recursively, parts not signed as templates are kept, and template parts are looked up in the
    // mapping. The part order of the input type is kept.
    PhpType result = new PhpType();
    List<String> types = ContainerUtil.map(fullType.getTypesWithParametrisedParts(), type -> {
      int pluralizeDimension = 0;
      if (PhpType.isPluralType(type)) {
        pluralizeDimension = PhpType.getPluralDimension(type);
        type = PhpType.unpluralize(type);
      }
      var hasParameterisedParts = hasParameterizedPart(type);
      if (hasParameterisedParts) {
        return substituteTypeWithParametrisedTypes(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
      }
      else if (!PhpGenericsExtendedTypeProvider.KEY.signed(type)) {
        return type;
      }
      return substituteSingleType(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    });
    for (String type : types) {
      result.add(type);
    }
    return result;
  }

  private static String substituteSingleType(
    String type,
    Map<String, String> mapping,
    int pluralizeDimension,
    int pluralizeDimensionAdjustment
  ) {
    // The lookup key is the template name without key, trailing dot and leading backslash. With
    // the mapping `T->\Foo`, `T[]` gives `\Foo` when the adjustment is 1, and `\mixed` when it is
    // 2 because the dimension would go negative. A non-array template with a nonzero adjustment
    // also becomes `\mixed`.
    String name = StringUtil.trimStart(StringUtil.trimEnd(type.substring(2), "."), "\\");
    String mapped = mapping.get(name);
    if (mapped == null) {
      return type;
    }
    else if (pluralizeDimension != 0) {
      int adjustedDimension = pluralizeDimension - pluralizeDimensionAdjustment;
      if (adjustedDimension >= 0) {
        return PhpType.pluralise(mapped, pluralizeDimension - pluralizeDimensionAdjustment);
      }
      else {
        return "\\mixed";
      }
    }
    else if (pluralizeDimensionAdjustment != 0) {
      return "\\mixed";
    }
    else {
      return PhpType.pluralise(mapped, pluralizeDimension);
    }
  }

  @NotNull
  private static String substituteTypeWithParametrisedTypes(String type, Map<String, String> mapping, int pluralizeDimension, int pluralizeDimensionAdjustment) {
    // The raw part is substituted only when it is itself a template. The arguments are substituted
    // recursively with the same adjustment but their own dimensions, and the outer array dimension
    // is restored afterwards.
    String raw = removeParametrisedType(type);
    if (PhpGenericsExtendedTypeProvider.KEY.signed(raw) || PhpGenericTypeProvider.KEY.signed(raw)) {
      raw = substituteSingleType(raw, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    }
    List<String> parts = PhpType.getParametrizedParts(type);
    PhpType partsType = PhpType.from(parts.toArray(String[]::new));
    PhpType resType = substituteTypesWithMapping(partsType, mapping, pluralizeDimensionAdjustment);
    return pluralise(createParametrizedType(raw, resType.getTypesWithParametrisedParts().toArray(String[]::new)),
                     pluralizeDimension);
  }

  @NotNull
  public static Collection<String> getTemplates(PhpNamedElement function) {
    // Falls back to the containing class's templates only for class members whose own doc comment
    // declares none.
    Collection<String> templates = getTemplates(function.getDocComment());
    if (templates.isEmpty() && function instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)function).getContainingClass();
      if (containingClass != null) {
        return getTemplates(containingClass.getDocComment());
      }
    }
    return templates;
  }

  private static Stream<? extends PhpNamedElement> unwrapClassReference(PhpIndex index, String classRef) {
    // Drops the two-character method key and the member name, then looks up what remains as a
    // signature.
    return index.getBySignature(classRef.substring(2, classRef.lastIndexOf('.'))).stream();
  }

  private static boolean isPolymorphicMethod(PhpNamedElement e) {
    // Only methods qualify, and only when their doc type has a polymorphic-class-signed part.
    return e instanceof Method && exists(e.getDocType().getTypes(), POLYMORPHIC_CLASS::isSigned);
  }

  @NotNull
  private static Stream<Pair<String, List<String>>> decodeExtendedClassesAndSubsittutedTemplates(PhpIndex index,
                                                                                                 PhpNamedElement e,
                                                                                                 Collection<String> visited,
                                                                                                 int depth) {
    // Decodes every signature of the element's type, sharing the caller's visited set.
    return e.getType().getTypes().stream()
      .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpIndex index,
                                                                                              String classFQN,
                                                                                              List<String> argumentsSignatures) {
    // Each class with that FQN is handled separately, so duplicates of the FQN can contribute
    // several pairs.
    return StreamEx.of(index.getAnyByFQN(classFQN))
      .flatMap(c -> substituteConstructorArgumentSignatures(c, argumentsSignatures));
  }

  private static StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpClass clazz,
                                                                                              List<String> argumentsSignatures) {
    // The constructor may be inherited, so the templates come from its declaring class while the
    // pairs are reported under the instantiated class FQN.
    Method constructor = clazz.getConstructor();
    if (constructor == null) return StreamEx.empty();
    PhpClass containingClass = constructor.getContainingClass();
    List<PhpType> types = getParamTagTypes(constructor);
    return substituteArgumentSignature(clazz, containingClass, argumentsSignatures, types, new HashSet<>());
  }

  private static StreamEx<Pair<String, List<String>>> substituteArgumentSignature(PhpClass clazz,
                                                                                  PhpClass containingClass,
                                                                                  List<String> argumentsSignatures,
                                                                                  List<PhpType> types,
                                                                                  Collection<String> mixins) {
    // The FQN set stops a class from being handled twice in one walk, and classes placed in it
    // beforehand (mixins) are skipped as well.
    if (containingClass == null) return StreamEx.empty();
    var fqn = clazz.getFQN();
    if (!mixins.add(fqn)) return StreamEx.empty();
    List<String> currentClassTemplates = getTemplates(containingClass.getDocComment());
    Pair<String, List<String>> substitutedClassTemplates =
      substituteConstructorArgumentSignatures(argumentsSignatures, fqn, currentClassTemplates, types);
    StreamEx<Pair<String, List<String>>> res = StreamEx.empty();
    if (substitutedClassTemplates != null) {
      res = res.append(substitutedClassTemplates);
    }
    PhpIndex index = PhpIndex.getInstance(clazz.getProject());
    // For `class Sub<T> extends Base<\int, T>` with constructor parameter `T $x`, calling `new
    // Sub(\Foo)` also yields `(\Base, ["", "\Foo"])`: the arguments of Base are matched against
    // the constructor parameter types.
    Stream<Pair<String, List<String>>> substitutedTemplatesFromExtendedClasses =
      StreamEx.of(getExtendedClassesAndSubstitutedTemplates(clazz))
        // `class Test extends SuperClass<int>` it may happen `SuperClass<T>` (T - of SuperClass).
        // so substitution is required. It is better to cache pure template names to avoid recursion.
        .flatMap(c -> StreamEx.of(c)
          .append(expandExtendedTemplates(index, c, new HashSet<>())))
        .map(p -> substituteConstructorArgumentSignatures(argumentsSignatures, p.getFirst(),
                                                          updateWithTemplates(unsign(p.getSecond()), currentClassTemplates), types))
        .filter(Objects::nonNull);

    return res.append(substitutedTemplatesFromExtendedClasses);
  }

  private static List<String> unsign(List<String> templates) {
    // Template-signed arguments are unsigned so that they can be compared with plain template
    // names.
    return ContainerUtil.map(templates, s -> PhpGenericsExtendedTypeProvider.KEY.signed(s) ? PhpGenericsExtendedTypeProvider.unsign(s) : s);
  }

  private static List<String> updateWithTemplates(List<String> templateCandidates, List<String> currentClassTemplates) {
    // A backslash-prefixed argument naming one of the current class's templates, such as `\T` when
    // `T` is declared, loses the backslash so that it matches the normalised parameter types.
    return ContainerUtil.map(templateCandidates,
                             t -> t.startsWith("\\") && currentClassTemplates.contains(t.substring(1)) ? t.substring(1) : t);
  }

  private static @Nullable Pair<String, List<String>> substituteConstructorArgumentSignatures(List<String> argumentsSignatures,
                                                                                              String fqn,
                                                                                              List<String> templates,
                                                                                              List<PhpType> types) {
    // Returns null when no template received an argument, that is when every slot stayed empty.
    Map<Integer, PhpConstructorCallArgumentDescriptor> indices = getParametersToTemplateIndices(templates, types);
    List<String> substitutedTemplates = substituteTemplatesFromArguments(indices, argumentsSignatures);
    return !substitutedTemplates.isEmpty() && !all(substitutedTemplates, t -> StringUtil.isEmpty(t))
           ? Pair.create(fqn, substitutedTemplates)
           : null;
  }

  private static List<String> substituteTemplatesFromArguments(Map<Integer, PhpConstructorCallArgumentDescriptor> indices,
                                                               List<String> signatures) {
    // The result has one slot per template up to the highest index used, with unfilled slots left
    // as `""`. With `{0 -> (template 1, dimension 0)}` and the arguments `[\Foo]`, the result is
    // `["", "\Foo"]`. Arguments beyond the call's argument count are ignored.
    if (indices.isEmpty()) return Collections.emptyList();
    var templatesCount = indices.values().stream().map(t -> t.myTemplateIndex).max(Integer::compare).orElse(0) + 1;
    var res = IntStream.range(0, templatesCount).mapToObj(s -> "").collect(Collectors.toCollection(ArrayList::new));
    for (Integer argumentIndex : indices.keySet()) {
      PhpConstructorCallArgumentDescriptor descriptor = indices.get(argumentIndex);
      if (argumentIndex < signatures.size()) {
        res.set(descriptor.myTemplateIndex, unpluralize(signatures.get(argumentIndex), descriptor.myPluralDimension));
      }
    }
    return res;
  }

  private static String unpluralize(String s, int dimension) {
    // Takes the element type once per array level, so `\Foo[]` with dimension 1 gives `\Foo`. When
    // nothing is left, the result is the empty string.
    PhpType argumentType = PhpType.from(s);
    for (int i = 0; i < dimension; i++) {
      argumentType = argumentType.elementType();
    }
    return getFirstItem(argumentType.getTypes(), StringUtil.EMPTY_STRING);
  }

  private static String completeArgumentSignature(PhpIndex index, List<String> signatures) {
    // Keeps the first global completion of the first signature that completes to anything, else
    // `""`.
    return signatures.stream().flatMap(s -> completeSignature(index, s).stream()).findFirst().orElse("");
  }

  @NotNull
  private static Collection<String> completeSignature(PhpIndex index, String s) {
    // An empty signature completes to nothing rather than being resolved globally.
    if (StringUtil.isEmpty(s)) return Collections.emptyList();
    return new PhpType().add(s).global(((PhpIndexImpl)index).getProject()).getTypes();
  }

  @NotNull
  private static List<PhpType> getParamTagTypes(Method constructor) {
    PhpDocComment comment = constructor.getDocComment();
    if (comment != null) {
      return ContainerUtil.map(PhpGenericsTemplateIndex.getParamTags(comment),
        t -> t.getDocType());
    }
    return StreamEx.of(constructor.getParameters())// public function __construct(/** @phpstan-var int|string $x */ public mixed $x){}
      .filter(p -> p.isPromotedField())
      .map(p -> p.getDocComment())
      .nonNull()
      .map(fieldComment -> fieldComment.getParamTags())
      .flatMap(Collection::stream)
      .map(PhpTypedElement::getDocType)
      .toList();
  }

  @NotNull
  private static Map<Integer, PhpConstructorCallArgumentDescriptor> getParametersToTemplateIndices(List<String> templates,
                                                                                                   List<PhpType> types) {
    // Maps each argument position to the template its type names; positions whose type names no
    // template are left out.
    return StreamEx.of(IntStream.range(0, types.size()).boxed())
      .mapToEntry(java.util.function.Function.identity(), i -> findTemplateIndexInConstructorCall(templates, types.get(i)))
      .nonNullValues()
      .toMap();
  }

  private static PhpConstructorCallArgumentDescriptor findTemplateIndexInConstructorCall(List<String> templates, PhpType paramTagType) {
    // Takes the first type part whose normalised name is a template and records its array depth,
    // so `@param T[] $items` with the argument `\Foo[]` binds `T` to `\Foo`.
    for (String t : paramTagType.getTypesWithParametrisedParts()) {
      var i = templates.indexOf(normalize(t));
      if (i >= 0) {
        return new PhpConstructorCallArgumentDescriptor(i, PhpType.getPluralDimension(t));
      }
    }
    return null;
  }

  /**
   * @param decoded Expand templates extended from possibly unrelated classes by resolving them.
   *                For simplicity just visiting each template only once.
   */
  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index,
                                                                            Pair<String, List<String>> decoded,
                                                                            Collection<PhpClass> visited) {
    // Each class is expanded at most once per walk through the shared visited set, which also
    // stops loops between pass-through ancestors.
    return index.getAnyByFQN(decoded.first).stream()
      .filter(visited::add)
      .flatMap(c -> expandExtendedTemplates(index, c, decoded, visited));
  }

  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index,
                                                                            PhpClass phpClass,
                                                                            Pair<String, List<String>> decoded,
                                                                            Collection<PhpClass> visited) {
    // The same argument list is handed to every ancestor that receives the class's templates
    // unchanged, recursively, with duplicate pairs removed.
    return StreamEx.of(extendedClassesWithFallthroughTemplates(phpClass))
      .map(extended -> Pair.create(extended, decoded.second))
      .flatMap(d -> StreamEx.of(d).append(expandExtendedTemplates(index, d, visited)))
      .distinct();
  }

  private static Stream<String> extendedClassesWithFallthroughTemplates(PhpClass c) {
    // Own templates are signed in FQN form to match the decoded arguments. An extended pair counts
    // as pass-through only when it has as many arguments as the class has templates and each
    // argument is one of them, as in `class Coll<T> extends Base<T>`.
    List<String> templates = ContainerUtil.map(getTemplates(c.getDocComment()), t -> PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(t)));
    if (templates.isEmpty()) return Stream.empty();
    return PhpGenericsBaseExtendedWithGenericTypeProvider.getExtendedClassesAndSubstitutedTemplates(c).stream()
      .filter(decoded -> {
        if (templates.size() == decoded.second.size()) {
          return new HashSet<>(templates).containsAll(decoded.second);
        }
        return false;
      })
      .map(decoded -> decoded.getFirst());
  }

  @NotNull
  private static Collection<String> substituteTemplateType(
    Map<String, Set<List<String>>> classesToExtendedTemplates,
    @Nullable
    TemplateInfo info
  ) {
    // A member of a class missing from the map gets no substitution. Otherwise each argument list
    // recorded for its class yields one substituted type.
    if (info == null || !classesToExtendedTemplates.containsKey(info.myContainingClassFQN)) {
      return Collections.emptyList();
    }
    return mapNotNull(classesToExtendedTemplates.get(info.myContainingClassFQN),
                      extendedTemplates -> substituteTemplateType(info, extendedTemplates));
  }

  /**
   * Replaces each `$i` with the i-th argument, so `$0[]` with `[\Foo]` gives `\Foo[]`.
   * Placeholders without an argument stay in the text.
   */
  protected static @Nullable String substituteTemplateType(@NotNull TemplateInfo info, List<String> extendedTemplates) {
    String template = info.myTemplate;
    if (template == null) {
      return null;
    }
    if (extendedTemplates.size() == 1 && info.myContainingClassFQN.equals("\\IteratorAggregate")) {
      // In theory there may be index conflict between custom templates of IteratorAggregate itself (not applicable for now i think)
      // and Traversable<$1, $0>, in real usage there is only Traversable<$1> and traversable should be yielded from IteratorAggregate<$1>
      template = StringUtil.replace(template, "$1", extendedTemplates.get(0));
    }
    else {
      // Here we suppose groups are continuously indexed.
      for (int i = 0; i < extendedTemplates.size(); i++) {
        template = StringUtil.replace(template, "$" + i, extendedTemplates.get(i));
      }
    }
    return template;
  }

  @NotNull
  protected Collection<PhpGenericsBaseExtendedWithGenericTypeProvider.TemplateInfo> getSubstitutedTemplateInfo(T m, boolean global) {
    // Wraps the lookup so that callers always receive a collection, empty when the member was
    // already visited or has no class.
    return ObjectUtils.notNull(getSubstitutedTemplateInfo(m, new HashSet<>(), global), Collections.emptyList());
  }

  abstract protected PhpClass getContainingClass(T m);


  protected @Nullable Collection<PhpGenericsBaseExtendedWithGenericTypeProvider.TemplateInfo> getSubstitutedTemplateInfo(T m,
                                                                                                                         Collection<T> visited,
                                                                                                                         boolean global) {
    // Subclasses may override this to use the visited set and the global flag; the base delegates
    // directly.
    return doGetSubstitutedTemplateInfo(m, visited);
  }

  protected @Nullable List<PhpGenericsBaseExtendedWithGenericTypeProvider.TemplateInfo> doGetSubstitutedTemplateInfo(T m,
                                                                                                                     Collection<T> visited) {
    // A member seen before in the same walk yields null, so recursive overrides terminate.
    if (!visited.add(m)) {
      return null;
    }
    PhpClass containingClass = getContainingClass(m);
    if (containingClass == null) {
      return null;
    }
    return getSubstitutedTemplateInfo(m, containingClass.getDocComment(), containingClass.getFQN());
  }

  protected @NotNull List<PhpGenericsBaseExtendedWithGenericTypeProvider.TemplateInfo> getSubstitutedTemplateInfo(T m,
                                                                                                                  @Nullable PhpDocComment docComment,
                                                                                                                  @Nullable String containingClassFQN) {
    if (containingClassFQN == null) return Collections.emptyList();
    // Keeps only the declared types that mention at least one template of the containing class.
    List<String> templates = getTemplates(docComment);

    return ContainerUtil.map2ListNoNulls(getDeclaredTypes(m), t -> getTemplateInfoFromType(containingClassFQN, templates, t));
  }

  private static @Nullable TemplateInfo getTemplateInfoFromType(@NotNull String classFQN,
                                                                List<String> templates,
                                                                String s) {
    if (s == null) return null;
    boolean res = false;
    // Both the written and the FQN form of each template, signed with the template key, are
    // replaced by its index. With templates `[K, V]`, a declared type naming `V` in an array
    // becomes `$1[]`. Types naming no template give null.
    for (int i = 0; i < templates.size(); i++) {
      String oldS = s;
      s = StringUtil.replace(s, PhpGenericsExtendedTypeProvider.KEY.sign(templates.get(i)), "$" + i);
      s = StringUtil.replace(s, PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(templates.get(i))), "$" + i);
      if (!oldS.equals(s)) {
        res = true;
      }
    }

    if (res) {
      return new TemplateInfo(classFQN, s);
    }
    return null;
  }

  abstract protected Collection<String> getDeclaredTypes(T m);

  /**
   * Collects template tag values under every known prefix. The linked set drops duplicates but
   * keeps doc order, and that order defines the `$i` indices used above.
   */
  protected static List<@NotNull String> getTemplates(@Nullable PhpDocComment comment) {
    if (comment == null) return Collections.emptyList();
    LinkedHashSet<String> res = new LinkedHashSet<>();
    PhpDocUtil.processTagElementsByNames(comment, tag -> ContainerUtil.addIfNotNull(res, ((PhpDocTagImpl)tag).getCustomTagValue()),
                                          getTemplateNames());
    return new ArrayList<>(res);
  }

  public static String[] getTemplateNames() {
    // For each of the three template tag kinds, it adds that kind under every registered prefix
    // provider's prefix plus the plain `@` form.
    return StreamEx.of("template", "template-covariant", "template-contravariant")
      .flatMap(s -> providers()
        .map(e -> e.getPrefix() + s)
        .append("@" + s))
      .toArray(String[]::new);
  }

  private static StreamEx<PhpDocPrefixProvider> providers() {
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream());
  }

  private static @NotNull String normalize(@NotNull String s) {
    // Reduces a signature to the bare template name compared with the declared templates. It
    // removes the array dimension and every leading signature key (the template key also drops its
    // last character), reduces `class-string<T>` to `T`, and trims trailing dots.
    s = PhpType.unpluralize(PhpLangUtil.toPresentableFQN(s), PhpType.getPluralDimension(s));
    while (s.startsWith("#")) {
      if (PhpGenericsExtendedTypeProvider.KEY.signed(s)) {
        s = s.substring(2, s.length() - 1);
      }
      else {
        s = s.substring(2);
      }
    }
    if (s.startsWith("class-string") && hasParameterizedPart(s)) {
      List<String> parts = PhpType.getParametrizedParts(s);
      String template = ContainerUtil.find(parts, p -> PhpGenericsExtendedTypeProvider.KEY.signed(p));
      if (template != null) {
        s = template.substring(2);
      }
    }
    s = PhpLangUtil.toPresentableFQN(s);
    return StringUtil.trimTrailing(s, '.');
  }

  private static @NotNull Collection<Pair<String, List<String>>> getExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // The result is cached per class and dropped on any PSI change. The walk goes up the hierarchy
    // and stops at the first class that declares extended templates. For each extended class, its
    // own template names are matched against the given arguments, so `A extends B<\Foo>` together
    // with `B<T> extends C<T>` also yields `(C, [\Foo])`.
    return CachedValuesManager.getCachedValue(e, () -> {
      Collection<Pair<String, List<String>>> res = new ArrayList<>();
      PhpClassHierarchyUtils.processSuperWithoutMixins(e, true, false, (c) -> {
        Collection<Pair<String, List<String>>> templates = doGetExtendedClassesAndSubstitutedTemplates(c);
        if (!templates.isEmpty()) {
          // Classes mixed into c are marked up front, so they are skipped when substituting extended templates.
          Collection<Pair<String, List<String>>> mixinTemplates = doProcessStreamOfPhpDocTagToGetExtendedClasses(c, mixinClassesTags(c));
          HashSet<String> mixins = new HashSet<>();
          for (Pair<String, List<String>> template : mixinTemplates) {
            mixins.add(template.first);
          }

          for (Pair<String, List<String>> template : templates) {
            for (PhpClass extendedClass : PhpIndex.getInstance(c.getProject()).getAnyByFQN(template.first)) {
              List<PhpType> templatesTypes =
                ContainerUtil.map(getTemplates(extendedClass), t -> PhpType.from(PhpGenericsExtendedTypeProvider.KEY.sign(t)));
              res.addAll(substituteArgumentSignature(extendedClass, extendedClass, template.second, templatesTypes, mixins)
                           .toList());
            }
            res.add(template);
          }
          // Returning false stops the hierarchy walk, so ancestors above the first templated class
          // are reached only through the extended-class expansion.
          return false;
        }

        // No extended templates on this class: keep walking up the hierarchy.
        return true;
      });
      return CachedValueProvider.Result.create(res, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  private static @NotNull Collection<Pair<String, List<String>>> doGetExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // Extended-class tags, tags on use lists and mixin tags are decoded together, plus a pair
    // derived from the class's own `getIterator` return tags.
    return doProcessStreamOfPhpDocTagToGetExtendedClasses(e, extendedClasses(e)
      .append(usedClassesTags(e))
      .append(mixinClassesTags(e)));
  }

  private static @NotNull Collection<Pair<String, List<String>>> doProcessStreamOfPhpDocTagToGetExtendedClasses(PhpClass e, Stream<? extends PhpDocTag> stream) {
    // Tags without a custom value are skipped; every remaining value is decoded into a class FQN
    // and its argument list.
    return StreamEx.of(stream)
      .map(t -> ((PhpDocTagImpl)t).getCustomTagValue())
      .filter(Objects::nonNull)
      .append(encodedTemplateFromImplementedIteratorMethods(e))
      .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::decodeExtendedClassAndTemplate)
      .toList();
  }

  private static Stream<String> encodedTemplateFromImplementedIteratorMethods(PhpClass c) {
    // Only a `getIterator` declared by this class itself is read. Its encoded return tags are
    // rewritten to target `\IteratorAggregate`, which the substitution step treats specially.
    Method getIteratorMethod = c.findOwnMethodByName("getIterator");
    if (getIteratorMethod instanceof FunctionImpl) {
      return ((FunctionImpl)getIteratorMethod).returnTags()
        .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::encodeTemplateParts)
        .map(PhpGenericsBaseExtendedWithGenericTypeProvider::substituteExtendingClassWithIteratorAggregate)
        .filter(Objects::nonNull);
    }
    return Stream.empty();
  }

  private static String substituteExtendingClassWithIteratorAggregate(@Nullable String encoded) {
    if (encoded == null) {
      return null;
    }
    // Keeps the encoded part from the first `|` onward and puts `\IteratorAggregate` in front of
    // it as the class.
    return "\\IteratorAggregate" + encoded.substring(encoded.indexOf('|'));
  }

  private static @NotNull StreamEx<PhpDocTag> extendedClasses(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    // Collects every tag whose name is one of the extended-class tag names.
    return StreamEx.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(PhpClass e) {
    // Reads the doc comments attached to the class's use lists, so the template arguments given on
    // used traits are decoded too.
    return PsiTreeUtil.getStubChildrenOfTypeAsList(e, PhpUseList.class).stream()
      .map(PhpPsiUtil::getDocCommentFor)
      .flatMap(PhpGenericsBaseExtendedWithGenericTypeProvider::usedClassesTags);
  }

  protected static Stream<? extends PhpDocTag> mixinClassesTags(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    // Mixin tags are also read separately so that their classes can be excluded during template
    // substitution.
    return StreamEx.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getMixinNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(@Nullable PhpDocComment comment) {
    if (comment == null) return Stream.empty();
    // Collects every tag whose name is one of the used-class tag names.
    return Arrays.stream(PhpGenericsTemplatesCustomDocTagValueStubProvider.getUsedNames())
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int depth,
                                                              Project project) {
    // Parameterized signatures are looked up with their type arguments removed, one level deeper.
    // Null leaves other signatures to the rest of the index.
    if (PhpType.hasParameterizedPart(expression)) {
      return PhpIndex.getInstance(project).getBySignature(PhpType.removeParametrisedType(expression), visited, depth + 1);
    }
    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // No type is produced from PSI directly; this provider contributes only through signature
    // completion.
    return null;
  }

  /**
   * Records which class template a constructor argument fills and how many array levels to peel
   * from that argument first.
   */
  private static class PhpConstructorCallArgumentDescriptor {
    private final int myTemplateIndex;
    private final int myPluralDimension;

    private PhpConstructorCallArgumentDescriptor(int index, int dimension) {
      myTemplateIndex = index;
      myPluralDimension = dimension;
    }
  }

  /**
   * Pairs the class that declares the templates with a declared member type in which the templates
   * are written as `$i` placeholders.
   */
  protected static class TemplateInfo {
    private final String myContainingClassFQN;
    private final @Nullable String myTemplate;

    private TemplateInfo(String fqn,
                         @Nullable String template) {
      myContainingClassFQN = fqn;
      myTemplate = template;
    }
  }
}
