/*
 * Reports PHP calls, `new` expressions and attributes that leave required parameters unfilled or
 * pass arguments whose types don't fit the resolved declaration. It also checks array literals
 * passed as arguments against the array shapes known for that position. Each call is resolved to
 * candidate functions, and processSignatures hands each candidate's parameter list to a processor
 * that fills a per-signature problem map. For functions under runtime library roots, the processor
 * also gets every variant with optional parameters dropped. If any signature yields no problems
 * nothing is reported; otherwise registerProblems reports the problems of the best-ranked
 * signature. Quick fixes add or change a cast, or change inheritance between classes.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.phpdoc.PhpIntRangesMismatchInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParamsInspection extends PhpInspection {
  /**
   * Orders the (signature, problems) pairs by signature length, then by problem count, both
   * ascending. registerProblems reports only the first pair. For example, a 2-parameter signature
   * with 2 problems ranks ahead of a 3-parameter signature with 1 problem, because length is
   * compared first.
   */
  private static final Comparator<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> COMPARATOR =
    (o1, o2) -> {
      int i = o1.getFirst().size() - o2.getFirst().size();
      return i != 0 ? i : o1.second.size() - o2.second.size();
    };

  /**
   * Declared types for which getFixes offers a cast fix instead of inheritance fixes. Membership
   * relies on PhpType equality, so a union such as int|string is not in the set.
   */
  private static final Collection<PhpType> TYPES_ALLOWED_FOR_CAST =
    Set.of(PhpType.INT, PhpType.STRING, PhpType.BOOLEAN, PhpType.FLOAT, PhpType.ARRAY, PhpType.OBJECT);

  /**
   * Functions declaring more parameters than this are skipped entirely. This also bounds
   * collectSignatureVariants, where each optional parameter doubles the number of variants.
   */
  private static final int PARAMETER_LIMIT = 50;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // Computed once per visitor and passed to every checkCall made while visiting.
      final Set<VirtualFile> extensionRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject());

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A function name inside a use statement is an import, not a call.
        if (reference.getParent() instanceof PhpUse) {
          return;
        }
        ResolveResult[] results = reference.multiResolve(false);
        checkCall(reference, results, reference.getParameters(), extensionRoots, holder);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference call) {
        if (call.getNameNode() != null) {
          // Method names in trait use rules (insteadof/as clauses) refer to methods but are not
          // calls.
          if (call.getParent() instanceof PhpTraitUseRule) {
            return;
          }
          // Property hook `set` calls get their own check; when that check claims the call, the
          // resolve-based check below is skipped.
          if (tryCheckPropertyHookCall(call, holder)) {
            return;
          }
          ResolveResult[] results = ((PsiPolyVariantReference)call.getReference()).multiResolve(false);
          // When the first candidate is a PhpDoc @method, resolution is repeated with
          // multiResolve(true), and those results are checked instead.
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            results = ((PsiPolyVariantReference)call.getReference()).multiResolve(true);
          }
          checkCall(call, results, call.getParameters(), extensionRoots, holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        PsiElement[] parameters = expression.getParameters();
        checkConstructorCall(expression, classReference, parameters);
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        checkConstructorCall(attribute, attribute.getClassReference(), attribute.getParameters());
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Only the outermost array literal inside an argument list is validated, and never one
        // inside an attribute list. Nested literals are reached through validateArrayShape's
        // recursion with the child shapes, so they are not checked twice.
        if (PhpPsiUtil.getParentOfClass(expression, PhpAttributesList.class) == null &&
            PhpPsiUtil.getParentOfClass(expression, ParameterList.class) != null &&
            PhpPsiUtil.getParentOfClass(expression, ArrayCreationExpression.class) == null) {
          validateArrayShape(expression, indexedShapeEntries(PhpArrayShapeIndexCompletionProvider.getArrayShapes(expression)), holder);
          super.visitPhpArrayCreationExpression(expression);
        }
      }

      // A class reference may resolve straight to a Method, which is checked as is, or to a class,
      // whose constructor is checked. With zero or several results, or a class without a
      // constructor, nothing is checked.
      private void checkConstructorCall(PhpPsiElement expression, ClassReference classReference, PsiElement[] parameters) {
        if (classReference != null) {
          ResolveResult[] results = classReference.multiResolve(false);

          if (results.length == 1 && results[0].getElement() instanceof Method) {
            checkCall(expression, results, parameters, extensionRoots, holder);
          }
          else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            Method constructor = ((PhpClass)results[0].getElement()).getConstructor();
            if (constructor != null) {
              checkCall(expression, PsiElementResolveResult.createResults(constructor), parameters, extensionRoots, holder);
            }
          }
        }
      }
    };
  }

  private static void checkCall(final PhpPsiElement call,
                                ResolveResult[] results, PsiElement[] callParams,
                                Set<? extends VirtualFile> extensionRoots,
                                ProblemsHolder holder) {

    if (results.length > 0) {
      // Spread arguments are unwrapped first, so every later index refers to the unwrapped list.
      // The argument list, type cache and unpacking flag below all use this list.
      callParams = PhpStrictTypeCheckingInspection.unwrapSpreadOperator(callParams).toArray(PsiElement.EMPTY_ARRAY);
      List<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> warnings = new ArrayList<>();
      boolean onTheFly = holder.isOnTheFly();
      // A trailing unpacked argument (...$args) may fill any number of parameters, so
      // checkMissingParameter returns false at once when this flag is set.
      boolean unpackedArgument = callParams.length > 0 && PhpCodeInsightUtil.isUnpackedArgument(callParams[callParams.length - 1]);
      // Argument types are resolved lazily and cached once here, so every candidate signature
      // reuses them.
      IntFunction<PhpType> typeFunc = createCachedTypeFunc(callParams);
      List<PsiElement> arguments = Arrays.asList(callParams);
      // A signature is accepted when no required parameter is missing and all types check. The
      // pair is recorded before checking, and && short-circuits, so a signature with a missing
      // parameter holds only that one problem. The first accepted signature ends the check without
      // reporting anything.
      if (processSignatures(results, extensionRoots, arguments,
                            declParams -> {
                              Map<PsiElement, ProblemDescriptor> problems = new HashMap<>();
                              warnings.add(new Pair<>(declParams, problems));

                              return !checkMissingParameter(call, arguments, declParams, problems, onTheFly, unpackedArgument) &&
                                     checkParametersTypes(typeFunc, call, arguments, declParams, problems, onTheFly);
                            })) {
        return;
      }

      registerProblems(holder, warnings);
    }
  }

  /**
   * Sorts the list in place and reports only the first entry's problems. The list is empty when no
   * result was a valid Function within PARAMETER_LIMIT, and then nothing is reported.
   */
  private static void registerProblems(ProblemsHolder holder, List<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> warnings) {
    warnings.sort(COMPARATOR);
    Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>> item = ContainerUtil.getFirstItem(warnings);
    if (item != null) {
      item.getSecond().forEach((key, value) -> holder.registerProblem(value));
    }
  }

  /**
   * Walks the arguments in order and stops at the first argument that maps to no declared
   * parameter. It checks only parameters that are required or have a declared type, and skips
   * ambiguous declared types. A cheap local type check comes first; the global type is resolved
   * only if that fails. The int-range check runs only when no type problem was found. Returns
   * false if any problem was recorded.
   */
  public static boolean checkParametersTypes(final IntFunction<? extends PhpType> typeFunc,
                                             PhpPsiElement call,
                                             List<? extends PsiElement> callParams,
                                             List<? extends Parameter> declParams,
                                             Map<PsiElement, ProblemDescriptor> problems,
                                             boolean isOnTheFly) {
    boolean result = true;
    PhpNamedElement pos = PhpPsiUtil.getParentOfClass(call, PhpNamedElement.class);
    // This namespace relativizes type names in the on-the-fly message; "\\" is used when the call
    // has no enclosing named element.
    String ns = pos != null ? pos.getNamespaceName() : "\\";
    PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());
    for (int i = 0; i < callParams.size(); i++) {
      final Parameter declParameter = getMappedParam(callParams, declParams, i);
      if (declParameter == null) {
        break;
      }
      if (!declParameter.isOptional(callParams) || !declParameter.getDeclaredType().isEmpty()) {

        final PhpType declType = declParameter.getGlobalType();

        if (declType.isAmbiguous()) {
          continue;
        }
        ProblemDescriptor descriptor = null;
        // The local type is built without global resolution and with null filtered out. Only when
        // it is not convertible is the cached global type consulted.
        PhpType localType = unpluraliseSpreadArguments(new PhpType().add(callParams.get(i)).filterNull(), callParams.get(i));
        if (!declType.isConvertibleLocal(call.getProject(), localType)) {
          final PhpType callType = getCallType(typeFunc, callParams, i);

          if (!isCallTypeConvertibleFromDeclaredType(callType, declType, phpIndex)) {
            // Batch runs use a generic message without type names.
            String description = isOnTheFly
                                 ? PhpBundle.message("inspection.wrong_param_type", callType.toStringRelativized(ns), declType.toStringRelativized(ns))
                                 : PhpBundle.message("parameter.ref.type.is.not.compatible.with.declaration");
            descriptor = createSimpleDescriptor(
              callParams.get(i), isOnTheFly, description,
              getFixes(callParams.get(i), callType, declType)
            );
          }
        }
        if (descriptor == null) {
          String message = PhpIntRangesMismatchInspection.getErrorMessage(declParameter.getProject(), declParameter.getGlobalType(),
                                                                          getCallType(typeFunc, callParams, i));
          if (message != null) {
            descriptor = createSimpleDescriptor(callParams.get(i), isOnTheFly, message);
          }
        }
        if (descriptor != null) {
          // Keyed by argument element, so each argument carries at most one problem per signature.
          problems.put(callParams.get(i), descriptor);
          result = false;
        }
      }
    }
    return result;
  }

  private static PhpType getCallType(final IntFunction<? extends PhpType> typeFunc,
                                     final List<? extends PsiElement> callParams,
                                     final int i) {
    // For an unpacked argument this yields the element type rather than the array type.
    return unpluraliseSpreadArguments(typeFunc.apply(i), callParams.get(i));
  }

  /**
   * Strips one array level from an unpacked argument, so `...$ids` typed int[] is checked as int.
   */
  public static PhpType unpluraliseSpreadArguments(PhpType type, PsiElement argument) {
    return PhpCodeInsightUtil.isUnpackedArgument(argument) ? type.unpluralize() : type;
  }

  /**
   * Returns null for an unpacking argument. Otherwise it maps by the name from
   * PhpAnnotatorVisitor, then falls back to a trailing variadic parameter. A null result makes
   * checkParametersTypes stop its walk.
   */
  public static @Nullable Parameter getMappedParam(List<? extends PsiElement> arguments,
                                                   @NotNull List<? extends Parameter> params,
                                                   int i) {
    if (PhpPsiUtil.isArgumentUnpacking(arguments.get(i))) {
      return null;
    }
    String name = PhpAnnotatorVisitor.getNameOfMappedParam(arguments, params, i);
    Parameter mappedParam = name != null ? ContainerUtil.find(params, p -> PhpLangUtil.equalsParameterNames(p.getName(), name)) : null;
    if (mappedParam != null) {
      return mappedParam;
    }
    Parameter lastItem = ContainerUtil.getLastItem(params);
    return lastItem != null && lastItem.isVariadic() ? lastItem : null;
  }

  /**
   * Each index is resolved globally at most once, on first request. An index past the argument
   * count yields PhpType.EMPTY instead of failing.
   */
  @Contract(pure = true)
  public static @NotNull IntFunction<@NotNull PhpType> createCachedTypeFunc(PsiElement @NotNull [] callParams) {
    final PhpType[] types = new PhpType[callParams.length];
    return i -> {
      if (i >= types.length) {
        return PhpType.EMPTY;
      }
      if (types[i] == null) {
        types[i] = new PhpType().add(callParams[i]).global(callParams[i].getProject());
      }
      return types[i];
    };
  }

  /**
   * Returns true, meaning the call was handled here, for any call named exactly "set" whose class
   * reference points to a property-hook field and which has an argument list. A missing $value is
   * reported only when there are zero arguments. In every other case it returns false, and the
   * normal check runs.
   */
  private static boolean tryCheckPropertyHookCall(MethodReference reference, ProblemsHolder holder) {
    String name = reference.getName();
    if (name != null) {
      if (name.equals("set")) {
        if (MethodReferenceImpl.getFieldReferencedFromPropertyHookCall(reference.getClassReference()) == null) {
          return false;
        }
        ParameterList argumentsList = reference.getParameterList();
        if (argumentsList == null) {
          return false;
        }
        int length = argumentsList.getParameters().length;
        if (length == 0) {
          String description = PhpBundle.message("inspection.missing_param", "value");
          ParameterList parameterList = reference.getParameterList();
          // Only when the parentheses sit right next to the argument list do the -1/+1 offsets
          // below land on them. The highlight then spans "()".
          if (PhpPsiUtil.isOfType(parameterList.getPrevSibling(), PhpTokenTypes.chLPAREN)
              && PhpPsiUtil.isOfType(parameterList.getNextSibling(), PhpTokenTypes.chRPAREN)) {
            TextRange rangeInParent = parameterList.getTextRangeInParent();
            holder.problem(reference, description)
              .range(TextRange.create(rangeInParent.getStartOffset() - 1, rangeInParent.getEndOffset() + 1))
              .register();
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when a missing-parameter problem was recorded. The problem is keyed by the call,
   * so there is at most one per signature. It is anchored on the argument list when present,
   * otherwise on the call. Several names are joined, e.g. "$a, $b".
   */
  public static boolean checkMissingParameter(PhpPsiElement call,
                                        List<PsiElement> callParams,
                                        List<Parameter> declParams,
                                        Map<PsiElement, ProblemDescriptor> problems, boolean isOnTheFly, boolean unpackedArgument) {
    if (unpackedArgument) return false;
    Collection<@NlsSafe String> missingRequiredParameterNames = getMissingRequiredParametersNames(callParams, declParams);
    if (!missingRequiredParameterNames.isEmpty()) {
      PsiElement anchorToHighlight = ObjectUtils.notNull(PhpPsiUtil.getChildByCondition(call, ParameterList.INSTANCEOF), call);
      String description = missingRequiredParameterNames.size() == 1
                           ? PhpBundle.message("inspection.missing_param", ContainerUtil.getFirstItem(missingRequiredParameterNames))
                           : PhpBundle.message("required.parameters.missing", StringUtil.join(missingRequiredParameterNames, ", "));
      problems.put(call, PhpChangeFunctionSignatureFromUsageQuickFix.getDescriptor(anchorToHighlight, description, isOnTheFly));
      return true;
    }
    return false;
  }

  /**
   * Names mapped from the arguments are collected case-insensitively. Each required parameter
   * (neither optional nor variadic) whose name is absent is returned with a "$" prefix, in
   * declaration order. For a declaration ($a, $b, $c = 1) whose arguments map only to a, the
   * result is [$b].
   */
  private static @NotNull Collection<@NlsSafe String> getMissingRequiredParametersNames(List<? extends PsiElement> callParams, List<? extends Parameter> declParams) {
    Collection<String> argumentMappedParamsNames = IntStream.range(0, callParams.size())
      .mapToObj(i -> PhpAnnotatorVisitor.getNameOfMappedParam(callParams, declParams, i))
      .filter(Objects::nonNull)
      .collect(Collectors.toCollection(CollectionFactory::createCaseInsensitiveStringSet));

    return declParams.stream()
      .filter(p -> required(p, callParams))
      .map(Parameter::getName)
      .filter(name -> !argumentMappedParamsNames.contains(name))
      .map(name -> "$" + name)
      .collect(Collectors.toList());
  }

  private static @NotNull ProblemDescriptor createSimpleDescriptor(PsiElement call,
                                                                   boolean isOnTheFly,
                                                                   @InspectionMessage
                                                                   String description,
                                                                   @NotNull LocalQuickFix @NotNull ... fixes) {
    return InspectionManager.getInstance(call.getProject())
      .createProblemDescriptor(call, description, isOnTheFly, fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
  }

  /**
   * An existing cast argument gets a fix that changes the cast operator. For array or object
   * targets a cast is always offered. For other cast targets a cast is offered only when every
   * argument subtype is primitive and not an object. Declared types outside the cast set get
   * inheritance fixes instead.
   */
  public static @NotNull LocalQuickFix @NotNull [] getFixes(@NotNull PsiElement argument, PhpType argumentType, @NotNull PhpType declType) {
    if (TYPES_ALLOWED_FOR_CAST.contains(declType)) {
      if (PhpPsiUtil.isOfType(argument, PhpElementTypes.CAST_EXPRESSION)) {
        return new LocalQuickFix[]{LocalQuickFix.from(new PhpChangeCastOperationQuickFix((UnaryExpression)argument, declType))};
      }
      boolean forCasting = declType.equals(PhpType.ARRAY) || declType.equals(PhpType.OBJECT) ||
                           argumentType.types().allMatch(type -> PhpType.isPrimitiveType(type) && !PhpType.isObject(type));
      if (!forCasting) {
        return LocalQuickFix.EMPTY_ARRAY;
      }
      return new LocalQuickFix[]{LocalQuickFix.from(new PhpReplaceArgumentWithCastQuickFix(argument, declType))};
    }
    return getInheritanceChangeQuickFixes(argument, argumentType, declType);
  }

  /**
   * Fixes are offered only when the argument type is a single class FQN that resolves to exactly
   * one writable non-trait class. One fix is built for each class found for each FQN in the
   * declared type, and null fixes are dropped.
   */
  private static @NotNull LocalQuickFix @NotNull [] getInheritanceChangeQuickFixes(@NotNull PsiElement argument,
                                                                                   @NotNull PhpType argumentType,
                                                                                   @NotNull PhpType declType) {
    PhpIndex phpIndex = PhpIndex.getInstance(argument.getProject());
    final PhpClass onlyArgumentClass = getOnlyArgumentClass(phpIndex, argumentType);
    if (onlyArgumentClass == null || onlyArgumentClass.isTrait()) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    if (!onlyArgumentClass.isWritable()) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    return StreamEx.of(declType.getTypes()).filter(PhpLangUtil::isFqn)
      .flatMap(fqn -> phpIndex.getAnyByFQN(fqn).stream())
      .map(declaredParameterClass -> PhpSetInheritanceBetweenClassesQuickFixBase.getFix(onlyArgumentClass, declaredParameterClass))
      .nonNull()
      .toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  private static @Nullable PhpClass getOnlyArgumentClass(PhpIndex phpIndex, PhpType argumentType) {
    if (argumentType.size() == 1 && PhpLangUtil.isFqn(argumentType.toString())) {
      // getOnlyItem gives null unless the index returns exactly one class.
      return ContainerUtil.getOnlyItem(phpIndex.getAnyByFQN(argumentType.toString()));
    }
    return null;
  }

  /**
   * An empty declared type or an ambiguous call type counts as compatible, so unknown types are
   * never reported.
   */
  public static boolean isCallTypeConvertibleFromDeclaredType(PhpType callType, PhpType declType, PhpIndex index) {
    return declType.isEmpty() ||
           callType.isAmbiguous() ||
           declType.isConvertibleFrom(callType, index);
  }

  private static boolean required(Parameter p, List<? extends PsiElement> arguments) {
    return !p.isOptional(arguments) && !p.isVariadic();
  }

  /**
   * Skips results that are not valid Functions, or that declare more than PARAMETER_LIMIT
   * parameters. Functions under the extension roots are tried as every signature variant, others
   * as declared. Returns true as soon as the processor accepts any signature.
   */
  private static boolean processSignatures(ResolveResult[] results,
                                           Set<? extends VirtualFile> extensionRoots,
                                           List<? extends PsiElement> arguments,
                                           Processor<? super List<Parameter>> processor) {
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element instanceof Function f && result.isValidResult()) {
        Parameter[] declParams = f.getParameters();
        if (declParams.length <= PARAMETER_LIMIT) {
          if (belongToExtensions(element, extensionRoots)
              ? collectSignatureVariants(declParams, arguments, processor)
              : processor.process(Arrays.asList(declParams))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean belongToExtensions(PsiElement element, @NotNull Set<? extends VirtualFile> extensionRoots) {
    return VfsUtilCore.isUnder(element.getContainingFile().getVirtualFile(), extensionRoots);
  }

  /**
   * Each non-required parameter doubles the list: every existing signature is copied without it,
   * and the original gets it. sigsSize is read before the inner loop, so copies appended during
   * this pass are not extended again. For (a, b = 1, c = 2) the order is [a,b,c], [a,c], [a,b],
   * [a], and anyMatch stops at the first accepted one.
   */
  private static boolean collectSignatureVariants(Parameter[] declParams,
                                                  List<? extends PsiElement> arguments,
                                                  Processor<? super List<Parameter>> processor) {
    List<List<Parameter>> sigs = new ArrayList<>();
    sigs.add(new ArrayList<>());

    for (Parameter declParam : declParams) {
      int sigsSize = sigs.size();
      for (int sigIndex = 0; sigIndex < sigsSize; sigIndex++) {
        List<Parameter> sig = sigs.get(sigIndex);
        if (!required(declParam, arguments)) {
          sigs.add(new ArrayList<>(sig));
        }
        sig.add(declParam);
      }
    }
    return sigs.stream()
      .filter(s -> !s.isEmpty())
      .anyMatch(processor::process);
  }

  /**
   * Checks only when the declared type is non-empty and not ambiguous, and a possibly-null value
   * is not meeting a nullable declaration. An ambiguous value then counts as a conflict. Otherwise
   * a conflict is reported only when no value/declared subtype pair at the same array depth
   * matches, and no untyped-array relaxation applies.
   */
  private static boolean isConflictingArrayType(@NotNull Project project,
                                                @NotNull PhpType declaredType,
                                                @NotNull PhpType valueType) {
    if (!declaredType.isEmpty() &&
        !declaredType.isAmbiguous() &&
        (!PhpType.intersects(valueType, PhpType.NULL) || !declaredType.isNullable())) {
      if (valueType.isAmbiguous()) {
        return true;
      }
      for (String valueSubtype : valueType.getTypes()) {
        // Only subtypes of equal array depth are compared, and each comparison uses the
        // unpluralized element types.
        int valueSubTypePluralDimension = PhpType.getPluralDimension(valueSubtype);
        PhpType v = PhpType.from(PhpType.unpluralize(valueSubtype));

        for (String declaredSubtype : declaredType.getTypes()) {
          if (PhpType.getPluralDimension(declaredSubtype) == valueSubTypePluralDimension) {
            PhpType d = PhpType.from(PhpType.unpluralize(declaredSubtype));
            // scalar types match only when each is compatible with the other
            if (PhpType.intersects(v, PhpType.SCALAR) &&
                PhpType.intersects(d, PhpType.SCALAR)) {
              if (PhpStrictTypeCheckingInspection.isTypeCompatible(v, d) &&
                  PhpStrictTypeCheckingInspection.isTypeCompatible(d, v)) {
                return false;
              }
            }
            else if (d.isConvertibleFrom(project, v)) {
              return false;
            }
          }
          if (untypedDeclaredArrayMatchesStricterValue(declaredType, valueType) ||
              untypedValueArrayMatchesStricterDeclaration(declaredType, valueType)) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * A declared type that is exactly array or iterable accepts any array value.
   */
  private static boolean untypedDeclaredArrayMatchesStricterValue(@NotNull PhpType declaredType, @NotNull PhpType valueType) {
    String fqn = PhpLangUtil.toFQN(declaredType.toString());
    return ("\\array".equals(fqn) || "\\iterable".equals(fqn)) &&
           PhpType.isArray(valueType);
  }

  /**
   * A value of generic array type with a positive dimension is accepted when the declared type has
   * more than one array dimension.
   */
  private static boolean untypedValueArrayMatchesStricterDeclaration(@NotNull PhpType declaredType, @NotNull PhpType valueType) {
    String fqn = PhpLangUtil.toFQN(valueType.toString());
    return fqn.startsWith("\\array") &&
           PhpType.getPluralDimension(fqn) > 0 &&
           PhpType.getPluralDimension(declaredType.toString()) > 1;
  }

  /**
   * Keys are unquoted so they match getArrayShape's lookups. With duplicate keys, the later entry
   * wins.
   */
  private static Map<String, PhpShapeEntriesIndex.PhpShapeEntry> indexedShapeEntries(Collection<PhpShapeEntriesIndex.PhpShapeEntry> entries) {
    Map<String, PhpShapeEntriesIndex.PhpShapeEntry> map = new HashMap<>();
    for (PhpShapeEntriesIndex.PhpShapeEntry entry : entries) {
      map.put(StringUtil.unquoteString(entry.getKey().getValue()), entry);
    }
    return map;
  }

  /**
   * Checks each key=>value element whose value is typed and whose key has a shape entry, comparing
   * the global types and reporting a weak warning on conflict. Nested array literals are then
   * checked against the entry's child shapes, whether or not a conflict was found.
   */
  private static void validateArrayShape(ArrayCreationExpression expression,
                                         Map<String, PhpShapeEntriesIndex.PhpShapeEntry> shapeIndex,
                                         ProblemsHolder holder) {
    expression.getHashElements().forEach(hashElement -> {
      PhpPsiElement valueElement = hashElement.getValue();
      if (valueElement instanceof PhpTypedElement value) {
        PhpShapeEntriesIndex.PhpShapeEntry shape = getArrayShape(shapeIndex, hashElement);
        if (shape == null) return;
        Project project = hashElement.getProject();
        PhpType valueType = value.getType().global(project);
        PhpType declaredType = shape.getType().global(project);
        if (isConflictingArrayType(project, declaredType, valueType)) {
          holder.registerProblem(value, PhpBundle.message("inspection.wrong_param_type", valueType, declaredType),
                                 ProblemHighlightType.WEAK_WARNING);
        }
        if (value instanceof ArrayCreationExpression childCreationExpression) {
          validateArrayShape(childCreationExpression, indexedShapeEntries(shape.getChildren()), holder);
        }
      }
    });
  }

  /**
   * String-literal keys are looked up by their contents, other keys by their source text, so key 0
   * looks up "0". Elements without a key return null and are skipped.
   */
  private static @Nullable PhpShapeEntriesIndex.PhpShapeEntry getArrayShape(Map<String, PhpShapeEntriesIndex.PhpShapeEntry> shapeIndex,
                                                                            ArrayHashElement hashElement) {
    if (hashElement.getKey() == null) return null;
    if (hashElement.getKey() instanceof StringLiteralExpression exp) {
      return shapeIndex.get(exp.getContents());
    }
    else {
      return shapeIndex.get(hashElement.getKey().getText());
    }
  }

  /**
   * Rewrites an existing cast to the declared type by building a new cast around the old operand.
   */
  private static final class PhpChangeCastOperationQuickFix extends PsiUpdateModCommandAction<UnaryExpression> {
    private final PhpType myType;

    private PhpChangeCastOperationQuickFix(UnaryExpression argument, PhpType type) {
      super(argument);
      myType = type;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.change.cast.operation.quick.fix.family.name", myType.toStringResolved());
    }

    @Override
    protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull UnaryExpression element) {
      PsiElement operation = element.getOperation();
      // The title shows the current operator text; the family name is used when the operation
      // element is missing.
      return operation != null ? Presentation.of(PhpBundle.message("intention.name.change.cast.to", operation.getText(), myType.toStringResolved())) :
             Presentation.of(getFamilyName());
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull UnaryExpression argument, @NotNull ModPsiUpdater updater) {
      PsiElement castValue = argument.getValue();
      if (castValue == null) {
        return;
      }
      // The whole cast expression is replaced, so (string)$x becomes (int)$x for a declared int.
      // If there is no operand, nothing changes.
      argument.replace(PhpReplaceArgumentWithCastQuickFix.createCastElementToType(context.project(), castValue, myType));
    }
  }

  /**
   * Wraps a mismatched argument in a cast to the declared parameter type.
   */
  public static final class PhpReplaceArgumentWithCastQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final PhpType myParameterType;

    public PhpReplaceArgumentWithCastQuickFix(PsiElement argument, PhpType parameterType) {
      super(argument);
      myParameterType = parameterType;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.argument.with.cast.quick.fix.family.name", myParameterType.toStringResolved());
    }

    @Override
    protected @NotNull Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
      return Presentation.of(PhpBundle.message("intention.name.cast.to", element.getText(), myParameterType.toStringResolved()));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      startElement.replace(createCastElementToType(context.project(), startElement, myParameterType));
    }

    private static PhpPsiElement createCastElementToType(@NotNull Project project, PsiElement element, PhpType type) {
      // The type is relativized to the root namespace before formatting. For argument $x and
      // declared int this builds "(int)$x", which is parsed back as a CAST_EXPRESSION element.
      String castExpressionText = String.format("(%s)%s", type.toStringRelativized("\\"), element.getText());
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.CAST_EXPRESSION, castExpressionText);
    }
  }
}
