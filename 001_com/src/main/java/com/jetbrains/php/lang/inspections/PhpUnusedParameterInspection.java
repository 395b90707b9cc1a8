/*
 * Reports PHP function and method parameters whose incoming value is never needed: never accessed,
 * overwritten before any read, or, for by-reference parameters, only rebound by reference. It also
 * reports a set-hook `value` parameter whose type repeats the property's type. The visitor filters
 * candidates by shape and by the DONT_REPORT_* options, then calls getUnusedParameters. That
 * method first scans the control flow for func_get_args, func_num_args and func_get_arg calls,
 * then inspects each parameter's first accesses from the entry point. For methods, overriding
 * methods in subclasses are consulted through an index, and any position they use is dropped
 * before each remaining parameter is reported on its name with removal quick fixes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptRegularComponent;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeSmell.PhpPropertyOnlyWrittenInspection;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitDataProviderInspectionBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveParametersQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnusedMethodParametersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection.ParameterNotUsedReason.*;

public final class PhpUnusedParameterInspection extends PhpInspection {

  /**
   * Shared fix for removing a single parameter, used for the property hook case and whenever the
   * propagating variant is not chosen.
   */
  public static final @NotNull PhpRemoveParametersQuickFix REMOVE_PARAMETER = new PhpRemoveParametersQuickFix();
  /**
   * Returned when every parameter counts as accessed. visitPhpMethod returns on an empty map
   * before removeUsedParametersInHierarchy mutates it, so this shared instance stays empty.
   */
  private static final @NotNull Int2ObjectMap<ParameterNotUsedReason> EMPTY_MAP = new Int2ObjectOpenHashMap<>();
  /**
   * Offered instead of REMOVE_PARAMETER only in on-the-fly mode and only for private methods; see
   * reportProblem.
   */
  private static final LocalQuickFix REMOVE_PARAMETER_WITH_PROPAGATION = new PhpRemoveParameterWithPropagationQuickFix();

  /**
   * Instance field rather than static because the fix calls back into this inspection's
   * getUnusedParameters, which reads this instance's option flags.
   */
  private final PhpRemoveAllUnusedParametersQuickFix REMOVE_ALL_UNUSED_PARAMETERS = new PhpRemoveAllUnusedParametersQuickFix();
  /**
   * These three names are matched with PhpLangUtil.equalsFunctionNames in collectIndirectAccess
   * rather than with plain string equality.
   */
  public static final String ALL_PARAMETER_ACCESS_FUNCTION = "func_get_args";
  public static final String PARAMETER_ACCESS_FUNCTION = "func_get_arg";
  public static final String PARAMETER_COUNT_ACCESS_FUNCTION = "func_num_args";


  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Functions outside a class are handled by visitPhpFunction; interface methods have no
        // body to analyse.
        PhpClass clazz = method.getContainingClass();
        if (clazz == null || clazz.isInterface()) {
          return;
        }
        // For a set hook, a first parameter named `value` (any case) is reported when its globally
        // resolved type equals the field's declared type, unless that option is off. A differently
        // named or differently typed parameter falls through to the ordinary unused checks below.
        if (method instanceof PhpPropertyHook hook && hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET) {
          Parameter parameter = hook.getParameter(0);
          if (parameter == null) return;
          if (parameter.getName().equalsIgnoreCase("value")) {
            PhpType parameterType = parameter.getGlobalType();
            Field field = hook.getContainingField();
            if (field == null) return;
            PhpType fieldType = field.getDeclaredType().global(hook.getProject());
            if (fieldType.equals(parameterType) && !isDontReportPropertyHookType()) {
              reportProblem(holder, parameter, REMOVE_PARAMETER, PROPERTY_HOOK_PARAMETER_TYPE_IS_EQUAL_TO_PROPERTY_TYPE);
              return;
            }
          }
        }

        if (isDontReportAbstractClass() && clazz.isAbstract()) {
          return;
        }

        CharSequence name = method.getNameCS();
        // `&&` binds tighter than `||`, so this skips empty names and magic methods, while a name
        // isNewStyleConstructor accepts is still analysed.
        if (StringUtil.isEmpty(name) || PhpLangUtil.isMagicMethod(name) && !PhpLangUtil.isNewStyleConstructor(name)) {
          return;
        }

        if (method.isAbstract()) {
          return;
        }

        Parameter[] parameters = method.getParameters();
        if (parameters.length == 0) {
          return;
        }

        // Keys are parameter indexes, so every key stays below parameters.length and can index the
        // array directly in the loop at the end.
        Int2ObjectMap<ParameterNotUsedReason> cases = getUnusedParameters(parameters, method);

        if (cases.isEmpty()) {
          return;
        }

        // Checked after the analysis because a body that does nothing leaves every parameter
        // unused; this option silences such stubs.
        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(method)) {
          return;
        }

        if (isDontReportOverride()) {
          Ref<Boolean> isOverride = new Ref<>(Boolean.FALSE);
          // Any super method other than the method itself, except a non-abstract constructor,
          // counts as an override; returning false stops the walk at the first one found.
          PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
            if (member != method) {
              // a non-abstract parent constructor does not make this method an override
              if (!(member.getMethodType(false) == Method.MethodType.CONSTRUCTOR && !member.isAbstract())) {
                isOverride.set(true);
                return false;
              }
            }

            return true;
          });

          if (isOverride.get()) {
            return;
          }
        }

        // Drops positions that some overriding method still uses, so a parameter is reported only
        // when no override needs it either.
        removeUsedParametersInHierarchy(cases, method);
        // Passing null when only one parameter is unused leaves only the single-parameter fix in
        // reportProblem.
        PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix = removeAllQuickFix(cases.size());
        for (int number : cases.keySet()) {
          reportProblem(holder, parameters[number], removeAllQuickFix, cases.get(number));
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Functions that PhpPropertyOnlyWrittenInspection treats as entry points are skipped
        // entirely.
        if (PhpPropertyOnlyWrittenInspection.isEntryPoint(function)) {
          return;
        }

        if (isDontReportAnonymous() && function.isClosure()) {
          return;
        }

        Parameter[] parameters = function.getParameters();
        if (parameters.length == 0) {
          return;
        }

        Int2ObjectMap<ParameterNotUsedReason> cases = getUnusedParameters(parameters, function);

        if (cases.isEmpty()) {
          return;
        }

        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(function)) {
          return;
        }

        // For closures, only parameters after the last used one are reported, because earlier
        // positions are needed to reach it. Example: with ($a, $b, $c) where only $b is used, the
        // index is 1 and only $c is reported. For named functions -1 lets every unused index
        // through.
        int minIndexToReport = function.isClosure() ? getLastUsedParameterIndex(parameters, cases) : -1;
        PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix = removeAllQuickFix(cases.size());
        for (int number : cases.keySet()) {
          if (number > minIndexToReport) {
            reportProblem(holder, parameters[number], removeAllQuickFix, cases.get(number));
          }
        }
      }

      /**
       * Offer the "remove all unused parameters" quick fix only if more than one parameter is unused.
       */
      private @Nullable PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix(int unusedCasesSize) {
        return unusedCasesSize > 1 ? REMOVE_ALL_UNUSED_PARAMETERS : null;
      }
    };
  }

  /**
   * Highest index not present in the unused map, or -1 when all parameters are unused, which lets
   * every closure parameter be reported.
   */
  private static int getLastUsedParameterIndex(Parameter[] parameters, Int2ObjectMap<ParameterNotUsedReason> unused) {
    return IntStream.range(0, parameters.length)
      .filter(i -> !unused.containsKey(i))
      .max()
      .orElse(-1);
  }

  /**
   * For each overriding method, the index supplies the names that override leaves unused. Any
   * position whose override parameter is not in that set is removed from unusedLocal. Example:
   * base($a, $b) with both unused and an override ($x, $y) that uses $x leaves only index 1. The
   * walk stops once nothing is left, and an override with extra parameters only removes absent
   * keys.
   */
  private static void removeUsedParametersInHierarchy(Int2ObjectMap<ParameterNotUsedReason> unusedLocal, Method method) {
    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        Collection<String> unusedParameters = PhpUnusedMethodParametersIndex.getUnusedParametersNames(member.getProject(), member);
        Parameter[] parameters = member.getParameters();
        for (int i = 0; i < parameters.length; i++) {
          if (!unusedParameters.contains(parameters[i].getName())) {
            unusedLocal.remove(i);
          }
        }
        return !unusedLocal.isEmpty();
      }
    });
  }

  private static void reportProblem(@NotNull ProblemsHolder holder, @NotNull Parameter parameter, @Nullable LocalQuickFix quickFix,
                                    ParameterNotUsedReason unusedCase) {
    // The problem is anchored on the parameter's name identifier, which is asserted to exist.
    PsiElement namePsi = parameter.getNameIdentifier();
    assert namePsi != null;
    String description = PhpBundle.message("inspection.unused.parameter.problem", parameter.getName(), getDescriptionByNumber(unusedCase));

    Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    // The propagating removal is chosen only on the fly and only when the enclosing function is a
    // private method; batch runs and other functions get the plain removal.
    LocalQuickFix removeParameterQuickFix = holder.isOnTheFly() && function instanceof Method &&
                                            ((Method)function).getAccess().isPrivate() ?
                                            REMOVE_PARAMETER_WITH_PROPAGATION :
                                            REMOVE_PARAMETER;

    if (quickFix == null) {
      holder.registerProblem(namePsi, description, ProblemHighlightType.LIKE_UNUSED_SYMBOL, removeParameterQuickFix);
    }
    else {
      holder.registerProblem(namePsi, description, ProblemHighlightType.LIKE_UNUSED_SYMBOL, removeParameterQuickFix, quickFix);
    }
  }

  /**
   * Instance entry point: it adds positions covered by a PHPUnit data provider and applies this
   * instance's func_num_args option before delegating.
   */
  public Int2ObjectMap<ParameterNotUsedReason> getUnusedParameters(Parameter @NotNull [] parameters, @NotNull PhpScopeHolder scopeHolder) {
    Set<Integer> indirectParameterAccess = new HashSet<>();
    if (scopeHolder instanceof  Method) {
      indirectParameterAccess.addAll(usedParameterIndexesByDataProvider((Method)scopeHolder));
    }
    return getUnusedParameters(parameters, scopeHolder, isDontReportParametersCountAccess(), indirectParameterAccess);
  }

  /**
   * Return unused parameters and reasons of unusing
   *
   * @param parameters - all parameters
   * @param scopeHolder - method or function
   *
   * @return unused parameters indexes and reasons
   */
  public static @NotNull Int2ObjectMap<ParameterNotUsedReason> getUnusedParameters(
    Parameter @NotNull [] parameters,
    @NotNull PhpScopeHolder scopeHolder,
    boolean dontReportParametersCountAccess
  ) {
    // Starts with an empty set of indirectly accessed positions, so only func_get_arg calls found
    // in the body can mark positions as used.
    return getUnusedParameters(parameters, scopeHolder, dontReportParametersCountAccess, new HashSet<>());
  }

  /**
   * Return unused parameters and reasons of unusing
   *
   * @param parameters - all parameters
   * @param scopeHolder - method or function
   *
   * @return unused parameters indexes and reasons
   */
  public static @NotNull Int2ObjectMap<ParameterNotUsedReason> getUnusedParameters(
    Parameter @NotNull [] parameters,
    @NotNull PhpScopeHolder scopeHolder,
    boolean dontReportParametersCountAccess,
    Set<Integer> indirectParameterAccess
  ) {
    // Fills indirectParameterAccess with literal func_get_arg indexes. A detected all-parameter
    // access returns the shared empty map, so nothing is reported.
    if (collectIndirectAccess(scopeHolder, indirectParameterAccess, dontReportParametersCountAccess)) return EMPTY_MAP;
    Int2ObjectMap<ParameterNotUsedReason> unusedIndexesDescriptions = new Int2ObjectOpenHashMap<>();
    // The label lets the inner access loops move straight on to the next parameter once any access
    // shows the value is used.
    l1:
    for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
      if (indirectParameterAccess.contains(i)) continue ;
      Parameter parameter = parameters[i];
      String parameterName = parameter.getName();
      if (StringUtil.isEmpty(parameterName)) continue;

      // Collects the accesses of this name reached first along control-flow paths from the entry
      // point; later accesses do not change the verdict.
      PhpAccessVariableInstruction[] followingAccesses =
        PhpControlFlowUtil.getFollowingVariableAccessInstructions(scopeHolder.getControlFlow().getEntryPoint(), parameterName, true);
      if (followingAccesses.length == 0) {
        if (parameter.isPassByRef()) {
          unusedIndexesDescriptions.put(i, REFERENCE_NOT_USED);
        }
        else {
          unusedIndexesDescriptions.put(i, NOT_USED);
        }
        continue;
      }

      // A by-reference parameter counts as unused only if every first access rebinds it by
      // reference; any other kind of first access keeps it.
      if (parameter.isPassByRef()) {
        for (PhpAccessVariableInstruction followingAccess : followingAccesses) {
          if (!followingAccess.getAccess().isWriteRef()) {
            continue l1;
          }
        }
        unusedIndexesDescriptions.put(i, REFERENCE_OVERWRITTEN_IMMEDIATELY);
      }
      else {
        // A by-value parameter counts as overwritten only if every first access is a pure write.
        // Any read, or a read-or-read-reference access, on some path means the passed value may be
        // used. Example: `$a = 5; echo $a;` yields OVERWRITTEN_IMMEDIATELY.
        for (PhpAccessVariableInstruction followingAccess : followingAccesses) {
          PhpAccessInstruction.Access access = followingAccess.getAccess();
          if (!access.isWrite() || access instanceof PhpAccessInstruction.ReadOrReadRefAccess || access.isRead()) {
            continue l1;
          }
        }
        unusedIndexesDescriptions.put(i, OVERWRITTEN_IMMEDIATELY);
      }
    }

    return unusedIndexesDescriptions;
  }

  /**
   * For a PHPUnit test method with data provider tags, every position except the last is treated
   * as used. Example: three parameters give {0, 1}, leaving only index 2 reportable. Zero
   * parameters give an empty range.
   */
  private static Collection<Integer> usedParameterIndexesByDataProvider(@NotNull Method method) {
    if (PhpUnitDataProviderInspectionBase.getDataProvidersTags(method).length > 0) {
      PhpClass clazz = method.getContainingClass();
      if (clazz != null && PhpUnitUtil.isTestMethod(clazz, method)) {
        return IntStream.range(0, method.getParameters().length - 1).boxed().collect(Collectors.toSet());
      }
    }
    return Collections.emptySet();
  }

  /**
   * Collect accessed parameters indexes by use of <code>func_get_arg()</code> and return if use of <code>func_get_args()</code>
   * (or <code>func_num_args()</code> when requested) is present
   */
  private static boolean collectIndirectAccess(
    @NotNull PhpScopeHolder scopeHolder,
    @NotNull Set<Integer> accessedParameters,
    boolean reportParametersCountAccess
  ) {
    // A Ref holds the flag so the anonymous processor can set it and the method can read it after
    // the walk.
    Ref<Boolean> hasAccessToAllParameters = new Ref<>(Boolean.FALSE);
    // Walks every instruction reachable from the entry point; the processor's return value decides
    // whether the walk continues.
    PhpControlFlowUtil.processSuccessors(scopeHolder.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        if (instruction instanceof PhpCallInstruction) {
          FunctionReference functionReference = ((PhpCallInstruction)instruction).getFunctionReference();
          CharSequence functionName = functionReference.getNameCS();
          // When the flag is true, func_num_args is treated like func_get_args, so the whole
          // function is exempt.
          if (PhpLangUtil.equalsFunctionNames(functionName, ALL_PARAMETER_ACCESS_FUNCTION) ||
              (reportParametersCountAccess && PhpLangUtil.equalsFunctionNames(functionName, PARAMETER_COUNT_ACCESS_FUNCTION))) {
            hasAccessToAllParameters.set(true);
          }
          else if (PhpLangUtil.equalsFunctionNames(functionName, PARAMETER_ACCESS_FUNCTION)) {
            ParameterList parameterList = functionReference.getParameterList();
            if (parameterList != null) {
              // Only a numeric literal argument is recorded, for example func_get_arg(2) adds 2. A
              // computed index is ignored, and the call then marks no parameter as used.
              PsiElement indexElement = PhpPsiUtil.getChildOfType(parameterList, PhpElementTypes.NUMBER);
              if (indexElement != null) {
                Integer index = PhpCodeInsightUtil.toInt(indexElement);
                if (index != null) {
                  accessedParameters.add(index);
                }
              }
            }
          }
        }

        // Returning false ends the walk early, since once all parameters are accessed nothing more
        // needs to be collected.
        return !hasAccessToAllParameters.get();
      }
    });

    return hasAccessToAllParameters.get();
  }

  /**
   * Why a parameter was reported; getDescriptionByNumber maps each constant to its own message
   * key.
   */
  public enum ParameterNotUsedReason {
    NOT_USED,
    OVERWRITTEN_IMMEDIATELY,
    REFERENCE_NOT_USED,
    REFERENCE_OVERWRITTEN_IMMEDIATELY,
    PROPERTY_HOOK_PARAMETER_TYPE_IS_EQUAL_TO_PROPERTY_TYPE,
  }

  /**
   * The switch covers every constant, so adding a reason requires adding a message key case here
   * as well.
   */
  private static @NotNull String getDescriptionByNumber(ParameterNotUsedReason unusedCaseNumber) {
    return PhpBundle.message(switch (unusedCaseNumber) {
      case NOT_USED -> "inspection.unused.parameter.problem.case1";
      case OVERWRITTEN_IMMEDIATELY -> "inspection.unused.parameter.problem.case2";
      case REFERENCE_NOT_USED -> "inspection.unused.parameter.problem.case3";
      case REFERENCE_OVERWRITTEN_IMMEDIATELY -> "inspection.unused.parameter.problem.case4";
      case PROPERTY_HOOK_PARAMETER_TYPE_IS_EQUAL_TO_PROPERTY_TYPE -> "inspection.unused.parameter.problem.case5";
    });
  }

  /**
   * QuickFix, which uses this inspection to find the unused parameters of the function and removes them all
   */
  private class PhpRemoveAllUnusedParametersQuickFix extends PhpRemoveParametersQuickFix {
    @Override
    public @Nls @NotNull String getName() {
      return PhpBundle.message("php.remove.all.unused.parameters.quick.fix.text");
    }

    /**
     * Reruns getUnusedParameters on the enclosing function when the fix is applied, using the
     * current options. The hierarchy and closure filtering done by the visitor is not repeated
     * here.
     */
    @Override
    protected @Nullable Collection<Parameter> getParametersToDelete(@NotNull Parameter parameter) {
      Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
      if (function == null) return null;
      Parameter[] parameters = function.getParameters();
      if (parameters.length == 0) return null;

      Int2ObjectMap<ParameterNotUsedReason> unused = PhpUnusedParameterInspection.this.getUnusedParameters(parameters, function);
      if (unused.isEmpty()) return null;

      return getParams(parameters, unused.keySet().toIntArray());
    }

    /**
     * Keys are indexes into parameters taken from the unused map, so each lookup is in range.
     */
    private static Set<Parameter> getParams(Parameter[] parameters, int[] keys) {
      Set<Parameter> result = new HashSet<>(keys.length);
      for (int key : keys) {
        result.add(parameters[key]);
      }
      return result;
    }
  }

  /**
   * Options are bound by field name to the checkboxes in getOptionsPane; by default empty bodies
   * and overrides are not reported, and the other cases are.
   */
  public boolean DONT_REPORT_EMPTY_BODY = true;
  public boolean DONT_REPORT_OVERRIDE = true;
  public boolean DONT_REPORT_ABSTRACT_CLASS = false;
  public boolean DONT_REPORT_ANONYMOUS = false;
  public boolean DONT_REPORT_PARAMETERS_COUNT_ACCESS = false;
  public boolean DONT_REPORT_PROPERTY_HOOK_TYPE = false;

  public boolean isDontReportEmptyBody() {
    return DONT_REPORT_EMPTY_BODY;
  }

  public boolean isDontReportAbstractClass() {
    return DONT_REPORT_ABSTRACT_CLASS;
  }

  public boolean isDontReportOverride() {
    return DONT_REPORT_OVERRIDE;
  }

  public boolean isDontReportAnonymous() {
    return DONT_REPORT_ANONYMOUS;
  }

  public boolean isDontReportParametersCountAccess() {
    return DONT_REPORT_PARAMETERS_COUNT_ACCESS;
  }

  public boolean isDontReportPropertyHookType() {
    return DONT_REPORT_PROPERTY_HOOK_TYPE;
  }

  /**
   * Each checkbox id must equal one of the public field names above, because OptPane binds the
   * checkbox to the field with that name.
   */
  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("DONT_REPORT_EMPTY_BODY", PhpBundle.message("inspection.unused.parameter.option.description.empty.body")),
      OptPane.checkbox("DONT_REPORT_OVERRIDE", PhpBundle.message("inspection.unused.parameter.option.description.empty.override")),
      OptPane.checkbox("DONT_REPORT_ABSTRACT_CLASS", PhpBundle.message("inspection.unused.parameter.option.description.empty.abstract")),
      OptPane.checkbox("DONT_REPORT_ANONYMOUS", PhpBundle.message("inspection.unused.parameter.option.description.empty.anonymous")),
      OptPane.checkbox("DONT_REPORT_PARAMETERS_COUNT_ACCESS",
                       PhpBundle.message("inspection.unused.parameter.option.description.parameter.count")),
      OptPane.checkbox("DONT_REPORT_PROPERTY_HOOK_TYPE",
                       PhpBundle.message("inspection.unused.parameter.option.description.property.hook.param.type"))
    );
  }
}
