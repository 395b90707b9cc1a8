/*
 * Reports local variables whose written value is never read afterwards in a function, method,
 * namespace or (when enabled) the whole file, and offers fixes that delete or rewrite them. For
 * each scope, analyzeScope walks the control flow once and checks each write with
 * getFollowingVariableAssignmentsWithDifferentAnchors and variableWriteIsUnused. These follow
 * every later access of the name, going into closures through their use lists, to decide whether
 * the value is overwritten before any read. Option flags and exemptions then drop candidates:
 * static declarations, catch and foreach variables, list destructuring, null assignments,
 * get_defined_vars calls and includes. registerProblem picks the quick fixes, whose classes edit
 * the PSI inside write actions, and the removal fix may ask the user whether to keep a value with
 * side effects.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFinallyEndInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptibleToFinallyInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpArgumentWithoutNamedIdentifierInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.inline.PhpInlineVariableHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;

import it.unimi.dsi.fastutil.ints.IntArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpUnusedLocalVariableInspection extends PhpInspection {

  /**
   * get_defined_vars returns every local of the scope, so a call to it after a write counts as a
   * possible read of that write when the indirect-access option is on.
   */
  private static final String VARIABLE_ACCESS_FUNCTION = "get_defined_vars";
  /**
   * Bound on the recursion depth of variableWriteIsUnused through nested closure captures;
   * reaching it makes the write count as used, so very deep chains produce no report.
   */
  private static final int DEPTH_LIMIT = 200;
  /**
   * Prefix matched case-insensitively against foreach value names to suppress reports ("ignored",
   * "IgnoredRow" both match), and the base name offered by the rename fix.
   */
  private static final Collection<String> IGNORED_FOREACH_VALUES_NAMES = Collections.singletonList("ignored");

  /**
   * The public boolean fields are the inspection's settings; getOptionsPane binds checkboxes to
   * them by field name as a string, so renaming a field breaks that binding.
   */
  public boolean ENABLE_IN_FILE_SCOPE = false;
  public boolean DONT_REPORT_FOREACH_VALUE = true;
  public boolean DONT_REPORT_CATCH_EXCEPTION = true;
  public boolean DONT_REPORT_INSIDE_LIST = false;
  public boolean DONT_REPORT_ASSIGNMENT_TO_NULL = true;
  public boolean DONT_REPORT_INDIRECT_ACCESS = true;
  public boolean DONT_REPORT_BEFORE_INCLUDE = true;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Each function, method and namespace is analyzed as its own scope; the file itself becomes a
    // scope only when ENABLE_IN_FILE_SCOPE is set.
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder, isOnTheFly);
      }

      @Override
      public void visitPhpNamespace(final PhpNamespace namespace) {
        analyzeScope(namespace, holder, isOnTheFly);
      }

      @Override
      public void visitPhpFile(PhpFile PhpFile) {
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(PhpFile, holder, isOnTheFly);
        }
        else {
          // Default traversal keeps visiting the nested functions, methods and namespaces even
          // when top-level code is not analyzed.
          super.visitPhpFile(PhpFile);
        }
      }
    };
  }

  /**
   * Returned by getStaticAccessInstructionNumber when no `static` declaration precedes an access;
   * real instruction numbers are compared against it.
   */
  public static final int NO_STATIC_ACCESS = -1;

  /**
   * All state below is local to one scope and shared by the processor's callbacks, so the order in
   * which the walk reaches instructions matters: names recorded by a variable write make later
   * array writes to that name be skipped, and a static declaration must be seen before writes to
   * that variable.
   */
  private void analyzeScope(@NotNull PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    // Instruction numbers of accesses inside `static $x` declarations that were themselves found
    // unused; a later write to the same static variable is reported only if its declaration is in
    // here, since a static value otherwise survives into the next call.
    final IntArraySet unusedStatic = new IntArraySet();
    // Filled lazily by haveIndirectAccess: null until the first check, then the get_defined_vars
    // call found after that write, or an exit-point sentinel when none was found.
    final Ref<PhpInstructionImpl> haveIndirectAccess = new Ref<>(null);

    // Names already handled, seeded with parameters and closure `use` variables so that array
    // writes such as `$param[] = 1` to them are never reported.
    final Collection<CharSequence> usedVariablesNames = new HashSet<>();
    if (scopeHolder instanceof Function) {
      for (Parameter parameter : ((Function)scopeHolder).getParameters()) {
        usedVariablesNames.add(parameter.getName());
      }
      if (((Function)scopeHolder).isClosure()) {
        for (Variable variable : PhpPsiUtil.getUsedVariables((Function)scopeHolder)) {
          usedVariablesNames.add(variable.getName());
        }
      }
    }

    // Computed before the walk so both callbacks can skip anchors whose values may flow into an
    // included file.
    final Collection<PsiElement> variablesBeforeInclude = getVariablesBeforeIncludeStatements(controlFlow);

    // Returning true from every callback keeps the successor walk going over all instructions
    // reachable from the scope's entry.
    PhpControlFlowUtil.processSuccessors(controlFlow.getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
          // write to an array element, e.g. $variable[index] = ...
          final CharSequence variableName = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
          if (variableName != null && instruction.getAccess().isWrite()) {
            // Set.add returns false for a name seen before, so only the first array write to a
            // variable that is neither a parameter nor a capture is examined; for `$a[] = 1; $a[]
            // = 2;` only the first is checked.
            if (!usedVariablesNames.add(variableName)) {
              return true;
            }
            if (variablesBeforeInclude.contains(instruction.getAnchor())) {
              return true;
            }
            // With no variable given, any later access to the name ends the search on that path,
            // so the array write is examined only when the name is never touched again on any
            // path.
            if (getFollowingVariableAssignmentsWithDifferentAnchors(instruction, variableName, null).length == 0) {
              registerProblemIfEffectivelyUnused(instruction, variableName);
            }
          }
          return true;
        }

      private void registerProblemIfEffectivelyUnused(PhpArrayAccessInstruction instruction, CharSequence variableName) {
        final ArrayAccessExpression accessExpression = (ArrayAccessExpression)instruction.getAnchor();
        // Unwraps nested element access down to the base variable: for `$a[1][2] = 3` the loop
        // goes `$a[1][2]`, then `$a[1]`, then `$a`, and the report is placed on `$a`.
        PhpPsiElement variable = accessExpression.getValue();
        while (variable instanceof ArrayAccessExpression) {
          variable = ((ArrayAccessExpression)variable).getValue();
        }
        if (variable == null) return;
        PhpAccessVariableInstruction variableAccessInstruction =
          PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
        if (variableAccessInstruction == null) return;
        // Reads are searched from the array-write instruction, while the base variable's own
        // access instruction supplies the anchor that is checked for references.
        if (isEffectivelyUnused(instruction, variableAccessInstruction, variableName, new HashSet<>())) {
          registerProblem(variableAccessInstruction, variable,
                          PhpBundle.message("inspection.unused.local.variable.problem.case1"),
                          isOnTheFly, holder, canSafelyRemoveVariable(accessExpression));
        }
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // The anchor is not a Variable for synthetic accesses; the write branch below skips those
        // before using the variable.
        final Variable variable = ObjectUtils.tryCast(instruction.getAnchor(), Variable.class);
        final CharSequence variableName = instruction.getVariableName();
        if (PhpLangUtil.equalsVariableNames(variableName, "this")) {
          return true;
        }
        // Besides plain writes, a by-reference read counts as a write when the variable is the
        // final optional by-reference argument of a global function, as `$m` in `preg_match($p,
        // $s, $m)`, which only receives output.
        if (instruction.getAccess().isWrite() || (instruction.getAccess().isReadRef() && isResolvedToLastOptionalParameterInStdLibFunction(variable))) {
          // Whether a get_defined_vars call follows is computed once per scope, from the first
          // write that reaches this check, and reused for every later write.
          if (isDontReportIndirectAccess() && haveIndirectAccess(instruction)) {
            return true;
          }
          if (variable == null) return true; // skip synthetics
          // Recorded after the indirect-access check, so processArrayAccessInstruction later skips
          // array writes to this name.
          usedVariablesNames.add(variableName);
          if (variablesBeforeInclude.contains(variable)) {
            return true;
          }
          // An empty result means nothing touches the variable afterwards (case1); otherwise later
          // accesses exist but none of them reads this value, for example an overwrite (case2).
          final PhpAccessVariableInstruction[] followingVariableAccessInstructions = getFollowingVariableAssignmentsWithDifferentAnchors(
            instruction, variableName, variable);
          final String caseDescription =
            followingVariableAccessInstructions.length == 0 ? PhpBundle.message("inspection.unused.local.variable.problem.case1")
                                                            : PhpBundle.message("inspection.unused.local.variable.problem.case2");
          // isEffectivelyUnused fills this with the closure use-list entries that capture this
          // write, so that they can be reported together with it.
          Collection<PsiElement> readReferencesInUseList = new SmartList<>();
          if (!isEffectivelyUnused(instruction, instruction, variableName, readReferencesInUseList)) {
            return true;
          }
          // Static variables keep their value between calls, so a write to one is reported only if
          // its `static` declaration, identified by instruction number, was found unused; the
          // declaration records itself when it is the instruction being processed.
          final int staticAccess = getStaticAccessInstructionNumber(instruction);
          if (staticAccess != NO_STATIC_ACCESS) {
            if (staticAccess == instruction.num()) {
              unusedStatic.add(staticAccess);
            }
            else if (!unusedStatic.contains(staticAccess)) {
              return true;
            }
          }
          final PsiElement variableParent = variable.getParent();
          // Catch variables stay unreported only when the option is on and the language level
          // lacks non-capturing catches, where the variable cannot be left out.
          if (isDontReportUnusedCatchException(variable.getProject()) && variableParent instanceof Catch) {
            return true;
          }
          if (variableParent instanceof ForeachStatement) {
            final List<Variable> variables = ((ForeachStatement)variableParent).getVariables();
            if (variable != ((ForeachStatement)variableParent).getKey()) {
              if (variables.contains(variable)) {
                // The key is never exempted here; a value is exempt when the loop binds more than
                // one variable, as in `foreach ($a as $k => $v)`, and the option is on, or when
                // the value's name starts with "ignored" in any letter case.
                if (variables.size() > 1 && isDontReportForeachValue() ||
                    ContainerUtil.exists(IGNORED_FOREACH_VALUES_NAMES, ignoredName -> StringUtil.startsWithIgnoreCase(variable.getName(), ignoredName))) {
                  return true;
                }
              }
            }
          }
          if (isDontReportInsideList() && isMultiAssignmentVariable(variable)) {
              return true;
          }
          // A null assignment after earlier object or ambiguous assignments, such as `$conn = new
          // PDO(...); ... $conn = null;`, releases the value and is not reported when the option
          // is on.
          if (isDontReportAssignmentToNull() && variableParent instanceof AssignmentExpression) {
            final PsiElement value = ((AssignmentExpression)variableParent).getValue();
            if (PhpCodeInsightUtil.isNull(value) && isAssignedNonPrimitiveValuesBefore(instruction)) {
              return true;
            }
          }
          // The removal fix is enabled either for a by-reference read or when
          // canSafelyRemoveVariable accepts the variable's position.
          registerProblem(instruction, variable, caseDescription, isOnTheFly, holder,
                          instruction.getAccess().isReadRef() || canSafelyRemoveVariable(variable));
          readReferencesInUseList.forEach(
            // also report the captures of the variable in closures' use-lists
            varInUseList -> registerProblem(instruction, varInUseList, caseDescription, isOnTheFly, holder, true)
          );
        }
        else if (instruction.getAccess().isWriteRef()) {
          if (variable == null) {
            return true;
          }
          // For a by-reference write the variable stays reported only when every later access is
          // another by-reference write that is not the base of `$x[...]`; any plain read or write
          // marks it as used.
          final PhpAccessVariableInstruction[] followingVariableAccessInstructions =
            getFollowingVariableAssignmentsWithDifferentAnchors(instruction, variableName, variable);
          boolean unused = true;
          String caseDescription = "";
          // case3 when nothing follows the reference write, case4 when only further reference
          // writes follow.
          if (followingVariableAccessInstructions.length == 0) {
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case3");
          }
          else {
            for (PhpAccessVariableInstruction followingAccess : followingVariableAccessInstructions) {
              if (!followingAccess.getAccess().isWriteRef() || followingAccess.getAnchor().getParent() instanceof ArrayAccessExpression) {
                unused = false;
                break;
              }
            }
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case4");
          }
          // Reference writes get no removal fix, and superglobals are never reported.
          if (unused && !PhpLangUtil.isSuperGlobal(variableName)) {
            registerProblem(instruction, variable, caseDescription, isOnTheFly, holder, false);
          }
        }
        return true;
      }

      // Searches earlier accesses backwards; each path stops at its nearest prior write,
      // by-reference write or by-reference read, whose anchor is collected. The result is true
      // only when such a write exists and the union of their types is ambiguous or not a
      // non-extendable primitive type, so clearing a variable that held only such primitives is
      // still reported.
      private boolean isAssignedNonPrimitiveValuesBefore(PhpAccessVariableInstruction instruction) {
        final Collection<PsiElement> writeAccesses = new HashSet<>();
        PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction prevInstruction) {
            final PhpAccessInstruction.Access access = prevInstruction.getAccess();
            if (prevInstruction != instruction && (access.isWrite() || access.isWriteRef() || access.isReadRef())) {
              writeAccesses.add(prevInstruction.getAnchor());
              return false;
            }
            return true;
          }
        });
        final PhpType assignedType = getType(writeAccesses);
        return !writeAccesses.isEmpty() && (assignedType.isAmbiguous() || !assignedType.isNotExtendablePrimitiveType());
      }

      // Adds each anchor's type and resolves the union globally in the project, so the answer
      // depends on project-wide type inference.
      private PhpType getType(Collection<PsiElement> writeAccesses) {
        final PhpType assignedType = new PhpType();
        writeAccesses.forEach(assignedType::add);
        return assignedType.global(holder.getProject());
      }

      // A write is effectively unused only if no later path reads it (closures included),
      // PhpControlFlowUtil.isReferenced finds no reference to the access in the scope, and the
      // name is not a superglobal; `$this` always counts as used.
      private boolean isEffectivelyUnused(@NotNull PhpInstruction instruction,
                                          @NotNull PhpAccessVariableInstruction variableAccessInstruction,
                                          @NotNull CharSequence variableName,
                                          Collection<PsiElement> readReferencesInUseList) {
        if (PhpLangUtil.isThisReference(variableName)) return false;
        final boolean unused = variableWriteIsUnused(String.valueOf(variableName), instruction, readReferencesInUseList,
                                                     ObjectUtils.tryCast(variableAccessInstruction.getAnchor(), Variable.class), 0);
        return unused &&
               !PhpControlFlowUtil.isReferenced(scopeHolder, variableAccessInstruction) &&
               !PhpLangUtil.isSuperGlobal(variableName);
      }

      // The successor search runs only on the first call; every get_defined_vars call reachable
      // from that first write overwrites the stored instruction, so the last one visited wins.
      private boolean haveIndirectAccess(PhpAccessVariableInstruction instruction) {
        if (haveIndirectAccess.isNull()) {
          final PhpExitPointInstructionImpl tail = new PhpExitPointInstructionImpl();
          haveIndirectAccess.set(tail);
          PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processInstruction(PhpInstruction instruction) {
              if (instruction instanceof PhpCallInstruction) {
                final FunctionReference reference = ((PhpCallInstruction)instruction).getFunctionReference();
                final CharSequence functionName = reference.getNameCS();
                if (PhpLangUtil.equalsFunctionNames(functionName, VARIABLE_ACCESS_FUNCTION)) {
                  haveIndirectAccess.set((PhpInstructionImpl)instruction);
                }
              }
              return true;
            }
          });
        }

        // True when the stored instruction is numbered after this one: a call at instruction 40
        // hides a write at 12 but not one at 55. With only the sentinel stored, the result depends
        // on the sentinel's own number.
        return ((PhpInstructionImpl)haveIndirectAccess.get()).myNumber > ((PhpInstructionImpl)instruction).myNumber;
      }
    });
  }

  private static boolean isMultiAssignmentVariable(PsiElement variable) {
    // A variable counts only when it is among the unpacked targets of its nearest enclosing
    // destructuring, not when it merely appears in the assigned value.
    final MultiassignmentExpression multiassignmentExpression = PhpPsiUtil.getParentOfClass(variable, MultiassignmentExpression.class);
    return multiassignmentExpression != null && MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiassignmentExpression).contains(variable);
  }

  /**
   * @param variable variable may be a last optional parameter of a function from the STD library, which changes
   *                 value by reference. In such situations we shouldn't report an "Unused variable"
   * @return true if {@param variable} is resolved to the last parameter of the function
   */
  private static boolean isResolvedToLastOptionalParameterInStdLibFunction(@Nullable Variable variable) {
    if (variable == null) return false;
    // Finds the nearest enclosing function call without leaving the current statement; method
    // calls are excluded.
    final FunctionReference functionCall =
      (FunctionReference)PhpPsiUtil.getParentByCondition(variable, false, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
    if (functionCall != null && !(functionCall instanceof MethodReference)) {
      final PsiElement[] arguments = functionCall.getParameters();
      // Only the final argument qualifies: for `preg_match($p, $s, $m)` the check goes on for `$m`
      // and fails for `$s`.
      if (ArrayUtil.getLastElement(arguments) != variable) return false;

      final Function function = ObjectUtils.tryCast(functionCall.resolve(), Function.class);
      // The callee must resolve to a function in the global namespace whose parameter at the last
      // argument's index is by-reference and marked optional in its PHPDoc; a missing parameter or
      // doc tag gives false.
      if (function != null && PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName())) {
        Parameter resolvedParameter = function.getParameter(arguments.length - 1);
        PhpDocParamTag docTag = resolvedParameter == null ? null : resolvedParameter.getDocTag();
        return resolvedParameter != null && resolvedParameter.isPassByRef() && docTag != null && docTag.isOptional();
      }
    }
    return false;
  }

  /**
   * Walks backwards from each include instruction and collects the anchors of every variable and
   * array access that can run before it, since the included file may read them. The visited set is
   * shared by all includes, so reaching an instruction already seen ends that branch. Returns an
   * empty list when the option is off.
   */
  private @NotNull Collection<PsiElement> getVariablesBeforeIncludeStatements(PhpControlFlow controlFlow) {
    if (!isDontReportBeforeInclude()) {
      return Collections.emptyList();
    }
    Collection<PsiElement> variablesBeforeInclude = new HashSet<>();
    Collection<PhpInstruction> visited = new HashSet<>();
    for (PhpInstruction instruction : controlFlow.getInstructions()) {
      if (instruction instanceof PhpIncludeInstruction) {
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processInstruction(PhpInstruction instruction) {
            if (!visited.add(instruction)) {
              return false;
            }
            if (instruction instanceof PhpArrayAccessInstruction || instruction instanceof PhpAccessVariableInstruction) {
              ContainerUtil.addIfNotNull(variablesBeforeInclude, instruction.getAnchor());
            }
            return super.processInstruction(instruction);
          }
        });
      }
    }
    return variablesBeforeInclude;
  }

  /**
   * @param variable the only assignment of the variable and its assigned value may be safely removed without breaking destructuring logic
   *                 example: [$a, $b] = [1, 2];
   *                 if we need to remove `$a` safely we shouldn't remove `[1, 2]` from right side of expression
   */
  private static boolean canSafelyRemoveVariable(PsiElement variable) {
    final AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(variable, true, AssignmentExpression.class);
    // In destructuring, removal is safe only when the variable is a direct target and either no
    // target is keyed or this variable is the only keyed one, so the right-hand side can stay as
    // it is.
    if (assignment instanceof MultiassignmentExpression) {
      final List<PhpPsiElement> variables = ((MultiassignmentExpression)assignment).getVariables();
      if (!variables.contains(variable)) return false;
      final Collection<PhpPsiElement> keyedEntries = PhpAnnotatorVisitor.getKeyedEntries(variables);
      return keyedEntries.isEmpty() || ContainerUtil.getOnlyItem(keyedEntries) == variable;
    }
    if (assignment != null) {
      // In a plain assignment only the left-hand side is removable; a variable inside the assigned
      // value is not.
      return ((AssignmentExpression)assignment).getVariable() == variable;
    }
    // Outside assignments, a foreach key, a closure use-list entry and, on language levels with
    // non-capturing catches, a catch variable can be dropped; a foreach value cannot.
    final PsiElement variableParent = variable.getParent();
    if (variableParent instanceof ForeachStatement && ((ForeachStatement)variableParent).getKey() == variable) {
      return true;
    }
    return variableParent instanceof PhpUseList ||
           PhpLanguageFeature.NON_CAPTURING_CATCHES.isSupported(variableParent.getProject()) && variableParent instanceof Catch;
  }

  private static boolean variableWriteIsUnused(String variableName,
                                               PhpInstruction instructionToStartSearchFrom,
                                               Collection<PsiElement> readReferencesInUseListToCollect,
                                               @Nullable Variable variableAccess,
                                               int depth) {
    // Reaching the limit answers "used", so cyclic or very deep closure captures end the search
    // without a report.
    if (depth >= DEPTH_LIMIT) return false;
    // ContainerUtil.and is true for an empty array, so a write with no later access at all counts
    // as unused; otherwise every later access must leave the value unread.
    return ContainerUtil.and(getFollowingVariableAssignmentsWithDifferentAnchors(instructionToStartSearchFrom, variableName, variableAccess),
                             instruction -> writeInstructionIsUnused(variableName, (PhpAccessVariableInstruction)instruction,
                                                                     readReferencesInUseListToCollect, variableAccess, depth));
  }

  private static boolean writeInstructionIsUnused(String variableName,
                                                  PhpAccessVariableInstruction instruction,
                                                  Collection<PsiElement> readReferencesInUseListToCollect,
                                                  @Nullable Variable variableAccess,
                                                  int depth) {
    // Non-null only when the access sits in a closure `use (...)` list; the function found is the
    // closure that owns that list.
    final Function closure = PhpPsiUtil.getParentOfClass(PhpUseImpl.getUseList(instruction.getAnchor()), Function.class);
    boolean read = !instruction.getAccess().isWrite() && !instruction.getAccess().isWriteRef();
    // A capture hands the outer value to the closure, so the closure body is searched from its
    // entry with depth + 1, and the capture is remembered so it can be reported or deleted.
    if (closure != null && closure.isClosure()) {
      readReferencesInUseListToCollect.add(instruction.getAnchor());
      if (!variableWriteIsUnused(variableName, closure.getControlFlow().getEntryPoint(), readReferencesInUseListToCollect, variableAccess,
                                 depth + 1)) {
        return false;
      }
    }
    // A read outside a use list uses the value; a by-value capture continues the search in the
    // outer scope from after the capture.
    if (read) {
      if (closure == null) {
        return false;
      }
      return variableWriteIsUnused(variableName, instruction, readReferencesInUseListToCollect, variableAccess, depth + 1);
    }
    // A plain overwrite ends the value's life; a read-write such as `$x .= 'a'` or a write to
    // `$x[...]` counts as use. For `$a = 1; $a = 2;` the first write is unused, and for `$a = 1;
    // $a += 2;` it is used.
    if (!instruction.getAccess().isReadWrite() && !(instruction.getAnchor().getParent() instanceof ArrayAccessExpression)) {
      return true;
    }
    return false;
  }

  private static PhpAccessVariableInstruction[] getFollowingVariableAssignmentsWithDifferentAnchors(PhpInstruction instructionToStartSearchFrom,
                                                                                                    CharSequence variableName,
                                                                                                    @Nullable Variable variableAccess) {
    // For this kind of expression every following access is returned as is, without the anchor and
    // back-edge filtering below.
    PsiElement parent = variableAccess != null ? variableAccess.getParent() : null;
    if (parent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(parent, PhpElementTypes.INFIX_WRITE_EXPRESSION)) {
      //suggest to remove both read and write assignments  $x++;
      return PhpControlFlowUtil.getFollowingVariableAccessInstructions(instructionToStartSearchFrom, variableName, true);
    }
    final List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();
    final Collection<PhpFinallyHostInstruction> finallyHostInstructions = new HashSet<>();
    // On each path the processor stops at the first access to the name whose anchor differs from
    // the start, or that is reached again through a loop back edge (a lower instruction number
    // than the start); passing the start anchor itself continues the walk.
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          // In `while ($c) { $n++; $n = 5; }`, searching from `$n = 5` reaches `$n++` again
          // through the back edge; it is passed over as a simple self-assignment, `$n = 5` itself
          // is passed too, and the result is empty.
          if (instruction.num() < instructionToStartSearchFrom.num()) {
            // an instruction before the start point was reached again; a standalone self-assignment
            // such as `$var += 1;` or `$var++;` there doesn't count as a following access
            if (isSimpleSelfAssignment(instruction)) {
              return true;
            }
          }
          if (instruction.getAnchor() != variableAccess || instruction.num() < instructionToStartSearchFrom.num()) {
            followingAccesses.add(instruction);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        if (instruction instanceof PhpInterruptibleToFinallyInstruction) {
          final PhpFinallyHostInstruction hostInstruction = ((PhpInterruptibleToFinallyInstruction)instruction).getFinallyHostInstruction();
          // 'finally' blocks of try statements without catch clauses are processed separately
          // Example: try { } finally {}
          if (hostInstruction != null && !hostInstruction.haveCatchClauses()) {
            finallyHostInstructions.add(hostInstruction);
          }
        }
        return super.processInstruction(instruction);
      }
    };
    // Finally hosts collected during the main walk are walked afterwards with the same processor,
    // so accesses in those finally blocks are counted too.
    PhpControlFlowUtil.processSuccessors(instructionToStartSearchFrom, false, processor);
    for (PhpFinallyHostInstruction instruction : finallyHostInstructions) {
      processFinallyHostInstruction(processor, instruction);
    }
    return followingAccesses.isEmpty() ? PhpAccessVariableInstruction.EMPTY_ARRAY
                                       : followingAccesses.toArray(PhpAccessVariableInstruction.EMPTY_ARRAY);
  }

  /**
   * True only for a statement made up of the self-assignment and its semicolon alone, as in `$var
   * += 1;`; `foo($var += 1);` and `$y = $var++;` do not match.
   */
  private static boolean isSimpleSelfAssignment(PhpAccessVariableInstruction instruction) {
    final PhpPsiElement anchor = instruction.getAnchor();
    final PsiElement parent = anchor.getParent();
    return isSelfAssignment(anchor, parent) &&
           parent.getParent() instanceof StatementImpl statement &&
           (statement.getFirstChild() == parent &&
            parent.getNextSibling() == statement.getLastChild() &&
            PhpPsiUtil.isOfType(parent.getNextSibling(), PhpTokenTypes.opSEMICOLON));
  }

  private static boolean isSelfAssignment(PhpPsiElement anchor, PsiElement parent) {
    // Matches a compound assignment whose target is this very anchor, or an increment or decrement
    // of it.
    return parent instanceof SelfAssignmentExpression && ((SelfAssignmentExpression)parent).getVariable() == anchor ||
           parent instanceof UnaryExpression && PhpCodeInsightUtil.isIncrementOrDecrementExpression((UnaryExpression)parent);
  }

  /**
   * Hands each instruction of the finally block to the outer processor and stops at the finally
   * end instruction, so the walk does not continue past the block.
   */
  private static void processFinallyHostInstruction(PhpInstructionProcessor processor, PhpFinallyHostInstruction instruction) {
    final PhpInstructionProcessor finallyProcessor = new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        return instruction.process(processor);
      }

      @Override
      public boolean processFinallyEndInstruction(PhpFinallyEndInstruction instruction) {
        return false;
      }
    };
    PhpControlFlowUtil.processSuccessors(instruction, false, finallyProcessor);
  }

  private static void registerProblem(PhpAccessVariableInstruction instruction, PsiElement variable, String caseDescription,
                                      boolean isOnTheFly, @NotNull ProblemsHolder holder, boolean canSafelyRemoveVariable) {
    // A variable inside a postfix `$i++` or `$i--` is not reported itself; the unused increment is
    // reported instead.
    PsiElement parent = variable.getParent();
    if (parent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(parent, PhpElementTypes.POSTFIX_EXPRESSION)) {
      PsiElement operation = ((UnaryExpression)parent).getOperation();
      if (operation != null) {
        // As a whole statement (`$i++;`) the statement is highlighted with a delete fix; inside a
        // larger expression only the operator is highlighted and the fix reduces `$i++` to `$i`.
        if (isOnlyChildOfStatement(parent)) {
          PsiElement parentStatement = parent.getParent();
          holder.problem(parentStatement, PhpBundle.message("inspection.message.results.postfix.expression.unused"))
                .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
                .fix(new PhpDeleteElementQuickFix(parentStatement))
                .register();
        }
        else {
          holder.problem(operation, PhpBundle.message("inspection.message.results.postfix.expression.unused"))
                .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
                .fix(PhpReplaceWithValueQuickFix.INSTANCE)
                .register();
        }
        return;
      }
    }
    // On the regular path one problem is placed on the variable, and its message names the
    // variable and the case found.
    List<LocalQuickFix> fixes = getFixes(instruction, variable, isOnTheFly, canSafelyRemoveVariable, parent);
    holder.registerProblem(variable,
                           PhpBundle.message("inspection.unused.local.variable.problem", instruction.getVariableName(), caseDescription),
                           ProblemHighlightType.LIKE_UNUSED_SYMBOL, ArrayUtil.toObjectArray(fixes, LocalQuickFix.class));
  }

  private static @NotNull List<LocalQuickFix> getFixes(PhpAccessVariableInstruction instruction, PsiElement variable,
                                                      boolean isOnTheFly, boolean canSafelyRemoveVariable, PsiElement parent) {
    List<LocalQuickFix> fixes = new ArrayList<>();
    final String variableName = instruction.getVariableName().toString();
    // The removal fix is offered only in the editor and only where the caller's safety flag allows
    // it; batch runs get no removal fix.
    if (isOnTheFly && canSafelyRemoveVariable) {
      fixes.add(new PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix(variableName));
    }
    // Rename-to-ignored fixes apply to foreach values only, using names not already taken near the
    // variable.
    if (parent instanceof ForeachStatement && ((ForeachStatement)parent).getKey() != variable) {
      for (String ignoreName : getUniqueIgnoreNames(variable)) {
        fixes.add(new PhpRenameToIgnoreQuickFix(ignoreName));
      }
    }
    // When the assignment is itself an argument and named arguments are supported, as in
    // `f($unused = 10)`, a fix can turn it into a named argument; the fix from
    // getQuickFixToAddNamedIdentifiers serves only as a check that such a conversion applies.
    if (PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(variable.getProject()) && variable instanceof Variable &&
        parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == variable) {
      final LocalQuickFix addNameIdentifierQuickFix = getQuickFixToAddNamedIdentifiers(parent);
      if (addNameIdentifierQuickFix != null) {
        fixes.add(new PhpReplaceUnusedVariableWithNamedArgumentQuickFix(variableName));
      }
    }
    return fixes;
  }

  private static @NotNull Collection<String> getUniqueIgnoreNames(PsiElement variable) {
    PhpIntroduceContext context;
    try {
      // The introduce-variable context supplies the names already in use around the variable; a
      // refactoring error yields no rename fixes.
      context = new PhpIntroduceVariableHandler().getIntroduceContext(null, variable);
    }
    catch (PhpIntroduceBaseHandler.RefactoringErrorException e) {
      return Collections.emptyList();
    }
    Set<String> elements = ContainerUtil.map2Set(PhpIntroduceVariableHandler.getOccupiedElements(context), PhpNamedElement::getName);
    List<String> ignored = new ArrayList<>(IGNORED_FOREACH_VALUES_NAMES);
    // PhpNameUtil.unique adjusts the candidate list against the occupied names so that the offered
    // name does not clash.
    PhpNameUtil.unique(ignored, elements);
    return ignored;
  }

  private static @Nullable LocalQuickFix getQuickFixToAddNamedIdentifiers(PsiElement argument) {
    // Looks for the enclosing argument list without leaving the statement; an argument that
    // already has a name identifier gets no fix.
    ParameterList plo = (ParameterList)PhpPsiUtil.getParentByCondition(argument, ParameterList.class::isInstance, Statement.INSTANCEOF);
    if (plo == null || ParameterListImpl.getNameIdentifier(argument) != null) {
      return null;
    }
    final List<PsiElement> arguments = Arrays.asList(plo.getParameters());
    final int i = arguments.indexOf(argument);
    if (i < 0) {
      return null;
    }
    // Parameters are used only when the call resolves to exactly one candidate; otherwise there is
    // no fix.
    final List<Parameter> parameters =
        ContainerUtil.getOnlyItem(PhpArgumentWithoutNamedIdentifierInspection.resolveParameters(plo));
    if (parameters == null) {
      return null;
    }
    // Maps the argument's position to a parameter, then lets the named-argument inspection build
    // its fix relative to the last positional argument.
    final Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
    if (param == null) {
      return null;
    }
    final int indexOfLastPositionalArgument = PhpArgumentWithoutNamedIdentifierInspection.getIndexOfLastPositionalArgument(arguments);
    return PhpArgumentWithoutNamedIdentifierInspection.getQuickFix(indexOfLastPositionalArgument, i, param);
  }

  /**
   * True when the element is the single child that getChildren returns for a STATEMENT node.
   */
  private static boolean isOnlyChildOfStatement(PsiElement element) {
    final PsiElement parent = element.getParent();
    return PhpPsiUtil.isOfType(parent, PhpElementTypes.STATEMENT) && parent.getChildren().length == 1 && parent.getChildren()[0] == element;
  }

  /**
   * @param accessInstruction a variable access from current scope
   * @return instruction number of a static variable access or NO_STATIC_ACCESS if variable wasn't ever been accessed in a static statement
   */
  public static int getStaticAccessInstructionNumber(@NotNull PhpAccessVariableInstruction accessInstruction) {
    // The result is cached on the anchor and recomputed when the anchor changes.
    final PhpPsiElement anchor = accessInstruction.getAnchor();
    return CachedValuesManager.getCachedValue(anchor, () -> CachedValueProvider.Result.create(doGetStaticAccess(anchor), anchor));
  }

  private static int doGetStaticAccess(@NotNull PhpPsiElement anchor) {
    // Walks previous accesses including this one; on each path the first access whose grandparent
    // is a `static` statement supplies its instruction number.
    final PhpAccessVariableInstruction accessInstruction = PhpControlFlowUtil.getAccessInstruction(anchor, PhpAccessVariableInstruction.class);
    if (accessInstruction == null) return NO_STATIC_ACCESS;
    final Ref<Integer> isStaticFound = new Ref<>(NO_STATIC_ACCESS);

    PhpControlFlowUtil.processPreviousVariableAccesses(accessInstruction, true, new PhpInstructionProcessor() {

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        final PhpPsiElement anchor = instruction.getAnchor();
        final PsiElement parent = anchor.getParent();
        if (parent != null && parent.getParent() instanceof PhpStaticStatement) {
          isStaticFound.set(instruction.num());
          return false; // no sense to process predecessors
        }
        return true;
      }
    });
    // When several paths find a declaration, the last one found is kept; NO_STATIC_ACCESS when
    // none is found.
    return isStaticFound.get();
  }

  public boolean isDontReportForeachValue() {
    return DONT_REPORT_FOREACH_VALUE;
  }

  public boolean isDontReportUnusedCatchException(@NotNull Project project) {
    // With non-capturing catches the variable can be removed, so the option is ignored and catch
    // variables are reported.
    if (PhpLanguageFeature.NON_CAPTURING_CATCHES.isSupported(project)) {
      return false;
    }
    return DONT_REPORT_CATCH_EXCEPTION;
  }

  public boolean isDontReportInsideList() {
    return DONT_REPORT_INSIDE_LIST;
  }

  public boolean isDontReportAssignmentToNull() {
    return DONT_REPORT_ASSIGNMENT_TO_NULL;
  }

  public boolean isDontReportIndirectAccess() {
    return DONT_REPORT_INDIRECT_ACCESS;
  }

  public boolean isDontReportBeforeInclude() {
    return DONT_REPORT_BEFORE_INCLUDE;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
      checkbox("ENABLE_IN_FILE_SCOPE", PhpBundle.message("inspection.unused.local.variable.option.description.file.scope")),
      checkbox("DONT_REPORT_FOREACH_VALUE", PhpBundle.message("inspection.unused.local.variable.option.description.foreach")),
      checkbox("DONT_REPORT_INSIDE_LIST", PhpBundle.message("inspection.unused.local.variable.option.description.list")),
      checkbox("DONT_REPORT_ASSIGNMENT_TO_NULL", PhpBundle.message("inspection.unused.local.variable.option.description.null")),
      checkbox("DONT_REPORT_INDIRECT_ACCESS", PhpBundle.message("inspection.unused.local.variable.option.indirect.access")),
      checkbox("DONT_REPORT_BEFORE_INCLUDE", PhpBundle.message("inspection.unused.local.variable.option.description.include")));
  }

  /**
   * Removes an unused variable according to where it sits: a catch variable, a foreach key, the
   * target of an assignment (keeping the value if needed), or an entry of a comma-separated list.
   */
  private static class PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix extends PhpQuickFixBase {

    private final String myVariableName;

    private PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix(String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.remove.unused.local.variable.without.successor.quick.fix.family.name", myVariableName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final Variable variable = ObjectUtils.tryCast(descriptor.getPsiElement(), Variable.class);
      if (variable == null) {
        return;
      }
      final PsiElement parent = variable.getParent();
      if (parent instanceof Catch) {
        runWriteActionIfWritable(parent, () -> {
          // `catch (E $e)` becomes `catch (E)`; the whitespace before the variable goes with it.
          if (variable.getPrevSibling() instanceof PsiWhiteSpace) {
            variable.getPrevSibling().delete();
          }
          variable.delete();
        });
        return;
      }

      if (parent instanceof ForeachStatement) {
        runWriteActionIfWritable(parent, () -> {
          // The fix is offered in a foreach only for the key (see canSafelyRemoveVariable), so the
          // key and its `=>` are removed: `foreach ($a as $k => $v)` becomes `foreach ($a as $v)`.
          final Variable key = ((ForeachStatement)parent).getKey();
          final PsiElement opHashArray = PhpPsiUtil.getNextSiblingIgnoreWhitespace(key, true);
          if (PhpPsiUtil.isOfType(opHashArray, PhpTokenTypes.opHASH_ARRAY)) {
            parent.deleteChildRange(key, opHashArray);
          }
        });
        return;
      }

      AssignmentExpression assignment =
        (AssignmentExpression)PhpPsiUtil.getParentByCondition(parent, false, AssignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
      // The variable must be on the target side of the assignment; otherwise the fallback branch
      // below removes it as a list entry.
      if (assignment != null && !PsiTreeUtil.isAncestor(assignment.getValue(), variable, false)) {
        final Statement statement = PhpPsiUtil.getParentOfClass(assignment, Statement.class);
        if (statement != null) {
          final PhpPsiElement value = assignment.getValue();
          // A compound assignment whose value is consumed keeps that value: `f($x .= 'a')` becomes
          // `f($x . 'a')`.
          if (assignment instanceof SelfAssignmentExpression && possibleArgument(assignment)) {
            PsiElement newExpression = createBinaryOperationFromSelfAssignment((SelfAssignmentExpression)assignment);
            if (newExpression != null) {
              runWriteActionIfWritable(assignment, (Computable<PsiElement>)() -> assignment.replace(newExpression));
            }
          }
          else {
            // The value is kept when the assignment is part of a larger statement, or when it may
            // have side effects and the user does not choose full removal; `$x = save();` asks the
            // user, while `$x = 5;` is deleted whole.
            boolean replaceAssignmentWithValue =
              value != null &&
              (!isOnlyChildOfStatement(assignment) || PhpSideEffectDetector.canContainSideEffect(value) &&
               !askToDeleteAssignmentCompletely(project, variable));
            deleteVariableInAssignment(variable, assignment, statement, value, replaceAssignmentWithValue);
          }
        }
      }
      else {
        // Without an assignment, the variable is removed as a list entry together with its
        // separating comma, as in a closure use list.
        runWriteActionIfWritable(variable, () -> PhpCodeEditUtil.removeStatementWithDelivery(variable, PhpTokenTypes.opCOMMA));
      }
    }

    private static boolean isMultipleVariableAssignment(AssignmentExpression assignment) {
      return assignment instanceof MultiassignmentExpression &&
                                  ((MultiassignmentExpression)assignment).getVariables().size() > 1;
    }

    /**
     * IntentionPreviewUtils.write runs the change in a write action, or directly when a preview is
     * built; nothing runs if the file cannot be made writable.
     */
    public static void runWriteActionIfWritable(PsiElement element, Runnable runnable) {
      IntentionPreviewUtils.write(() -> {
        if (ensureWritable(element)) {
          runnable.run();
        }
      });
    }

    /**
     * Computable variant of the helper above; returns null when the file is not writable.
     */
    private static <T> T runWriteActionIfWritable(PsiElement element, Computable<T> runnable) {
      return IntentionPreviewUtils.writeAndCompute(() -> {
        if (ensureWritable(element)) {
          return runnable.compute();
        }
        return null;
      });
    }

    private static boolean ensureWritable(PsiElement variable) {
      return ensureFileWritableInQuickFix(variable.getProject(), variable.getContainingFile().getVirtualFile());
    }

    /**
     * True when the assignment's value is consumed by an enclosing expression, by a statement
     * argument such as `return` or `echo`, or by a call's argument list.
     */
    private static boolean possibleArgument(PsiElement expression) {
      PsiElement parent = expression.getParent();
      return parent instanceof PhpExpression || parent instanceof StatementWithArgument || parent instanceof ParameterList;
    }

    /**
     * Returns the element that replaced the assignment when the value is kept, otherwise null; the
     * named-argument subclass relies on that return value.
     */
    protected PsiElement deleteVariableInAssignment(Variable variable,
                                                    AssignmentExpression assignment,
                                                    PsiElement statement,
                                                    PhpPsiElement assignmentValue,
                                                    boolean replaceAssignmentWithValue) {
      return runWriteActionIfWritable(variable, (Computable<PsiElement>)() -> {
        final PhpAccessVariableInstruction instruction =
          PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
        if (instruction != null) {
          Collection<PsiElement> readReferencesInUseList = new SmartList<>();
          // Called only to collect the closure use-list entries that capture this write; its
          // boolean result is ignored, and each collected capture is deleted along with the
          // variable.
          variableWriteIsUnused(variable.getName(), instruction, readReferencesInUseList,
                                                 ObjectUtils.tryCast(instruction.getAnchor(), Variable.class), 0);
          readReferencesInUseList.forEach(PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix::deleteFromUseList);
        }
        if (replaceAssignmentWithValue) {
          // For destructuring, the value's first PSI child is kept; if there is none, nothing is
          // replaced and null is returned.
          PhpPsiElement valueToReplace = assignment instanceof MultiassignmentExpression ? assignmentValue.getFirstPsiChild() : assignmentValue;
          if (valueToReplace == null) return null;
          return assignment.replace(valueToReplace);
        }
        else if (isMultipleVariableAssignment(assignment)) {
          // In `[$a, $b] = ...` only the target entry is removed; for a keyed `'k' => $a` the
          // whole key-value element is removed.
          PsiElement parent = variable.getParent();
          if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_VALUE) && parent.getParent() instanceof ArrayHashElement) {
            parent.getParent().delete();
          }
          else {
            parent.delete();
          }
        }
        else {
          // A single-target assignment that forms its own statement is removed together with the
          // statement.
          statement.delete();
        }
        return null;
      });
    }

    private static void deleteFromUseList(PsiElement variable) {
      PhpCodeEditUtil.removeStatementWithDelivery(variable, PhpTokenTypes.opCOMMA);
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private static boolean askToDeleteAssignmentCompletely(@NotNull Project project, Variable variable) {
      // The dialog is skipped in previews and unit tests, where false keeps the value; otherwise
      // the result is true only for the first button, "remove".
      if (!(IntentionPreviewUtils.isPreviewElement(variable) || ApplicationManager.getApplication().isUnitTestMode())) {
        return Messages.showYesNoDialog(project,
                                        PhpBundle.message("inspection.unused.local.variable.problem.fix.side.effects.found.dialog.message",
                                                          variable.getName()),
                                        PhpBundle.message("inspection.unused.local.variable.problem.fix.side.effects.found.dialog.title"),
                                        PhpBundle.message("remove"),
                                        PhpBundle.message("transform"),
                                        Messages.getWarningIcon()) == 0;
      }
      return false;
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The fix is applied to the preview copy and shown as a diff.
      applyFix(project, previewDescriptor);
      return IntentionPreviewInfo.DIFF;
    }
  }

  /**
   * Performs the same removal, then adds a name identifier to the argument left in place of the
   * assignment: `f($unused = 10)` becomes `f(10)` and then `f(param: 10)`.
   */
  private static class PhpReplaceUnusedVariableWithNamedArgumentQuickFix extends PhpRemoveUnusedLocalVariableWithoutSuccessorQuickFix {
    private PhpReplaceUnusedVariableWithNamedArgumentQuickFix(String variableName) {
      super(variableName);
    }

    @Override
    protected PsiElement deleteVariableInAssignment(Variable variable,
                                                    AssignmentExpression assignment,
                                                    PsiElement statement,
                                                    PhpPsiElement assignmentValue,
                                                    boolean replaceAssignmentWithValue) {
      PsiElement replacedVariable = super.deleteVariableInAssignment(variable, assignment, statement, assignmentValue, replaceAssignmentWithValue);
      // Null means the assignment was deleted rather than replaced by its value, so there is no
      // argument to name.
      if (replacedVariable != null) {
        runWriteActionIfWritable(replacedVariable,
                                 () -> PhpArgumentWithoutNamedIdentifierInspection.doAddNamedArguments(replacedVariable.getProject(), replacedVariable));
      }
      return replacedVariable;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("replace.variable.assignment.with.named.argument");
    }
  }

  /**
   * Single shared instance with no state; it is registered on the postfix operator token.
   */
  private static class PhpReplaceWithValueQuickFix extends PsiUpdateModCommandQuickFix {

    static final LocalQuickFix INSTANCE = new PhpReplaceWithValueQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.unused.postfix.operation");
    }

    @Override
    public @NotNull String getName() {
      return getFamilyName();
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the operator token, so its parent is the postfix expression, which is
      // replaced by its operand: `foo($i++)` becomes `foo($i)`.
      UnaryExpression parent = (UnaryExpression)element.getParent();
      PhpPsiElement value = parent.getValue();
      if (value == null) return;
      parent.replace(value);
    }
  }
  
  private static class PhpRenameToIgnoreQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myName;

    private PhpRenameToIgnoreQuickFix(String name) {
      myName = name;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.rename.to", myName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Replaces the foreach value variable with a new variable carrying the unique name chosen
      // when the fix was created.
      element.replace(PhpPsiElementFactory.createVariable(project, myName, true));
    }
  }

  /**
   * Turns `$x op= v` into `$x op v`: the operator text minus its trailing `=` (`.=` gives `.`,
   * `+=` gives `+`) joins the variable and the value, parenthesized if needed, and the result is
   * parsed from a `<? ` snippet. Returns null when a part is missing or the operator text becomes
   * empty.
   */
  public static @Nullable PhpExpression createBinaryOperationFromSelfAssignment(@NotNull SelfAssignmentExpression assignment) {
    PsiElement operation = assignment.getOperation();
    PhpPsiElement variable = assignment.getVariable();
    PhpPsiElement value = assignment.getValue();
    if (operation == null || variable == null || value == null) {
      return null;
    }
    final CharSequence operationText = StringUtil.trimEnd(operation.getText(), '=');
    final PsiElement newValue = PhpInlineVariableHandler.parenthesizedIfNeeded(value, variable);
    if (StringUtil.isEmpty(operationText)) {
      return null;
    }
    return PhpPsiElementFactory.createFirstFromText(assignment.getProject(), PhpExpression.class,
                                                                             String.format("<? %s %s %s", variable.getText(),
                                                                                           operationText, newValue.getText()));
  }

  @InspectionMessage
  private static String getErrorBatch() {
    return PhpBundle.message("inspection.unused.local.variable.problem.batch");
  }
}
