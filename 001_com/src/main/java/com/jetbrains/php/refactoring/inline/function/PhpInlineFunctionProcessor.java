/*
 * Inlines a PHP function or method at its call sites as an IntelliJ refactoring. It finds the call
 * sites (either the one chosen call or every reference in project scope) and reports context
 * conflicts. Calls that sit directly under a control statement get braces first. For each call it
 * rebuilds the function body as text: parameters are replaced by arguments, guard variables or
 * defaults, names are shortened or imported for the call site, and returns become either the
 * inlined expression or assignments to a result variable. The new statements go before the calling
 * statement, clashing caller variables are renamed, and the touched ranges are reformatted.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.google.common.base.Predicates;
import com.intellij.history.LocalHistory;
import com.intellij.history.LocalHistoryAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceParameter.PhpIntroduceParameterHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticHandler;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticSettingsBatch;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs as a BaseRefactoringProcessor: findUsages supplies the usages, preprocessUsages gathers
 * conflicts, and performRefactoring makes the edits inside a local history action; invokeProcess
 * and doReplacement are public so other code can drive the same edits directly.
 */
public class PhpInlineFunctionProcessor extends BaseRefactoringProcessor {

  /**
   * Copyable marker that addBraces sets on calls so it can find them again inside the braced
   * statement; only presence of the data is tested, never its value.
   */
  private static final Key<String> PHP_INLINE_MARK_KEY = Key.create("");

  private final Function myFunction;
  /**
   * The call the user picked; findUsages asserts it is non-null when only this usage is inlined,
   * and it may be null otherwise.
   */
  @Nullable private final FunctionReference myReference;
  private final boolean myInlineThisFunctionUsageOnly;
  private final boolean myIsDeleteTheDeclaration;
  /**
   * Collects class references in the inserted code and imports them at the call site: guard
   * statements and the function are fed in during each replacement, then importReferences runs on
   * the calling statement's parent.
   */
  final PhpClassReferenceResolver referenceResolver;

  /**
   * With invokeThisOnly set, only the given reference is inlined, so it must be non-null in that
   * case; isDeleteTheDeclaration removes the function afterwards.
   */
  public PhpInlineFunctionProcessor(final Project project,
                                    final Function function,
                                    @Nullable final FunctionReference reference,
                                    final boolean invokeThisOnly,
                                    final boolean isDeleteTheDeclaration) {
    super(project);
    referenceResolver = new PhpClassReferenceResolver();
    myFunction = function;
    myReference = reference;
    myInlineThisFunctionUsageOnly = invokeThisOnly;
    myIsDeleteTheDeclaration = isDeleteTheDeclaration;
  }

