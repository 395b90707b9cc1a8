/*
 * Implements the PHP side of the IDE's change-signature refactoring: it finds usages through a
 * searcher, reports conflicts before anything is edited, rewrites the primary declaration, and
 * then rewrites every usage it found. Each usage is one of the nested UsageInfo subclasses. Their
 * common base dispatches to firstStepProcess before the main method is changed and to
 * secondStepProcess after it. Declarations such as overriders and propagation targets are
 * rewritten through processFunctionDeclaration, and call sites rebuild their argument lists from
 * the change info's mapping of new positions to old ones. Every PSI edit parses a small PHP
 * snippet with the element factory and splices the resulting nodes into the tree, so the
 * formatting of existing code is kept wherever possible.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.google.common.collect.Iterables;
import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.ResolveSnapshotProvider;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpDocRefReferenceContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state. Interface methods that the PHP refactoring needs no work for return
 * fixed answers: no preview, default values accepted, and no conflict resolvers registered.
 */
public final class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {

  private static final Logger LOG = Logger.getInstance(PhpChangeSignatureUsageProcessor.class);
  /**
   * Caps how deeply mayHaveSideEffect descends into nested expressions. The counter is incremented
   * on entry, so the 201st nested level returns false and that subtree counts as free of side
   * effects.
   */
  private static final int MAXIMUM_RECURSION_DEPTH = 200;

