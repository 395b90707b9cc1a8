/*
 * Infers the return type of calls, array accesses and field reads whose result depends on argument
 * values, using mapping tables read from ".phpstorm.meta.php" files. getType(PsiElement) does not
 * resolve anything: it encodes the subject's signature and one signature per argument into a lazy
 * type string prefixed with "#" and KEY. complete and getBySignature later split that string with
 * extractSignatures and resolve the called target. They then look up the target's mapping table in
 * a project-wide cached map and turn the mapped arguments into types or named elements. The nested
 * completion contributor offers the mapped keys as completions inside string literal arguments.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Performs type inference for references to functions/methods which return type depends on parameter values.<br>
 * It utilises info from ".phpstorm.meta.php" files.
 */
@SuppressWarnings("UnstableApiUsage")
public final class PhpParameterBasedTypeProvider extends PhpTypeProviderEx implements PhpIntermediateTypeProvider {

  private static final Logger LOG = Logger.getInstance(PhpParameterBasedTypeProvider.class);
  /**
   * Cache key for the merged signature-to-table map stored on the project; getStaticMethodTypesMap
   * ties the value to the PSI modification count, so any PSI change recomputes it.
   */
  private static final Key<CachedValue<Map<String, PhpMetaTypeMappingsTable>>> STATIC_FACTORY_TYPE_MAP =
    new Key<>("STATIC_FACTORY_TYPE_MAP");
  /**
   * isMeta compares this name case-insensitively, both against a file's own name and against the
   * name of its parent directory.
   */
  public static final String PHPSTORM_META_PHP = ".phpstorm.meta.php";
  /** Marker for types provided by the ".phpstorm.meta.php" scripts */
  public static final String PATTERN_KEY = "π"; // \u03c0
  /**
   * Entries under this key are used as the pattern only when the table has no other key
   * (getPatternTypes and the completion contributor both check that the key set has size one).
   */
  public static final String INFERRED_PATTERN_KEY = "ρ";
  /**
   * Entries under this key are argument indexes written as decimal text, e.g. "0" makes the type
   * of the first argument the result; text that does not parse becomes Integer.MAX_VALUE, which
   * matches no passed argument and so maps to "".
   */
  public static final String TYPE_KEY = PATTERN_KEY + "†";
  /**
   * Only whether entries exist under this key matters: getTypeByElementType then returns the
   * element type of the key, and getTypeFromElementType the element type of the argument named by
   * the first entry.
   */
  public static final String ELEMENT_TYPE_KEY = PATTERN_KEY + "e†";
  /**
   * Same scheme as ELEMENT_TYPE_KEY, but the selected type is pluralised into an array type
   * instead of unwrapped.
   */
  public static final String ARRAY_WRAPPER_TYPE_KEY = "†e";
  private static final String ONE_ARG_PATTERN = "@";
  /**
   * Followed by an argument index: "$1" in a pattern is replaced by the unquoted second argument.
   */
  public static final String ARG_PATTERN = "$";
  /**
   * Joins an argument signature to the argument's name in getType; convertFromNamedToPositional
   * splits on its last occurrence to recover the name.
   */
  private static final char NAMED_ARGUMENT_SEPARATOR = '\u1932';
  /**
   * A quoted signature comes from a string literal argument, so when used as a type it stands for
   * the string type rather than for the literal's content; other signatures pass through
   * unchanged.
   */
  private static final Function<String, String> QUOTED_ARG_TO_STRING = type -> {
    if (StringUtil.isQuotedString(type)) {
      return "\\string";
    }
    return type;
  };
  /**
   * Upper bound on the complexity limit, applied even when the advanced setting is higher.
   */
  private static final int ABSOLUTE_PARAMETER_COMPLEXITY_LIMIT = 200;
  /**
   * String literal arguments with more characters than this are encoded as "" so huge literals do
   * not end up inside type strings.
   */
  private static final int MAX_STRING_ARGUMENT_LENGTH_LIMIT = 3000;
  /**
   * getType writes this character after "#" at the start of every signature it produces, and
   * getKey reports it.
   */
  public static final char KEY = '\u03c0';

  @Override
  public char getKey() {
    return KEY;
  }