  /**
   * The usage view lists the function itself as the only processed element, under a header that
   * speaks of all invocations in the project.
   */
  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(final UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{myFunction};
      }


      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("all.invocations.in.project");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // The default search covers the whole project scope; doReplacement uses the scoped overload to
    // search again only in the files that still hold chained calls.
    return findUsages(GlobalSearchScope.projectScope(myFunction.getProject()));
  }

  /**
   * In single-usage mode no search runs and the result is just the chosen reference; otherwise
   * every reference found in the scope becomes one UsageInfo.
   */
  private UsageInfo @NotNull [] findUsages(final GlobalSearchScope scope) {
    if (myInlineThisFunctionUsageOnly) {
      assert myReference != null;
      return new UsageInfo[]{new UsageInfo(myReference.getElement())};
    }
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(myFunction, scope, false);
    return ReferencesSearch.search(searchParameters).findAll().stream().map(UsageInfo::new).toArray(UsageInfo[]::new);
  }

  @Override
  protected void performRefactoring(final UsageInfo @NotNull [] usages) {
    // The local history action, named like the command, brackets all edits so they form one
    // history entry, and it is finished in the finally block even when inlining throws.
    LocalHistoryAction a = LocalHistory.getInstance().startAction(this.getCommandName());
    try {
      invokeProcess(usages, myInlineThisFunctionUsageOnly, myIsDeleteTheDeclaration);
    }
    finally {
      a.finish();
    }
  }

  @Override
  protected @NotNull @NlsSafe String getCommandName() {
    return PhpBundle.message("refactoring.inline.function.command", getElementDescription());
  }

  /**
   * Wraps in braces each statement that is the direct body of a control statement or else, e.g.
   * `if ($c) foo();`, so that several inlined statements can later be inserted before the call.
   * Braced calls are returned as the copies found in the new braces. Calls outside any Statement
   * are dropped from the result.
   */
  public static Collection<FunctionReference> addBraces(final Collection<? extends FunctionReference> references) {
    Collection<FunctionReference> newReferences = new ArrayList<>();
    // Every reference is marked before any wrapping happens, so that when one braced statement
    // holds several of these calls, each call inside the new braces still carries the mark.
    references.forEach(it -> it.putCopyableUserData(PHP_INLINE_MARK_KEY, ""));
    references.forEach(it -> {
      Statement statement = PhpPsiUtil.getParentOfClass(it, Statement.class);
      if (statement != null) {
        PsiElement parent = statement.getParent();
        if (parent instanceof ControlStatement || parent instanceof Else) {
          PhpRefactoringUtil.wrapWithBraces(it.getProject(), statement).accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFunctionCall(final FunctionReference reference) {
              // Only marked calls are collected, and their mark is cleared at once so it does not
              // travel into later copies of the code.
              if (reference.getCopyableUserData(PHP_INLINE_MARK_KEY) != null) {
                newReferences.add(reference);
                reference.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
              }
              super.visitPhpFunctionCall(reference);
            }
          });
          // The call found inside the braces replaces the original in the result, so the original
          // reference is not added.
          return;
        }
        // A call whose statement is not the body of a control statement or else is kept as it is.
        newReferences.add(it);
      }
    });
    // Clears the marks still set on the original references that were not wrapped.
    references.forEach(it -> it.putCopyableUserData(PHP_INLINE_MARK_KEY, null));
    return newReferences;
  }

  public void invokeProcess(final boolean inlineThisOnly, final boolean deleteDeclaration) {
    invokeProcess(findUsages(), inlineThisOnly, deleteDeclaration);
  }

  /**
   * Single-usage mode braces the chosen call, inlines it and formats the returned ranges. The
   * all-usages mode sorts, braces and inlines every call, and only this mode removes the
   * declaration when deleteDeclaration is set.
   */
  public void invokeProcess(final UsageInfo[] usages, final boolean inlineThisOnly, final boolean deleteDeclaration) {
    if (inlineThisOnly) {
      // The call is wrapped in a one-element list; next() relies on addBraces returning it, which
      // holds only when the call lies inside a Statement.
      FunctionReference functionReference = addBraces(new SmartList<>(myReference)).iterator().next();
      PsiFile file = functionReference.getContainingFile();
      Collection<TextRange> rangeToReformat = new ArrayList<>(doReplacement(functionReference, true));
      commitAndFormat(myProject, file, rangeToReformat);
    }
    else {
      // The usages are put in depth-first, right-to-left order before any edit, so that nested and
      // later calls are handled before earlier ones in the same file.
      CommonRefactoringUtil.sortDepthFirstRightLeftOrder(usages);

      Collection<FunctionReference> bracedFunctionReferences = new ArrayList<>();
      for (UsageInfo it : usages) {
        // Only function-call usages are collected here; other reference elements found by the
        // search are left alone.
        if (it.getElement() instanceof FunctionReference) {
          bracedFunctionReferences.add((FunctionReference)it.getElement());
        }
      }
      bracedFunctionReferences = addBraces(bracedFunctionReferences);
      doReplacement(bracedFunctionReferences);
      if (deleteDeclaration) {
        // The doc comment is removed first, and then the function declaration itself.
        if (myFunction.getDocComment() != null) {
          myFunction.getDocComment().delete();
        }
        myFunction.delete();
      }
    }
  }

  @Override
  protected boolean preprocessUsages(final @NotNull Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (UsageInfo it : refUsages.get()) {
      if (it.getElement() instanceof FunctionReference) {
        conflicts.putAllValues(
          PhpInlineFunctionHandler.validateFunctionContext(myFunction, (FunctionReference)it.getElement()));
      }
    }
    return showConflicts(conflicts, refUsages.get());
  }

  /**
   * Calls are grouped by the outermost element of their call, field or variable chain, and only
   * the call that ends first in each group is inlined in this pass. For `$o->f()->f()` both calls
   * share the outer call as key, so the inner `$o->f()` goes first. Files that held such
   * multi-call chains are searched again and processed in a further pass.
   */
  public void doReplacement(Collection<FunctionReference> functionReferences) {
    MultiMap<PsiElement, FunctionReference> chains =
      ContainerUtil.groupBy(functionReferences, PhpInlineFunctionProcessor::getLastChainMember);

    Set<PsiFile> filesWithChains =
      chains.entrySet().stream().filter(e -> e.getValue().size() > 1).map(e -> e.getKey().getContainingFile()).collect(Collectors.toSet());

    StreamEx.of(chains.entrySet())
      .map(it -> getFirstFunctionReference(it.getValue()))
      .filter(Objects::nonNull)
      .forEach(it -> {
        // A reference inside a use list, such as `use function ns\foo;`, is not a call: the whole
        // use statement is deleted instead of inlined.
        PsiElement useStatement = PhpPsiUtil.getParentOfClass(it, true, PhpUseList.class);
        if (useStatement != null) {
          useStatement.delete();
        }
        else {
          Collection<TextRange> ranges = doReplacement(it, false);

          commitAndFormat(myProject, it.getContainingFile(), ranges);
        }
      });
    // The repeat pass runs with deleteDeclaration false and searches only the union of the chained
    // files, since the earlier replacements made the old chained references invalid.
    if (!filesWithChains.isEmpty()) {
      Optional<GlobalSearchScope> scope = filesWithChains.stream().map(GlobalSearchScope::fileScope).reduce(GlobalSearchScope::union);
      scope.ifPresent((searchScope) -> invokeProcess(findUsages(searchScope), myInlineThisFunctionUsageOnly, false));
    }
  }

  /**
   * Picks the reference with the smallest end offset, the innermost one in a chain; this gives
   * null only for an empty collection.
   */
  private static @Nullable FunctionReference getFirstFunctionReference(final @NotNull Collection<FunctionReference> functionReferences) {
    return functionReferences.stream().min(Comparator.comparingInt(reference -> reference.getTextRange().getEndOffset())).orElse(null);
  }

  /**
   * Climbs while the parent is still a chain member and returns the topmost one; an element that
   * is not a chain member maps to itself, which keeps unrelated calls in groups of their own.
   */
  private static @NotNull PsiElement getLastChainMember(final @NotNull PsiElement member) {
    if (!isChainMember(member)) return member;
    if (isChainMember(member.getParent())) return getLastChainMember(member.getParent());
    return member;
  }

  /**
   * FunctionReference also covers MethodReference here, which is why method-call chains group
   * together.
   */
  private static boolean isChainMember(final @Nullable PsiElement e) {
    return e instanceof FunctionReference || e instanceof FieldReference || e instanceof Variable;
  }

  /**
   * Maps a parameter index to a fresh variable name for each parameter whose argument text cannot
   * simply be pasted into the body. These are by-value parameters that the body writes to,
   * parameters used as the callee in `$p()`, and parameters used in string interpolation. Such a
   * parameter later gets an assignment `$name = argument;` before the call, and its uses point to
   * that name. For `function f($x) { $x++; }` index 0 gets a name that differs from the caller's
   * variables and the parameter names.
   */
  private static @NotNull Map<Integer, String> createAssignmentsHeader(final @NotNull Function function,
                                                                       final @NotNull FunctionReference functionReference) {
    Map<Integer, String> guardingAssignments = new HashMap<>();
    Parameter[] parameters = function.getParameters();
    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(final Variable variable) {
        // Each index is added at most once, so once every parameter has a name nothing more can
        // change and the rest of the walk does no work.
        if (guardingAssignments.size() == parameters.length) return;// optimization bail out
        Set<Parameter> parametersSet = Set.of(function.getParameters());
        for (int i = 0; i < parameters.length; i++) {
          if (guardingAssignments.containsKey(i)) continue;
          if (variable.resolve() == parameters[i]) {
            PsiElement parent = variable.getParent();
            // A variable whose parent is a plain function call, not a method call, is the callee
            // itself, as in `$callback()`.
            boolean isFunctionReference = parent instanceof FunctionReference && !(parent instanceof MethodReference);
            String parameterName = function.getParameters()[i].getName();
            // By-reference parameters that are written to are not guarded, because the write has
            // to reach the caller's own variable, which replaces them directly.
            if ((!parameters[i].isPassByRef() && variable.isWriteAccess()) || isFunctionReference ||
                isStringInterpolation(variable, parameterName, i)) {
              String uniqueName = getUniqueName(functionReference, parameterName, parametersSet);
              guardingAssignments.put(i, uniqueName);
            }
          }
        }
        super.visitPhpVariable(variable);
      }

      // True when the variable, or a member reference built on it such as `{$p->name}`, sits in
      // interpolation. It is also true when the call itself is interpolated and the matching
      // argument is not a plain Variable.
      private boolean isStringInterpolation(final Variable variable, final String parameterName, final int i) {
        PsiElement parent = variable.getParent();
        if (parent instanceof MemberReference && isInterpolationReference((MemberReference)parent)) {
          return true;
        }
        if (isInterpolationReference(variable)) return true;

        return isInterpolationReference(functionReference) && !(functionReference.getParameter(parameterName, i) instanceof Variable);
      }
    });
    return guardingAssignments;
  }

  /**
   * Turns a copy of the method into a static one with the make-static processor, so the original
   * method is left as is. When an instance variable name is given, the object is passed as a
   * parameter with that name; fields are never passed one by one.
   */
  private static Method makeStatic(final @NotNull Method method, final @Nullable String instanceVariableName) {
    PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder settingsBuilder = new PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder()
      .setPassedByFields(false)
      .setPassedByObject(instanceVariableName != null)
      .setObjectName(instanceVariableName);

    PhpMakeStaticSettingsBatch settings = settingsBuilder.build();
    settings.setMethod(method);

    return PhpMakeStaticProcessor.doMakeStatic(method.getProject(), (Method)method.copy(), settings);
  }

  /**
   * Builds a statement of the form `$name = expression;` through the introduce-variable handler,
   * run with the fixed settings below; when the handler refuses the expression with its
   * refactoring error, null is returned.
   */
  private static @Nullable Statement createVariable(final @NotNull PsiElement expression) {
    try {
      PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      PhpIntroduceContext context = handler.getIntroduceContext(null, expression);
      return PhpIntroduceVariableHandler.getVariableDeclaration(context, getIntroduceVariableSettings(context),
                                                                context.getElementDeclarationText());
    }
    catch (PhpIntroduceBaseHandler.RefactoringErrorException e) {
      return null;
    }
  }

  /**
   * These settings never replace other occurrences, never embed the variable, and take the first
   * suggested name, which ArrayUtil gives as null when no name is suggested.
   */
  public static @NotNull PhpIntroduceVariableSettings getIntroduceVariableSettings(final PhpIntroduceContext context) {
    PhpIntroduceVariableNameSuggestionProvider nameSuggestionProvider =
      new PhpIntroduceVariableNameSuggestionProvider(context, PhpIntroduceVariableHandler.getOccupiedElements(context));

    return new PhpIntroduceVariableSettings() {
      @Override
      public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
        return OccurrencesChooser.ReplaceChoice.NO;
      }

      @Override
      public boolean isEmbedVariable() {
        return false;
      }

      @Override
      public String getName() {
        return ArrayUtil.getFirstElement(nameSuggestionProvider.getSuggestedNames());
      }
    };
  }

  /**
   * Decides how the receiver reaches the static copy of the method. An empty pair means the body
   * needs no object, or, in single-usage mode, the qualifier is itself a call to this same method.
   * A named qualifier such as `$obj` is passed by name with no new statement. Any other qualifier
   * is stored first in a new variable whose name is returned. The asserts rely on createVariable
   * producing an assignment.
   */
  private static Pair<Statement, String> introduceVariableIfNeeded(final @NotNull Method method,
                                                                   final @NotNull PhpExpression expression,
                                                                   final boolean inlineThisOnly) {
    if (!PhpMakeStaticHandler.processInternalUsages(method).isObjectIsNeeded()) return Pair.empty();
    if (inlineThisOnly && expression instanceof MethodReference && ((MethodReference)expression).isReferenceTo(method)) {
      return Pair.empty();
    }
    if (expression instanceof PhpNamedElement) return Pair.pair(null, ((PhpNamedElement)expression).getName());

    Statement statement = createVariable(expression);
    AssignmentExpression assignmentExpression =
      PsiTreeUtil.getChildOfType(statement, AssignmentExpression.class);

    assert assignmentExpression != null;
    assert assignmentExpression.getVariable() != null;
    return Pair.pair(statement, assignmentExpression.getVariable().getName());
  }

  /**
   * Builds everything one call needs: extra statements for the receiver, the body statements with
   * substituted text, the expression that replaces the call, the guard assignments and the names
   * to import. The body is edited as text in a separate document and then parsed again. That is
   * why all replacement ranges are taken relative to the function start.
   */
  @SuppressWarnings("StatementWithEmptyBody")
  private ReplacementData createReplacement(final InlineInputData inputData,
                                            final Map<Integer, String> guardingAssignments,
                                            final boolean inlineThisOnly) {
    ArrayList<PsiElement> functionsStatements = new ArrayList<>();

    boolean isMethod = inputData.myFunction instanceof Method;
    PhpExpression reference = inputData.getClassReference();

    InlineInputData inputDataVariable = inputData;
    // Only an instance-style qualifier gets receiver handling; special class names and calls
    // without a qualifier skip it.
    if (isMethod && reference != null && !isSpecialClassReference(reference)) {
      Method method = (Method)inputDataVariable.myFunction;
      Pair<Statement, String> variable = introduceVariableIfNeeded(method, reference, inlineThisOnly);
      // The variable statement that evaluates the qualifier goes first, so the qualifier is
      // evaluated once, before the body.
      if (variable.first != null) {
        functionsStatements.add(variable.first);
      }
      else if (PhpSideEffectDetector.canContainSideEffect(reference)) {
        PsiElement sideEffectExpression = PhpPsiUtil.unparenthesize(reference);
        Statement sideEffectStatement = PhpPsiElementFactory.createStatement(sideEffectExpression.getProject(),
                                                                             sideEffectExpression.getText() + ";");
        functionsStatements.add(sideEffectStatement);
      }
      // A non-static method is swapped for its static copy; variable.second is null when the
      // object is not needed, and then no object parameter is added.
      if (!method.isStatic()) {
        inputDataVariable = new InlineInputData(inputDataVariable.myFunctionReference, makeStatic(method, variable.second));
      }
    }

    // functionsStatements список инструкций для генерации нового тела
    // replaceMap replace на старых данных
    // в функции где есть вызов другой функции надо прописать import

    final Parameter[] parameters = inputDataVariable.myFunction.getParameters();
    // Ranges are kept as markers in the copy document, so each one moves as earlier replacements
    // change the text length, and the order in which the map is applied does not matter.
    final Map<RangeMarker, String> replaceMap = new HashMap<>();
    Collection<PhpNamedElement> namedElementsToImport = new LinkedHashSet<>();
    Map<PhpNamedElement, String> aliases = new HashMap<>();
    // Names already taken by imports at the call site, so that new imports choose aliases that do
    // not clash with them.
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(inputDataVariable.myFunctionReference);
    Set<String> usedNames = collectUsedNames(scopeHolder);
    final Document document = new DocumentImpl(inputDataVariable.myFunction.getText());
    final InlineInputData inputDataFinal = inputDataVariable;

    processInternalReferences(inputDataFinal, guardingAssignments, document, parameters, replaceMap, namedElementsToImport, aliases,
                              scopeHolder, usedNames);


    // Guard assignments take the argument text from the call; their class references are handed to
    // the resolver so they can be imported at the call site as well.
    Collection<Statement> statementsList = collectAssignmentStatements(inputDataFinal, guardingAssignments);
    referenceResolver.processElements(statementsList);
    replaceMap.forEach((e, v) -> document.replaceString(e.getStartOffset(), e.getEndOffset(), v));

    // The edited text is parsed again as a method or a plain function, matching the original kind,
    // so that its body can be split into statements.
    Function functionReplacement = isMethod
                                   ? PhpPsiElementFactory.createMethod(myProject, document.getText())
                                   : PhpPsiElementFactory.createFunction(myProject, document.getText());

    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatement != null;
    PsiElement[] groupStatementStatements = groupStatement.getStatements();

    Collection<PhpReturn> returnStatements = new ArrayList<>();

    // Returns are collected from the whole body except closures, whose own returns must stay
    // untouched; returns inside nested closures are not counted.
    functionReplacement.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        returnStatements.add(returnStatement);
        super.visitPhpReturn(returnStatement);
      }

      @Override
      public void visitPhpFunction(final Function function) {
        if (function.isClosure()) return; // skip closures
        super.visitPhpFunction(function);
      }
    });

    PsiElement toInline = null;
    // Several returns, or a single one that is not the last statement, cannot become one
    // expression. Each `return e;` is therefore turned into `$r = e;`, where r is a unique name
    // based on the function name, and the call becomes `$r`. A bare `return;` has no argument and
    // is left unchanged.
    if (returnStatements.size() > 1 ||
        (
          returnStatements.size() == 1 &&
          !(groupStatementStatements[groupStatementStatements.length - 1] instanceof PhpReturn))
    ) {
      String returnVar = getUniqueName(inputDataFinal.myFunctionReference, inputDataFinal.myFunction.getName(), new HashSet<>());
      returnStatements.forEach(e -> {
        PsiElement returnArgument = e.getArgument();
        if (returnArgument != null) {
          e.replace(PhpPsiElementFactory.createStatement(myProject, "$" + returnVar + "=" + returnArgument.getText() + ";"));
        }
      });
      toInline = PhpPsiElementFactory.createFromText(myProject, PhpExpression.class, "$" + returnVar);
    }

    // Reformatting returns a new element, so the body and its statements are read again from that
    // result rather than from the earlier group statement.
    functionReplacement = (Function)CodeStyleManager.getInstance(myProject).reformat(functionReplacement);
    GroupStatement groupStatementToInline = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatementToInline != null;
    PsiElement[] statements = groupStatementToInline.getStatements();
    int last = statements.length - 1;
    // With exactly one return that is the last statement, its argument itself replaces the call;
    // that argument is null for a bare `return;`.
    boolean lastReturn = returnStatements.size() == 1 && statements[last] instanceof PhpReturn;
    if (lastReturn) {
      toInline = ((PhpReturn)statements[last]).getArgument();
    }
    // When the call is a whole statement such as `foo();` and the result is just a variable, the
    // value would be thrown away. The return, or the lone `$r` expression, is removed, and the
    // null result later makes replaceStatements delete the calling statement.
    if (PhpPsiUtil.unparenthesize(toInline) instanceof Variable && isInsideSimpleStatement(inputDataFinal.myFunctionReference)) {
      if (toInline.getParent() != null) {
        toInline.getParent().delete();
      }
      else {
        toInline.delete();
      }
      toInline = null;
    }
    // Body children are copied in order, comments and whitespace included, skipping the opening
    // brace with one following whitespace, the closing brace, the whitespace just before it, and
    // the trailing return that is already used as the expression.
    PsiElement child = groupStatementToInline.getFirstChild();
    child = child.getNextSibling();
    if (child instanceof PsiWhiteSpace) {
      child = child.getNextSibling();
    }
    for (; child != null; child = child.getNextSibling()) {
      if (lastReturn && child == statements[last]) {
        continue;
      }
      final @Nullable PsiElement sibling = child.getNextSibling();
      if (sibling == null
          || child instanceof PsiWhiteSpace
          && sibling == groupStatementToInline.getLastChild()) {
        continue;
      }

      functionsStatements.add(child);
    }
    PsiDocumentManager.getInstance(myProject).commitDocument(document);

    // The return flag is set whenever the body had any return at all; replaceStatements uses it
    // together with the expression to choose between replacing the call and deleting the
    // statement.
    return new ReplacementData(toInline, functionsStatements, !returnStatements.isEmpty(), statementsList, namedElementsToImport, aliases);
  }

  /**
   * Looks for an enclosing Variable, stopping at member references, functions and array indexes; a
   * reference counts as interpolated when that Variable's parent is a string literal.
   */
  private static boolean isInterpolationReference(final @NotNull PhpReference reference) {
    Variable curlyBracedExpression = PsiTreeUtil.getParentOfType(reference, Variable.class, true, MemberReference.class, Function.class,
                                                                 ArrayIndex.class);
    return curlyBracedExpression != null && curlyBracedExpression.getParent() instanceof StringLiteralExpression;
  }

  /**
   * True only when the nearest statement consists of the call itself, maybe in parentheses, like
   * `foo();` or `(foo());`.
   */
  private static boolean isInsideSimpleStatement(final @NotNull FunctionReference functionReference) {
    StatementImpl statement = PhpPsiUtil.getParentOfClass(functionReference, StatementImpl.class);
    if (statement == null) return false;
    return PhpPsiUtil.unparenthesize(statement.getFirstChild()) == functionReference;
  }

  /**
   * A class reference with a name PhpLangUtil treats as special is not handled as an object
   * receiver in createReplacement.
   */
  private static boolean isSpecialClassReference(final PhpExpression reference) {
    return reference instanceof ClassReference && PhpLangUtil.isClassNameSpecial(reference.getName());
  }

  /**
   * Makes one assignment for each guarded parameter; a parameter without an argument at the call
   * yields null and is dropped by mapNotNull.
   */
  private @NotNull Collection<Statement> collectAssignmentStatements(final @NotNull InlineInputData inputData,
                                                                     final @NotNull Map<Integer, String> guardingAssignments) {
    return ContainerUtil.mapNotNull(guardingAssignments.keySet(),
                                    (key) -> getAssignmentStatement(inputData, guardingAssignments, key));
  }

  /**
   * Finds the argument for the parameter index with the introduce-parameter helper and writes
   * `$guard = argumentText;` with the name from the guard map.
   */
  private @Nullable Statement getAssignmentStatement(final @NotNull InlineInputData inputData,
                                                     final @NotNull Map<Integer, String> guardingAssignments,
                                                     final int parameterIndex) {
    PsiElement argument =
      PhpIntroduceParameterHandler.getArgumentByParameterIndex(inputData.myFunction.getParameters(), inputData.parameterExpressions,
                                                               parameterIndex);
    return argument != null
           ? PhpPsiElementFactory
             .createStatement(myProject, String.format("$%s = %s;", guardingAssignments.get(parameterIndex), argument.getText()))
           : null;
  }


  /**
   * Walks the original function's PSI but records edits against the copy document by shifting each
   * range left by the function's start offset. Parameter uses become guard names, argument text or
   * default values. Calls to plain functions and constants become short imported names, aliases or
   * qualified names, and class references become names that resolve at the call site.
   */
  private void processInternalReferences(final InlineInputData inputData,
                                         final Map<Integer, String> guardingAssignments,
                                         final Document document,
                                         final Parameter[] parameters,
                                         final Map<RangeMarker, String> replaceMap,
                                         final Collection<PhpNamedElement> namedElementsToImport,
                                         final Map<PhpNamedElement, String> aliases,
                                         final PhpPsiElement scopeHolder,
                                         final Set<String> usedNames) {
    inputData.myFunction.accept(new PhpRecursiveElementVisitor() {

      @Override
      public void visitPhpVariable(Variable variable) {
        // The counter is the parameter index. A parameter with an argument at this position uses
        // that argument; otherwise it uses its default value. For `function f($a, $b = 2)` called
        // as `f(1)`, `$a` becomes `1` and `$b` becomes `2`.
        int counter = 0;
        for (PsiElement it : parameters) {
          if (variable.resolve() == it) {
            if (counter < inputData.parameterExpressions.length && inputData.parameterExpressions[counter] != null) {
              replaceParameterWithArgumentValue(variable, counter);
            }
            else {
              replaceParameterUsageWithDefaultValue(variable, counter);
            }
          }
          counter++;
        }
        super.visitPhpVariable(variable);
      }

      // A default value like `Foo::BAR` is written relative to the function's namespace, so its
      // class part is rewritten with a name valid at the call site, while the text after the class
      // reference is kept.
      private PsiElement replaceDefaultValueWithContextIndependent(final PsiElement element) {
        if (element instanceof MemberReference) {
          PhpExpression expression = ((MemberReference)element).getClassReference();
          if (expression instanceof ClassReference) {
            PsiElement resolve = ((ClassReference)expression).resolve();
            if (resolve instanceof PhpClass) {
              String name = getNameForClassReference((PhpClass)resolve, scopeHolder);
              return PhpPsiElementFactory.createFromText(myProject, MemberReference.class,
                                                         name + element.getText().substring(expression.getTextLength()));
            }
          }
        }
        return element;
      }

      // A guarded parameter is always replaced by its guard variable, so the assignment placed
      // before the call is what the body reads and writes.
      private void replaceParameterWithArgumentValue(final Variable variable, final int counter) {
        replaceMap.put(document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                       guardingAssignments.get(counter) != null
                       ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
                       : getReplacementText(variable, inputData.parameterExpressions[counter]));
      }

      // A parameter with neither an argument nor a default value gets no replacement and keeps its
      // own name in the body.
      private void replaceParameterUsageWithDefaultValue(final Variable variable, final int counter) {
        final PsiElement value = parameters[counter].getDefaultValue();
        if (value != null) {
          replaceMap.put(document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                         guardingAssignments.get(counter) != null
                         ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
                         : getReplacementText(variable, replaceDefaultValueWithContextIndependent(value)));
        }
      }

      // A string literal placed inside a string has only its contents spliced in, so `"Hi $name"`
      // with `'Bob'` becomes `"Hi Bob"` without nested quotes. A new expression is wrapped in
      // parentheses so that member access on it stays valid, e.g. `$p->run()` becomes `(new
      // Job())->run()`.
      private static String getReplacementText(Variable variable, PsiElement value) {
        if (value instanceof StringLiteralExpression &&
            PhpPsiUtil.getParentByCondition(variable, false, StringLiteralExpression.INSTANCEOF, Statement.INSTANCEOF) != null) {
          return ((StringLiteralExpression)value).getContents();
        }
        if (value instanceof NewExpression) {
          value = PhpCodeEditUtil.parenthesize(value);
        }
        return value.getText();
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference functionReference) {
        PsiElement resolve = functionReference.resolve();
        // Only plain functions are imported or qualified here; method calls are qualified by their
        // object or class and are left as they are.
        if (resolve instanceof Function && !(resolve instanceof Method)) {
          this.prepareReplacementWithImport(functionReference, ((PhpNamedElement)resolve), usedNames);
        }
        super.visitPhpFunctionCall(functionReference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {
        // The `null` constant is skipped whole, children included, since it never needs an import
        // or a qualifier.
        if (!PhpLangUtil.isNull(constantReference)) {
          PsiElement resolve = constantReference.resolve();
          if (resolve instanceof PhpNamedElement) {
            this.prepareReplacementWithImport(constantReference, ((PhpNamedElement)resolve), usedNames);
          }
          super.visitPhpConstantReference(constantReference);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        String name = classReference.getName();
        final ASTNode nameNode = classReference.getNameNode();
        if (name != null && nameNode != null) {
          PsiElement resolve = classReference.resolve();
          if (resolve instanceof PhpClass) {
            // The range runs from the start of the reference to the end of its name node, so any
            // namespace prefix written before the name is replaced too.
            TextRange nameRange =
              new TextRange(classReference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
            String className = getNameForClassReference((PhpClass)resolve, scopeHolder);
            replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                           className);
          }
        }
        super.visitPhpClassReference(classReference);
      }

      // With auto-import on, the element is recorded for a use statement. On first sight its short
      // name is checked against the taken names and aliased when needed; later uses reuse that
      // alias. Without auto-import the short name is used in the call's own namespace, and
      // otherwise the fully qualified name.
      private void prepareReplacementWithImport(final PhpReference reference, final PhpNamedElement resolve, final Set<String> usedNames) {
        final ASTNode nameNode = reference.getNameNode();
        assert nameNode != null;
        TextRange nameRange =
          new TextRange(reference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());

        String importedName;
        String notImportedName =
          resolve.getNamespaceName().equals(inputData.myFunctionReference.getNamespaceName()) ? resolve.getName() : resolve.getFQN();
        if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
          if (namedElementsToImport.add(resolve)) {
            String elementName = resolve.getName();
            if (usedNames.contains(elementName)) {
              String aliasName = getAliasName(usedNames, elementName);
              importedName = aliasName;
              aliases.put(resolve, aliasName);
            }
            else {
              importedName = elementName;
            }
          }
          else {
            String aliasName = aliases.get(resolve);
            importedName = aliasName != null ? aliasName : resolve.getName();
          }
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                         importedName);
        }
        else {
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                         notImportedName);
        }
      }

      // Appends a growing counter until the name is free: with `foo` taken the result is `foo1`,
      // and with `foo1` taken too it is `foo2`. The result is added to the set so later aliases
      // avoid it; only a null set yields null.
      @Nullable
      String getAliasName(final @Nullable Collection<String> usedNames, final @NotNull String name) {
        if (usedNames != null) {
          String aliasName = name;
          int counter = 1;
          while (usedNames.contains(aliasName)) {
            aliasName = name + counter++;
          }
          usedNames.add(aliasName);
          return aliasName;
        }
        return null;
      }
    });
  }

  /**
   * A short name is used when auto-import is on, since the class will then be imported, or when
   * the class is in the call site's namespace; otherwise the fully qualified name is used.
   */
  private static @NotNull String getNameForClassReference(final PhpClass resolve, final PhpPsiElement scopeHolder) {
    String className;
    if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
      className = resolve.getName();
    }
    else if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, resolve.getFQN())) {
      className = resolve.getName();
    }
    else {
      className = resolve.getFQN();
    }
    return className;
  }

  /**
   * Each import at the call scope takes up its alias when it has one and its imported name
   * otherwise; with no scope the set is empty.
   */
  private static @NotNull Set<String> collectUsedNames(final PhpPsiElement scopeHolder) {
    Set<String> usedNames = new HashSet<>();
    List<PhpUseList> useLists = null;
    if (scopeHolder != null) {
      useLists = PhpCodeInsightUtil.collectImports(scopeHolder);
    }
    if (useLists != null) {
      for (PhpUseList list : useLists) {
        for (PhpUse declaration : list.getDeclarations()) {
          String name = declaration.getName();
          String aliasName = declaration.getAliasName();
          if (aliasName != null) {
            usedNames.add(aliasName);
          }
          else {
            usedNames.add(name);
          }
        }
      }
    }
    return usedNames;
  }

  /**
   * Returns the given name, adjusted by PhpNameUtil, so that it differs from every declaration
   * visible at the position and from the given parameter names.
   */
  public static String getUniqueName(final PsiElement position,
                                     final String variableName,
                                     final Set<? extends Parameter> parameters) {
    Set<? extends PhpNamedElement>
      declarations = VariableImpl.collectDeclarations(position, false, null);
    Set<String> usedNames = declarations.stream().map(PhpNamedElement::getName).collect(Collectors.toSet());

    Set<String> strings = ContainerUtil.map2Set(parameters, Parameter::getName);
    usedNames.addAll(strings);

    List<String> name = new SmartList<>(variableName);
    PhpNameUtil.unique(name, usedNames);

    return name.get(0);
  }

  /**
   * Elements already in the call site's namespace need no import. Functions and constants get the
   * `function` or `const` keyword; anything else gets a plain use statement, with the alias when
   * one is given.
   */
  public static void importIfNeeded(final @NotNull PhpPsiElement scopeForUseOperator,
                                    final PhpNamedElement namedElement,
                                    final String alias) {
    final String fqn = namedElement.getFQN();
    if (PhpCodeInsightUtil.isSameNamespace(scopeForUseOperator, fqn)) {
      return;
    }
    String importKeyword = null;
    if (namedElement instanceof Function) {
      importKeyword = "function";
    }
    else if (namedElement instanceof Constant) {
      importKeyword = "const";
    }
    PhpAliasImporter.insertUseStatementWithKeyword(importKeyword, fqn, alias, scopeForUseOperator);
  }

  /**
   * Inlines one call in order. Guards are computed, the replacement is built and imports are
   * added. Then guard assignments and body statements go before the calling statement, the call is
   * replaced or its statement deleted, clashing variables are renamed, and class references are
   * imported. The returned ranges cover the guard assignments and the replaced expression, not the
   * body statements.
   */
  public Collection<TextRange> doReplacement(final @NotNull FunctionReference functionReference, final boolean inlineThisOnly) {
    Document document = PsiDocumentManager.getInstance(myProject).getDocument(functionReference.getContainingFile());
    Map<Integer, String> guardingAssignments = createAssignmentsHeader(myFunction, functionReference);

    final InlineInputData inputData = new InlineInputData(functionReference, myFunction);
    ReplacementData functionReplacement = createReplacement(inputData, guardingAssignments, inlineThisOnly);
    final Statement statement = PhpPsiUtil.getParentOfClass(functionReference, Statement.class);
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(functionReference);
    // The call must lie inside a statement in a file that has a document and a scope for use
    // statements; the later inserts and imports depend on all three.
    assert statement != null && document != null && scopeHolder != null;
    referenceResolver.processElement(myFunction);
    for (PhpNamedElement namedElement : functionReplacement.myNamedElementsToImport) {
      importIfNeeded(scopeHolder, namedElement, functionReplacement.myAliases.get(namedElement));
    }
    // Caller variables passed to by-reference parameters are taken out of the clash set, because
    // the body uses those very variables on purpose and renaming them would cut the link.
    Set<String> parameterNamesPassedByRef = getParameterNamesPassedByRef(inputData);

    Set<String> variablesWithUsedNames = StreamEx.of(VariableImpl.collectDeclarations(functionReference, false, null))
      .map(PsiNamedElement::getName)
      .filter(Predicates.not(parameterNamesPassedByRef::contains))
      .collect(PhpStringUtil.toCaseInsensitiveSet());

    // Guard assignments go right before the calling statement, and the ranges come from the
    // inserted copies that addBefore returns.
    PsiElement parent = statement.getParent();
    Collection<TextRange> rangeToReformat = functionReplacement.myGuardingAssignemnts.stream()
      .map(it -> parent.addBefore(it, statement))
      .map(PsiElement::getTextRange)
      .collect(Collectors.toList());

    Collection<PsiElement> replacedStatements = replaceStatements(functionReference, functionReplacement, statement, parent, rangeToReformat);

    // Inserted variables whose names are already declared at the call site are grouped by name and
    // then renamed from their first write onward.
    MultiMap<String, Variable> replacedVariablesWithExistingNames = getReplacedVariablesGroupedByName(replacedStatements, variablesWithUsedNames);
    renameVariablesWithWriteAccessToUniqueNames(replacedVariablesWithExistingNames);
    referenceResolver.importReferences(scopeHolder, parent);
    return rangeToReformat;
  }

  /**
   * Lists the names of plain variable arguments that match by-reference parameters,
   * case-insensitively; arguments beyond the parameter list are ignored.
   */
  @NotNull
  private Set<String> getParameterNamesPassedByRef(final InlineInputData inputData) {
    Set<String> parameterNamesPassedByRef = PhpStringUtil.createCaseInsensitiveSet();
    Parameter[] parameters = myFunction.getParameters();
    for (int i = 0; i < inputData.parameterExpressions.length; ++i) {
      if (i < parameters.length) {
        Variable parameterExpression = ObjectUtils.tryCast(inputData.parameterExpressions[i], Variable.class);
        if (parameterExpression != null) {
          if (parameters[i].isPassByRef()) {
            parameterNamesPassedByRef.add(parameterExpression.getName());
          }
        }
      }
    }
    return parameterNamesPassedByRef;
  }

  /**
   * Body statements are inserted before the calling statement in their original order. If there
   * was a return and an expression, the call is replaced by it; with no expression the whole
   * calling statement is deleted. The inserted elements are returned so their variables can be
   * checked for clashes.
   */
  private static @NotNull Collection<PsiElement> replaceStatements(final @NotNull FunctionReference functionReference,
                                                                   final ReplacementData functionReplacement,
                                                                   final Statement statement,
                                                                   final PsiElement parent,
                                                                   final Collection<TextRange> rangeToReformat) {
    Collection<PsiElement> replacedStatements = new ArrayList<>(functionReplacement.myFunctionStatements.size() + 1);
    if (!functionReplacement.myFunctionStatements.isEmpty()) {
      for (PsiElement it : functionReplacement.myFunctionStatements) {
        replacedStatements.add(parent.addBefore(it, statement));
      }
    }
    if (functionReplacement.myIsReturn && functionReplacement.myExpressionToInline != null) {
      PsiElement replacedExpression = replaceFunctionReference(functionReference, functionReplacement.myExpressionToInline);
      rangeToReformat.add(replacedExpression.getTextRange());
      replacedStatements.add(replacedExpression);
    }
    else if (functionReplacement.myExpressionToInline == null) {
      statement.delete();
    }
    return replacedStatements;
  }

  /**
   * The inlined expression is first put in parentheses and then unwrapped when the
   * unnecessary-parentheses inspection says they can go. So `2 * f()` with `$a + $b` keeps `2 *
   * ($a + $b)`, while `$x = f()` with `$a` becomes `$x = $a`. Inside string interpolation the call
   * is replaced directly.
   */
  private static PsiElement replaceFunctionReference(final @NotNull FunctionReference functionReference,
                                                     final @NotNull PsiElement toInline) {
    if (isInterpolationReference(functionReference)) {
      return functionReference.replace(toInline);
    }
    PsiElement parenthesized = functionReference.replace(PhpCodeEditUtil.parenthesize(toInline));
    if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)parenthesized)) {
      return parenthesized.replace(toInline);
    }
    return parenthesized;
  }

  /**
   * We insert extra statement before statement with replaced function invocation. It is possible that some variables we introduced
   * have clashed with existing variables. We could collect existing variable names, but it's possible that a variable with desired
   * name was declared after function invocation. Thus, we should check all variables and if they've got a write access we rename them.
   *
   * @param variablesMap map of variables that we're going to rename, with groups by old names
   */
  private void renameVariablesWithWriteAccessToUniqueNames(final MultiMap<String, Variable> variablesMap) {
    for (Map.Entry<String, Collection<Variable>> entry : variablesMap.entrySet()) {
      final Collection<Variable> variables = entry.getValue();
      // Each variable is mapped to its control-flow access instruction, and variables without one
      // are left out of the renaming.
      Map<Variable, PhpAccessVariableInstruction> instructions = variables.stream()
        .map(v -> Pair.create(v, PhpControlFlowUtil.getAccessInstruction(v, PhpAccessVariableInstruction.class)))
        .filter(i -> i.getSecond() != null)
        .collect(Collectors.toMap(i -> i.getFirst(), i -> i.getSecond()));
      // Only occurrences from the first write on, by instruction number, are renamed. For inserted
      // `echo $i; $i = 0; echo $i;` the first read keeps the caller's `$i`, and the later two get
      // the new name. A group with no write is left alone.
      Optional<PhpAccessVariableInstruction> firstWriteAccess = instructions.values().stream().filter(i -> i.getAccess().isWrite())
        .min(Comparator.comparingInt(PhpInstruction::num));
      if (firstWriteAccess.isEmpty()) continue; // we're safe here
      // The new name is made unique against the declarations visible at the first variable of the
      // group, with no parameter names excluded.
      final String uniqueName = getUniqueName(ContainerUtil.getFirstItem(variables), entry.getKey(), Collections.emptySet());
      final Variable variableForReplacement = PhpPsiElementFactory.createVariable(myProject, uniqueName, true);
      int firstWriteInstructionNum = firstWriteAccess.get().num();
      instructions.entrySet().stream()
        .filter(e -> e.getValue().num() >= firstWriteInstructionNum)
        .forEach(e -> e.getKey().replace(variableForReplacement));
    }
  }

  /**
   * Statements made invalid by later edits are skipped. Because the search is not strict, an
   * inserted expression that is itself a Variable, such as `$a`, is checked too.
   */
  private static @NotNull MultiMap<String, Variable> getReplacedVariablesGroupedByName(final Collection<PsiElement> replacedStatements,
                                                                                       final Collection<String> variableNames) {
    MultiMap<String, Variable> replacedVariablesWithExistingNames = MultiMap.create();
    for (PsiElement replacedStatement : replacedStatements) {
      if (!replacedStatement.isValid()) {
        continue;
      }
      PsiTreeUtil.findChildrenOfAnyType(replacedStatement, false, Variable.class)
        .stream()
        .filter(v -> variableNames.contains(v.getName()))
        .forEach(v -> replacedVariablesWithExistingNames.putValue(v.getName(), v));
    }
    return replacedVariablesWithExistingNames;
  }

  /**
   * Commits the PSI edits to the document and releases any postponed operations so that the text
   * can be reformatted, then reformats each given range. Nothing happens without a document; a
   * null range collection means only the commit is done.
   */
  public static void commitAndFormat(final @NotNull Project project,
                                     final PsiFile file,
                                     final Collection<? extends TextRange> rangeToReformat) {
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document != null) {
      PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      if (rangeToReformat != null) {
        rangeToReformat.forEach(range -> CodeStyleManager.getInstance(project)
          .reformatText(file, range.getStartOffset(), range.getEndOffset()));
      }
    }
  }


  /**
   * Short description of the function, used in the command name shown to the user and in local
   * history.
   */
  @NotNull
  String getElementDescription() {
    return PhpInlineFunctionPresenter.getElementDescription(myFunction, false);
  }
}
