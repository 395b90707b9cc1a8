/*
 * Finds reads of PHP variables that no assignment can reach and reports them, working on each
 * function, method, namespace and, if enabled, whole file. The visitor hands each scope to
 * analyzeScope, which walks that scope's control flow forward and, for every read it meets, walks
 * backwards through predecessor instructions with a per-read processor that records whether a
 * definition or the scope entry without a definition was reached. Conditions met on the way back
 * record per-variable states in a map that the predecessor strategy shares, so branches whose
 * condition contradicts those states are held back and walked only if nothing else defines the
 * variable. Reads with no definition get the first message plus quick fixes; reads defined on some
 * paths only get a weak warning. The nested fixes insert an initializer, add a global statement,
 * add a parameter or extend a closure's use list.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Query;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.PhpSwitchCaseAwareInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder.PhpSkippedLoopInstruction;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.AppendPredecessorsStrategy;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessDynamicVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.PhpDFAMap;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.inspections.type.PhpBooleanConstantValueDfaAnalyzer;
import com.jetbrains.php.lang.inspections.type.PhpBooleanConstantValueDfaAnalyzer.BooleanConstantState;
import com.jetbrains.php.lang.intentions.addConstructorParameters.PhpAddConstructorParametersIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.GlobalImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.alwaysNonEmpty;
import static com.jetbrains.php.lang.PhpLangUtil.isMagicPredefinedVariable;
import static com.jetbrains.php.lang.PhpLangUtil.isSuperGlobal;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.ARROW;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.DOLLAR_LBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.VARIABLE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwFUNCTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

/**
 * The public boolean fields near the end are the inspection options; their names are also the ids
 * used in getOptionsPane, so the two must stay in step.
 */
public final class PhpUndefinedVariableInspection extends PhpInspection {

    /**
     * Static fields initialize in textual order, so this instance must stay above
     * INITIALIZE_FIX_NAME, which reads its name during class initialization.
     */
    private static final InitializeVarQuickFix INITIALIZE_FIX = new InitializeVarQuickFix();
    /**
     * Name taken from the shared instance's bundle text, exposed so other code can refer to this
     * fix by name.
     */
    public static final String INITIALIZE_FIX_NAME = INITIALIZE_FIX.getName();

    /**
     * Same ordering rule as above: this must be declared before CREATE_PARAMETER_FIX_NAME, which
     * calls getName on it.
     */
    private static final CreateParameterQuickFix CREATE_PARAMETER_FIX = new CreateParameterQuickFix();
    public static final String CREATE_PARAMETER_FIX_NAME = CREATE_PARAMETER_FIX.getName();

    /**
     * Base fix set for an undefined variable; getUndefinedFixes builds its result by appending to
     * this, and ArrayUtil.append returns a new array, so this array keeps its single entry.
     */
    public static final LocalQuickFix[] FIXES = new LocalQuickFix[]{INITIALIZE_FIX};

    /**
     * The base fixes followed by the create-parameter fix, in that order.
     */
    public static final LocalQuickFix[] FIXES_AND_CREATE_PARAMETER_FIX =
      ArrayUtil.append(FIXES, CREATE_PARAMETER_FIX);