  /**
   * For each "|"-separated part S of the subject signature the result holds "#", KEY, "(S)" and
   * then one parenthesized group per argument; e.g. a call whose signature is S with the literal
   * argument 'Bar' yields "#", KEY, "(S)" and "(\"Bar\")" concatenated.
   */
  @Nullable
  @Override
  public PhpType getType(PsiElement psiElement) {
    String subject = null;
    PsiElement[] parameters = null;
    if (psiElement instanceof FunctionReference) {
      String name = ((FunctionReference)psiElement).getName();
      if (StringUtil.isEmpty(name)) {
        return null;
      }
      parameters = ((FunctionReference)psiElement).getParameters();
      // Plain function calls without arguments have nothing to map, but method calls go on,
      // because getKeys can use the called member name as the key when the target is __call or
      // __callStatic.
      if (!(psiElement instanceof MethodReference) && parameters.length == 0) {
        return null;
      }

      subject = ((FunctionReference)psiElement).getSignature();
    }
    else if (psiElement instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)psiElement).getValue();
      if (value instanceof PhpReference) {
        subject = ((PhpReference)value).getSignature();

        // When the accessed value already has an array type, its element type is the answer and no
        // meta lookup is encoded.
        Collection<String> types = ((PhpReference)value).getSignatureParts();
        if (types.stream().anyMatch(PhpType::isPluralType)) {
          PhpType type = new PhpType();
          types.forEach(type::add);
          return type.elementType();
        }

        // The index expression acts as the single argument; an access without an index leaves
        // parameters null and getType returns null below.
        ArrayIndex index = ((ArrayAccessExpression)psiElement).getIndex();
        if (index != null) {
          parameters = new PsiElement[]{index.getValue()};
        }
      }
    }
    else if (psiElement instanceof FieldReference) {
      subject = ((FieldReference)psiElement).getSignature();
      parameters = PsiElement.EMPTY_ARRAY;
    }

    // Field references reach this point with an empty argument list, which is why parameters is
    // checked for null rather than for length.
    if (parameters == null || StringUtil.isEmpty(subject) || PhpType.isPrimitiveClassAccess(subject)) {
      return null;
    }
    // Subjects with more "#" references than the limit are too expensive to resolve lazily, so no
    // type is offered.
    if (estimateComplexity(subject) > getMaxInferenceComplexityLimit()) {
      return null;
    }

    List<String> params = new ArrayList<>();
    for (PsiElement parameter : parameters) {
      // For an unpacked argument such as ...$list, each signature has one trailing "[]" trimmed,
      // so an array of \Foo is mapped as \Foo.
      boolean isUnpackedArgument = psiElement instanceof FunctionReference &&
                                   PhpCodeInsightUtil.isUnpackedArgument(parameter);
      Collection<String> parameterSignature = ContainerUtil.map(getParameterSignature(parameter, psiElement),
                                                                (s) -> isUnpackedArgument ? StringUtil.trimEnd(s, "[]") : s);
      // Several signature parts become consecutive parenthesized groups inside this argument's
      // group; a single part is used as is and no part yields "".
      String signature = parameterSignature.size() > 1 ? wrapTypes(parameterSignature)
                                                       : ContainerUtil.getFirstItem(parameterSignature, "");

      // Named arguments carry their name after the separator so the later positional mapping can
      // find the right parameter index.
      PsiElement identifier = ParameterListImpl.getNameIdentifier(parameter);
      if (identifier != null) {
        signature += NAMED_ARGUMENT_SEPARATOR + identifier.getText();
      }
      params.add(signature);
    }

    // Overly complex arguments are blanked before wrapping, which keeps every argument in its
    // position; each argument becomes its own parenthesized group.
    String param = replaceTooLongWithEmptyParams(params)
      .stream()
      .map(PhpParameterBasedTypeProvider::wrap)
      .collect(Collectors.joining());
    PhpType result = new PhpType();
    StringUtil.split(subject, "|")
      .stream()
      .map(s -> "#" + getKey() + wrap(s) + param)
      .forEach(result::add);
    return result;
  }

  private static int getMaxInferenceComplexityLimit() {
    // The smaller of the advanced setting and the absolute cap is used, so raising the setting
    // past 200 has no effect.
    return Math.min(ABSOLUTE_PARAMETER_COMPLEXITY_LIMIT,
                    AdvancedSettings.getInt("php.type.inference.complexity.limit"));
  }

  /**
   * Estimates the complexity of a signature by the number of type references ('#') in it.
   */
  public static int estimateComplexity(String subject) {
    // "#M#C\Foo.bar" counts 2, for example.
    return StringUtil.countChars(subject, '#');
  }

  /**
   * Visits argument indexes from cheapest to most complex and keeps a running total; once it
   * reaches the limit, that argument and every more complex one become "". Example with limit 5
   * and complexities [3, 1, 4]: index 1 gives 1, index 0 gives 4, index 2 gives 8, so only index 2
   * is blanked.
   */
  public static List<String> replaceTooLongWithEmptyParams(List<String> params) {
    List<Integer> indicesByParamLength = IntStream.range(0, params.size())
      .boxed()
      .sorted(Comparator.comparingInt((i) -> estimateComplexity(params.get(i))))
      .collect(Collectors.toList());
    // The copy leaves the caller's list untouched; blanked arguments still add to the total, so
    // once the limit is reached every later index is blanked too.
    return replaceTooLongWithEmptyParams(indicesByParamLength, new ArrayList<>(params));
  }

  private static ArrayList<String> replaceTooLongWithEmptyParams(List<Integer> indicesByParamLength, ArrayList<String> params) {
    int totalLength = 0;
    for (Integer idx : indicesByParamLength) {
      totalLength += estimateComplexity(params.get(idx));
      if (totalLength >= getMaxInferenceComplexityLimit()) {
        params.set(idx, "");
      }
    }
    return params;
  }

  @NotNull
  public static String wrap(String s) {
    return "(" + s + ")";
  }

  @NotNull
  public static String wrapTypes(Collection<String> signature) {
    return signature.stream().map(PhpParameterBasedTypeProvider::wrap).collect(Collectors.joining());
  }

  /** Returns the signature parts describing a single passed argument. */
  @NotNull
  public static Collection<String> getParameterSignature(PsiElement parameter, PsiElement originalReference) {
    // A literal's content is wrapped in double quotes, so 'Foo' becomes "\"Foo\""; contents over
    // MAX_STRING_ARGUMENT_LENGTH_LIMIT become "".
    if (parameter instanceof StringLiteralExpression) {
      String contents = ((StringLiteralExpression)parameter).getContents();
      if (contents.length() > MAX_STRING_ARGUMENT_LENGTH_LIMIT) {
        return Collections.singletonList("");
      }
      return Collections.singletonList(StringUtil.wrapWithDoubleQuote(contents));
    }
    // A new expression maps to its class FQN; when getClassReference returns null, control reaches
    // the final "" result.
    if (parameter instanceof NewExpression) {
      ClassReference reference = ((NewExpression)parameter).getClassReference();
      if (reference != null) {
        return Collections.singletonList(StringUtil.notNullize(reference.getFQN()));
      }
    }
    else {
      if (parameter instanceof PhpExpressionImpl && PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
        // for an array access the literal text is used, otherwise the number type
        return Collections.singletonList(originalReference instanceof ArrayAccessExpression
                                         ? PhpPsiUtil.getLiteralText(parameter)
                                         : ((PhpExpressionImpl)parameter).getNumberType());
      }
      // Foo::class maps to the FQN of Foo; if the class part is not a ClassReference, the method
      // ends with "".
      if (parameter instanceof ClassConstantReference && StringUtil.equals("class", ((ClassConstantReference)parameter).getNameCS())) {
        ClassReference reference = ObjectUtils.tryCast(((ClassConstantReference)parameter).getClassReference(), ClassReference.class);
        if (reference != null) {
          return Collections.singletonList(StringUtil.notNullize(reference.getFQN()));
        }
      }
      else {
        // Other constant references keep their unresolved signature parts, which getBySignature
        // may later resolve to the constant's value.
        if (parameter instanceof ConstantReference || parameter instanceof ClassConstantReference) {
          return ((PhpReference)parameter).getSignatureParts();
        }
        if (parameter instanceof Variable) {
          return signatures((Variable)parameter).collect(Collectors.toList());
        }
        // An array literal maps to the union of its first MAX_ARRAY_VALUES values' signatures,
        // each pluralised once; e.g. [$x] where $x is inferred as \Foo[] contributes \Foo[][] plus
        // $x's own signature parts, each with "[]" appended.
        if (parameter instanceof ArrayCreationExpression) {
          Set<String> signatures = new HashSet<>();
          FluentIterable<PhpPsiElement> values =
            ArrayCreationExpressionImpl.children((ArrayCreationExpression)parameter).limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES);
          for (PhpPsiElement child : values) {
            PhpTypedElement element =
              ObjectUtils.tryCast(child instanceof ArrayHashElement ? ((ArrayHashElement)child).getValue() : child.getFirstPsiChild(),
                                  PhpTypedElement.class);
            if (element instanceof Variable) {
              signatures((Variable)element).forEach(signatures::add);
            }
            else if (element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
              signatures.addAll(new PhpType().add(element).getTypes());
            }
            else {
              signatures.addAll(getParameterSignature(element, parameter));
            }
          }
          return ContainerUtil.map(signatures,
                                   (s) -> PhpType.pluralise(s, 1));
        }
        // A closure argument contributes its types including parametrised parts.
        if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.CLOSURE)) {
          Set typesWithParametrisedParts = PhpType.from(parameter).getTypesWithParametrisedParts();
          return typesWithParametrisedParts;
        }
        if (parameter instanceof PhpReference) {
          return ((PhpReference)parameter).getSignatureParts();
        }
      }
    }

    // Anything else gives an empty signature, which the mapping steps treat as no argument.
    return Collections.singletonList("");
  }

  /**
   * Combines the variable's inferred types, kept only when primitive or a resolved plural type
   * after removing parametrised parts, with the variable's own signature parts; the inference
   * ignores initial back edges and starts with a fresh visited set.
   */
  private static Stream<String> signatures(Variable parameter) {
    Collection<String> types = ContainerUtil.filter(inferTypeIgnoreInitialBackEdges(parameter, new HashSet<>()).getTypesWithParametrisedParts(),
                                                    (type) -> {
                                                      String sanitizedType = PhpType.removeParametrisedType(type);
                                                      return PhpType.isPrimitiveType(sanitizedType) ||
                                                             (!PhpType.isUnresolved(sanitizedType) && PhpType.isPluralType(sanitizedType));
                                                    });
    return StreamEx.of(types).append(parameter.getSignatureParts());
  }

  /**
   * Returns true when no key of the map starts with "#M" and ends with "." followed by name.
   */
  static boolean hasMethodCandidates(Map<String, PhpMetaTypeMappingsTable> methods, String name) {
    String finalName = "." + name;
    return methods.keySet().stream().noneMatch((s) -> s.startsWith("#M") && s.endsWith(finalName));
  }

  /**
   * True when none of the "|"-separated parts of subject is a key of the map.
   */
  private static boolean hasNoFunctionOverride(Map<String, PhpMetaTypeMappingsTable> methods, String subject) {
    return StringUtil.split(subject, "|").stream().noneMatch(methods::containsKey);
  }

  /**
   * The first group of the expression is the subject and the rest are argument signatures. Types
   * are looked for in this order: table entries for the passed arguments, then the value of a
   * single constant or field key, then the fallbacks in computeMappedType; each type string found
   * is resolved to elements.
   */
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    List<String> signatures = extractSignatures(expression, 0);
    if (signatures.isEmpty()) {
      return Collections.emptyList();
    }
    String refSignature = completeSubject(project, signatures.get(0));

    PhpNamedElement target = getTarget(refSignature, visited, depth, project);
    PhpMetaTypeMappingsTable types = getTargets(refSignature, project, target);

    PhpIndex index = PhpIndex.getInstance(project);
    // Without a mapping table for the target there is nothing to map, so no elements are returned.
    if (types == null) {
      return Collections.emptySet();
    }

    List<String> keys = getKeys(refSignature, target, signatures);
    Collection<PhpPassedArgument> passedArguments = convertFromNamedToPositional(keys, target);

    // All directly mapped types are joined into one "|"-separated string so the fallbacks below
    // see a single non-empty candidate.
    List<String> typesFromMappedArguments = getTypesFromMappedArguments(types, passedArguments).toList();
    Collection<String> type = typesFromMappedArguments.isEmpty()
                              ? Collections.emptyList()
                              : Collections.singleton(StringUtil.join(typesFromMappedArguments, "|"));

    // a single constant or field key is mapped by its value
    if (type.isEmpty() && keys.size() == 1 && (keys.get(0).startsWith("#D") || keys.get(0).startsWith("#K"))) {
      // The key is resolved to its constant or field, whose value presentation is unquoted and
      // looked up in the table: a constant with value 'user' looks up user. When several elements
      // match, the last Constant or Field among them decides.
      Collection<? extends PhpNamedElement> signature = index.getBySignature(keys.get(0));
      for (PhpNamedElement element : signature) {
        if (element instanceof Constant) {
          type = types.get(
            StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Constant)element).getValuePresentation(), "")));
        }
        if (element instanceof Field) {
          type = types.get(StringUtil
                             .unquoteString(StringUtil.defaultIfEmpty(((Field)element).getDefaultValuePresentation(), "")));
        }
      }
    }

    Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(refSignature);
    return computeMappedType(types, index, ContainerUtil.getFirstItem(keys, ""), passedArguments, type, visited, depth, subjectFunctions);
  }

  /**
   * Splits the top-level parenthesized groups starting at {@code pos} and unwraps them.
   * If a character outside of parentheses is met, the remainder from the last group boundary is returned as the only item.
   */
  public static List<String> extractSignatures(String s, int pos) {
    // Trace of "(a)(b(c))" from position 0: depth returns to zero after "(a)" and after "(b(c))",
    // giving ["a", "b(c)"]. A character met at depth zero, as in "#Ffoo", returns the rest
    // unchanged as the only item, without unwrapping.
    List<String> res = new ArrayList<>();
    int parens = 0;
    var i = pos;
    while (i < s.length()) {
      if (s.charAt(i) == '(') {
        parens++;
      }
      else if (s.charAt(i) == ')') {
        parens--;
      }
      else if (parens == 0) {
        // not a parenthesized group
        return Collections.singletonList(s.substring(pos));
      }
      i++;
      if (parens == 0) {
        res.add(s.substring(pos, i));
        pos = i;
      }
    }
    // An unclosed final group such as "(b" in "(a)(b" is still kept, so the result is ["a", "b"].
    if (pos < s.length()) {
      res.add(s.substring(pos));
    }
    return ContainerUtil.map(res, (s2) -> unwrap(s2));
  }

  private static String unwrap(String s) {
    // Removes at most one leading "(" and one trailing ")"; inner parentheses stay.
    return StringUtil.trimEnd(StringUtil.trimStart(s, "("), ")");
  }

  private static List<PhpNamedElement> computeMappedType(PhpMetaTypeMappingsTable types,
                                                         PhpIndex index,
                                                         String key,
                                                         Collection<PhpPassedArgument> passedArguments,
                                                         Collection<String> type,
                                                         Set<String> visited,
                                                         int depth,
                                                         Collection<? extends PhpNamedElement> subjectFunctions) {
    // The fallback sources are consulted only when no type was mapped directly or by constant
    // value; their results are unioned.
    if (type.isEmpty()) {
      type = new HashSet<>();
      type.addAll(getTypeByPattern(types, passedArguments, subjectFunctions));
      type.addAll(getTypeByTypeOverride(types, passedArguments));
      type.addAll(getTypeByElementType(types, key));
      type.addAll(getTypeByArrayWrapperType(types, key));
      addTypesFromResolvers(types, index, passedArguments, type, depth);
    }
    if (type.isEmpty()) {
      // When every source is empty the raw argument at index 0 is used as the type.
      type = Collections.singleton(findMappedParameter(passedArguments, 0));
    }
    // Each candidate is unquoted and resolved by computeMappedType(PhpIndex, ...) into named
    // elements.
    return type.stream().map(StringUtil::unquoteString).flatMap((t) -> computeMappedType(index, t, visited, depth))
      .collect(Collectors.toList());
  }

  private static void addTypesFromResolvers(PhpMetaTypeMappingsTable types,
                                            PhpIndex index,
                                            Collection<PhpPassedArgument> passedArguments,
                                            Collection<String> type,
                                            int depth) {
    // Each registered resolver reads the table entries stored under its own key; null results are
    // dropped.
    for (PhpMetaSignatureResolver resolver : PhpMetaSignatureResolver.EP_NAME.getExtensionList()) {
      for (String signature : types.get(resolver.getKey())) {
        ContainerUtil.addIfNotNull(type, resolver.getTypeBySignature(index, signature, passedArguments, depth));
      }
    }
  }

  private static Collection<String> getTypeByPattern(PhpMetaTypeMappingsTable types,
                                                     Collection<PhpPassedArgument> passedArguments,
                                                     Collection<? extends PhpNamedElement> subjectFunctions) {
    // Every pattern entry may hold several "|"-separated targets, and each target is expanded by
    // argument substitution.
    var patternTypesIntersectionAware = getPatternTypes(types);
    return patternTypesIntersectionAware.second
      .stream()
      .flatMap((s) -> StringUtil.split(s, "|").stream())
      .flatMap(target -> substituteOverrideMapType(passedArguments, target, types, subjectFunctions,
                                                   patternTypesIntersectionAware.first).stream())
      .collect(Collectors.toList());
  }

  @NotNull
  private static Pair</* intersection */Boolean, Collection<String>> getPatternTypes(PhpMetaTypeMappingsTable types) {
    Collection<String> inferredPattern = types.get(INFERRED_PATTERN_KEY);
    return inferredPattern.isEmpty() || types.getKeys().size() != 1
           ? getTypeKeyIntersectionAware(types, PATTERN_KEY)
           : Pair.create(false, inferredPattern);
  }

  private static Collection<String> getTypeByTypeOverride(PhpMetaTypeMappingsTable types,
                                                          Collection<PhpPassedArgument> passedArguments) {
    // Each entry is an argument index; the chosen argument is mapped through QUOTED_ARG_TO_STRING,
    // so a literal argument yields \string.
    return getTypeKeyIntersectionAware(types, TYPE_KEY).second
      .stream()
      .map((s) -> StringUtil.parseInt(s, Integer.MAX_VALUE))
      .map((i) -> findMappedParameter(passedArguments, i))
      .map(QUOTED_ARG_TO_STRING)
      .collect(Collectors.toSet());
  }

  @NotNull
  private static Pair</* intersection */Boolean, Collection<String>> getTypeKeyIntersectionAware(PhpMetaTypeMappingsTable types,
                                                                                                 String key) {
    Collection<String> r = types.get(key);
    if (!r.isEmpty()) {
      return Pair.create(false, r);
    }
    return Pair.create(Boolean.TRUE, types.get("&" + key));
  }

  private static Collection<String> getTypeByElementType(PhpMetaTypeMappingsTable types, String key) {
    return getTypeByKeyTransformation(types, key, ELEMENT_TYPE_KEY, PhpType::elementType);
  }

  /**
   * The transformation is applied to key, the first argument signature, whenever patternKey has
   * any entry; the entry values are not read. Example: key "\Foo[]" with ELEMENT_TYPE_KEY present
   * gives "\Foo".
   */
  private static Collection<String> getTypeByKeyTransformation(PhpMetaTypeMappingsTable types,
                                                               String key,
                                                               String patternKey,
                                                               Function<PhpType, PhpType> transformation) {
    Collection<String> type = types.get(patternKey);
    if (!type.isEmpty()) {
      return Collections.singleton(transformation.apply(new PhpType().add(key).map(QUOTED_ARG_TO_STRING)).toString());
    }
    return Collections.emptyList();
  }

  private static Collection<String> getTypeByArrayWrapperType(PhpMetaTypeMappingsTable types, String key) {
    return getTypeByKeyTransformation(types, key, ARRAY_WRAPPER_TYPE_KEY, PhpType::pluralise);
  }

  /**
   * Groups that are signatures ("#"-prefixed) are resolved lazily through the index one level
   * deeper; all others are looked up as FQNs.
   */
  private static Stream<PhpNamedElement> computeMappedType(PhpIndex index, String type, Set<String> visited, int depth) {
    return extractSignatures(type, 0).stream()
      .flatMap((s) -> s.startsWith("#")
                      ? index.getBySignature(s, visited, depth + 1).stream()
                      : index.getAnyByFQN(s).stream());
  }

  @NotNull
  private static List<String> getKeys(String refSignature,
                                      PhpNamedElement target,
                                      List<String> signatures) {
    // The length check protects the charAt(1) read in isResolvedToMagicCallMethod.
    if (signatures.size() <= 1 && target instanceof Method && refSignature.length() > 1) {
      if (isResolvedToMagicCallMethod(refSignature, (Method)target)) {
        int dotIndex = refSignature.lastIndexOf(".");
        assert (dotIndex >= 0);
        // Example: subject "#M#C\Foo.bar" resolved to Foo::__call yields the key "bar".
        String entryName = refSignature.substring(dotIndex + 1);
        // the called member name serves as the key
        return Collections.singletonList(entryName);
      }
    }
    // Without the magic-call case the keys are the argument groups after the subject.
    return signatures.subList(1, signatures.size());
  }

  private static boolean isResolvedToMagicCallMethod(String refSignature, Method targetMethod) {
    // A field subject counts as a magic access regardless of the target; a method subject counts
    // only when its name differs from the target method's and the target is __call or
    // __callStatic.
    if (PhpTypeSignatureKey.FIELD.is(refSignature.charAt(1))) {
      return true;
    }
    return PhpTypeSignatureKey.METHOD.is(refSignature.charAt(1)) &&
           !refSignature.endsWith("." + targetMethod.getName()) &&
           (PhpLangUtil.equalsMethodNames("__call", targetMethod.getName()) ||
            PhpLangUtil.equalsMethodNames("__callStatic", targetMethod.getName()));
  }

  private static Stream<String> getTypesFromMappedArguments(PhpMetaTypeMappingsTable mappings,
                                                            Collection<PhpPassedArgument> arguments) {
    // Each argument is unquoted and looked up at its own parameter index; null entries are
    // removed.
    return arguments.stream().flatMap((a) -> mappings.get(StringUtil.unquoteString(a.myArgument), a.myIndex).stream())
      .filter(Predicates.not(Objects::isNull));
  }

  @Nullable
  private static PhpMetaTypeMappingsTable getTargets(String refSignature,
                                                     Project project,
                                                     PhpNamedElement target) {
    // No merged map means no meta data at all, so no table.
    Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);
    if (methods == null) {
      return null;
    }

    Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    if (target instanceof Method) {
      String name = target.getName();
      // Cheap pre-check that some method key ends with the target's name before any table merging
      // or hierarchy walk.
      var methodNameExists = methods.keySet().stream().filter((s) -> PhpTypeSignatureKey.METHOD.isSigned(s))
        .anyMatch((s) -> {
          int dot = s.lastIndexOf('.');
          return StringUtil.endsWith(s, dot + 1, s.length(), name);
        });
      // The super-method walk starts only when the target's own lookup left nothing or only
      // inferred-pattern entries, and continues while that stays true, so an explicit mapping on a
      // subclass method stops it.
      if (methodNameExists && fillMemberType(methods, types, (Method)target)) {
        PhpClassHierarchyUtils.processSuperMethods((Method)target,
                                                   (classMember, subClass, baseClass) -> fillMemberType(methods, types, classMember));
      }
    }
    else if (target instanceof com.jetbrains.php.lang.psi.elements.Function) {
      // A function's table is found by the function's own signature.
      types.set(methods.get(PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)target)));
    }
    else if (target instanceof PhpClass) {
      // An exact entry for the subject signature wins over any entry found through the class
      // hierarchy.
      var value = methods.get(refSignature);
      if (value != null) {
        types.set(value);
      }
      else {
        types.set(getClassTargetWithinHierarchy(methods, (PhpClass)target));
      }
    }
    else if (target instanceof Variable || target instanceof Field) {
      // For a variable or field, the class named by its resolved type is looked up and its
      // hierarchy searched.
      PhpClass aClass = (PhpClass)ContainerUtil.getFirstItem(
        PhpIndex.getInstance(project).getBySignature("#C" + target.getType().toStringResolved()));
      if (aClass != null) {
        types.set(getClassTargetWithinHierarchy(methods, aClass));
      }
    }
    return types.get();
  }

  /**
   * Puts the method's table, with previously found entries put afterwards, into a fresh table so
   * the cached tables are not modified. Returns true while nothing or only inferred-pattern
   * entries were found, which tells the hierarchy walk to continue.
   */
  private static boolean fillMemberType(Map<String, PhpMetaTypeMappingsTable> methods,
                                        Ref<PhpMetaTypeMappingsTable> types,
                                        Method method) {
    var value = methods.get(PhpTypeSignatureKey.getSignature(method));
    if (value != null) {
      var mergedTable = new PhpMetaTypeMappingsTable();
      mergedTable.putAll(value);
      if (!types.isNull()) {
        mergedTable.putAll(types.get());
      }
      types.set(mergedTable);
    }

    return types.isNull() || ContainerUtil.and(types.get().getKeys(), (s) -> INFERRED_PATTERN_KEY.equals(s));
  }

  /**
   * Returns the first element found for any "|"-separated part; for method signatures with no
   * direct target, __call and then __callStatic on the same class prefix are tried.
   */
  private static PhpNamedElement getTarget(String refSignature, Set<String> visited, int depth, Project project) {
    Optional<? extends PhpNamedElement> targets = doGetTarget(refSignature, visited, depth, project);
    if (targets.isEmpty() && PhpTypeSignatureKey.METHOD.isSigned(refSignature)) {
      targets = doGetMagicMethodCallTarget(refSignature, visited, depth, project, "__call");
      if (targets.isEmpty()) {
        targets = doGetMagicMethodCallTarget(refSignature, visited, depth, project, "__callStatic");
      }
    }
    return targets.orElse(null);
  }

  @NotNull
  private static Optional<? extends PhpNamedElement> doGetMagicMethodCallTarget(String refSignature,
                                                                                Set<String> visited,
                                                                                int depth,
                                                                                Project project,
                                                                                String magicMethodName) {
    // Example: "#M#C\Foo.bar" is retried as "#M#C\Foo.__call".
    int i = refSignature.lastIndexOf('.');
    if (i < 0) {
      return Optional.<PhpNamedElement>empty();
    }
    return doGetTarget(refSignature.substring(0, i) + "." + magicMethodName, visited, depth, project);
  }

  @NotNull
  private static Optional<? extends PhpNamedElement> doGetTarget(String refSignature, Set<String> visited, int depth,
                                                                 Project project) {
    // Each part is resolved one level deeper than the caller's depth.
    return StringUtil.split(refSignature, "|").stream()
      .flatMap((s) -> PhpIndex.getInstance(project).getBySignature(s, visited, depth + 1).stream())
      .findFirst();
  }

  private static PhpMetaTypeMappingsTable getClassTargetWithinHierarchy(Map<String, PhpMetaTypeMappingsTable> methods,
                                                                        PhpClass aClass) {
    Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    // Walks the hierarchy through processSupers and stops at the first class that has a "#C" + FQN
    // entry, since the processor returns false once a table is set.
    PhpClassHierarchyUtils.processSupers(aClass, true, false, (superClass) -> {
      types.set(methods.get("#C" + superClass.getFQN()));
      return types.isNull();
    });
    return types.get();
  }

  /** Returns the merged meta type mappings of the project keyed by signature, cached until the PSI changes */
  @Nullable
  public static Map<String, PhpMetaTypeMappingsTable> getStaticMethodTypesMap(Project project) {
    return CachedValuesManager.getManager(project).getCachedValue(
      project,
      STATIC_FACTORY_TYPE_MAP,
      () -> {
        LOG.debug("COMPUTING MethodTypesMap");
        // Entries from the meta index are copied into a new map and returned unmodifiable.
        Map<String, PhpMetaTypeMappingsTable> newMeta = PhpMetaTypeInferenceMappingIndex.getMap(project);

        Map<String, PhpMetaTypeMappingsTable> result = new HashMap<>();

        for (Map.Entry<String, PhpMetaTypeMappingsTable> entry : newMeta.entrySet()) {
          var current = result.get(entry.getKey());

          if (current != null) {
            current.putAll(entry.getValue());
          }
          else {
            current = entry.getValue();
            result.put(entry.getKey(), current);
          }
        }

        LOG.debug("DONE COMPUTING MethodTypesMap => " + result.size());

        return new CachedValueProvider.Result<>(Collections.unmodifiableMap(result), PsiModificationTracker.MODIFICATION_COUNT);
      },
      false
    );
  }

  /**
   * Use {@link #isMeta(PsiFile)} instead.
   */
  @ApiStatus.Internal
  @Deprecated
  public static boolean isMeta(@NotNull PsiElement element) {
    return isMeta(element.getContainingFile());
  }

  public static boolean isMeta(@NotNull PsiFile file) {
    // Non-PHP files are never meta files; a matching file name answers without touching the cache.
    if (!(file instanceof PhpFile) || file instanceof LightVirtualFile) {
      return false;
    }
    if (PhpLangUtil.equalsIgnoreCase(file.getName(), PHPSTORM_META_PHP)) {
      return true;
    }
    // The virtual-file check depends on the file's name and parent directory, so it is cached
    // until the VFS structure changes.
    return CachedValuesManager.getCachedValue(
      file,
      () -> CachedValueProvider.Result.create(
        isMeta(file.getVirtualFile()),
        VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS)
    );
  }

  public static boolean isMeta(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }

    // A file counts when its name matches or when it sits directly inside a directory with that
    // name, such as ".phpstorm.meta.php/models.php".
    if (PhpLangUtil.equalsIgnoreCase(file.getNameSequence(), PHPSTORM_META_PHP)) {
      return true;
    }

    VirtualFile parent = file.getParent();
    return parent != null && PhpLangUtil.equalsIgnoreCase(parent.getNameSequence(), PHPSTORM_META_PHP);
  }

  @NotNull
  private static PhpType inferTypeIgnoreInitialBackEdges(@NotNull Variable variable, Set<Variable> visited) {
    if (PhpLangUtil.isThisReference(variable)) {
      return PhpType.EMPTY;
    }
    if (!visited.add(variable)) {
      return PhpType.EMPTY;
    }

    var typeCached = PhpTypeInfo.getTypeCached(
      variable, new PhpTypeAnalyserVisitor() {
        @Override
        @NotNull
        public PhpType inferVariableType(final Variable variable, final CharSequence variableName,
                                         final PhpInstruction instruction, final PhpScopeHolder scopeHolder) {
          final PhpTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(variable,
                                                                                                  variableName,
                                                                                                  scopeHolder,
                                                                                                  instruction) {
            @Override
            protected PhpType getType(PhpPsiElement curAnchor) {
              if (curAnchor instanceof Variable) {
                return PhpParameterBasedTypeProvider.inferTypeIgnoreInitialBackEdges((Variable)curAnchor, visited);
              }
              return super.getType(curAnchor);
            }
          };
          // Predecessor instructions are processed first and the collected type is then refined by
          // the DFA-based state.
          PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
          return PhpVariableInferredTypeAnalyzerProcessor.processDfaBasedTypeState(variable,
                                                                                   variableName,
                                                                                   instruction,
                                                                                   processor.getType(),
                                                                                   false,
                                                                                   Collections.emptySet());
        }
      },
      PhpCaches.getInstance(variable.getProject()).TYPE_WITHOUT_BACKEDGES_CACHE);
    return typeCached;
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    PhpType type = getType(expression, project, depth);
    return type != null ? type.global(project) : null;
  }

  @Nullable
  private static PhpType getType(String expression, Project project, int depth) {
    // Position 2 skips the "#" and KEY characters that getType(PsiElement) wrote in front of the
    // groups.
    List<String> signatures = extractSignatures(expression, 2);
    if (signatures.isEmpty()) {
      return null;
    }

    // Parametrised parts are removed so the subject matches the keys in the mapping map.
    String subject = PhpType.removeParametrisedType(completeSubject(project, signatures.get(0)));
    PhpNamedElement target = getTarget(subject, new HashSet<>(), depth, project);

    List<String> params = getKeys(subject, target, signatures);

    // For a call routed to __call or __callStatic, the magic method's signature becomes the
    // subject, because that is where the mapping lives; the keys were computed before the switch.
    if (target instanceof Method && isResolvedToMagicCallMethod(subject, (Method)target)) {
      subject = PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)target);
    }

    Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);

    // Returns early when hasNoOverrides rules out any mapping for the subject.
    if (hasNoOverrides(subject, methods)) return null;

    // The first "|"-separated part that has its own table is preferred, and the function for that
    // exact signature is used for named-argument conversion; otherwise the target-based lookup
    // applies.
    var matchedSubject = methods == null ? null : ContainerUtil.find(StringUtil.split(subject, "|"), (m) -> methods.get(m) != null);
    var map = matchedSubject != null ? methods.get(matchedSubject) : null;
    com.jetbrains.php.lang.psi.elements.Function matchedFunction;
    if (map != null) {
      matchedFunction = (com.jetbrains.php.lang.psi.elements.Function)ContainerUtil.find(PhpIndex.getInstance(project).getBySignature(matchedSubject),
                                              com.jetbrains.php.lang.psi.elements.Function.class::isInstance);
    }
    else {
      map = getTargets(subject, project, target);
      matchedFunction = ObjectUtils.tryCast(target, com.jetbrains.php.lang.psi.elements.Function.class);
    }
    if (map != null) {
      var arguments = convertFromNamedToPositional(params, matchedFunction);
      var mappedType = computeMappedParameterType(project, subject, map, arguments);
      // When the subject itself has a type, interface types from it are added as intersections
      // with the mapped type.
      if (!mappedType.isEmpty()) {
        var subjectType = PhpType.global(project, subject);
        if (!subjectType.isEmpty()) {
          return addInterfacesFromSubjectAsIntersection(project, mappedType, subjectType);
        }
      }
      return mappedType;
    }
    return null;
  }

  @NotNull
  private static PhpType addInterfacesFromSubjectAsIntersection(Project project, PhpType mappedType, PhpType subjectType) {
    // For each subject type that is an interface, the mapped types after filterPrimitives are
    // intersected with it and added next to the mapped type: mapped \Foo with interface \Countable
    // also adds \Foo&\Countable.
    var intersectionType = new PhpType().add(mappedType);
    PhpIndex index = PhpIndex.getInstance(project);
    for (String subjectT : subjectType.getTypes()) {
      if (!index.getInterfacesByFQN(subjectT).isEmpty()) {
        intersectionType.add(mappedType.filterPrimitives().map(s -> s + '&' + subjectT));
      }
    }
    return intersectionType;
  }

  private static PhpType computeMappedParameterType(Project project,
                                                    String subject,
                                                    PhpMetaTypeMappingsTable map,
                                                    Collection<PhpPassedArgument> arguments) {
    // Directly mapped argument values win outright; only when none match are the pattern,
    // override, element and array-wrapper results unioned.
    var fromMappedArguments = getTypeFromMappedArguments(map, arguments);
    if (!fromMappedArguments.isEmpty()) {
      return fromMappedArguments;
    }
    return new PhpType()
      .add(fromMappedArguments)
      .add(getTypeFromPattern(project, map, subject, arguments))
      .add(getTypeFromTypeOverride(project, subject, map, arguments))
      .add(getTypeFromElementType(project, subject, map, arguments))
      .add(getTypeFromArrayWrapperType(project, subject, map, arguments));
  }

  @NotNull
  private static PhpType getTypeFromMappedArguments(PhpMetaTypeMappingsTable map, Collection<PhpPassedArgument> arguments) {
    var type = new PhpType();
    getTypesFromMappedArguments(map, arguments).forEach(type::add);
    return type;
  }

  private static PhpType getTypeFromPatternKeyTransformation(Project project,
                                                             String subject,
                                                             PhpMetaTypeMappingsTable map,
                                                             Collection<PhpPassedArgument> arguments,
                                                             String patternKey,
                                                             Function<PhpType, PhpType> transformation) {
    // Only the first entry under patternKey is used, as an argument index.
    Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);
    String target = ContainerUtil.getFirstItem(map.get(patternKey));
    if (target != null) {
      int idx = StringUtil.parseInt(target, Integer.MAX_VALUE);
      String mappedParam = findMappedParameter(arguments, idx);

      PhpType paramTypeGlobal =
        transformation.apply(addParamType(mappedParam, QUOTED_ARG_TO_STRING).global(project).filterUnknown());
      // When the argument gives no known type, the declared parameters at that index supply the
      // type.
      if (paramTypeGlobal.isEmpty()) {
        PhpType type = new PhpType();
        getParameters(idx, subjectFunctions).forEach(type::add);
        return type;
      }
      // Any argument group that is not a signature, FQN, quoted string or empty makes the whole
      // result null.
      if (ContainerUtil.exists(extractSignatures(mappedParam, 0),
                               (t) -> !isValidMappedParam(t))) {
        return null;
      }
      return paramTypeGlobal;
    }

    return PhpType.EMPTY;
  }

  private static PhpType getTypeFromElementType(Project project,
                                                String subject,
                                                PhpMetaTypeMappingsTable map,
                                                Collection<PhpPassedArgument> arguments) {
    return getTypeFromPatternKeyTransformation(project, subject, map, arguments, ELEMENT_TYPE_KEY, PhpType::elementType);
  }

  private static PhpType getTypeFromArrayWrapperType(Project project,
                                                     String subject,
                                                     PhpMetaTypeMappingsTable map,
                                                     Collection<PhpPassedArgument> arguments) {
    return getTypeFromPatternKeyTransformation(project, subject, map, arguments, ARRAY_WRAPPER_TYPE_KEY, PhpType::pluralise);
  }

  @Nullable
  private static PhpType getTypeFromTypeOverride(Project project,
                                                 String subject,
                                                 PhpMetaTypeMappingsTable map,
                                                 Collection<PhpPassedArgument> arguments) {
    // Returns null when the table has no type-override entries, plain or intersection.
    var targetsIntersectionAware = getTypeKeyIntersectionAware(map, TYPE_KEY);
    Collection<String> targets = targetsIntersectionAware.second;
    Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);

    if (!targets.isEmpty()) {
      var t = new PhpType();
      for (String s : targets) {
        int idx = StringUtil.parseInt(s, Integer.MAX_VALUE);
        String mappedParam = findMappedParameter(arguments, idx);

        PhpType paramTypeGlobal =
          addParamType(mappedParam, QUOTED_ARG_TO_STRING).global(project).filterUnknown();
        // With the intersection form, each subject function's doc type is combined into the
        // argument type.
        if (targetsIntersectionAware.first) {
          paramTypeGlobal = updateTypeWithIntersection(subjectFunctions, paramTypeGlobal);
        }

        Collection<Parameter> parameters = getParameters(idx, subjectFunctions);

        // When every resolved parameter at that index is variadic, the types come from all
        // arguments that land on it; if the argument is empty or any of them is unresolved, the
        // declared parameters are added as well.
        if (!parameters.isEmpty() && ContainerUtil.all(parameters, (p) -> p.isVariadic())) {
          paramTypeGlobal = new PhpType();
          if (StringUtil.isEmpty(mappedParam) ||
              !addTypesFromVariadic(project, arguments, subjectFunctions, paramTypeGlobal)) {
            parameters.forEach(t::add);
          }
        }
        else if (paramTypeGlobal.isEmpty()) {
          parameters.forEach(t::add);
          continue;
        }

        // An argument with an unsupported group shape contributes nothing for this index.
        if (ContainerUtil.exists(extractSignatures(mappedParam, 0),
                                 (p) -> !isValidMappedParam(p))) {
          continue;
        }

        t.add(paramTypeGlobal);
      }
      return t;
    }

    return null;
  }

  @NotNull
  private static PhpType updateTypeWithIntersection(Collection<? extends PhpNamedElement> subjectFunctions, PhpType paramType) {
    // Unions, over all subject functions, the argument type or-ed with the function's doc type and
    // turned into an intersection.
    return subjectFunctions.stream()
        .map((e) -> PhpTypeDeclarationImpl.updateTypeWithIntersection(PhpType.or(paramType, e.getDocType()), true))
        .reduce(new PhpType(), PhpType::add);
  }

  private static boolean isSignedType(String type) {
    // A signature starts with "#" followed by "-", a PhpTypeSignatureKey character or the key of a
    // registered provider.
    if (type == null || type.length() < 2 || type.charAt(0) != '#') return false;
    if (type.charAt(1) == '-') return true;
    return
      (ContainerUtil.exists(PhpTypeSignatureKey.values(),
                            (k) -> k.isSigned(type))
       || ContainerUtil.exists(EP_NAME.getExtensionList(),
                               (p) -> p.getKey() == type.charAt(1))
      );
  }

  @Nullable
  private static PhpType getTypeFromPattern(Project project,
                                            PhpMetaTypeMappingsTable map,
                                            String subject,
                                            Collection<PhpPassedArgument> arguments) {
    var patternTypesIntersectionAware = getPatternTypes(map);
    var patterns = patternTypesIntersectionAware.second;
    if (!patterns.isEmpty()) {
      Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);
      var patternType = new PhpType();
      for (String targets : patterns) {
        for (String target : StringUtil.split(targets, "|")) {
          for (String paramType : substituteOverrideMapType(arguments, target, map, subjectFunctions,
                                                            patternTypesIntersectionAware.first)) {
            patternType.add(addParamType(paramType, s -> {
              var unquoted = StringUtil.unquoteString(s);
              return isSignedType(unquoted) ? unquoted : PhpLangUtil.toFQN(unquoted);
            }));
          }
        }
      }
      return patternType;
    }
    return null;
  }

  @NotNull
  private static Collection<String> substituteOverrideMapType(Collection<PhpPassedArgument> arguments,
                                                              String target,
                                                              PhpMetaTypeMappingsTable map,
                                                              Collection<? extends PhpNamedElement> subjectFunctions,
                                                              boolean isIntersection) {
    int indexToReplaceOneArg = -1;
    for (PhpPassedArgument argument : arguments) {
      target = StringUtil.replace(target, ARG_PATTERN + argument.myIndex, StringUtil.unquoteString(argument.myArgument));
      if (!map.get(PATTERN_KEY, argument.myIndex).isEmpty() || !map.get("&" + PATTERN_KEY, argument.myIndex).isEmpty()) {
        if (!map.get(INFERRED_PATTERN_KEY).isEmpty() || indexToReplaceOneArg >= 0) {
          continue;
        }
        indexToReplaceOneArg = argument.myIndex;
      }
    }

    int finalIndexToReplaceOneArg = indexToReplaceOneArg;
    // With the intersection form, the target first becomes one type per subject function's
    // intersection before "@" is replaced.
    Collection<String> finalTarget = isIntersection
                                     ? updateTypeWithIntersection(subjectFunctions, PhpType.from(target)).getTypes()
                                     : Collections.singleton(target);
    return finalTarget.stream()
        .flatMap((t) -> substituteOverrideMapType(arguments, subjectFunctions, finalIndexToReplaceOneArg, t).stream())
        .collect(Collectors.toList());
  }

  @NotNull
  private static List<String> substituteOverrideMapType(Collection<PhpPassedArgument> arguments,
                                                        Collection<? extends PhpNamedElement> subjectFunctions,
                                                        int indexToReplaceOneArg,
                                                        String finalTarget) {
    // When the parameter at that index is variadic, "@" is replaced once per passed argument,
    // giving one target per argument.
    return getMappedType(subjectFunctions, arguments, Math.max(indexToReplaceOneArg, 0)).stream()
      .flatMap((t) -> unwrapMockeryTarget(subjectFunctions,
                                          StringUtil.replace(finalTarget, ONE_ARG_PATTERN, t)))
      .collect(Collectors.toList());
  }

  private static Stream<String> unwrapMockeryTarget(Collection<? extends PhpNamedElement> subjectFunctions,
                                                    String type) {
    // A comma-separated result from a Mockery creation method is split into one type per name:
    // "Foo, Bar" becomes Foo and Bar.
    if (type.contains(",") && ContainerUtil.all(subjectFunctions, (f) -> isMockeryCreationMethod(f))) {
      return unwrapMockeryArguments(type);
    }
    return Stream.of(type);
  }

  @NotNull
  private static Collection<String> getMappedType(Collection<? extends PhpNamedElement> subjectFunctions,
                                                  Collection<PhpPassedArgument> arguments,
                                                  int parameterIndex) {
    // For a variadic parameter every passed argument is returned, not only those at that index.
    if (allResolvedParametersAreVariadic(subjectFunctions, parameterIndex)) {
      return ContainerUtil.map(arguments, (s) -> StringUtil.unquoteString(s.myArgument));
    }
    return Collections.singletonList(StringUtil.unquoteString(findMappedParameter(arguments, parameterIndex)));
  }

  private static boolean isMockeryCreationMethod(PhpNamedElement f) {
    // Methods outside the Mockery namespace are excluded; everything else must have a global type
    // intersecting MOCKERY_MOCK.
    if (f instanceof Method && !PhpMockeryTypeInferenceUtil.isMockeryNamespace(f.getFQN())) {
      return false;
    }
    return PhpType.intersects(f.getGlobalType(), PhpMockeryTypeInferenceUtil.MOCKERY_MOCK);
  }

  @NotNull
  private static Stream<String> unwrapMockeryArguments(@NotNull String s) {
    return StringUtil.split(StringUtil.unquoteString(s), ",")
      .stream()
      .map(StringUtil::trim);
  }

  private static boolean isValidMappedParam(String mappedParam) {
    // Accepted shapes are empty, a "#" signature, an FQN or a quoted string.
    return mappedParam.isEmpty() ||
           mappedParam.startsWith("#") ||
           PhpLangUtil.isFqn(mappedParam) ||
           StringUtil.isQuotedString(mappedParam);
  }

  /**
   * Adds the global types of every argument that lands on a variadic parameter to type. Returns
   * false when there are no arguments or when any such argument yields no known non-mixed type, so
   * the caller also adds the declared parameter type.
   */
  private static boolean addTypesFromVariadic(Project project,
                                              Collection<PhpPassedArgument> arguments,
                                              Collection<? extends PhpNamedElement> subjectFunctions,
                                              PhpType type) {
    if (arguments.isEmpty()) {
      return false;
    }
    boolean noUnresolvedTypesFromArguments = true;
    for (PhpPassedArgument argument : arguments) {
      if (allResolvedParametersAreVariadic(subjectFunctions, argument.myIndex)) {
        String mappedParam = findMappedParameter(arguments, argument.myIndex);
        var res = new PhpType();
        // Mockery creation methods take several class names in one string, so each comma-separated
        // name is typed separately.
        if (ContainerUtil.all(subjectFunctions, (f) -> isMockeryCreationMethod(f))) {
          unwrapMockeryArguments(mappedParam).forEach(s -> res.add(addParamType(s, QUOTED_ARG_TO_STRING)));
        }
        else {
          res.add(addParamType(mappedParam, QUOTED_ARG_TO_STRING));
        }
        PhpType paramTypeGlobal = res.global(project).filterUnknown().filterMixed();
        if (paramTypeGlobal.isEmpty()) {
          noUnresolvedTypesFromArguments = false;
          continue;
        }
        type.add(paramTypeGlobal);
      }
    }
    return noUnresolvedTypesFromArguments;
  }

  private static boolean allResolvedParametersAreVariadic(Collection<? extends PhpNamedElement> subjectFunctions, int index) {
    // False when no subject function has a parameter at that index.
    Collection<Parameter> resolvedParameters = getParameters(index, subjectFunctions);
    return !resolvedParameters.isEmpty() && ContainerUtil.all(resolvedParameters, (p) -> p.isVariadic());
  }

  public static String findMappedParameter(Collection<PhpPassedArgument> arguments, int i) {
    // The first argument with that index wins; a missing one gives "".
    var firstArgument = ContainerUtil.find(arguments, (a) -> a.myIndex == i);
    return firstArgument != null ? firstArgument.myArgument : "";
  }

  /**
   * Maps each argument to a parameter index. A named argument goes to the parameter with that
   * name, or to a trailing variadic parameter when the name is unknown; otherwise the argument
   * keeps its position. Example: for f($a, $b), an argument named b at position 0 gets index 1.
   */
  public static Collection<PhpPassedArgument> convertFromNamedToPositional(List<String> arguments, PhpNamedElement matchedFunction) {
    List<Parameter> parameters = matchedFunction instanceof com.jetbrains.php.lang.psi.elements.Function
                                 ? Arrays.asList(
      ((com.jetbrains.php.lang.psi.elements.Function)matchedFunction).getParameters())
                                 : Collections.emptyList();
    Collection<PhpPassedArgument> passedArguments = new ArrayList<>();
    var lastParameter = ContainerUtil.getLastItem(parameters);
    var variadic = lastParameter != null && lastParameter.isVariadic();
    for (int i = 0; i < arguments.size(); i++) {
      var argument = arguments.get(i);
      var namedArgumentSeparator = argument.lastIndexOf(NAMED_ARGUMENT_SEPARATOR);
      if (namedArgumentSeparator >= 0) {
        String argumentWithoutName = argument.substring(0, namedArgumentSeparator);
        String name = argument.substring(namedArgumentSeparator + 1);
        // When no function is known the parameter list is empty, so named arguments keep their
        // position and their name suffix.
        int parameterIndex = ContainerUtil.indexOf(parameters, (p) -> PhpLangUtil.equalsParameterNames(name, p.getName()));
        if (parameterIndex < 0 && variadic) {
          parameterIndex = parameters.size() - 1;
        }
        if (parameterIndex >= 0) {
          passedArguments.add(new PhpPassedArgument(argumentWithoutName, parameterIndex));
          continue;
        }
      }
      passedArguments.add(new PhpPassedArgument(argument, i));
    }

    return passedArguments;
  }

  /**
   * One argument signature, possibly quoted, paired with the parameter index it was passed to.
   */
  public static class PhpPassedArgument {
    public final String myArgument;
    public final int myIndex;

    private PhpPassedArgument(String argument, int parameterIndex) {
      myArgument = argument;
      myIndex = parameterIndex;
    }
  }

  /**
   * Resolves a potential global entry signature to the signature of the function or constant it denotes.
   *
   * @return original 'incompleteSubject' if it cannot be completed, else return completed version
   */
  public static String completeSubject(Project project, String incompleteSubject) {
    // A function found for the signature yields the function's own signature and a constant its
    // CONSTANT-signed FQN; other results leave the input unchanged.
    if (incompleteSubject.startsWith("#") && PhpPotentialGlobalEntryTP.TYPE_KEY.is(incompleteSubject.charAt(1))) {
      PhpNamedElement item = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature(incompleteSubject));
      if (item instanceof com.jetbrains.php.lang.psi.elements.Function) {
        return PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)item);
      }
      else if (item instanceof Constant) {
        return PhpTypeSignatureKey.CONSTANT.sign(item.getFQN());
      }
    }
    return incompleteSubject;
  }

  @NotNull
  private static PhpType addParamType(String mappedParam, Function<String, String> typeMapper) {
    var type = new PhpType();
    // Each parenthesized group of the argument becomes one type after typeMapper.
    extractSignatures(mappedParam, 0).stream().map(typeMapper).forEach(type::add);
    return type;
  }

  private static Collection<Parameter> getParameters(int idx, Collection<? extends PhpNamedElement> functions) {
    // Collects the parameter at idx from every candidate function into a set, so shared parameters
    // are not repeated.
    Collection<Parameter> parameters = new HashSet<>();
    for (PhpNamedElement element : functions) {
      if (element instanceof com.jetbrains.php.lang.psi.elements.Function) {
        ContainerUtil.addIfNotNull(parameters, getParameter(idx, (com.jetbrains.php.lang.psi.elements.Function)element));
      }
    }
    return parameters;
  }

  @Nullable
  private static Parameter getParameter(int idx, com.jetbrains.php.lang.psi.elements.Function element) {
    // An index past the declared parameters maps to a trailing variadic parameter, so index 3 of
    // f($a, ...$rest) gives $rest; otherwise the result is null.
    Parameter parameter = element.getParameter(idx);
    Parameter[] parameters = element.getParameters();
    if (parameter != null) {
      return parameter;
    }
    Parameter lastParameter = ArrayUtil.getLastElement(parameters);
    return lastParameter != null && lastParameter.isVariadic() ? lastParameter : parameter;
  }

  /**
   * For a function subject, returns true when none of its parts has a table; for a method subject,
   * the result comes from hasMethodCandidates applied to the first part from its first dot onward.
   * A null map never returns true.
   */
  private static boolean hasNoOverrides(String subject, Map<String, PhpMetaTypeMappingsTable> methods) {
    if (subject.startsWith("#M")) {
      var firstType = ContainerUtil.getFirstItem(StringUtil.split(subject, "|"));
      if (firstType != null) {
        var i = firstType.indexOf(".");
        if (i >= 0) {
          var methodName = firstType.substring(i);
          if (methods != null) {
            if (!hasMethodCandidates(methods, methodName)) {
              return true;
            }
          }
        }
      }
    }
    else if (subject.startsWith("#F")) {
      if (methods != null) {
        if (hasNoFunctionOverride(methods, subject)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Offers completions inside string literals in basic completion. The offered keys are those of
   * the enclosing call's or array access's mapping table that have entries at the current argument
   * index, with their mapped types as type text. Class names are added when a pattern substitutes
   * this argument.
   */
  static final class MyCompletionContributor extends CompletionContributor implements DumbAware {

    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      ProcessingContext context = new ProcessingContext();
      PsiElement position = parameters.getPosition();
      if (parameters.getCompletionType() == CompletionType.BASIC &&
          PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).accepts(position, context)) {
        final PhpMetaTypeMappingsTable metaMappings = getMetaMappings(position);
        final PsiElement expression = PhpPsiUtil.getParentOfClass(position, false, PhpExpression.class);
        // Negative results from resolveMappedParameterIndex are clamped to 0.
        final int parameterIndex = expression != null ? Math.max(PhpWorkaroundUtil.resolveMappedParameterIndex(expression), 0) : 0;
        for (String s : metaMappings.getKeys()) {
          if (metaMappings.get(s, parameterIndex).isEmpty()) continue;
          result.addElement(LookupElementBuilder.create(s)
                              .withTypeText(StringUtil.join(metaMappings.get(s), "|"), true));
        }
        // The inferred pattern counts only when it is the table's only key, matching
        // getPatternTypes.
        Collection<String> inferredPattern = metaMappings.getKeys().size() == 1
                                             ? metaMappings.get(INFERRED_PATTERN_KEY)
                                             : Collections.emptyList();
        Collection<String> definedPattern = ContainerUtil.union(metaMappings.get(PATTERN_KEY),
                                                                metaMappings.get("&" + PATTERN_KEY));
        // Class names are offered for the first argument when "@" is in the defined pattern, or in
        // the inferred one if none is defined, and for any index whose "$" placeholder appears.
        if (parameterIndex == 0 && (
          definedPattern.contains(ONE_ARG_PATTERN) ||
          definedPattern.isEmpty() && inferredPattern.contains(ONE_ARG_PATTERN))
            || definedPattern.contains(ARG_PATTERN + parameterIndex)
            || definedPattern.isEmpty() && inferredPattern.contains(ARG_PATTERN + parameterIndex)
        ) {
          PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.addCompletions(parameters, result);
        }
      }
      super.fillCompletionVariants(parameters, result);
    }

    @NotNull
    private static PhpMetaTypeMappingsTable getMetaMappings(@NotNull PsiElement position) {
      ArrayIndex index = PsiTreeUtil.getStubOrPsiParentOfType(position, ArrayIndex.class);
      if (index != null) {
        ArrayAccessExpression accessExpression = ObjectUtils.tryCast(index.getParent(), ArrayAccessExpression.class);
        PhpPsiElement value = accessExpression != null ? accessExpression.getValue() : null;
        if (value instanceof PhpReference) {
          PhpNamedElement target = getTarget(((PhpReference)value).getSignature(), null, 0, position.getProject());
          var map = getTargets(((PhpReference)value).getSignature(), position.getProject(), target);
          return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
        }
      }

      var parameterListOwner = PsiTreeUtil.getStubOrPsiParentOfType(position, ParameterListOwner.class);
      if (parameterListOwner instanceof FunctionReference) {
        PhpNamedElement target = getTarget(((FunctionReference)parameterListOwner).getSignature(), null, 0, position.getProject());
        var map = getTargets(((FunctionReference)parameterListOwner).getSignature(), position.getProject(), target);
        return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
      }
      return PhpMetaTypeMappingsTable.EMPTY;
    }
  }

}