  @Override
  public UsageInfo[] findUsages(ChangeInfo info) {
    // Only a PhpChangeInfo produces PHP usages, and the whole search is delegated to
    // PhpChangeSignatureUsageSearcher; any other change info gets an empty array.
    if (info instanceof PhpChangeInfo) {
      PhpChangeSignatureUsageSearcher searcher = new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info);
      return searcher.findUsages();
    }
    else {
      return UsageInfo.EMPTY_ARRAY;
    }
  }

  @Nullable
  @Override
  public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
    // Messages are keyed by the element they concern, so the framework can show several messages
    // against one parameter or call. A non-null empty map means no conflicts.
    MultiMap<PsiElement, String> conflictDescriptions = new MultiMap<>();
    if (info instanceof PhpChangeInfo phpChangeInfo) {
      final Function function = phpChangeInfo.getMethod();
      if (function instanceof Method method) {
        // A name clash is reported when the containing class's findMethodByName finds the new
        // name; the class is shown by its fully qualified name in the message. Plain functions
        // skip this check because only methods have a containing class.
        if (info.isNameChanged()) {
          final PhpClass clazz = method.getContainingClass();
          if (clazz != null && clazz.findMethodByName(info.getNewName()) != null) {
            final String message = RefactoringBundle.message("method.0.is.already.defined.in.the.1",
                                                             info.getNewName(),
                                                             "class " + clazz.getFQN());
            conflictDescriptions.putValue(method, message);
          }
        }

        if (phpChangeInfo.isVisibilityChanged()) {
          // Works on the usages already stored in refUsages, so findUsages must have run before
          // conflicts are checked.
          checkVisibilityConflicts(method, phpChangeInfo, refUsages.get(), conflictDescriptions);
        }
      }

      // These two checks apply to functions as well as methods: removed parameters still read in
      // the body, and new parameter names colliding with assigned locals.
      checkParamsToRemove(function, phpChangeInfo, conflictDescriptions);
      checkParamsToUpdate(function, phpChangeInfo, conflictDescriptions);
    }
    // Runs for any change info and tests for PhpChangeInfo itself, because argument side effects
    // and argument types are judged at call sites rather than at the declaration.
    checkParamsUsageAsFunctionCalls(info, refUsages, conflictDescriptions);
    return conflictDescriptions;
  }

  private static void checkParamsToRemove(Function function, PhpChangeInfo info, MultiMap<PsiElement, String> conflictDescriptions) {
    // Doc-declared methods are skipped; only real declarations are passed to the unused-parameter
    // inspection.
    if (function instanceof PhpDocMethod) return;

    final Parameter[] parameters = function.getParameters();
    final boolean[] toRemove = info.toRemoveParams();
    // The inspection returns a map keyed by parameter index. Any index absent from the map counts
    // as used.
    final Int2ObjectMap<PhpUnusedParameterInspection.ParameterNotUsedReason> unusedParameters =
      PhpUnusedParameterInspection.getUnusedParameters(parameters, function, true);

    // toRemove is indexed by old parameter position, the same indexing as parameters. Example:
    // removing index 1 of foo($a, $b) whose body reads $b gives a capitalized description of $b
    // followed by "is used in method body", attached to that parameter.
    for (int i = 0; i < toRemove.length; i++) {
      if (toRemove[i] && !unusedParameters.containsKey(i)) {
        conflictDescriptions
          .putValue(parameters[i], StringUtil.capitalize(RefactoringUIUtil.getDescription(parameters[i], true)) + " is used in method body");
      }
    }
  }

  private static void checkParamsToUpdate(@NotNull Function function,
                                          @NotNull PhpChangeInfo info,
                                          @NotNull MultiMap<PsiElement, String> conflictDescriptions) {
    // Names from the old signature are gathered so that a parameter which only moved or kept its
    // name is not taken for a newcomer.
    Set<String> oldParametersNames = new HashSet<>();
    for (int i = 0; i < info.getOldParametersCount(); i++) {
      oldParametersNames.add(info.getOldParameterNames(i));
    }
    List<PhpParameterInfo> newParameters = List.of(info.getNewParameters());
    if (ContainerUtil.isEmpty(newParameters)) return;

    // Only parameters with names that did not exist before can clash with local variables
    newParameters = ContainerUtil.filter(newParameters, newParameter -> !oldParametersNames.contains(newParameter.getName()));

    // Scans every declaration returned by the searcher for this function, because overriders must
    // also accept the new parameter name without shadowing their own locals.
    final Collection<Function> overridingMembers = PhpChangeSignatureUsageSearcher.getOverridingMembers(function, false);
    for (Function overridingMember : overridingMembers) {
      if (overridingMember instanceof PhpDocMethod) continue;

      for (PhpParameterInfo param : newParameters) {
        final String name = param.getName();
        // Collects declarations of the name starting from the member's first child. Only write
        // accesses count, so a body that merely reads $b is not a conflict but one that assigns $b
        // = 1 is.
        final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(overridingMember.getFirstChild(), false, name);
        final List<? extends PhpNamedElement> localVariables =
          ContainerUtil.filter(declarations, declaration -> declaration instanceof Variable && ((Variable)declaration).isWriteAccess(false));
        if (!localVariables.isEmpty()) {
          final Method method = ObjectUtils.tryCast(overridingMember, Method.class);

          // When the member is a method inside a class, the message also names that class, so the
          // user can see which overrider clashes. The conflict is still keyed to the function
          // being changed, not to the overrider.
          if (method != null && method.getContainingClass() != null) {
            conflictDescriptions.putValue(function, PhpBundle.message("php.change.signature.conflict.with.local.var.method", name,
                                                                      function.getName(),
                                                                      RefactoringUIUtil.getDescription(method.getContainingClass(), false)));
          }
          else {
            conflictDescriptions.putValue(function, PhpBundle.message("php.change.signature.conflict.with.local.var", name,
                                                                      function.getName()));
          }
        }
      }
    }
  }

  /**
   * For each call usage, finds the function that encloses the call and, if that is a method, its
   * class. It then asks whether the new visibility lets that location call the method. Non-call
   * usages are ignored.
   */
  private static void checkVisibilityConflicts(@NotNull Method method,
                                               @NotNull PhpChangeInfo info,
                                               UsageInfo @NotNull [] usages,
                                               @NotNull MultiMap<PsiElement, String> conflicts) {
    for (final UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        final Function function = FunctionCallUsageInfo.getParentFunction(usage.getElement());
        final PhpClass targetClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
        final PsiFile containingFile = usage.getFile();
        // A usage is skipped only when neither an enclosing class nor a containing file is known.
        // Top-level code has no class, so it passes a null target class and fails any non-public
        // visibility.
        if (targetClass != null || containingFile != null) {
          if (!isAccessibleFromUsageClass(method, info.getNewVisibility(), targetClass)) {
            conflicts.putValue(usage.getElement(), PhpBundle.message("change.signature.visibility.not.accessible",
                                                                     RefactoringUIUtil.getDescription(method, true),
                                                                     info.getNewVisibility(),
                                                                     getNoAccessibleFrom(function, targetClass, containingFile)));
          }
        }
      }
    }
  }

  /**
   * Names the place from which the call becomes inaccessible, for the conflict message. Top-level
   * code is named by its file name, or by an empty string when there is no file. A method inside a
   * class gets a name built by the hierarchy inspection from method and class, and any other
   * function uses its formatted presentation.
   */
  private static String getNoAccessibleFrom(@Nullable Function function, @Nullable PhpClass targetClass, @Nullable PsiFile containingFile) {
    if (function == null) {
      return containingFile != null ? containingFile.getName() : "";
    }

    return function instanceof Method && targetClass != null
           ? PhpHierarchyChecksInspection.buildSuperName((Method)function, targetClass)
           : PhpPresentationUtil.formatFunction(function);
  }

  /**
   * Checks in order: public is always reachable; then no class at the call site means not
   * reachable; then a method outside a class, a trait method, or a call from the same class is
   * accepted. Otherwise only protected passes, and only when the method's class is a superclass of
   * the caller's. Example: protected A::m() called inside B extends A is accepted, while private
   * fails there.
   */
  private static boolean isAccessibleFromUsageClass(@NotNull Method method, @NotNull String visibility, @Nullable PhpClass targetClass) {
    PhpModifier.Access access = accessFromString(visibility);
    if (access.isPublic()) return true;

    if (targetClass == null) return false;

    final PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) return true;

    if (containingClass.isTrait()) return true;

    if (containingClass == targetClass) return true;
    return access.isProtected() && PhpClassHierarchyUtils.isSuperClass(containingClass, targetClass, false);
  }

  /**
   * Exact, case-sensitive matching. Any text other than "private" or "protected", including an
   * empty or upper-case string, maps to PUBLIC.
   */
  public static @NotNull PhpModifier.Access accessFromString(@NotNull String visibility) {
    return visibility.equals("private") ? PhpModifier.Access.PRIVATE
                                        : visibility.equals("protected") ? PhpModifier.Access.PROTECTED
                                                                         : PhpModifier.Access.PUBLIC;
  }


  /**
   * Runs two checks on each call usage: whether existing arguments still fit the types of the new
   * parameters, and whether arguments that will be dropped may have side effects that would be
   * lost.
   */
  private static void checkParamsUsageAsFunctionCalls(@NotNull ChangeInfo info,
                                                      @NotNull Ref<UsageInfo[]> refUsages,
                                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    final UsageInfo[] usages = refUsages.get();
    for (UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        ParameterListOwner owner = ObjectUtils.tryCast(usage.getElement(), ParameterListOwner.class);

        if (owner != null && (info instanceof PhpChangeInfo)) {
          final PhpChangeInfo phpChangeInfo = (PhpChangeInfo)info;
          final PsiElement[] args = owner.getParameters();
          // Type checks are skipped for calls inside a use list and for calls made from inside the
          // changed function itself, since there new arguments become references to its own
          // parameters.
          if (PhpPsiUtil.getParentOfClass(owner, PhpUseList.class) == null &&
              !PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(FunctionCallUsageInfo.getParentFunction(owner),
                                                                         phpChangeInfo.getMethod())) {
            // Iterates up to the larger of the new parameter count and the argument count, so
            // surplus arguments are checked against a variadic last parameter.
            for (int i = 0; i < Math.max(phpChangeInfo.getNewParameters().length, args.length); i++) {
              checkParameterTypeCompatibility(conflicts, phpChangeInfo, owner, i);
            }
          }

          // remainingParameters is indexed by old position; false marks a parameter being removed,
          // whose argument would disappear from the call.
          final boolean[] remainingParameters = phpChangeInfo.getRemainingParameters();

          for (int i = 0; i < remainingParameters.length; i++) {
            if (!remainingParameters[i] && i < args.length) {

              // All arguments from a removed variadic position onwards belong to it. Each is
              // checked and the loop stops. Example: removing ...$rest from foo($a, ...$rest)
              // reports both f() and g() in foo(1, f(), g()).
              if (phpChangeInfo.getOldParameterVariadic(i)) {
                for (int j = i; j < args.length; j++) {
                  checkParameter(conflicts, usage, args, j, phpChangeInfo.getOldParameterNames(i));
                }
                break;
              }
              else {
                checkParameter(conflicts, usage, args, i, phpChangeInfo.getOldParameterNames(i));
              }
            }
          }
        }
      }
    }
  }

  private static void checkParameterTypeCompatibility(@NotNull MultiMap<PsiElement, String> conflicts, @NotNull PhpChangeInfo changeInfo,
                                                      @NotNull ParameterListOwner usage, int index) {
    // A signature with no new parameters has nothing to check arguments against.
    PhpParameterInfo lastParameter = ArrayUtil.getLastElement(changeInfo.getNewParameters());
    if (lastParameter == null) return;

    // An index past the new list maps to the last parameter when that one is variadic and to
    // nothing otherwise. Example: new ($a, int ...$n) with a call of four arguments checks indexes
    // 2 and 3 against $n.
    PhpParameterInfo newParameter = getOrDefault(changeInfo.getNewParameters(), index, lastParameter.isVariadic() ? lastParameter : null);

    if (newParameter == null) return;

    // A parameter with a non-blank default value is not checked, nor is one whose type text is
    // unchanged, since existing calls already satisfied it.
    if (newParameter.getDefaultValue() != null && !newParameter.getDefaultValue().isBlank()) return;

    if (!isParameterTypeChanged(changeInfo, newParameter)) return;

    // Call sites are not rewritten yet, so for a kept parameter within the old range the argument
    // is read at its old position. Example: swapping ($a, $b) to ($b, $a) checks new index 0
    // against argument 1. New parameters and indexes beyond the old count use the index itself.
    final int argIndex = !newParameter.isNew() && index < changeInfo.getOldParametersCount() ? newParameter.getOldIndex() : index;
    final PsiElement arg = usage.getParameter(argIndex);
    // A missing argument is a conflict only for a parameter without initializer that is not
    // variadic. The message names the parameter when it has no type, and the type otherwise.
    if (arg == null) {
      if (!Strings.isNotEmpty(newParameter.getInitializer()) && !newParameter.isVariadic()) {
        if (newParameter.getTypeText().isEmpty()) {
          conflicts.putValue(usage, PhpBundle.message("inspection.missing_param", "$" + newParameter.getName()));
        }
        else {
          conflicts.putValue(usage, PhpBundle.message("change.signature.arg.type.miss.argument", newParameter.getTypeText()));
        }
      }
      return;
    }

    // With no declared type, any present argument is acceptable. Arguments that are not typed
    // elements are not judged either.
    if (newParameter.getTypeText().isEmpty()) return;

    final PhpTypedElement typedArg = ObjectUtils.tryCast(arg, PhpTypedElement.class);
    if (typedArg == null) return;

    final PhpType newType = newParameter.getType();
    final PhpType argType = typedArg.getType();
    // An argument fails if either the strict-types rule rejects it or the general convertibility
    // check, resolved through the project index, does.
    if (!isStrictTypeCompatible(newType, argType, usage) ||
        !newType.isConvertibleFrom(argType, PhpIndex.getInstance(arg.getProject()))) {
      conflicts.putValue(arg, PhpBundle.message("change.signature.arg.type.incompatible", newType.toString(), argType.toString()));
    }
  }

  /**
   * Returns true for files that are not PhpFile or lack a strict-types declaration, so the
   * stricter rule of the strict-type inspection only applies where the file opted in.
   */
  private static boolean isStrictTypeCompatible(@NotNull PhpType newType,
                                                @NotNull PhpType argType,
                                                @NotNull PsiElement usage) {
    final PhpFile phpFile = ObjectUtils.tryCast(usage.getContainingFile(), PhpFile.class);
    return phpFile == null
           || !PhpCodeInsightUtil.isStrictTypes(phpFile)
           || PhpStrictTypeCheckingInspection.isTypeCompatible(newType, argType);
  }

  /**
   * Returns the element at index, or defaultVal when index is at or past the end; negative indexes
   * are not expected.
   */
  private static PhpParameterInfo getOrDefault(PhpParameterInfo[] parameters, int index, @Nullable PhpParameterInfo defaultVal) {
    return index < parameters.length ? parameters[index] : defaultVal;
  }

  /**
   * New parameters always count as changed. For others, the type text is compared
   * case-insensitively with the old type at the old index, so "int" against "INT" counts as
   * unchanged.
   */
  private static boolean isParameterTypeChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo parameter) {
    return parameter.isNew() ||
           !(parameter.getTypeText().equalsIgnoreCase(changeInfo.getOldParameterTypes(parameter.getOldIndex())));
  }

  private static void checkParameter(@NotNull MultiMap<PsiElement, String> conflicts, @NotNull UsageInfo usage, PsiElement[] args,
                                     int index, @NotNull String parameterName) {
    // The message quotes the argument text and the name of the removed parameter it was bound to.
    if (mayHaveSideEffect(args[index], 0)) {
      conflicts.putValue(args[index],
                         PhpBundle.message("change.signature.parameter.may.have.side.effect", args[index].getText(), parameterName));
    }
  }

  /**
   * A purely syntactic, conservative test. Calls, object creation, assignments and increments or
   * decrements count as side effects, while unary, parenthesized, binary and ternary expressions
   * are judged by their operands. Everything else, such as variables and literals, counts as free.
   * Example: $x + foo() is binary and its right operand is a call, so it is true; -$x recurses
   * into a variable, so it is false.
   */
  private static boolean mayHaveSideEffect(@Nullable PsiElement argument, int recursionDepth) {
    if (++recursionDepth > MAXIMUM_RECURSION_DEPTH) return false;

    if (argument instanceof FunctionReference) return true;
    if (argument instanceof NewExpression) return true;
    if (argument instanceof AssignmentExpression) return true;
    if (argument instanceof UnaryExpression unaryExpression) {
      return PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT)
             ||
             mayHaveSideEffect(unaryExpression.getValue(), recursionDepth);
    }
    if (argument instanceof ParenthesizedExpression) {
      final PhpPsiElement underlyingExpression = ((ParenthesizedExpression)argument).extract();
      // An empty parenthesized expression has nothing to extract and counts as free.
      return underlyingExpression != null && mayHaveSideEffect(underlyingExpression, recursionDepth);
    }
    if (argument instanceof BinaryExpression binaryExpression) {
      return mayHaveSideEffect(binaryExpression.getLeftOperand(), recursionDepth) ||
             mayHaveSideEffect(binaryExpression.getRightOperand(), recursionDepth);
    }
    if (argument instanceof TernaryExpression ternary) {
      return mayHaveSideEffect(ternary.getCondition(), recursionDepth) ||
             mayHaveSideEffect(ternary.getTrueVariant(), recursionDepth) ||
             mayHaveSideEffect(ternary.getFalseVariant(), recursionDepth);
    }
    return false;
  }


  @Override
  public boolean processUsage(ChangeInfo changeInfo, UsageInfo usageInfo, boolean beforeMethodChange, UsageInfo[] usages) {
    // Dispatches by phase: beforeMethodChange selects firstStepProcess and otherwise
    // secondStepProcess. Usages or change infos that are not PHP ones are passed over, and the
    // same false is returned either way.
    if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
      ((PhpChangeSignatureUsageInfo)usageInfo).process((PhpChangeInfo)changeInfo, beforeMethodChange);
    }
    return false;
  }


  @Override
  public boolean shouldPreviewUsages(final ChangeInfo changeInfo, final UsageInfo[] usages) {
    return false;
  }

  @Override
  public boolean setupDefaultValues(final ChangeInfo changeInfo, final Ref<UsageInfo[]> refUsages, final Project project) {
    return true;
  }

  @Override
  public void registerConflictResolvers(final List<? super ResolveSnapshotProvider.ResolveSnapshot> snapshots,
                                        final @NotNull ResolveSnapshotProvider resolveSnapshotProvider,
                                        final UsageInfo[] usages,
                                        final ChangeInfo changeInfo) {
  }

  /**
   * Applies the changes to the primary function declaration of a PHP change.
   * @param changeInfo - change info created by user
   * @return - whether changes was applied to primary method
   */
  @Override
  public boolean processPrimaryMethod(ChangeInfo changeInfo) {
    // Both checks are required: a PhpChangeInfo from another language is not treated as a PHP
    // declaration. Overriding declarations go through the same processFunctionDeclaration path
    // from FunctionDeclarationUsageInfo.
    if (changeInfo instanceof PhpChangeInfo phpChangeInfo && changeInfo.getLanguage().is(PhpLanguage.INSTANCE)) {
      processFunctionDeclaration(phpChangeInfo, phpChangeInfo.getMethod());
      return true;
    }
    return false;
  }

  /**
   * Updates function or method name, return type, visibility and parameter list.
   *
   * @param changeInfo Main changes object of refactoring
   * @param function   Function or method to update
   */
  public static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo, @NotNull Function function) {
    // Applies the changes in a fixed order: name, return type, visibility (methods only), then the
    // parameter list. Each part is edited only when the change info flags it as changed, so
    // untouched parts keep their text.
    if (changeInfo.isNameChanged()) updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());

    if (changeInfo.isReturnTypeChanged()) {
      updateReturnType(function.getProject(), function, changeInfo.getNewReturnTypeText(), changeInfo.isUpdatePhpDoc());
    }
    if (changeInfo.isVisibilityChanged() && function instanceof Method) updateMethodVisibility((Method)function, changeInfo.getNewVisibility());
    if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParametersChanged()) updateParameterList(changeInfo, function);
  }

  /**
   * Rebuilds the doc comment with the doc-comment updater. A non-main method whose comment carries
   * an inheritdoc tag is left alone, and nothing is replaced when the updater produces no comment.
   */
  public static void fixPhpDoc(@NotNull Function function, boolean isMainMethod) {
    final PhpDocComment original = function.getDocComment();
    if (original == null || !isMainMethod && original.hasInheritDocTag()) return;

    final PhpDocComment newComment = new PhpFunctionDocCommentUpdater(function.getProject(), original, false).constructUpdatedComment();

    if (newComment != null) original.replace(newComment);
  }

  /**
   * Change method access modifier.
   *
   * @param method current method for visibility update
   * @param newVisibility new method visibility
   */
  public static void updateMethodVisibility(Method method, String newVisibility) {
    final PhpModifier modifier = method.getModifier();

    // Replaces the access word inside the modifier text. Example: "public static" with
    // newVisibility "protected" becomes "protected static". The text is then parsed inside a dummy
    // class so it yields a real modifier list.
    final String newModifiers = modifier.toString().replace(method.getAccess().toString(), newVisibility);
    final PhpModifierList modifierList = (PhpModifierList)PhpPsiUtil.getChildByCondition(method, PhpModifierList.class::isInstance);

    // Without an existing modifier list element nothing is changed, so a method with no modifier
    // list keeps its access.
    if (modifierList != null) {
      final PhpModifierList newModifierList =
        PhpPsiElementFactory.createFromText(method.getProject(), PhpModifierList.class, "class A {\n" + newModifiers + " function f() {}}");

      if (newModifierList != null) modifierList.replace(newModifierList);
    }
  }

  /**
   * Replace identifier, represent function or method name.
   *
   * @param project       current open project
   * @param oldIdentifier identifier, that should be replaced
   * @param newName       new representation for identifier
   */
  private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    // A null identifier or empty name leaves the declaration unchanged. The new token is parsed
    // straight from the name text as an identifier.
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) return;

    final PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
    if (newIdentifier != null) oldIdentifier.replace(newIdentifier);
  }

  private static void updateDocIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) return;

    // A doc identifier token cannot stand alone, so it is parsed from a one-line @see comment
    // around the name and then swapped in.
    final PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpDocTokenTypes.DOC_IDENTIFIER, "/** @see " + newName + "()*/");
    if (newIdentifier != null) oldIdentifier.replace(newIdentifier);
  }


  /**
   * Replace return type in function signature, or update PhpDoc return tag, if set updatePhpDoc flag.
   *
   * @param newReturnType new return type text, removes the return type if empty
   * @param updatePhpDoc  flag for update return type in PhpDoc
   */
  private static void updateReturnType(@NotNull Project project, @NotNull Function function, @Nullable String newReturnType, boolean updatePhpDoc) {
    // A null or empty new type removes the declaration from the colon through the return type, and
    // with updatePhpDoc also clears the types of the @return tag. Otherwise the type is parsed
    // from "function f():" plus the text, then added or swapped in, and the @return tag is
    // refreshed from the resulting return type.
    final PhpReturnType oldReturnType = function.getTypeDeclaration();

    final PhpDocComment docComment = function.getDocComment();
    final PhpDocReturnTag returnDocTag = docComment == null ? null : docComment.getReturnTag();

    if ((newReturnType == null) || newReturnType.isEmpty()) {
      if (oldReturnType != null) {
        // Deleting the range from the colon to the return type node removes something like ": int"
        // in one step, including anything between the two.
        function.deleteChildRange(PhpPsiUtil.getChildOfType(function, PhpTokenTypes.opCOLON),
                                  PhpPsiUtil.getChildOfType(function, PhpElementTypes.RETURN_TYPE)
        );
      }
      if (updatePhpDoc && returnDocTag != null) {
        deleteDocType(returnDocTag);
      }
    }
    else {
      final PhpReturnType newType = PhpPsiElementFactory.createFromText(project, PhpReturnType.class, "function f():" + newReturnType);

      // A type text that does not parse leaves both the signature and the doc comment untouched.
      if (newType == null) return;

      if (oldReturnType == null) {
        PhpChangeSignatureProcessor.addReturnType(function, newType);
      }
      else {
        oldReturnType.replace(newType);
      }

      if (updatePhpDoc) {
        PhpTypeDeclarationImpl.update(returnDocTag, PhpDocUtil.getReturnType(function));
      }
    }
  }

  @NotNull
  private static Parameter createParameter(@NotNull Project project, @NotNull PhpParameterInfo newParameter) {
    // Builds the parameter's source text from its info and parses it into a full parameter
    // element.
    String newParameterText = PhpFunctionCodeGenerator.generateParameter(newParameter);
    return PhpPsiElementFactory.createComplexParameter(project, newParameterText);
  }

  /**
   * Replace function parameter list.
   *
   * @param changeInfo         current refactoring information
   * @param baseMethod         method or function whose parameter list is updated
   */
  private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
    // A function without a parameter list element is left unchanged.
    final ParameterListImpl updatedParamList = PsiTreeUtil.getChildOfType(baseMethod, ParameterListImpl.class);

    if (updatedParamList == null) return;

    // The trailing-comma style is read before any removal, so the rebuilt list keeps it.
    final boolean trailingComma = PhpFunctionCodeGenerator.useTrailingCommaInParametersList(updatedParamList);
    final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
    // A detached copy of the original list is kept so kept parameters can still be fetched at
    // their old positions after the live list has been edited.
    final ParameterListImpl oldParameterList = (ParameterListImpl)updatedParamList.copy();

    FunctionCallUsageInfo.removeParameters(updatedParamList, changeInfo, trailingComma);

    // Walks the new signature in order, inserting new parameters at their index and moving and
    // updating kept ones. Example: (a, b, c) with b removed and d added gives (a, c) after
    // removal; index 1 takes c from old index 2, and d is appended at index 2.
    for (int i = 0; i < newParameters.length; i++) {
      final PhpParameterInfo newParameter = newParameters[i];

      if (newParameter.isNew()) {
        final ParameterList newParams =
          PhpPsiElementFactory.createParameterList(oldParameterList.getProject(), PhpFunctionCodeGenerator.generateParameter(newParameter));
        FunctionCallUsageInfo.addNewParameter(newParams, i, updatedParamList, trailingComma, changeInfo.isUpdatePhpDoc());
      }
      else {
        updateParam(changeInfo, i, updatedParamList, oldParameterList);
      }
    }
  }

  /**
   * Updates parameter at position "newIndex" in updatedParams list according to the change info.
   * If updatePhpDoc option was set, up-to-date corresponding doc tag also.
   *
   * @param changeInfo    information about changes
   * @param newIndex      position of first changing parameter
   * @param updatedParams currently up-to-date list of parameters
   * @param oldParams     old list of parameters
   */
  private static void updateParam(PhpChangeInfo changeInfo, int newIndex,
                                  ParameterListImpl updatedParams, ParameterList oldParams) {
    // Steps run in order: position, variadic marker, type, by-reference marker, name, initializer.
    // Type, name and initializer are compared with the old values stored in the change info, while
    // variadic and by-reference are compared with the current PSI.
    final PhpParameterInfo newParamInfo = changeInfo.getNewParameters()[newIndex];
    final int oldIndex = newParamInfo.getOldIndex();

    if (changeInfo.isParameterSetOrOrderChanged()) {
      // Only a changed set or order moves the parameter; otherwise the parameter already at
      // newIndex is the one being updated.
      updateParamPosition(updatedParams, newIndex, oldParams, oldIndex);
    }

    // Read again after the possible move, because replacing the parameter put a new element into
    // the list.
    final ParameterImpl newParameter = (ParameterImpl)updatedParams.getParameter(newIndex);
    if (newParameter == null) return;

    if (newParameter.isVariadic() != newParamInfo.isVariadic()) {
      if (newParamInfo.isVariadic()) {
        addVariadicToParameter(newParameter, changeInfo.isUpdatePhpDoc());
      }
      else {
        removeVariadic(newParameter, changeInfo.isUpdatePhpDoc());
      }
    }

    // Case-insensitive comparison, so a change only in letter case of the type is not rewritten.
    if (!changeInfo.getOldParameterTypes(oldIndex).equalsIgnoreCase(newParamInfo.getTypeText())) {
      updateParameterType(newParamInfo, newParameter, changeInfo.isUpdatePhpDoc());
    }

    if (newParameter.isPassByRef() != newParamInfo.isPassByRef()) {
      if (newParamInfo.isPassByRef()) {
        addRefToParameter(newParameter, changeInfo.isUpdatePhpDoc());
      }
      else {
        removeRefFromParameter(newParameter, changeInfo.isUpdatePhpDoc());
      }
    }

    // Without a name identifier the method returns here, which also skips the initializer update
    // below.
    if (!changeInfo.getOldParameterNames(oldIndex).equals(newParamInfo.getName())) {
      final PsiElement name = newParameter.getNameIdentifier();
      if (name == null) return;

      if (changeInfo.isUpdatePhpDoc()) {
        // The doc @param tag is renamed first, while the parameter still carries its old name.
        final PhpDocParamTagImpl docParamTag = ObjectUtils.tryCast(newParameter.getDocTag(), PhpDocParamTagImpl.class);
        if (docParamTag != null) docParamTag.setVarName(newParamInfo.getName());
      }

      // A throwaway parameter is built from the new name only to obtain a name identifier token;
      // requireNonNull throws if the factory gives none.
      final PsiElement newNameIdentifier =
        Objects.requireNonNull(
          PhpPsiElementFactory.createParameter(updatedParams.getProject(), newParamInfo.getName()).getNameIdentifier());
      name.replace(newNameIdentifier);
    }

    // The initializer text is compared case-sensitively, unlike the type.
    if (!changeInfo.getOldParameterInitializers(oldIndex).equals(newParamInfo.getInitializer())) {
      updateInitializer(newParamInfo, newParameter, changeInfo.isUpdatePhpDoc());
    }
  }

  /**
   * Deletes the "..." token found among the siblings before the name, and with updatePhpDoc also
   * the "..." in the doc tag's variable.
   */
  private static void removeVariadic(@NotNull ParameterImpl parameter, boolean updatePhpDoc) {
    final PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;

    final PsiElement variadic =
      PhpPsiUtil.getPrevSiblingByCondition(name, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opVARIADIC));
    if (variadic != null) variadic.delete();

    if (updatePhpDoc) {
      PsiElement docVariadic = getDocVariadic(parameter.getDocTag());
      if (docVariadic != null) docVariadic.delete();
    }
  }

  private static void addVariadicToParameter(@NotNull ParameterImpl parameter, boolean updatePhpDoc) {
    final PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;

    // The "..." token is parsed from a tiny variadic function and inserted directly before the
    // name, so a by-reference parameter becomes &...$a.
    parameter
      .addBefore(PhpPsiElementFactory.createFromText(parameter.getProject(), PhpTokenTypes.opVARIADIC, "function f(...$a) {}"), name);

    if (updatePhpDoc) {
      addVariadicToDocParameter(parameter);
    }
  }

  /**
   * Nothing is done without a doc tag or doc variable, or when the variable already has "...";
   * otherwise a "..." text token goes before the doc variable's last child.
   */
  private static void addVariadicToDocParameter(@NotNull Parameter parameter) {
    final PhpDocParamTag docTag = parameter.getDocTag();
    if (docTag == null) return;

    final PsiElement existedDocVariadic = getDocVariadic(docTag);
    if (existedDocVariadic != null) return;

    PsiElement newDocVariadic = PhpPsiElementFactory.createFromText(parameter.getProject(), PhpDocTokenTypes.DOC_TEXT, "/** @param ...$a");

    final PhpDocVariable docVariable = PsiTreeUtil.getChildOfType(docTag, PhpDocVariable.class);
    if (docVariable == null) return;
    docVariable.addBefore(newDocVariadic, docVariable.getLastChild());
  }

  @Nullable
  private static PsiElement getDocVariadic(@Nullable PhpDocParamTag docTag) {
    if (docTag == null) return null;

    final PhpDocVariable docVariable = PsiTreeUtil.getChildOfType(docTag, PhpDocVariable.class);
    if (docVariable == null) return null;

    final PsiElement firstChild = docVariable.getFirstChild();
    // "..." is recognised only as the first child of the doc variable, of text type and matching
    // exactly.
    return PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_TEXT) && firstChild.textMatches("...") ? firstChild : null;
  }

  private static void removeRefFromParameter(@NotNull ParameterImpl parameter, boolean updatePhpDoc) {
    final PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;

    final PsiElement ref = PhpPsiUtil.getPrevSiblingByCondition(name, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opBIT_AND));
    if (ref != null) ref.delete();

    if (updatePhpDoc) {
      PsiElement existedAmpersand = getDocVarAmpersand(parameter.getDocTag());
      if (existedAmpersand != null) existedAmpersand.delete();
    }
  }

  private static void addRefToParameter(@NotNull ParameterImpl newParameter, boolean updatePhpDoc) {
    PsiElement bitAnd = PhpPsiElementFactory.createFromText(newParameter.getProject(), PhpTokenTypes.opBIT_AND, "function f(&$a) {}");

    final PsiElement name = newParameter.getNameIdentifier();
    if (name == null) return;

    // For a variadic parameter the & goes before "...", giving &...$a, which is how PHP writes a
    // variadic by-reference parameter; otherwise it goes before the name.
    final PsiElement anchor =
      newParameter.isVariadic() ? PhpPsiUtil.getPrevSiblingByCondition(name, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opVARIADIC))
                                : name;
    newParameter.addBefore(bitAnd, anchor);

    if (updatePhpDoc) {
      addRefToDocParameter(newParameter);
    }
  }

  /**
   * Skips a missing doc tag or an existing ampersand; otherwise inserts a doc ampersand token into
   * the tag right before its doc variable.
   */
  private static void addRefToDocParameter(@NotNull Parameter parameter) {
    final PhpDocParamTag docTag = parameter.getDocTag();
    if (docTag == null) return;

    final PsiElement existedAmpersand = getDocVarAmpersand(docTag);
    if (existedAmpersand != null) return;

    final PsiElement newAmpersand = PhpPsiElementFactory.createFromText(parameter.getProject(), PhpDocTokenTypes.DOC_AMPERSAND, "/** @param &$a");

    final PhpDocVariable docVariable = PsiTreeUtil.getChildOfType(docTag, PhpDocVariable.class);
    if (docVariable == null) return;
    docTag.addBefore(newAmpersand, docVariable);
  }

  @Nullable
  private static PsiElement getDocVarAmpersand(@Nullable PhpDocParamTag docTag) {
    if (docTag == null) return null;

    final PhpDocVariable docVariable = PsiTreeUtil.getChildOfType(docTag, PhpDocVariable.class);
    if (docVariable == null) return null;

    // Only the nearest non-whitespace sibling before the doc variable is examined, so "@param int
    // &$a" is found but an ampersand placed elsewhere is not.
    final PsiElement ampersand = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docVariable, true);
    return PhpPsiUtil.isOfType(ampersand, PhpDocTokenTypes.DOC_AMPERSAND) ? ampersand : null;
  }

  /**
   * Handles three cases: no old and no new initializer, where nothing happens; a removed
   * initializer, where everything from "=" is deleted; and an added or changed initializer, copied
   * from a parsed "function f($a = X) {}". With updatePhpDoc the doc type is then taken from the
   * default value's type when no type is declared, and from the declared type otherwise.
   */
  private static void updateInitializer(@NotNull PhpParameterInfo newParamInfo, @NotNull ParameterImpl newParameter, boolean updatePhpDoc) {
    final PsiElement name = newParameter.getNameIdentifier();
    if (name == null) return;

    final PsiElement assign = PhpPsiUtil.getNextSiblingByCondition(name, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opASGN));
    if (Strings.isEmpty(newParamInfo.getInitializer()) && assign == null) return;

    final PhpDocParamTag docTag = newParameter.getDocTag();

    if (Strings.isEmpty(newParamInfo.getInitializer()) && assign != null) {
      // The whitespace before "=" goes too, so "$a = 1" becomes "$a" rather than "$a ".
      if (assign.getPrevSibling() instanceof PsiWhiteSpace) assign.getPrevSibling().delete();
      // Sibling with comma should be last
      final PsiElement last = PhpPsiUtil.getNextSiblingByCondition(name, sibling -> sibling.getNextSibling() == null
                                                                                 || PhpPsiUtil.isOfType(sibling.getNextSibling(),
                                                                                                        PhpTokenTypes.opCOMMA));
      // The deleted range runs from "=" to the last sibling before a comma or the end, covering "=
      // 1" and anything after it but not a following comma.
      newParameter.deleteChildRange(assign, last);

      if (updatePhpDoc) updateDocParameterType(docTag, newParameter.getDeclaredType(), newParamInfo.isVariadic());

      return;
    }

    final ParameterList tempParamList = PhpPsiElementFactory.createParameterList(newParameter.getProject(),
                                                                                 "function f($a = " + newParamInfo.getInitializer() + ") {}");
    final ParameterImpl tempParam = (ParameterImpl)tempParamList.getParameter(0);

    // An initializer text that does not parse into a named parameter leaves the parameter
    // unchanged.
    if (tempParam == null || tempParam.getNameNode() == null) return;

    final PsiElement newAssign =
      PhpPsiUtil.getNextSiblingByCondition(tempParam.getNameNode().getPsi(), sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opASGN));
    if (newAssign == null) return;

    if (assign == null) {
      // With no existing "=", everything from the parsed "=" to the end, such as "= X", is
      // appended after the name.
      newParameter.addRange(newAssign, tempParam.getLastChild());
    }
    else {
      // An existing "=" is kept: the tail after it is deleted and the tail after the parsed "="
      // appended. Example: "$a = 1" with initializer 2 drops " 1" and adds " 2".
      newParameter.deleteChildRange(assign.getNextSibling(), newParameter.getLastChild());
      newParameter.addRange(newAssign.getNextSibling(), tempParam.getLastChild());
    }

    if (updatePhpDoc) {
      if (newParameter.getDeclaredType().isEmpty()) {
        updateDocParameterType(docTag, newParameter.getDefaultValueType(), newParamInfo.isVariadic());
      }
      else {
        updateDocParameterType(docTag, PhpDocUtil.getParameterType(newParameter), newParamInfo.isVariadic());
      }
    }
  }

  /**
   * An empty new type deletes an existing declaration, and with updatePhpDoc the doc types as
   * well. Otherwise a type element parsed from the text replaces the old declaration or is
   * inserted after the modifiers and attributes, and with updatePhpDoc the doc tag is refreshed
   * from the declared type.
   */
  private static void updateParameterType(@NotNull PhpParameterInfo newParamInfo, @NotNull ParameterImpl newParameter, boolean updatePhpDoc) {
    final PhpTypeDeclarationImpl oldTypeDeclaration =
      ObjectUtils.tryCast(newParameter.getTypeDeclaration(), PhpTypeDeclarationImpl.class);

    if (newParamInfo.getTypeText().isEmpty() && oldTypeDeclaration != null) {
      if (updatePhpDoc) deleteDocType(newParameter.getDocTag());

      oldTypeDeclaration.delete();
    }
    else {
      final PhpParameterType newTypeElement =
        PhpPsiElementFactory.createParameterType(newParameter.getProject(), newParamInfo.getTypeText());

      if (oldTypeDeclaration != null) {
        oldTypeDeclaration.replace(newTypeElement);
      }
      else {
        final PsiElement addedType = newParameter.addAfter(newTypeElement, getTypeDeclarationAnchor(newParameter));
        // An inserted type needs a space before the name, as in "int $a", so whitespace is added
        // unless some already follows.
        if (!(addedType.getNextSibling() instanceof PsiWhiteSpace)) {
          newParameter.addAfter(PhpPsiElementFactory.createWhiteSpace(newParameter.getProject()), addedType);
        }
      }
      if (updatePhpDoc) updateDocParameterType(newParameter.getDocTag(), PhpDocUtil.getParameterType(newParameter), newParamInfo.isVariadic());
    }
  }

  /**
   * Walks back from the name to the nearest attribute list, visibility modifier or readonly
   * keyword, the parts a type must follow. Example: in "public readonly $x" the readonly keyword
   * is found, so the type lands as "public readonly int $x". Returns null with no name node or no
   * such sibling.
   */
  @Nullable
  private static PsiElement getTypeDeclarationAnchor(@NotNull Parameter parameter) {
    final ASTNode nameNode = parameter.getNameNode();
    if (nameNode == null) return null;

    PsiElement anchor = nameNode.getPsi().getPrevSibling();
    while (anchor != null && !(anchor instanceof PhpAttributesList) &&
           !PhpPsiUtil.isOfType(anchor, PhpTokenTypes.tsVISIBILITY_MODIFIERS) &&
           !FieldImpl.isReadonlyKeyword(anchor.getNode())) {
      anchor = anchor.getPrevSibling();
    }
    return anchor;
  }

  private static void updateDocParameterType(@Nullable PhpDocParamTag docTag, @NotNull PhpType newType, boolean variadic) {
    if (docTag == null) return;

    // A doc tag that already includes mixed is not overwritten with plain mixed.
    if (PhpType.MIXED.equals(newType) && PhpType.intersects(docTag.getType(), PhpType.MIXED)) return;

    // For a variadic parameter the unpluralized type is written, since the declared type of the
    // whole parameter is plural; example: int[] becomes int.
    PhpTypeDeclarationImpl.update(docTag, variadic ? newType.unpluralize() : newType);
  }

  private static void deleteDocType(@Nullable PhpDocTag docTag) {
    if (docTag == null) return;

    final Collection<PhpDocType> docTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
    if (docTypes.isEmpty()) return;

    final PhpDocType firstType = ContainerUtil.getFirstItem(docTypes);
    final PhpDocType lastType = Iterables.getLast(docTypes);
    final PsiElement last = lastType.getNextSibling() instanceof PsiWhiteSpace ? lastType.getNextSibling() : lastType;
    docTag.deleteChildRange(firstType, last);
  }

  /**
   * Replace parameter at position "newIndex" in destination function with parameter from another function in position "oldIndex".
   * Doc tag will be moved, too.
   *
   * @param updatedParams parameters of destination function
   * @param newIndex      position of destination parameter
   * @param oldParams     parameters of source function
   * @param oldIndex      position of source parameter
   */
  private static void updateParamPosition(@NotNull ParameterListImpl updatedParams, int newIndex,
                                          @NotNull ParameterList oldParams, int oldIndex) {
    // Copies the parameter at oldIndex of the detached old list over the slot at newIndex; nothing
    // happens if either position is empty.
    final PsiElement toReplace = updatedParams.getParameter(newIndex);
    final PsiElement parameter = oldParams.getParameter(oldIndex);

    if (toReplace == null || parameter == null) return;

    final PsiElement updatedParameter = toReplace.replace(parameter);
    if (updatedParameter instanceof ParameterImpl)
      updateDocTagPosition((ParameterImpl)updatedParameter, newIndex);
  }

  private static void updateDocTagPosition(@NotNull ParameterImpl parameter, int newIndex) {
    final PhpDocComment docComment = parameter.getDocComment();
    final PhpDocParamTag docTag = parameter.getDocTag();
    if (docComment == null || docTag == null) return;

    final List<PhpDocParamTag> paramTags = docComment.getParamTags();
    if (paramTags.isEmpty() || paramTags.size() <= newIndex) return;

    final PhpDocParamTag toReplace = paramTags.get(newIndex);

    PsiElement tmp = toReplace.copy();
    toReplace.replace(docTag.copy());
    docTag.replace(tmp);
  }

  private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
    // Parses full call text such as "foo($x, $y);" and keeps only its parameter list; the function
    // name in that text is irrelevant.
    ParameterList newParameterList = PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class, parameterText);
    elementToReplace.replace(newParameterList);
  }

  /**
   * Trait use rules only have their parameter list updated; the identifier rename done for
   * ordinary calls is skipped by this override.
   */
  public static class PhpTraitUseRuleUsage extends FunctionCallUsageInfo {
    public PhpTraitUseRuleUsage(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      processParameterList(changeInfo, function);
    }
  }

  public static class PhpSeeTagInfo extends PhpChangeSignatureUsageInfo {

    protected PhpSeeTagInfo(@NotNull PhpDocRefReferenceContributor.PhpDocElementReference reference) {
      super(reference.getElement());
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element != null;
      // The assertion expects the usage to still have its element when the first step runs.
      if (changeInfo.isNameChanged()) updateDocIdentifier(element.getProject(), getNameIdentifier(element), changeInfo.getNewName());
    }

    private static PsiElement getNameIdentifier(PsiElement element) {
      PsiElement identifier;
      PsiElement docStatic = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_STATIC);
      // When the reference contains a DOC_STATIC token, the identifier after it is taken, so the
      // part before the token is left as is; otherwise the first doc identifier child is taken.
      if (docStatic != null) {
        identifier = PhpPsiUtil.getNextSiblingByCondition(docStatic, child -> PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER));
      } else {
        identifier = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER);
      }
      return identifier;
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) { }
  }

  /**
   * Renames parameter references inside the function body before the declaration itself is
   * rewritten. The target names are worked out at construction, while the old parameters are still
   * in place.
   */
  public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {
    private final String[] newNames;

    public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
      super(function);
      final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      final int oldParametersCount = function.getParameters().length;

      // Indexed by old parameter position. An empty string means no rename, which is the default
      // for old parameters that nothing in the new list maps back to, such as removed ones.
      newNames = new String[oldParametersCount];
      Arrays.fill(newNames, "");

      // Example: old ($a, $b) with new list ($x from old 1, $a from old 0) gives newNames = ["a",
      // "x"]. New parameters are skipped, since they have nothing to rename.
      for (PhpParameterInfo parameterInfo : newParameters) {
        final int i = parameterInfo.getOldIndex();
        if (!parameterInfo.isNew() && i < oldParametersCount) {
          newNames[i] = parameterInfo.getName();
        }
      }
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      if (!(element instanceof Function)) return;

      Parameter[] parameters = ((Function)element).getParameters();
      // The first step expects the declaration to still have the parameter count recorded at
      // construction, so this usage must run before its declaration is rewritten.
      assert parameters.length == newNames.length;
      for (int i = 0; i < parameters.length; i++) {
        final Parameter parameter = parameters[i];
        if (!StringUtil.isEmpty(newNames[i])) {
          final List<UsageInfo> list = new ArrayList<>();
          // Every reference except the declaration itself is gathered within the parameter's use
          // scope. The rename processor then updates the parameter and those references together.
          for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
            if (reference.getElement() != parameter) {
              list.add(new UsageInfo(reference));
            }
          }
          renameParameter(parameter, newNames[i], list.toArray(UsageInfo.EMPTY_ARRAY));
        }
      }

      // Only after the body references are renamed is the declaration rewritten through the base
      // class.
      super.firstStepProcess(changeInfo);
    }

    private static void renameParameter(final Parameter parameter, String newName, final UsageInfo[] infos) {
      final RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
      processor.renameElement(parameter, newName, infos, RefactoringElementListener.DEAF);
    }
  }

  /**
   * An overriding or implementing declaration that must follow the change. The first step rewrites
   * it unless it is the primary method, which processPrimaryMethod handles. The second step fixes
   * class names in copied types and can initialize fields for new constructor parameters.
   */
  public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
    public FunctionDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();

      assert element instanceof Function : "Expected to get function, get " + (element == null ? "null" : element.getClass()) + " instead";

      if (element != changeInfo.getMethod()) {
        processFunctionDeclaration(changeInfo, (Function)element);
      }
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      final Function function = ObjectUtils.tryCast(element, Function.class);

      if (function == null) {
        throw new AssertionError("Expected to get function, get " + (element == null ? "null" : element.getClass()) + " instead");
      }

      // The scope for use statements is looked up once and shared by every import below.
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      // The index passed is the position in the new signature, which both the primary method and
      // this declaration have by now.
      EntryStream.of(changeInfo.getNewParameters()).forKeyValue((index, parameterInfo) ->
                                                                  importTypeOrReplaceWithFqn(function, changeInfo, parameterInfo, index,
                                                                                             scope));

      final PhpReturnType sourceTypeDeclaration = changeInfo.getMethod().getTypeDeclaration();
      final PhpReturnType typeDeclaration = function.getTypeDeclaration();
      // Class names in the return type are imported only when the return type changed and both
      // declarations have one.
      if (changeInfo.isReturnTypeChanged() && sourceTypeDeclaration != null && typeDeclaration != null) {
        importOrReplaceWithFqn(sourceTypeDeclaration, typeDeclaration, scope);
      }
      if (changeInfo.isInitializeProperties()) {
        // Field initialization assumes the element is a method; a declaration outside a class does
        // nothing.
        PhpClass clazz = ((Method)element).getContainingClass();
        if (clazz != null) {
          Parameter[] parameters = ((Method)element).getParameters();
          PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
          ArrayList<Parameter> toInitialize = new ArrayList<>();
          // Both declarations now follow the new order, so new parameter i is parameters[i]. The
          // new fields get the default visibility from the file's PHP code style.
          for (int i = 0; i < newParameters.length; i++) {
            if (newParameters[i].isNew()) {
              toInitialize.add(parameters[i]);
            }
          }
          final PsiFile file = clazz.getContainingFile();
          final PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
          PhpModifier.Access visibilityModifier = phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY;
          PhpRefactoringUtil.initializeFieldsByParameters(clazz, toInitialize, visibilityModifier);
        }
      }
    }

    private static void importTypeOrReplaceWithFqn(@NotNull Function function,
                                                   @NotNull PhpChangeInfo changeInfo,
                                                   @NotNull PhpParameterInfo parameterInfo,
                                                   int index,
                                                   @Nullable PhpPsiElement scope) {
      final Parameter sourceParameter = changeInfo.getMethod().getParameter(index);
      final Parameter parameter = function.getParameter(index);
      // Works only when both the primary method and this declaration have a typed parameter at the
      // index.
      if (parameter == null || sourceParameter == null) return;

      final PhpTypeDeclaration sourceTypeDeclaration = sourceParameter.getTypeDeclaration();
      final PhpTypeDeclaration typeDeclaration = parameter.getTypeDeclaration();
      if (typeDeclaration == null || sourceTypeDeclaration == null) return;

      // An old index of -1 marks a parameter that did not exist before. Its type, like any changed
      // type text, was copied from the primary method and may use names not imported here.
      if (parameterInfo.getOldIndex() == -1 ||
          !parameterInfo.getTypeText().equalsIgnoreCase(changeInfo.getOldParameterTypes(parameterInfo.getOldIndex()))) {
        importOrReplaceWithFqn(sourceTypeDeclaration, typeDeclaration, scope);
      }
    }

    /**
     * Resolves each class reference in the source type to the first type of its global form, pairs
     * it with the target's references by position, and imports or qualifies each one. Doc types of
     * the target's tag are keyed by FQN, so the matching doc type can be rewritten too. Class
     * names that resolve to nothing are skipped.
     */
    private static void importOrReplaceWithFqn(@NotNull PhpTypeDeclaration sourceTypeDeclaration,
                                               @NotNull PhpTypeDeclaration typeDeclaration,
                                               @Nullable PhpPsiElement scope) {
      final PhpClass sourceClass = PhpPsiUtil.getParentOfClass(sourceTypeDeclaration, PhpClass.class);
      final PhpClass targetClass = PhpPsiUtil.getParentOfClass(typeDeclaration, PhpClass.class);
      final PhpDocTag docTag =
        ObjectUtils.doIfCast(typeDeclaration, PhpTypeDeclarationImpl.class, declaration -> declaration.getDocTag());
      final Map<String, PhpDocType> docTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class)
                                                          .stream()
                                                          .collect(Collectors.toMap(t -> t.getFQN(), t -> t));

      // Also true when the source is not in a class, so names such as self are rewritten whenever
      // the two declarations may not share a class.
      boolean hasDifferentClass = sourceClass == null || !sourceClass.equals(targetClass);
      StreamEx.of(sourceTypeDeclaration.getClassReferences())
              .map(ref -> ref.resolveLocalType()
                             .global(sourceTypeDeclaration.getProject())
                             .getTypes()
                             .iterator()
                             .next())
              .zipWith(typeDeclaration.getClassReferences().stream())
              .filterKeyValue((fqn, ref) -> !StringUtil.isEmpty(fqn))
              .forKeyValue((fqn, ref) -> importOrReplaceWithFqn(ref, fqn, docTypes.get(fqn), scope, hasDifferentClass));
    }

    private static void importOrReplaceWithFqn(@NotNull ClassReference ref,
                                               @NotNull String fqn,
                                               @Nullable PhpDocType docType,
                                               @Nullable PhpPsiElement scope, boolean hasDifferentClass) {
      // Special class names stay as written when both declarations share a class, because they
      // mean the same class there.
      if (PhpLangUtil.isClassNameSpecial(ref.getText()) && !hasDifferentClass) return;

      boolean isImported = PhpCodeEditUtil.importIfNeeded(ref, fqn, scope);

      // An imported name or a primitive type is written in short form, and anything else is
      // written fully qualified. Example: a class that was imported becomes its short name,
      // otherwise its full name is written.
      final String newValue = !isImported && !PhpType.isPrimitiveType(fqn) ? fqn : PhpLangUtil.toShortName(fqn);
      ref.replace(PhpPsiElementFactory.createClassReference(ref.getProject(), newValue));

      final PhpCodeStyleSettings phpCodeStyleSettings =
        CodeStyle.getCustomSettings(ref.getContainingFile(), PhpCodeStyleSettings.class);
      final boolean phpdocUseFqcn = phpCodeStyleSettings.PHPDOC_USE_FQCN;

      // The matching doc type gets the same text unless the code style asks for fully qualified
      // names in doc comments.
      if (docType != null && !phpdocUseFqcn) {
        docType.replace(PhpPsiElementFactory.createPhpDocType(ref.getProject(), newValue));
      }
    }
  }

  /** A function the new parameters propagate to (a caller of the changed one): they are added at the end of its parameters. */
  public static class FunctionPropagationDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
    public FunctionPropagationDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      // A non-function element or one without a parameter list is left unchanged.
      if (!(getElement() instanceof Function function)) return;
      final ParameterListImpl paramList = PsiTreeUtil.getChildOfType(function, ParameterListImpl.class);
      if (paramList == null) return;
      final boolean trailingComma = PhpFunctionCodeGenerator.useTrailingCommaInParametersList(paramList);
      for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
        // Only new parameters are appended, and a name the function already has is skipped, so
        // running the step twice does not add duplicates.
        if (!parameterInfo.isNew() || ContainerUtil.exists(function.getParameters(), p -> parameterInfo.getName().equals(p.getName()))) continue;
        final ParameterList newParams =
          PhpPsiElementFactory.createParameterList(paramList.getProject(), PhpFunctionCodeGenerator.generateParameter(parameterInfo));
        // Each parameter is appended at the current end of the list, so several new parameters
        // keep their signature order.
        FunctionCallUsageInfo.addNewParameter(newParams, paramList.getParameters().length, paramList, trailingComma, changeInfo.isUpdatePhpDoc());
      }
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
    }
  }

  /**
   * A call made to a function the new parameters propagate to. In the second step the argument
   * list is rebuilt as the old arguments followed by one argument per new parameter with content,
   * and the rename done for ordinary calls is not applied.
   */
  public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {
    public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = this.getElement();
      assert element instanceof ParameterListOwner;

      ParameterList parameterList = ((ParameterListOwner)element).getParameterList();

      if (parameterList == null) return;

      // Any function name would do, since only the parameter list of the parsed text is kept.
      StringBuilder builder = new StringBuilder("foo(");

      final PsiElement[] parameters = parameterList.getParameters();
      final int oldParametersLength = parameters.length;

      for (int i = 0; i < oldParametersLength; i++) {
        final PsiElement parameter = parameters[i];
        if (i > 0) {
          builder.append(",");
        }
        builder.append(parameter.getText());
      }

      // curIndex counts the new arguments actually appended and is the ordinal handed to
      // getNewParameterContent.
      int curIndex = 0;
      final Parameter[] parentParameters = getParentParameterList();

      for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
        if (parameterInfo.isNew()) {
          String parameterContent = getNewParameterContent(parameterInfo, parentParameters, curIndex);

          if (StringUtil.isNotEmpty(parameterContent)) {
            // A comma is written only when some argument comes before, whether old or new.
            if (curIndex + oldParametersLength > 0) {
              builder.append(",");
            }
            builder.append(parameterContent);
            curIndex++;
          }
        }
      }

      builder.append(");");
      updateParameterList(builder.toString(), parameterList);
    }
  }

  /**
   * Base of every usage here. The framework calls process twice, and the flag picks the step, so
   * subclasses split their work between before and after the main method changes.
   */
  public abstract static class PhpChangeSignatureUsageInfo extends UsageInfo {

    protected PhpChangeSignatureUsageInfo(@NotNull PsiElement element) {
      super(element);
    }

    public void process(PhpChangeInfo changeInfo, boolean beforeMethodChange) {
      if (beforeMethodChange) {
        firstStepProcess(changeInfo);
      }
      else {
        secondStepProcess(changeInfo);
      }
    }

    protected abstract void firstStepProcess(PhpChangeInfo changeInfo);

    protected abstract void secondStepProcess(PhpChangeInfo changeInfo);
  }

  /**
   * A call site of the changed function. The enclosing function is read at construction, before
   * edits, to record whether the call comes from a propagation target or from the changed function
   * itself, together with the parameter count used to map propagated parameters.
   */
  public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {

    private final boolean isCalledFromPropagatedMethod;
    private final boolean isCalledFromGoalMethod;
    private final int myNewParametersCount;

    public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner);

      final Function parent = getParentFunction(getElement());
      isCalledFromPropagatedMethod = parent != null && changeInfo.isFunctionToPropagation(parent);
      isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
      myNewParametersCount = changeInfo.getNewParametersCount();
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = this.getElement();
      assert element instanceof ParameterListOwner;

      processUsages(changeInfo, (ParameterListOwner)element);
    }

    protected void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      // Renames the first identifier child of the call, then rebuilds the arguments.
      if (changeInfo.isNameChanged())
        updateIdentifier(function.getProject(), PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER), changeInfo.getNewName());

      processParameterList(changeInfo, function);
    }

    protected void processParameterList(PhpChangeInfo changeInfo, ParameterListOwner function) {
      final ParameterListImpl parameterList = ObjectUtils.tryCast(function.getParameterList(), ParameterListImpl.class);

      if (parameterList == null) return;

      // Only changes to the set or order, to initializers or to names touch call sites; a change
      // of type alone leaves calls as they are.
      if (changeInfo.isParameterSetOrOrderChanged()
          || changeInfo.isParameterInitializerChanged()
          || changeInfo.isParameterNamesChanged()) {
        final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
        final Parameter[] parentParameters = getParentParameterList();
        final boolean trailingComma = PhpFunctionCodeGenerator.useTrailingCommaInArgsList(parameterList);

        // Edits go into a copy, while the original list stays readable for argument lookups. The
        // copy replaces the real list in a single step at the end.
        final ParameterListImpl updatedParamList = (ParameterListImpl)parameterList.copy();

        removeParameters(updatedParamList, changeInfo, trailingComma);

        // Read from the original list: from this new index on, arguments are passed by name.
        final int useNamedArgsFromIndex = getIndexOfFirstNamedArg(changeInfo, parameterList);

        // Every argument's text is computed up front from the original list, keyed by its index in
        // the new signature.
        final var contents = EntryStream.of(newParameters)
          .mapToValue(
            (index, newParameterInfo) -> getArgContent(changeInfo, index, parameterList, parentParameters)
          ).toMap();

        // Only slots up to the last one with content are written, so trailing new parameters
        // without content are not added. Example: contents {0: "$x", 1: "", 2: ""} give 0, and
        // only the first argument is written.
        final int largestUpdatedIndex = contents.entrySet().stream()
          .filter(entry -> !entry.getValue().isEmpty())
          .map(entry -> entry.getKey())
          .max(Comparator.naturalOrder())
          .orElse(-1);

        for (int i = 0; i <= largestUpdatedIndex; i++) {
          PhpParameterInfo newParameter = newParameters[i];

          // skip variadic parameters once arguments are passed by name
          if (newParameter.isVariadic() && i >= useNamedArgsFromIndex) {
            continue;
          }
          String content = contents.get(i);

          // Gaps before a later argument are filled with the parameter's initializer, so later
          // positional arguments keep their place. Example: new ($a, $b = 5, $c) with content only
          // for $a and $c fills $b with 5.
          if (content.isEmpty() && Strings.isNotEmpty(newParameter.getInitializer())) {
            content = newParameter.getInitializer();
          }

          addOrUpdateArg(newParameter, content, i, updatedParamList);

          // From the first named argument on, each written argument also gets a name prefix,
          // because a positional argument cannot follow a named one in PHP.
          if (i >= useNamedArgsFromIndex) {
            updateParameterName(updatedParamList, i, newParameter.getName());
          }
        }

        parameterList.replace(updatedParamList);
      }
    }

    /**
     * Calculate whether it would be better to add new argument or update the old at given index
     *
     * @param parameterInfo information about new parameter
     * @param newContent    content for argument
     * @param newIndex      where new argument will be placed
     * @param paramList     current list of arguments
     */
    private static void addOrUpdateArg(@NotNull PhpParameterInfo parameterInfo, @NotNull String newContent, int newIndex,
                                       @NotNull ParameterListImpl paramList) {
      // The content is parsed as an argument list. New parameters, and positions without an
      // argument in the copy, get an inserted argument, while an existing argument at that
      // position is replaced.
      final ParameterList newArgs = PhpPsiElementFactory.createArgumentList(paramList.getProject(), newContent);
      final PsiElement oldArg = parameterInfo.isNew() ? null : paramList.getParameter(newIndex);

      if (oldArg == null) {
        addNewParameter(newArgs, newIndex, paramList,
                        PhpFunctionCodeGenerator.useTrailingCommaInArgsList(paramList),
                        false);
      }
      else {
        updateParameter(oldArg, newArgs, paramList);
      }
    }

    static void addNewParameter(ParameterList newParams,
                                int newIndex,
                                ParameterListImpl paramList,
                                boolean trailingComma,
                                boolean updatePhpDoc) {
      // An empty parsed list inserts nothing, so empty content leaves the list unchanged.
      if (newParams.getParameters().length < 1) return;

      final boolean isLast = newIndex == paramList.getParameters().length;
      final boolean useTrailingComma = isLast && trailingComma;

      // When appending to a list that ends in a comma, the nodes go after that comma; otherwise a
      // new comma is added after the previous parameter and the nodes follow it. Example:
      // inserting b at 1 in (a, c) adds a comma after a, and the original comma then separates b
      // from c.
      final PsiElement prevParam = newIndex == 0 ? null : paramList.getParameter(newIndex - 1);
      PsiElement addAfter = paramList.hasTrailingComma() && isLast ? paramList.getLastChild() : null;

      if (addAfter == null && prevParam != null) {
        addAfter = paramList.addAfter(PhpPsiElementFactory.createComma(paramList.getProject()), prevParam);
      }

      final PsiElement addedParam = paramList.addRangeAfter(newParams.getFirstChild(), newParams.getLastChild(), addAfter);

      // A parameter inserted first into a list that has others gets a comma after it; so does one
      // appended last when the trailing-comma style is on.
      boolean isFirstButNotLast = newIndex == 0 && !isLast;
      if (isFirstButNotLast || useTrailingComma) {
        paramList.addAfter(PhpPsiElementFactory.createComma(paramList.getProject()), addedParam);
      }

      if (updatePhpDoc) addNewDocTags(newParams, newIndex, paramList);
    }

    private static void addNewDocTags(ParameterList newParams, int newIndex, ParameterListImpl paramList) {
      // Doc-declared methods have no doc @param tags of their own to extend.
      if (paramList.getParent() instanceof PhpDocMethod) return;

      final Parameter firstAddedParameter = ObjectUtils.tryCast(paramList.getParameter(newIndex), Parameter.class);
      final PhpDocComment docComment = firstAddedParameter == null ? null : firstAddedParameter.getDocComment();
      if (docComment == null) return;

      // Covers each parameter just inserted, starting at newIndex. One that already has a tag is
      // skipped.
      for (int i = newIndex; i < (newIndex + newParams.getParameters().length); i += 1) {
        final Parameter newParameter = ObjectUtils.tryCast(paramList.getParameter(i), Parameter.class);
        if (newParameter == null || newParameter.getDocTag() != null) continue;

        // A one-tag comment is parsed so the new tag comes with the tokens that start its line,
        // and those leading tokens are copied along with it.
        PhpDocTag newTag = PhpPsiElementFactory.createPhpDocTag(paramList.getProject(), "\n* @param $" + newParameter.getName());
        final PsiElement newTagStart = newTag.getPrevSibling().getPrevSibling();
        List<PhpDocParamTag> paramTags = docComment.getParamTags();

        final int prevParamIndex = newIndex - 1;
        // Each new tag goes after the @param tag at newIndex - 1 when there is one. Otherwise it
        // goes before the first tag that starts a line, or before the end of the comment when no
        // tag does.
        final PhpDocParamTag prevParamTag = (prevParamIndex >= 0 && paramTags.size() > prevParamIndex) ? paramTags.get(prevParamIndex) : null;

        if (prevParamTag != null) {
          docComment.addRangeAfter(newTagStart.getPrevSibling(), newTag, prevParamTag);
        }
        else {
          final PsiElement firstStandaloneTag = PhpPsiUtil.getChildByCondition(docComment,
                                                                               child -> child instanceof PhpDocTag
                                                                                        && PhpPsiUtil.isOfType(
                                                                                 PhpPsiUtil.getPrevSiblingIgnoreWhitespace(child, true),
                                                                                 PhpDocTokenTypes.DOC_LEADING_ASTERISK));

          if (firstStandaloneTag != null) {
            final PsiElement anchor = firstStandaloneTag.getPrevSibling().getPrevSibling();
            docComment.addRangeBefore(newTagStart, newTag, anchor);
          }
          else {
            docComment.addRangeBefore(newTagStart, newTag, docComment.getLastChild());
          }
        }

        // The tag is found again by name after insertion, to fill its type and any variadic or
        // by-reference markers from the parameter.
        final PhpDocParamTag addedTag = docComment.getParamTagByName(newParameter.getName());
        PhpTypeDeclarationImpl.update(addedTag, newParameter.getType());

        if (newParameter.isVariadic()) addVariadicToDocParameter(newParameter);

        if (newParameter.isPassByRef()) addRefToDocParameter(newParameter);
      }
    }

    /**
     * Replaces oldParam with the content of newParams.
     *
     * @param oldParam       exists parameter to replace
     * @param newParams      list of new parameters with single parameter to replace old
     * @param updatingParams currently modifying list of parameters
     */
    static void updateParameter(PsiElement oldParam, ParameterList newParams, ParameterListImpl updatingParams) {
      // Swaps the old argument for the first parsed node, then adds the remaining parsed nodes
      // after it, so content that parses to several nodes is kept whole. An empty parsed list
      // leaves the old argument in place.
      if (newParams.getFirstChild() == null) return;

      final PsiElement nextSibling = newParams.getFirstChild().getNextSibling();
      final PsiElement anchor = oldParam.replace(newParams.getFirstChild());

      if (nextSibling != null) {
        updatingParams.addRangeAfter(nextSibling, newParams.getLastChild(), anchor);
      }
    }

    /**
     * Return content for "newIndex" argument.
     *
     * "parentParams" used for get parameter names from parent method, if newParameter declared as new, but should be derivative.
     *
     * @param changeInfo information about changes
     * @param newIndex position of argument
     * @param oldArgs old list of arguments
     * @param parentParams parameters of the method, which calls function call
     * @return argument text, empty if there is none
     */
    private @NotNull String getArgContent(PhpChangeInfo changeInfo,
                                          int newIndex,
                                          ParameterListImpl oldArgs,
                                          Parameter[] parentParams) {
      final PhpParameterInfo newParam = changeInfo.getNewParameters()[newIndex];
      final int oldIndex = newParam.getOldIndex();

      // For a kept parameter the argument is looked up by old name and old position, so named
      // arguments are found wherever they sit.
      final PsiElement oldParam =
        newParam.isNew() ? null : oldArgs.getParameter(changeInfo.getOldParameterNames(oldIndex), oldIndex);

      // The number of new parameters before newIndex becomes this new parameter's ordinal.
      // Example: new (a, x new, b, y new) gives y the ordinal 1.
      final long addedParameters =
        Stream.of(changeInfo.getNewParameters()).limit(newIndex).filter(ParameterInfo::isNew).count();

      String s = newParam.isNew() ? getNewParameterContent(newParam, parentParams, (int)addedParameters)
                                  : getOldParameterContent(newParam, oldParam);
      // A null content becomes the empty string, which callers read as no argument.
      return Strings.notNullize(s);
    }

    /**
     * Returns the first new index whose kept parameter the call passes by name: either the name
     * lookup finds it, or the argument at its old position has a name identifier. Example: foo(1,
     * b: 2) for ($a, $b) kept as is gives 1. Without named arguments it returns Integer.MAX_VALUE,
     * so every argument stays positional.
     */
    private static int getIndexOfFirstNamedArg(@NotNull PhpChangeInfo changeInfo, @NotNull ParameterListImpl parameterList) {
      return EntryStream.of(changeInfo.getNewParameters())
                        .filter(p -> !p.getValue().isNew())
                        .mapValues(p -> p.getOldIndex())
                        .filterValues(
                          oldIndex -> parameterList.getParameter(
                            changeInfo.getOldParameterNames(oldIndex)) != null || ParameterListImpl.getNameIdentifier(
                            parameterList.getParameter(oldIndex)) != null)
                        .map(p -> p.getKey())
                        .findFirst()
                        .orElse(Integer.MAX_VALUE);
    }

    private static void updateParameterName(@NotNull ParameterList paramList, int index, @NotNull String newName) {
      final PsiElement param = paramList.getParameter(index);
      if (param == null) return;

      final PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(param);
      PsiElement newNameIdentifier = PhpPsiElementFactory.createNamedArgumentNameIdentifier(param.getProject(), newName);
      // A positional argument gets a colon and then the name inserted before it, making "name:
      // value"; an argument that already has a name has its identifier replaced.
      if (nameIdentifier == null) {
        final PsiElement colon = paramList.addBefore(PhpPsiElementFactory.createColon(param.getProject()), param);
        paramList.addBefore(newNameIdentifier, colon);
      }
      else {
        nameIdentifier.replace(newNameIdentifier);
      }
    }

    /**
     * Remove arguments, marked by changeInfo as removable.
     *
     * @param updatedParamList currently copy of arguments PsiElements
     * @param changeInfo information from SignatureInfo used by refactoring
     * @param trailingComma should result argument list has comma at end
     */
    static void removeParameters(@NotNull ParameterListImpl updatedParamList, @NotNull PhpChangeInfo changeInfo, boolean trailingComma) {
      int removedParameters = 0;

      // Arguments of removed parameters are found by old name or by old position minus the
      // removals so far, since each removal shortens the list. Example: removing old 0 and 2 from
      // (a, b, c) removes a at 0, then c at 2 - 1 = 1.
      for (int i = 0; i < changeInfo.getRemainingParameters().length; i++) {
        if (!changeInfo.getRemainingParameters()[i]) {
          final PsiElement parameter =
            updatedParamList.getParameter(changeInfo.getOldParameterNames(i), i - removedParameters++);
          if (parameter != null) {
            updatedParamList.removeParameter(parameter);
          }
        }
      }

      final int newParametersCount = changeInfo.getNewParameters().length;
      // Unless the new last parameter is variadic, surplus arguments are trimmed from the end down
      // to the new parameter count and the trailing comma is made to match the style. With an
      // empty new list nothing is trimmed.
      if (newParametersCount != 0 && !changeInfo.getNewParameters()[newParametersCount - 1].isVariadic()) {
        while (newParametersCount < updatedParamList.getParameters().length) {
          final PsiElement parameter = updatedParamList.getParameter(updatedParamList.getParameters().length - 1);
          if (parameter != null) {
            updatedParamList.removeParameter(parameter);
          }
        }

        if (trailingComma != updatedParamList.hasTrailingComma()) {
          if (trailingComma) {
            updatedParamList.add(PhpPsiElementFactory.createComma(updatedParamList.getProject()));
          }
          else {
            // The last child is deleted here only when the list has a trailing comma that the
            // style does not want.
            updatedParamList.getLastChild().delete();
          }
        }
      }
    }

    public static void appendParameterContent(final @Nullable String parameterContent, final int index, final StringBuilder builder) {
      // Empty content adds nothing, and ", " is written only before arguments after the first.
      if (StringUtil.isNotEmpty(parameterContent)) {
        if (index > 0) {
          builder.append(", ");
        }
        builder.append(parameterContent);
      }
    }

    @Nullable
    protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable PsiElement oldParam) {
      // Returns the text of the existing argument. Without one, a parameter with an initializer
      // yields "" so the caller can put in the initializer, and any other yields its default
      // value.
      if (oldParam != null) {
        return oldParam.getText();
      }
      return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
    }

    @Nullable
    protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter,
                                            Parameter @Nullable [] parentParameters,
                                            int newParameterIndex) {
      // Within the changed function itself, the new argument forwards the function's own new
      // parameter, such as "$b".
      if (isCalledFromGoalMethod) return "$" + newParameter.getName();

      if (isCalledFromPropagatedMethod && parentParameters != null) {
        // A propagation target received the new parameters at the end of its list, so the slot is
        // its parameter count plus the ordinal minus the count stored at construction. Example: 3
        // parent parameters, ordinal 0 and count 2 give index 1, the parent's second parameter.
        // Out-of-range slots fall back to the default value.
        final int index = parentParameters.length + newParameterIndex - myNewParametersCount;
        return index >= 0 && index < parentParameters.length ?
               "$" + parentParameters[index].getName() : newParameter.getDefaultValue();
      }

      return newParameter.getDefaultValue();
    }

    @Nullable
    public static Function getParentFunction(@Nullable PsiElement element) {
      // Returns the nearest enclosing Function, or null for a null element or top-level code.
      final PsiElement parent = element == null ? null : PhpPsiUtil.getParentOfClass(element, true, Function.class);
      return parent instanceof Function ? (Function)parent : null;
    }

    protected Parameter @Nullable [] getParentParameterList() {
      // Returns null for a call outside any function, which getNewParameterContent handles by
      // using the default value.
      final Function function = getParentFunction(getElement());
      return function == null ? null : function.getParameters();
    }
  }
}