    /**
     * Each visit method picks a scope holder and the set of names already defined when that scope
     * starts, then runs the same analysis on it.
     */
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {

            @Override
            public void visitPhpFunction(Function function) {
                // Null means the function must not be analyzed at all; this is the short arrow
                // function case.
                Set<CharSequence> predefined = getPredefinedVariableNames(function);
                if (predefined == null) return;

                analyzeScope(function, predefined, holder, isOnTheFly);
            }

            @Override
            public void visitPhpMethod(Method method) {
                // Methods take the same path as plain functions, so parameters and use lists are
                // handled identically.
                visitPhpFunction(method);
            }

            @Override
            public void visitPhpFile(PhpFile file) {
                // With the option off, the file itself is not analyzed and only the base visitor
                // behaviour runs; functions and namespaces inside are still visited through their
                // own methods.
                if (ENABLE_IN_FILE_SCOPE) {
                    analyzeScope(file, file.getPredefinedVariables(), holder, isOnTheFly);
                } else {
                    super.visitPhpFile(file);
                }
            }

            @Override
            public void visitPhpNamespace(PhpNamespace namespace) {
                // Namespaces are analyzed whatever ENABLE_IN_FILE_SCOPE says.
                analyzeScope(namespace, namespace.getPredefinedVariables(), holder, isOnTheFly);
            }
        };
    }

    /**
     * Builds the names treated as defined at function entry: for a closure, the non-empty names in
     * its use list; then every parameter name. Only when there are neither use-list names nor
     * parameters does it fall back to function.getPredefinedVariables(). For example function($a)
     * use ($b) gives {b, a}, while a closure with use ($x) and no parameters gives just {x},
     * without the function's predefined set. Returns null for short arrow functions so the caller
     * skips them.
     */
    @Nullable
    public static Set<CharSequence> getPredefinedVariableNames(Function function) {
        // Stays null until a name is found, so a later branch can tell whether the use list
        // contributed anything.
        Set<CharSequence> predefined = null;

        if (function.isClosure()) {
            if (FunctionImpl.isShortArrowFunction(function)) {
                return null;
            }
            PhpUseList useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
            if (useList != null) {
                List<Variable> variables = PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF);
                for (Variable variable : variables) {
                    CharSequence variableName = variable.getNameCS();
                    // Nameless variables in the use list are skipped so an empty name never enters
                    // the set.
                    if (!StringUtil.isEmpty(variableName)) {
                        if (predefined == null) {
                            predefined = new HashSet<>();
                        }
                        predefined.add(variableName);
                    }
                }
            }
        }

        Parameter[] parameters = function.getParameters();
        // Without parameters, the function's own predefined set is used only if the use list gave
        // nothing.
        if (parameters.length == 0) {
            if (predefined == null) {
                predefined = function.getPredefinedVariables();
            }
        } else {
            if (predefined == null) {
                predefined = new HashSet<>();
            }
            // Parameter names are added to the set that may already hold use-list names, so both
            // kinds count as defined.
            for (Parameter parameter : parameters) {
                predefined.add(parameter.getNameCS());
            }
        }
        return predefined;
    }

    /**
     * Walks forward over every instruction of the scope's control flow and, for each read, runs a
     * backward search that sets two flags: canBeDefined when some path reaches a definition and
     * canBeUndefined when some path reaches an unset or the entry without the name being
     * predefined. The flags then choose between no report, the undefined error with fixes, and the
     * weak "can be undefined" warning.
     */
    private void analyzeScope(@NotNull final PhpScopeHolder scopeHolder,
                              @NotNull final Set<CharSequence> predefinedVariables,
                              @NotNull final ProblemsHolder holder,
                              final boolean isOnTheFly) {
        PhpControlFlow controlFlow = PhpCustomExitPointRegistry.getControlFlow(scopeHolder);
        PhpControlFlowUtil.processSuccessors(controlFlow.getEntryPoint(), false, new PhpInstructionProcessor() {

            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                // Only read accesses, plus reads made through compact(), are examined; writes and
                // other accesses pass straight through.
                PhpAccessInstruction.Access access = instruction.getAccess();
                if (!(access.isRead() || access == PhpAccessInstruction.Access.COMPACT_READ_ACCESS)) {
                    return true;
                }
                CharSequence variableName = instruction.getVariableName();
                // $this is never reported.
                if (PhpLangUtil.equalsVariableNames("this", variableName)) return true;

                final PhpPsiElement anchor = instruction.getAnchor();
                // A read that is part of an array write is skipped, as is the second variable of a
                // static member access such as $cls::$field.
                if (PhpWorkaroundUtil.getArrayAccess(instruction).isWrite()) return true;
                if (isStaticFieldReference(anchor)) return true;
                // With IGNORE_INCLUDE on, a file-scope read whose global type has any known part
                // is taken to come from an including file and is skipped.
                if (IGNORE_INCLUDE && (scopeHolder instanceof PhpFile) && anchor instanceof PhpTypedElement
                  && !((PhpTypedElement)anchor).getGlobalType().filterUnknown().isEmpty()) return true;


                // Fresh map per read; it yields the reaching-definition result of MyDFAnalyzer for
                // a condition instruction, which the processor applies when it meets a condition
                // before the read.
                final PhpDFAMap<PhpReachingDefinitionsDFAnalyzer.Result> dfaMap = PhpDFAMap.create(new MyDFAnalyzer());

                // Refs let the anonymous processor and the strategy set these flags; both start
                // false and only ever move to true.
                final Ref<Boolean> canBeDefined = new Ref<>(false);
                final Ref<Boolean> canBeUndefined = new Ref<>(false);
                // Per-read state: variable name to the boolean or type states implied by
                // conditions and writes met on the way back, and the condition elements already
                // recorded. The processor fills them and the strategy reads them, so both objects
                // must be built from the same instances.
                Map<CharSequence, Collection<Object>> dfaStateOfVariables = new HashMap<>();
                Set<PsiElement> processedViaDFAConditions = new HashSet<>();

                // The read's instruction number; instructions with a smaller number lie before it,
                // which decides whether a condition is recorded and whether an earlier read counts
                // as a definition.
                int initialNumber = instruction.num();
                final PhpInstructionProcessor processor =
                  createProcessor(variableName, dfaMap, canBeDefined, canBeUndefined, dfaStateOfVariables, processedViaDFAConditions,
                                  initialNumber);

                // Predecessors the strategy judges unreachable go here instead of being walked.
                Set<PhpInstruction> unreachableViaDFAInstructions = new HashSet<>();
                // One visited set serves both the main walk and the second pass below, so no
                // instruction is processed twice for this read.
                BitSet visited = new BitSet(instruction.num());
                PhpControlFlowUtil.processPredecessors(instruction, false,
                                                       createStrategyWithoutAlwaysFalseConditions(dfaStateOfVariables, processedViaDFAConditions,
                                                                                                  unreachableViaDFAInstructions),
                                                       processor,
                                                       visited);
                // The held-back branches are walked only if no definition was found otherwise. A
                // definition on a contradictory path then still prevents the hard error, while a
                // definition found elsewhere lets those paths be ignored and so stops them from
                // causing the "can be undefined" warning.
                if (!canBeDefined.get() && !unreachableViaDFAInstructions.isEmpty()) {
                    for (PhpInstruction unreachableInstruction : unreachableViaDFAInstructions) {
                        PhpControlFlowUtil.processPredecessors(unreachableInstruction, false, processor, visited);
                    }
                }
                // For a variable written as {$x} or ${x} inside a string, the element after the
                // opening brace is highlighted instead of the whole braced part; if there is none,
                // nothing is reported.
                PsiElement variableToHighlight = isEncapsVarInString(anchor) ? anchor.getFirstChild().getNextSibling() : anchor;
                if (variableToHighlight == null) return true;

                // No path reached a definition, so this is the "undefined" case, which carries the
                // quick fixes.
                if (!canBeDefined.get()) {
                    // can report error
                    if (!isReachableCode(instruction, controlFlow)) return true; //code is unreachable;

                    final LocalQuickFix[] fixes = getUndefinedFixes(anchor, scopeHolder, isOnTheFly);
                    holder.registerProblem(variableToHighlight, PhpBundle.message("inspection.undefined.variable.problem1"), fixes);
                } else if (canBeUndefined.get() && REPORT_CAN_BE_UNDEFINED) {
                    if (!isReachableCode(instruction, controlFlow)) return true; //code is unreachable
                    holder.registerProblem(variableToHighlight, PhpBundle.message("inspection.undefined.variable.problem2"),
                                           ProblemHighlightType.WEAK_WARNING, LocalQuickFix.EMPTY_ARRAY);
                }
                return true;

            }

            // Builds the backward-walk processor for one read. Each handler returns false to stop
            // going back past that instruction once it settles the question for the path, and true
            // to keep walking. It sets the shared flags and, for instructions numbered before the
            // read, feeds writes and condition states into dfaStateOfVariables.
            @NotNull
            private PhpInstructionProcessor createProcessor(CharSequence variableName,
                                                            PhpDFAMap<PhpReachingDefinitionsDFAnalyzer.Result> dfaMap,
                                                            Ref<Boolean> canBeDefined,
                                                            Ref<Boolean> canBeUndefined,
                                                            Map<CharSequence, Collection<Object>> dfaStateOfVariables,
                                                            Set<PsiElement> processedViaDFAConditions,
                                                            int initialNumber) {
                return new PhpSwitchCaseAwareInstructionProcessor<Map<String, BooleanConstantState>>() {

                    @Override
                    public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
                        // A catch condition's result is returned as is, so a false result stops
                        // the walk there.
                        return instruction.getResult();
                    }

                    @Override
                    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                        PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                        // Any variable written before the read is marked AMBIGUOUS, so conditions
                        // on a variable that is reassigned along the way are not used to prune
                        // branches.
                        if (initialNumber > curInstruction.num() && curAccess.isWrite()) {
                            addState(curInstruction.getVariableName(), dfaStateOfVariables,
                                     BooleanConstantState.AMBIGUOUS);
                        }
                        if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
                            // unset() of the name makes the variable possibly undefined and ends
                            // the path.
                            if (curAccess.isUnset()) {
                                canBeUndefined.set(true);
                            } else if (curAccess.isLightRead()) {
                                return true;
                            } else if (initialNumber > curInstruction.num() || !curAccess.isRead()) {
                                canBeDefined.set(true);
                            }
                            return false;
                        }

                        return true;
                    }

                    @Override
                    public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
                        // A doc-comment variable declaration of the same name counts as a
                        // definition and ends the path.
                        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
                            canBeDefined.set(true);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
                        if (!isPredefinedVariable(variableName, predefinedVariables)) {
                            canBeUndefined.set(true);
                        } else {
                            canBeDefined.set(true);
                        }
                        return true;
                    }

                    @Override
                    public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
                        // With IGNORE_INCLUDE on, an include is assumed to define the variable and
                        // ends the path; otherwise the base processor decides.
                        if (!IGNORE_INCLUDE) {
                            return super.processIncludeInstruction(instruction);
                        }
                        else {
                            canBeDefined.set(true);
                            return false;
                        }
                    }

                    @Override
                    public boolean processInstruction(PhpInstruction instruction) {
                        // A dynamic-variable write such as $$name = 1 could define any name, so
                        // any non-read, non-unset access counts as a definition.
                        if (instruction instanceof PhpAccessDynamicVariableInstructionImpl) {
                            PhpAccessInstruction.Access curAccess = ((PhpAccessDynamicVariableInstructionImpl)instruction).getAccess();
                            if (!curAccess.isUnset() && !curAccess.isRead()) {
                                canBeDefined.set(true);
                                return false;
                            }
                        }
                        return super.processInstruction(instruction);
                    }

                    @Override
                    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                        // A call to the global extract() function may create variables of any
                        // name, so it counts as a definition.
                        if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(instruction.getFunctionReference(), "extract")) {
                            // In case of extract() calls variable can be defined.
                            canBeDefined.set(true);
                            return false;
                        }
                        return super.processPhpCallInstruction(instruction);
                    }

                    // For the false branch of a boolean comparison every variable state is turned
                    // into AMBIGUOUS, so only true branches give definite TRUE or FALSE facts; for
                    // example, $a === true being false does not mean $a is false.
                    @Override
                    protected PhpConditionDFAnalyzer<Map<String, BooleanConstantState>> getAnalyzer() {
                        return new PhpBooleanConstantValueDfaAnalyzer() {
                            @Override
                            @Nullable
                            protected Map<String, BooleanConstantState> performDFAFromBooleanComparison(PsiElement left,
                                                                                                       PsiElement right,
                                                                                                       IElementType operationType,
                                                                                                       boolean result) {
                                Map<String, BooleanConstantState> map =
                                  super.performDFAFromBooleanComparison(left, right, operationType, result);
                                return !result && map != null ?
                                       StreamEx.of(map.entrySet()).mapToEntry(Map.Entry::getKey, v -> BooleanConstantState.AMBIGUOUS)
                                         .toMap() : map;
                            }
                        };
                    }

                    // Conditions with no element and conditions numbered at or after the read pass
                    // through untouched. Earlier ones first record their variable states for the
                    // pruning strategy, then apply the reaching-definition result for this name,
                    // which may set the flags and decides whether the walk goes on.
                    @Override
                    protected boolean processBaseConditionInstruction(PhpConditionInstruction instruction) {
                        PsiElement condition = instruction.getCondition();
                        if (condition == null) return true;
                        if (initialNumber > instruction.num()) {
                            addComputedConditions(instruction, dfaStateOfVariables, processedViaDFAConditions);
                            return dfaMap.get(instruction).apply(variableName, canBeDefined, canBeUndefined);
                        }
                        return true;
                    }

                    // Records the states a condition implies, once per condition tree: if its
                    // parent or any higher element is already recorded, it is skipped. Boolean
                    // constant states are preferred; only when there are none is the single
                    // variable state from the type-based analyzer recorded, and only if it names a
                    // variable.
                    private void addComputedConditions(PhpConditionInstruction instruction,
                                                       Map<CharSequence, Collection<Object>> dfaStateOfVariables,
                                                       Collection<PsiElement> processedViaDFAConditionsRanges) {
                        PsiElement condition = instruction.getCondition();
                        if (condition == null) return;
                        if (processedElementsContainsOneOfParent(processedViaDFAConditionsRanges, condition.getParent())) return;
                        processedViaDFAConditionsRanges.add(condition);

                        Set<Map.Entry<String, BooleanConstantState>> entries = performDFA(instruction).entrySet();
                        if (!entries.isEmpty()) {
                            for (Map.Entry<String, BooleanConstantState> entry : entries) {
                                addState(entry.getKey(), dfaStateOfVariables, entry.getValue());
                            }
                        } else {
                            PhpVariableDfaState state = new PhpDfaBaseStateConditionDFAnalyzer(true, true).performDFA(instruction);
                            if (!StringUtil.isEmpty(state.getVariableName())) {
                                addState(state.getVariableName(), dfaStateOfVariables, state.getState());
                            }
                        }
                    }
                };
            }
        });
    }

    /**
     * True when the element itself or any of its ancestors is in the collection; a null start
     * gives false.
     */
    private static boolean processedElementsContainsOneOfParent(Collection<PsiElement> processedElements, PsiElement traverseFrom) {
        for (; traverseFrom != null; traverseFrom = traverseFrom.getParent()) {
            if (processedElements.contains(traverseFrom)) return true;
        }
        return false;
    }

    /**
     * Matches a variable inside a string literal whose first child is the opening brace of {$x} or
     * ${x}.
     */
    private static boolean isEncapsVarInString(PhpPsiElement anchor) {
        return anchor.getParent() instanceof StringLiteralExpression &&
               isOfType(anchor.getFirstChild(), chLBRACE, DOLLAR_LBRACE);
    }

    /**
     * Adds a state for a variable, collapsing conflicts: if the set already holds a different
     * state of the same class, AMBIGUOUS is added instead. For example TRUE then FALSE for $f
     * leaves {TRUE, AMBIGUOUS}, and FALSE itself is not stored. States are compared by identity,
     * so two distinct type-state objects also give AMBIGUOUS.
     */
    public static void addState(CharSequence variableName, Map<CharSequence, Collection<Object>> dfaStateOfVariables, Object state) {
        Collection<Object> computedStates = dfaStateOfVariables.computeIfAbsent(variableName, t -> new HashSet<>());
        if (computedStates.stream().anyMatch(s -> s != state && s.getClass() == state.getClass())) {
            computedStates.add(BooleanConstantState.AMBIGUOUS);
        } else {
            computedStates.add(state);
        }
    }

    /**
     * Strategy for the backward walk: each predecessor goes to the pool to be walked unless it is
     * the starting read, which is dropped, or it is a condition judged always false, or the
     * skip-loop edge that alwaysNonEmpty accepts, which go to unreachableViaDFAInstructions for
     * the possible second pass.
     */
    @NotNull
    private static AppendPredecessorsStrategy createStrategyWithoutAlwaysFalseConditions(Map<CharSequence, Collection<Object>> dfaStateOfVariableNames,
                                                                                        Set<PsiElement> processedViaDFAConditions,
                                                                                        Collection<? super PhpInstruction> unreachableViaDFAInstructions) {
        return new AppendPredecessorsStrategy() {
            @Override
            public void appendPredecessors(@NotNull PhpInstruction instruction,
                                           @NotNull Collection<PhpInstruction> pool,
                                           int initialNumber,
                                           List<PhpInstruction> predecessors) {
                PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();
                for (int i = 0, size = predecessors.size(); i < size; i++) {
                    PhpInstruction predecessor = predecessors.get(i);
                    if (initialNumber == predecessor.num()) continue;

                    if ((predecessor instanceof PhpConditionInstruction && predecessorIsAlwaysFalse((PhpConditionInstruction)predecessor)) ||
                        alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
                        unreachableViaDFAInstructions.add(predecessor);
                    } else {
                        pool.add(predecessor);
                    }
                }
            }

            // Judges a condition predecessor impossible given the recorded states. A condition
            // that is already recorded, or lies inside one, is never judged. If $f is recorded
            // TRUE and this condition needs $f to be FALSE, or the reverse, the branch is
            // impossible. Variables marked ambiguous are ignored.
            private boolean predecessorIsAlwaysFalse(PhpConditionInstruction predecessor) {
                PsiElement condition = predecessor.getCondition();
                if (condition == null || processedElementsContainsOneOfParent(processedViaDFAConditions, condition)) return false;


                PhpBooleanConstantValueDfaAnalyzer analyzer = new PhpBooleanConstantValueDfaAnalyzer();
                Map<String, BooleanConstantState> constStateOfPredecessor = analyzer.performDFA(predecessor);
                for (Map.Entry<String, BooleanConstantState> predecessorsState : constStateOfPredecessor.entrySet()) {
                    String predecessorVariableName = predecessorsState.getKey();
                    BooleanConstantState predecessorStateValue = predecessorsState.getValue();
                    BooleanConstantState aTrue = BooleanConstantState.TRUE;
                    if (isAmbiguous(predecessorVariableName)) {
                        continue;
                    }
                    if ((predecessorStateValue == BooleanConstantState.FALSE &&
                         hasState(predecessorVariableName, aTrue, dfaStateOfVariableNames)) ||
                        (predecessorStateValue == BooleanConstantState.TRUE &&
                         hasState(predecessorVariableName, BooleanConstantState.FALSE, dfaStateOfVariableNames))) {
                        return true;
                    }
                }
                // For a false-result condition, the type-based analyzer is run on a true-result
                // copy of the same condition with the and/or results negated. The branch is
                // impossible when the variable has recorded states and every one of them is a type
                // state covered by that computed state.
                if (!predecessor.getResult()) {
                    PhpDfaBaseStateConditionDFAnalyzer invertedAnalyzer = new PhpDfaBaseStateConditionDFAnalyzer(true, true) {
                        @Override
                        @NotNull
                        public PhpVariableDfaState and(@NotNull PhpVariableDfaState leftOperand,
                                                       @NotNull PhpVariableDfaState rightOperand,
                                                       boolean conditionResult) {
                            return super.and(leftOperand, rightOperand, !conditionResult);
                        }

                        @Override
                        @NotNull
                        public PhpVariableDfaState or(@NotNull PhpVariableDfaState leftOperand,
                                                      @NotNull PhpVariableDfaState rightOperand,
                                                      boolean conditionResult) {
                            return super.or(leftOperand, rightOperand, !conditionResult);
                        }
                    };
                    PhpVariableDfaState stateOfInvertedInstruction =
                      invertedAnalyzer.performDFA(new PhpConditionInstructionImpl(predecessor.getCondition(), true));
                    Collection<Object> states = dfaStateOfVariableNames.getOrDefault(stateOfInvertedInstruction.getVariableName(),
                                                                                     Collections.emptySet());
                    if (!states.isEmpty() && ContainerUtil.all(states, prevState -> prevState instanceof PhpDfaBasedTypeState &&
                                                                                    ((PhpDfaBasedTypeState)prevState)
                                                                                      .coveredBy(condition.getProject(),
                                                                                                 stateOfInvertedInstruction.getState(),
                                                                                                 true))) {
                        return true;
                    }
                }
                return false;
            }

            // Ambiguous means either AMBIGUOUS marker is present, or both TRUE and FALSE are
            // recorded; && binds tighter than ||, so the last two checks form one case.
            private boolean isAmbiguous(CharSequence variableName) {
                return hasState(variableName, BooleanConstantState.AMBIGUOUS, dfaStateOfVariableNames) ||
                       hasState(variableName, PhpDfaBasedTypeState.AMBIGUOUS, dfaStateOfVariableNames) ||
                       hasState(variableName, BooleanConstantState.TRUE, dfaStateOfVariableNames) &&
                       hasState(variableName, BooleanConstantState.FALSE, dfaStateOfVariableNames);
            }
        };
    }

    /**
     * A name with no recorded states gives false.
     */
    private static boolean hasState(CharSequence variableName,
                                    Object state,
                                    Map<CharSequence, Collection<Object>> dfaStateOfVariableNames) {
        return dfaStateOfVariableNames.getOrDefault(variableName, Collections.emptySet()).contains(state);
    }

    /**
     * True for the second of two variables under a field reference when no -> precedes it, as with
     * $cls::$field; in $obj->$name the $name is a real read and is still checked.
     */
    private static boolean isStaticFieldReference(@Nullable PsiElement element) {
        if (element instanceof Variable) {
            PsiElement parent = element.getParent();
            if (parent instanceof FieldReference) {
                List<PsiElement> children = PhpPsiUtil.getChildren(parent, Variable.INSTANCEOF);
                if (children.size() == 2 && children.get(1) == element) {
                    return !isOfType(children.get(1).getPrevSibling(), ARROW);
                }
            }
        }
        return false;
    }

    /**
     * Reachable when the scope's entry point is among the read's predecessors.
     */
    private static boolean isReachableCode(@NotNull PhpAccessVariableInstruction instruction, @NotNull PhpControlFlow controlFlow) {
        return PhpControlFlowUtil.isPredecessor(instruction, controlFlow.getEntryPoint());
    }

    /**
     * Builds the fix list for an undefined read: none in batch mode; otherwise the initializer
     * fix, plus the add-global fix when the project index knows variables of that name, plus
     * create-parameter for function scopes, plus add-to-use for closures that are not short arrow
     * functions. The name comes from the read's access instruction inside the scope holder; if
     * none is found, the add-global fix is not offered.
     */
    public static LocalQuickFix @NotNull [] getUndefinedFixes(@NotNull PsiElement variable,
                                                              @Nullable PhpScopeHolder scopeHolder,
                                                              boolean isOnTheFly) {
        if (!isOnTheFly) return LocalQuickFix.EMPTY_ARRAY;

        LocalQuickFix[] fixes = FIXES;

        String variableName = null;
        if (variable instanceof PhpPsiElement) {
            PhpAccessVariableInstruction access =
              PhpControlFlowUtil.getAccessInstructionInScopeHolder(scopeHolder, ((PhpPsiElement)variable), PhpAccessVariableInstruction.class);
            if (access != null) {
                variableName = (String)access.getVariableName();
            }
        }
        if (variableName != null) {
            final Collection<Variable> vars = PhpIndex.getInstance(variable.getProject()).getVariablesByName(variableName);
            if (!vars.isEmpty()) {
                // there is a similar variable in global namespace: propose global scope usage
                fixes = ArrayUtil.append(fixes, LocalQuickFix.from(new AddGlobalVariableQuickFix(variable, scopeHolder)));
            }
        }
        if (scopeHolder instanceof Function function) {
            fixes = ArrayUtil.append(fixes, CREATE_PARAMETER_FIX);
            if (function.isClosure() && !FunctionImpl.isShortArrowFunction(function)) {
                fixes = ArrayUtil.append(fixes, LocalQuickFix.from(new AddToUseQuickFix(variable, function)));
            }
            return fixes;
        }

        return fixes;
    }

    /**
     * Superglobals and magic predefined variables count as defined in every scope, on top of the
     * scope's own set.
     */
    private static boolean isPredefinedVariable(@NotNull CharSequence variableName, @NotNull Set<CharSequence> predefinedVariables) {
        return isPredefinedVariable(variableName) || predefinedVariables.contains(variableName);
    }

    private static boolean isPredefinedVariable(@NotNull CharSequence variableName) {
        return isSuperGlobal(variableName) || isMagicPredefinedVariable(variableName);
    }

    /**
     * True for a variable, array access or field reference that is the left operand of a ??
     * expression.
     */
    private static boolean isCoalesceVariable(@Nullable PsiElement element) {
        if (!(element instanceof ArrayAccessExpression || element instanceof FieldReference || element instanceof Variable)) {
            return false;
        }
        PsiElement parent = element.getParent();

        return isOfType(parent, PhpElementTypes.COALESCE_EXPRESSION) &&
               parent instanceof BinaryExpression &&
               ((BinaryExpression)parent).getLeftOperand() == element;
    }

    /**
     * Reaching-definition analyzer that also treats guard conditions as definitions: the true
     * branch of isset(...) and the false branch of empty(...) define their variables, a bare
     * variable condition defines it when true, and the true branch of a ?? left operand defines
     * its base variable. Everything else goes to the base analyzer.
     */
    private static class MyDFAnalyzer extends PhpReachingDefinitionsDFAnalyzer {
        @Override
        @NotNull
        public PhpReachingDefinitionsDFAnalyzer.Result performDFA(@Nullable PsiElement condition, boolean result) {
            if (condition instanceof PhpIsset) {
                PhpReachingDefinitionsDFAnalyzer.Result dfaResult = new PhpReachingDefinitionsDFAnalyzer.Result();
                // The false branch of isset gives an empty result, so nothing is defined there.
                if (result) fillDefinedVariables(dfaResult, ((PhpIsset)condition).getVariables());
                return dfaResult;
            } else if (condition instanceof PhpEmpty) {
                PhpReachingDefinitionsDFAnalyzer.Result dfaResult = new PhpReachingDefinitionsDFAnalyzer.Result();
                if (!result) fillDefinedVariables(dfaResult, ((PhpEmpty)condition).getVariables());
                return dfaResult;
            } else if (result && condition instanceof Variable) {
                PhpReachingDefinitionsDFAnalyzer.Result dfaResult = new PhpReachingDefinitionsDFAnalyzer.Result();
                CharSequence variableName = ((Variable)condition).getNameCS();
                if (!StringUtil.isEmpty(variableName)) {
                    dfaResult.addDefined(variableName);
                }
                return dfaResult;
            } else if (result && isCoalesceVariable(condition)) {
                PhpReachingDefinitionsDFAnalyzer.Result dfaResult = new PhpReachingDefinitionsDFAnalyzer.Result();
                // Descends from the ?? operand to its base variable through array values and class
                // references, so $o->p['k'] ?? 1 defines $o.
                condition.accept(new PhpElementVisitor() {
                    @Override
                    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
                        PhpPsiElement value = expression.getValue();
                        if (value != null) value.accept(this);
                    }

                    @Override
                    public void visitPhpFieldReference(FieldReference fieldReference) {
                        PhpExpression reference = fieldReference.getClassReference();
                        if (reference != null) reference.accept(this);
                    }

                    @Override
                    public void visitPhpVariable(Variable variable) {
                        String variableName = variable.getName();
                        if (StringUtil.isNotEmpty(variableName)) {
                            dfaResult.addDefined(variableName);
                        }
                    }
                });
                return dfaResult;
            } else {
                return super.performDFA(condition, result);
            }
        }

        /**
         * Adds every non-empty name found in each isset or empty argument.
         */
        private static void fillDefinedVariables(PhpReachingDefinitionsDFAnalyzer.Result dfaResult, PhpExpression[] variables) {
            for (PhpExpression expression : variables) {
                for (String variableName : extractVariableName(expression)) {
                    if (StringUtil.isNotEmpty(variableName)) {
                        dfaResult.addDefined(variableName);
                    }
                }
            }
        }

        /**
         * Maps an expression to the variable names it depends on: a variable gives its own name,
         * an array access its base, and a field reference the names from all of its children, so
         * $o->$p gives both $o and $p. Other expressions give none.
         */
        @NotNull
        private static Collection<String> extractVariableName(PsiElement expression) {
            if (expression instanceof Variable) {
                return Collections.singleton(((Variable)expression).getName());
            } else if (expression instanceof ArrayAccessExpression) {
                return extractVariableName(((ArrayAccessExpression)expression).getValue());
            } else if (expression instanceof FieldReference) {
                return Arrays.stream(expression.getChildren())
                  .flatMap(c -> extractVariableName(c).stream())
                  .collect(Collectors.toSet());
            }
            return Collections.emptyList();
        }
    }

    /**
     * Each option below is read through the inspection instance: file-scope analysis, the weak
     * "can be undefined" warning, and treating includes as definitions.
     */
    public boolean ENABLE_IN_FILE_SCOPE = true; // inspection option

    public boolean REPORT_CAN_BE_UNDEFINED = true;

    public boolean IGNORE_INCLUDE = false;

    public boolean FILE_SCOPE_HIGHLIGHT_TYPE = true;

    /**
     * The first argument of each checkbox is the name of the field it binds to.
     */
    @Override
    @NotNull
    public OptPane getOptionsPane() {
        return pane(
          checkbox("REPORT_CAN_BE_UNDEFINED", PhpBundle.message("inspection.undefined.variable.option.description.report.can.be.undefined")),
          checkbox("ENABLE_IN_FILE_SCOPE", PhpBundle.message("inspection.undefined.variable.option.description.enable.in.file.scope")),
          checkbox("IGNORE_INCLUDE", PhpBundle.message("inspection.undefined.variable.option.description.ignore.include"))
        );
    }

    /**
     * Builds a use list by parsing a throwaway closure; for $a and $b the text is "function()
     * use($a,$b) {}" and its PhpUseList is returned.
     */
    @NotNull
    private static PhpUseList createUseList(@NotNull final Project project, Variable... variables) {
        String variablesList = Arrays.stream(variables).map(v -> "$" + v.getName()).collect(Collectors.joining(","));
        String useListString = "function() use(" + variablesList + ") {}";
        final PhpUseList useList = PhpPsiElementFactory.createFromText(project, PhpUseList.class, useListString);
        assert useList != null;

        return useList;
    }

    /** Add use list to given function with given variables list */
    public static void addUseListWithVariables(@NotNull Project project,
                                               Function function,
                                               Variable... variables) {

        PsiElement anchor = getChildOfType(function, chRPAREN);
        if (anchor == null) {
            anchor = getChildOfType(function, chLPAREN);
        }
        if (anchor == null) {
            anchor = getChildOfType(function, kwFUNCTION);
        }
        assert anchor != null;

        PhpUseList phpUseList = createUseList(project, variables);
        function.addAfter(phpUseList, anchor);
    }

    /**
     * Inserts an assignment with an empty right side, such as "$x = ;", as a statement before the
     * undefined read, and puts the caret on the semicolon so the value can be typed between the =
     * and the ;.
     */
    private static class InitializeVarQuickFix extends PsiUpdateModCommandQuickFix {

        @Override
        @NotNull
        public String getFamilyName() {
            return PhpBundle.message("initialize.var.quick.fix.family.name");
        }

        @Override
        protected void applyFix(@NotNull final Project project, @NotNull PsiElement variable, @NotNull final ModPsiUpdater updater) {
            // The fix may be anchored on the VARIABLE token; the enclosing element is used so the
            // name and position come from the variable.
            if (PhpPsiUtil.isOfType(variable, VARIABLE)) {
                variable = variable.getParent();
            }

            StringBuilder builder = new StringBuilder();
            builder.append("$");
            builder.append(variable instanceof Variable ? ((Variable)variable).getName() : PhpCodeInsightUtil.toString(variable));
            // Spacing around = follows the project's PHP code style setting.
            boolean needSpace =
              CodeStyle.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE).SPACE_AROUND_ASSIGNMENT_OPERATORS;
            if (needSpace) {
                builder.append(" = ;");
            }
            else {
                builder.append("=;");
            }
            Statement statement =
              PhpCodeEditUtil.putStatementBefore(variable, PhpPsiElementFactory.createFromText(variable.getProject(), Statement.class,
                                                                                               builder.toString()));
            PsiElement semicolon = PhpPsiUtil.getChildOfType(statement, opSEMICOLON);
            if (semicolon != null) {
                updater.moveCaretTo(semicolon);
            }
        }
    }

    /**
     * Declares the variable global at the start of the scope, either by adding it to a global
     * statement that is already first or by inserting a new global statement there. The scope
     * holder is kept through a smart pointer so it can still be found after edits.
     */
    private static class AddGlobalVariableQuickFix extends PsiUpdateModCommandAction<PsiElement> {
        @NotNull
        private final SmartPsiElementPointer<PsiElement> myScopeHolderPointer;

        private AddGlobalVariableQuickFix(PsiElement anchor, PsiElement scopeHolder) {
            super(anchor);
            myScopeHolderPointer = SmartPointerManager.createPointer(scopeHolder);
        }

        @Override
        @NotNull
        public String getFamilyName() {
            return PhpBundle.message("add.global.variable.quick.fix.family.name");
        }

        @Override
        protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement variable) {
            // Returns null, so the action is not offered, when no variable or name can be found.
            if (PhpPsiUtil.isOfType(variable, VARIABLE)) {
                variable = variable.getParent();
            }
            if (variable == null) {
                return null;
            }
            String varName = getVariableName(variable);
            if (varName == null) return null;

            return Presentation.of(PhpBundle.message("add.global.variable.quick.fix.text", varName));
        }

        @Override
        protected void invoke(@NotNull ActionContext context, @NotNull PsiElement variable, @NotNull ModPsiUpdater updater) {
            if (PhpPsiUtil.isOfType(variable, VARIABLE)) {
                variable = variable.getParent();
            }
            if (variable == null) {
                return;
            }
            String varName = getVariableName(variable);
            if (varName == null) return;
            // Does nothing if the scope holder no longer exists.
            PsiElement scopeHolder = myScopeHolderPointer.getElement();
            if (scopeHolder == null) {
                return;
            }

            // The first statement of the scope body is the target, taken through the updater so
            // edits apply to the writable copy.
            PsiElement placeForGlobal = updater.getWritable(findPlaceForGlobal(scopeHolder));
            if (placeForGlobal == null) return;

            if (placeForGlobal instanceof Global) {
                Variable variablePsi = PhpPsiElementFactory.createVariable(variable.getProject(), varName, true);
                GlobalImpl.addVariable(((Global)placeForGlobal), variablePsi);
            } else {
                PhpCodeEditUtil.addGlobalStatementBefore(placeForGlobal, varName);
            }
        }

        private static @Nullable String getVariableName(@NotNull PsiElement variable) {
            return variable instanceof Variable ? ((Variable)variable).getName() : PhpCodeInsightUtil.toString(variable);
        }

        /**
         * Finds the first statement of a file, function body or namespace body; the file and
         * function cases expect a group statement as first or last child respectively, and other
         * scope types give null.
         */
        @Nullable
        private static PsiElement findPlaceForGlobal(@NotNull PsiElement endElement) {
            if (endElement instanceof PhpFile) {
                GroupStatement group = (GroupStatement)endElement.getFirstChild();
                return group.statements().first();
            }
            else if (endElement instanceof Function) {
                GroupStatement body = (GroupStatement)endElement.getLastChild();
                return body.statements().first();
            }
            else if (endElement instanceof PhpNamespace) {
                GroupStatement body = ((PhpNamespace)endElement).getStatements();
                if (body == null) return null;
                return body.statements().first();
            }
            return null;
        }
    }

    /**
     * Adds the variable at the caret as a new parameter of its function. For a variable written in
     * a closure's use list the target is the function around the closure, since that name comes
     * from the outer scope. A function with no references anywhere is edited directly; otherwise
     * the change-signature flow is used so call sites are updated.
     */
    public static class CreateParameterQuickFix extends IntentionAndQuickFixAction {

      @Override
      public void applyFix(@NotNull Project project, PsiFile psiFile, @Nullable Editor editor) {
        Variable variable = findVariable(psiFile, editor);
        if (variable == null) return;

        PhpUseList useList = PhpPsiUtil.getParentOfClass(variable, PhpUseList.class);
        Function function = getTargetFunction(variable, useList);

        // The new parameter takes the variable's name.
        PhpParameterInfo newParameter = new PhpParameterInfo(-1, variable.getName());

        // isAvailable(variable) returns true only when a function is found and has no references;
        // every other case goes through change signature.
        if (!isAvailable(variable)) {
          PhpMethodDescriptor functionDescriptor = new PhpMethodDescriptor(function);
          List<PhpParameterInfo> functionDescriptorParameters = functionDescriptor.getParameters();
          functionDescriptorParameters.add(newParameter);
          // In a headless run the empty hook below is called; a subclass can override it to stand
          // in for the dialog.
          if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
            emulateDialogInteractionInTests(functionDescriptor, functionDescriptorParameters);
          }

          PhpAddConstructorParametersIntention
            .addParameterUsingChangeSignature(project, functionDescriptor, functionDescriptorParameters, DO_NOTHING, variable);
        }
        else {
          assert function != null;
          // The direct edit checks the function is writable and then takes a write action itself,
          // because startInWriteAction returns false.
          if (!CommonRefactoringUtil.checkReadOnlyStatus(function)) return;

          WriteAction.run(() -> {
            PhpChangeSignatureProcessor.addParameterToFunctionSignature(project, function, Collections.singletonList(newParameter));
          });
        }
      }

      /**
       * The preview adds the parameter straight to the function in the preview copy without change
       * signature, and shows the result as a diff.
       */
      @NotNull
      @Override
      public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
        Variable variable = PsiTreeUtil.findElementOfClassAtOffset(psiFile, editor.getCaretModel().getOffset(), Variable.class, false);
        PhpUseList useList = PhpPsiUtil.getParentOfClass(variable, PhpUseList.class);
        Function function = getTargetFunction(variable, useList);
        if (variable == null || function == null) return IntentionPreviewInfo.EMPTY;
        PhpParameterInfo newParameter = new PhpParameterInfo(-1, variable.getName());
        PhpChangeSignatureProcessor.addParameterToFunctionSignature(project, function, Collections.singletonList(newParameter));
        return IntentionPreviewInfo.DIFF;
      }

      protected void emulateDialogInteractionInTests(PhpMethodDescriptor functionDescriptor,
                                                     List<PhpParameterInfo> functionDescriptorParameters) {
      }

      /**
       * Enclosing function of the variable, or the next one outward when the variable is in a use
       * list.
       */
      @Nullable
      private static Function getTargetFunction(Variable variable, PhpUseList useList) {
        Function function = PhpPsiUtil.getParentOfClass(variable, Function.class);
        if (useList != null) {
          function = PhpPsiUtil.getParentOfClass(function, Function.class);
        }
        return function;
      }

      /**
       * True only when the target function exists and a search over all scopes finds no reference
       * to it.
       */
      private static boolean isAvailable(@NotNull Variable variable) {
        Function function = PhpPsiUtil.getParentOfClass(variable, true, Function.class);

        PhpUseList useList = PhpPsiUtil.getParentOfClass(variable, PhpUseList.class);
        if (useList != null) {
          function = PhpPsiUtil.getParentOfClass(function, Function.class);
        }
        if (function == null) {
          return false;
        }
        Query<PsiReference> query = ReferencesSearch.search(function, GlobalSearchScope.allScope(function.getProject()));
        PsiReference functionReference = query.findFirst();
        if (functionReference != null) {
          return false;
        }
        return true;
      }

      /**
       * Lets applyFix run the change-signature flow outside a write action; the direct-edit branch
       * wraps itself in WriteAction.
       */
      @Override
      public boolean startInWriteAction() {
        return false;
      }

      /**
       * Offered whenever a variable sits at the caret in a project file or preview copy.
       */
      @Override
      public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, PsiFile psiFile) {
        return findVariable(psiFile, editor) != null;
      }

      @NotNull
      public String getName() {
        return getNameText();
      }

      @NotNull
      @Override
      public String getFamilyName() {
        return getNameText();
      }

      @IntentionFamilyName
      @IntentionName
      private static String getNameText() {
        return PhpBundle.message("quickfix.create.parameter");
      }

      @Nullable
      private static Variable findVariable(@NotNull PsiFile file, @Nullable Editor editor) {
        // Works only with an editor, and only for preview copies or files inside the project.
        if (editor == null || !(IntentionPreviewUtils.isPreviewElement(file) || file.getManager().isInProject(file))) {
          return null;
        }

        CaretModel caretModel = editor.getCaretModel();
        int position = caretModel.getOffset();
        return PsiTreeUtil.findElementOfClassAtOffset(file, position, Variable.class, false);
      }

      /**
       * Callback handed to the change-signature helper.
       */
      public static final Runnable DO_NOTHING = () -> {
      };
    }

    /**
     * Adds the undefined variable to the closure's use list, creating the list if there is none.
     * The closure is held through a smart pointer and resolved to its writable copy when invoked.
     */
    private static final class AddToUseQuickFix extends PsiUpdateModCommandAction<PsiElement> {
        @NotNull private final SmartPsiElementPointer<Function> myHolderPointer;

        private AddToUseQuickFix(PsiElement anchor, Function holder) {
            super(anchor);
            myHolderPointer = SmartPointerManager.createPointer(holder);
        }

        @Override
        @Nls
        @NotNull
        public String getFamilyName() {
            return PhpBundle.message("quickfix.add.to.use");
        }

        @Override
        protected void invoke(@NotNull ActionContext context, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
            // The anchor is cast to Variable, so this action expects to be created on a variable
            // element.
            Variable variable = (Variable)startElement;
            Function function = updater.getWritable(myHolderPointer.getElement());
            if (function == null) return;
            Project project = context.project();
            // getUndefinedFixes creates this action only for closures that are not short arrow
            // functions.
            assert function.isClosure();
            PhpUseList useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
            if (useList != null) {
                // When the list starts with a variable, a comma is inserted right after the
                // opening parenthesis and the new variable before that comma, so use($a) becomes
                // use($x,$a). Otherwise the whole list is replaced by one holding only the new
                // variable.
                PsiElement firstChild = useList.getChildren()[0];
                PsiElement openParen = PhpPsiUtil.getChildOfType(useList, chLPAREN);
                if (openParen != null && firstChild instanceof Variable) {
                    PsiElement comma = PhpPsiElementFactory.createComma(project);
                    comma = openParen.getParent().addAfter(comma, openParen);
                    Variable newUseParameter = PhpPsiElementFactory.createVariable(project, variable.getName(), true);
                    comma.getParent().addBefore(newUseParameter, comma);
                } else {
                    useList.replace(createUseList(project, variable));
                }
            } else {
                // No use list yet: a new one holding just this variable is added after the
                // parameter list.
                addUseListWithVariables(project, function, variable);
            }
        }
    }
}
