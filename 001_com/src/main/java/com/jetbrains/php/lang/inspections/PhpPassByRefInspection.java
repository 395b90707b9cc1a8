/*
 * Reports PHP expressions that cannot produce a reference but are used where one is required.
 * These are arguments bound to by-reference parameters, right-hand sides of `=&` assignments, and
 * values returned from functions declared to return by reference. The visitor built for each
 * ProblemsHolder sends calls, `new` expressions, reference assignments, returns and arrow
 * functions to checks that all rest on canBePassByReference. For calls it first collects the
 * indices of failing arguments, and resolves the callees only when that set is non-empty. Each
 * problem gets a fix that removes the `&`, plus an introduce-variable fix when inspecting on the
 * fly.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.inline.function.PhpInlineFunctionProcessor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;

import it.unimi.dsi.fastutil.ints.IntConsumer;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpPassByRefInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // The supplier is lazy, so strict resolution to Function candidates runs only if some
        // argument already fails canBePassByReference.
        checkCall(reference, () -> reference.multiResolveStrict(Function.class));
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkCall(reference, () -> reference.multiResolveStrict(Function.class));
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // For `new`, the candidates are constructors found through the class reference.
        checkCall(expression, () -> resolveNewExpression(expression));
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // Only `=&` assignments are checked; a plain `=` copies the value and needs no reference.
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          PhpPsiElement value = assignmentExpression.getValue();
          if (value != null && !canBePassByReference(value)) {
            holder.registerProblem(value, PhpBundle.message("inspection.message.only.variables.can.be.passed.by.reference"),
                                   amendExtractVariableFix(PhpRemoveRefFromAssignmentQuickFix.INSTANCE, isOnTheFly));
          }
        }
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // A return outside any function, such as at file level, has no enclosing Function and is
        // skipped.
        Function function = PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
        if (function == null) return;
        doCheck(function, returnStatement.getArgument());
      }

      @Override
      public void visitPhpFunction(Function function) {
        // An arrow function's body expression is its implicit return value, so it gets the same
        // check as an explicit return.
        if (function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
          doCheck(function, FunctionImpl.getShortArrowFunctionArgument(function));
        }
      }

      private void doCheck(@NotNull Function function, @Nullable PsiElement argument) {
        // A bare `return;` has a null argument and is never reported.
        if (function.isReturningByReference() && argument != null && !canBePassByReference(argument)) {
          holder.registerProblem(argument, PhpBundle.message("inspection.php.pass.by.ref.description"),
                                 amendExtractVariableFix(new PhpRemoveRefFromFunctionDeclarationQuickFix(function.getName()), isOnTheFly));
        }
      }

      private static @NotNull Collection<Method> resolveNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        if (classReference == null) return Collections.emptyList();

        // Each resolve result becomes a Method: either directly, or as the constructor of a valid
        // PhpClass; classes without a constructor yield null and are dropped.
        return Arrays.stream(classReference.multiResolve(false))
          .map(ResolveResult::getElement)
          .map(resolve -> resolve instanceof Method ? (Method)resolve
                                                    : resolve instanceof PhpClass && resolve.isValid()
                                                      ? ((PhpClass)resolve).getConstructor() : null)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      }

      private void checkCall(@NotNull ParameterListOwner reference,
                             @NotNull Supplier<@NotNull Collection<? extends Function>> functionSupplier) {
        List<PsiElement> arguments = Arrays.asList(reference.getParameters());
        IntSet cantBePassedByReferenceArguments = collectCantBePassedByReferencesArgumentsIndices(arguments);
        // Exits before resolving when every argument can be a reference, since resolution is the
        // costly step.
        if (cantBePassedByReferenceArguments.isEmpty()) return;

        Collection<? extends Function> functions = functionSupplier.get();
        // If any candidate is `array_multisort` or `extract`, the whole call is skipped, whatever
        // its arguments.
        if (!functions.isEmpty() &&
            ContainerUtil.exists(functions, f -> f.getFQN().equals("\\array_multisort") || f.getFQN().equals("\\extract"))) {
          return;
        }

        // One parameter list per candidate, kept in candidate order so resolveParameters can map
        // an argument index across all of them.
        List<List<Parameter>> parameters = ContainerUtil.map(functions, function -> Arrays.asList(function.getParameters()));
        // The IntConsumer cast picks fastutil's primitive overload so indices are not boxed; the
        // boolean result of the callee is discarded.
        cantBePassedByReferenceArguments.forEach((IntConsumer)i -> doCheckArgumentIndexByRef(arguments, parameters, i));
      }

      private boolean doCheckArgumentIndexByRef(List<PsiElement> arguments, List<List<Parameter>> parameters, int i) {
        List<Parameter> resolvedParameters = resolveParameters(arguments, parameters, i);
        Parameter param = ContainerUtil.getFirstItem(resolvedParameters);
        // Reports only when every candidate resolves a parameter for argument i and all of them
        // are by-reference. For example, with two overloads where one takes `&$x` and the other
        // `$x`, nothing is reported; with no candidates, param is null and nothing is reported
        // either.
        if (param != null && !resolvedParameters.contains(null) && ContainerUtil.all(resolvedParameters, p -> p.isPassByRef())) {
          // The fix names the first candidate's parameter, even when several candidates matched.
          holder.registerProblem(arguments.get(i), PhpBundle.message("inspection.message.only.variables.can.be.passed.by.reference"),
                                 amendExtractVariableFix(new PhpRemovePassByRefFromParameterQuickFix(param.getName()), isOnTheFly));
        }
        return true;
      }
    };
  }

  private static @NotNull List<Parameter> resolveParameters(List<PsiElement> arguments, List<List<Parameter>> parameters, int i) {
    // Yields one entry per candidate, which may be null where no parameter matches index i;
    // doCheckArgumentIndexByRef relies on those nulls.
    return ContainerUtil.map(parameters, parameterList -> PhpDeprecationInspection.resolveParameter(arguments, parameterList, i));
  }

  private static LocalQuickFix @NotNull [] amendExtractVariableFix(LocalQuickFix fix, boolean isOnTheFly) {
    // The extract-variable fix is offered only on the fly, because it works through an open
    // editor.
    return isOnTheFly ? new LocalQuickFix[]{fix, PhpExtractVariableQuickFix.INSTANCE} : new LocalQuickFix[]{fix};
  }

  private static @NotNull IntSet collectCantBePassedByReferencesArgumentsIndices(List<PsiElement> arguments) {
    IntSet cantBePassedByReferenceArguments = new IntOpenHashSet(arguments.size());
    for (int i = 0; i < arguments.size(); i++) {
      PsiElement argument = arguments.get(i);

      // An argument that is itself a `=&` assignment is never collected, whatever
      // canBePassByReference would say about it.
      if ((!(argument instanceof AssignmentExpression) || !PhpWorkaroundUtil.isAssignByReference(((AssignmentExpression)argument))) &&
          !canBePassByReference(argument)) {
        cantBePassedByReferenceArguments.add(i);
      }
    }

    return cantBePassedByReferenceArguments;
  }

  public static boolean canBePassByReference(@Nullable PsiElement parameter) {
    // Null or zero-length elements, as in incomplete code, are accepted so that nothing is
    // reported on them.
    if (parameter == null || parameter.getTextLength() <= 0) return true;

    // A spread argument such as `...$args` is accepted regardless of its expression.
    if (PhpPsiUtil.isOfType(parameter.getPrevSibling(), PhpTokenTypes.opVARIADIC)) return true;

    if (parameter instanceof UnaryExpression) {
      PsiElement operation = ((UnaryExpression)parameter).getOperation();
      IElementType elementType = PsiUtilCore.getElementType(operation);

      // `clone`, `@` and prefix `++`/`--` are accepted; postfix forms are rejected because their
      // operator is not the first child. For example, `++$i` passes but `$i++` fails.
      return elementType == PhpTokenTypes.kwCLONE ||
             elementType == PhpTokenTypes.opSILENCE ||
             (elementType == PhpTokenTypes.opDECREMENT || elementType == PhpTokenTypes.opINCREMENT) &&
             operation == parameter.getFirstChild();
    }
    if (parameter instanceof TernaryExpression ternaryExpression) {
      PsiElement trueVariant = ternaryExpression.getTrueVariant();
      PsiElement falseVariant = ternaryExpression.getFalseVariant();
      // Both branches must pass; for a short `?:` ternary a null true branch counts as passing
      // through the null check above.
      return canBePassByReference(trueVariant) && canBePassByReference(falseVariant);
    }
    // A null-safe member access such as `$a?->b` is always rejected, even for a plain field.
    if (parameter instanceof MemberReference && ((MemberReference)parameter).hasNullSafeDereference()) {
      return false;
    }
    if (parameter instanceof FieldReference fieldReference) {
      // Non-constant or dynamically referenced fields are accepted; class constants fall through
      // to the final type test.
      if (!fieldReference.isConstant() || fieldReference.getReferenceType().isDynamic()) {
        return true;
      }
    }
    if (parameter instanceof FunctionReference) {
      Collection<Function> elements = resolveFunctions(parameter);
      // An unresolved call is given the benefit of the doubt; among resolved candidates, one that
      // returns by reference is enough.
      return elements.isEmpty() || ContainerUtil.exists(elements, function -> function.isReturningByReference());
    }
    // An array access whose real value type is a string, i.e. a string offset like `$s[0]`, is
    // rejected before the general array-access rule.
    if (parameter instanceof ArrayAccessExpression && PhpApplyingEmptyIndexOperatorOnStringInspection.isRealValueTypeEqualsString((ArrayAccessExpression)parameter)) return false;
    // Everything not handled above passes only if it is a variable or an array access.
    return parameter instanceof Variable || parameter instanceof ArrayAccessExpression;
  }

  /**
   * Finds the functions a call expression invokes, unwrapping parentheses, closure expressions and
   * Closure `__invoke`/`bindTo`/`bind` calls down to the underlying function; unknown shapes give
   * an empty set.
   */
  private static @Unmodifiable Collection<Function> resolveFunctions(PsiElement functionCall) {
    if (functionCall instanceof ParenthesizedExpression) {
      return resolveFunctions(((ParenthesizedExpression)functionCall).getArgument());
    }
    if (functionCall instanceof Function) {
      return Collections.singleton((Function)functionCall);
    }
    if (PhpPsiUtil.isOfType(functionCall, PhpElementTypes.CLOSURE)) {
      // A CLOSURE-typed element wraps the Function as its first child.
      return resolveFunctions(functionCall.getFirstChild());
    }
    if (functionCall instanceof MethodReference) {
      if (isMethodCallWithFQN((MethodReference)functionCall, "\\Closure.__invoke") ||
          isMethodCallWithFQN((MethodReference)functionCall, "\\Closure.bindTo")) {
        // For `$closure->__invoke()` or `$closure->bindTo()`, the object expression is the closure
        // itself, so resolution recurses into it.
        return resolveFunctions(((MethodReference)functionCall).getClassReference());
      }
      else if (isMethodCallWithFQN((MethodReference)functionCall, "\\Closure.bind")) {
        // For `Closure::bind($fn, ...)`, the closure is the first argument.
        return resolveFunctions(((MethodReference)functionCall).getParameter(0));
      }
    }
    if (functionCall instanceof FunctionReference) {
      final Set<Function> localFunctions = StreamEx.of(((FunctionReference)functionCall).resolveLocal())
        .select(Function.class).collect(Collectors.toSet());
      // Globally resolved candidates are combined with locally resolved ones, for example a
      // variable holding a closure.
      return ContainerUtil.union(((FunctionReference)functionCall).multiResolveStrict(Function.class), localFunctions);
    }
    return Collections.emptySet();
  }

  private static boolean isMethodCallWithFQN(MethodReference call, String fqn) {
    // Takes the method part after the last dot; for `"\\Closure.bindTo"` this is `"bindTo"`, and
    // the name is checked before any resolution is done.
    String name = fqn.substring(fqn.lastIndexOf('.') + 1);
    if (!name.equals(call.getName())) {
      return false;
    }
    Collection<Function> functions = call.multiResolveStrict(Function.class);
    // Matches only if resolution succeeds and every candidate has exactly the given fully
    // qualified name.
    return !functions.isEmpty() && ContainerUtil.all(functions, function -> function.getFQN().equals(fqn));
  }

  /**
   * Removes the `&` from the declaration of the by-reference parameter that the flagged argument
   * is bound to.
   */
  private static final class PhpRemovePassByRefFromParameterQuickFix extends PsiUpdateModCommandQuickFix {

    private final String myParameterName;

    private PhpRemovePassByRefFromParameterQuickFix(String parameterName) {
      myParameterName = parameterName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return PhpBundle.message("php.remove.pass.by.ref.from.parameter.quick.fix.family.name");
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getName() {
      return PhpBundle.message("remove.from.the.parameter.0", myParameterName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ParameterList parameterList = PhpPsiUtil.getParentOfClass(element, ParameterList.class);
      if (parameterList == null) return;
      // A negative index means the element is not found as an argument of this list, so nothing is
      // changed.
      int index = PhpWorkaroundUtil.getArgumentIndex(element, parameterList);
      if (index < 0) return;
      // The list's parent must be a function or method call; other owners make the cast return
      // null and the fix does nothing.
      FunctionReference reference = ObjectUtils.tryCast(parameterList.getParent(), FunctionReference.class);
      if (reference == null) return;
      // Uses single resolve, so an ambiguous call with several targets leaves the fix without a
      // function.
      Function function = ObjectUtils.tryCast(reference.resolve(), Function.class);
      if (function == null) return;
      final Parameter parameter = function.getParameter(index);
      // The `&` in a parameter declaration is an opBIT_AND token directly under the Parameter.
      PsiElement passByRefToken = parameter != null ? PhpPsiUtil.getChildOfType(parameter, PhpTokenTypes.opBIT_AND) : null;
      if (passByRefToken != null) {
        passByRefToken.delete();
      }
    }
  }

  /**
   * Runs the introduce-variable refactoring on the flagged expression, so that a variable instead
   * of the expression is passed by reference.
   */
  private static class PhpExtractVariableQuickFix implements LocalQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpExtractVariableQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return RefactoringBundle.message("introduce.variable.title");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getStartElement();

      final Editor editor = PsiEditorUtil.findEditor(element);
      // Without an editor showing the element, the fix does nothing.
      if (editor == null) return;

      final PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      try {
        handler.invoke(handler.getIntroduceContext(editor, element));
      }
      catch (PhpIntroduceBaseHandler.RefactoringErrorException ignored) {
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      final PsiElement element = previewDescriptor.getStartElement();

      final Editor editor = PsiEditorUtil.findEditor(element);
      final PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      try {
        PhpIntroduceContext context = handler.getIntroduceContext(editor, element);
        // Runs doRefactoring directly with preset settings instead of invoke, so the preview copy
        // is changed without further interaction.
        handler.doRefactoring(context, PhpInlineFunctionProcessor.getIntroduceVariableSettings(context));
      }
      catch (PhpIntroduceBaseHandler.RefactoringErrorException ignored) {
      }
      // DIFF shows whatever the refactoring changed in the preview copy, which is nothing if it
      // failed.
      return IntentionPreviewInfo.DIFF;
    }
  }

  /**
   * Turns a reference assignment `$a =& expr` into a plain `$a = expr`.
   */
  private static class PhpRemoveRefFromAssignmentQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpRemoveRefFromAssignmentQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return PhpBundle.message("php.remove.ref.from.assignment.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(element, AssignmentExpression.class);
      // The assignment operator token of the enclosing assignment is the one to replace.
      PsiElement refAssignment = assignmentExpression != null
                                 ? PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.tsASGN_OPS) : null;
      if (refAssignment != null) {
        // A throwaway `$a = $b` statement is parsed only to obtain a fresh `=` token for the
        // replacement.
        PsiElement assignToken = PhpPsiUtil.getChildOfType(
          PhpPsiElementFactory.createStatement(project, "$a = $b").getFirstPsiChild(), PhpTokenTypes.opASGN);
        assert  assignToken != null;
        refAssignment.replace(assignToken);
      }
    }
  }

  /**
   * Removes the `&` from a function declared to return by reference, so it returns by value.
   */
  private static final class PhpRemoveRefFromFunctionDeclarationQuickFix extends PsiUpdateModCommandQuickFix {
    private final String myFunctionName;

    private PhpRemoveRefFromFunctionDeclarationQuickFix(String functionName) {
      myFunctionName = functionName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getName() {
      return PhpBundle.message("remove.from.function.0.declaration", myFunctionName);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull String getFamilyName() {
      return PhpBundle.message("php.remove.ref.from.function.declaration.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The flagged element is the returned expression; its nearest enclosing Function is the one
      // doCheck tested, an arrow function included.
      Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
      if (function == null) return;
      // The return-by-reference `&` sits as an opBIT_AND token directly under the Function node.
      PsiElement passByRefToken = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.opBIT_AND);
      if (passByRefToken != null) {
        passByRefToken.delete();
      }
    }
  }
}
