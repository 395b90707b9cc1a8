/*
 * Forward data-flow slicing for PHP: given an element, it finds where that element's value goes
 * next and hands each place to a processor as a SliceUsage. processUsagesFlownFromThe first asks
 * getAssignmentTarget whether the element directly feeds a target, such as an assignment's left
 * side, a called function's parameter, the enclosing function for a return, or a parameter or
 * field default. Otherwise, for variables, parameters, functions and fields, processAssignedFrom
 * searches references and passes each to processAssignmentTarget. That method classifies the
 * reference by its parent, reporting leaves for echo, conditions, operands and similar contexts.
 * Parameters and methods are widened across the class hierarchy, and a false from the processor
 * stops the walk and propagates upward.
 */
package com.jetbrains.php.slicer;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSliceForwardUtil {
  /**
   * Returns false when the walk must stop, either because the processor declined a usage or
   * because a parameter sits in no function; true means continue.
   */
  public static boolean processUsagesFlownFromThe(
    @NotNull PsiElement element,
    @NotNull Processor<? super SliceUsage> processor,
    @NotNull PhpSliceUsage parent
  ) {
    // A direct target is the single next step, so no reference search runs in that case.
    PsiElement target = getAssignmentTarget(element);
    if (target != null) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(target, parent);
      return processor.process(usage);
    }
    // Here we have elements which don't have an assignment target, but can "be assigned"
    // to variables by other means, so check them here and decide
    // which of those have target meaning and invoke further
    else if (element instanceof Variable) {
      // The variable is passed as its own context, so references that come textually before it are
      // ignored.
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Parameter) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Function) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Field) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof PhpTraitUseRule) {
      return processTraitUseRule((PhpTraitUseRule)element, parent, processor);
    }
    else if (element instanceof PhpThrowExpression) {
      // A thrown value flows to the catch variables of the nearest enclosing Try.
      return processThrow(element, processor, parent);
    }
    return true;
  }

  private static boolean processThrow(@NotNull PsiElement element, @NotNull Processor<? super SliceUsage> processor, @NotNull PhpSliceUsage parent) {
    Try tryElement = (Try)PhpPsiUtil.getParentByCondition(element, candidate -> candidate instanceof Try);
    if (tryElement == null) return true;
    // Every catch clause that declares a variable gets a usage; the caught type is not compared
    // with the thrown value.
    for (Catch catchClause : tryElement.getCatchClauses()) {
      Variable exception = catchClause.getException();
      if (exception != null) {
        SliceUsage usage = PhpSliceUtil.createSliceUsage(exception, parent);
        if (!processor.process(usage)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Variables get a fresh lower-border Ref and themselves as context, while fields get neither, so
   * every field reference in scope is classified.
   */
  private static boolean processAssignedFrom(PsiElement from, PsiElement context, PhpSliceUsage parent, @NotNull Processor<? super SliceUsage> processor) {
    if (from instanceof Variable) {
      return searchReferencesAndProcessAssignmentTarget(from, context, new Ref<>(), parent, processor);
    }
    else if (from instanceof Field) {
      return searchReferencesAndProcessAssignmentTarget(from, null, null, parent, processor);
    }
    else if (from instanceof Parameter parameter) {
      Function function = PhpPsiUtil.getParentOfClass(parameter, false, Function.class);
      if (function == null) return false;

      Collection<Parameter> parametersToAnalyze = new HashSet<>();
      if (function instanceof Method method) {
        // The index is -1 when the parameter is not found in the method's list; the check further
        // down then skips every implementor.
        int index = ArrayUtilRt.find(method.getParameters(), parameter);

        // Widens the parameter across the hierarchy: topmost in-scope super methods plus the
        // method itself, then every method overriding those. If B::f overrides A::f and C::f
        // overrides B::f, slicing $x of B::f also follows $x of A::f and C::f when they are in
        // scope.
        Collection<Method> superMethods = new HashSet<>(findDeepestSuperMethods(method, parent.getScope()));
        superMethods.add(method);

        Set<Method> implementors = new HashSet<>(superMethods);
        for (Method superMethod : superMethods) {
          ProgressManager.checkCanceled();
          boolean processed = PhpClassHierarchyUtils.processOverridingMethods(superMethod, (classMember, subClass, baseClass) -> {
            ProgressManager.checkCanceled();
            implementors.add((Method)classMember);
            return true;
          });
          // A false from the hierarchy walk ends the whole slice step with false.
          if (!processed) return false;
        }

        for (Method implementor : implementors) {
          ProgressManager.checkCanceled();
          if (!parent.params.scope.contains(implementor)) {
            continue;
          }

          Parameter[] parameters = implementor.getParameters();
          // Skips implementors with too few parameters; with index 2, an implementor declaring two
          // parameters contributes nothing.
          if (index == -1 || index >= parameters.length) {
            continue;
          }

          parametersToAnalyze.add(parameters[index]);
        }
      }
      else {
        parametersToAnalyze.add(parameter);
      }

      for (Parameter psiParameter : parametersToAnalyze) {
        ProgressManager.checkCanceled();
        // Each parameter gets its own Ref, so an increment found for one parameter never bounds
        // the references of another.
        if (!searchReferencesAndProcessAssignmentTarget(psiParameter, null, new Ref<>(), parent, processor)) {
          return false;
        }
      }
    }
    else if (from instanceof Function) {
      // Calls of a function are where its return value arrives, so its references are searched.
      // For a method, the deepest super methods are searched too, which includes calls made
      // through a base type.
      Collection<Function> functionsToProcess = new HashSet<>();
      functionsToProcess.add((Function)from);
      if (from instanceof Method method) {
        functionsToProcess.addAll(findDeepestSuperMethods(method, parent.getScope()));
        // For __toString, string casts of instances of the containing class also count as places
        // the returned value flows.
        if (method.getNameCS().equals("__toString")) {
          handleToStringMagicMethod(method, processor, parent);
        }
      }

      // A call can be found both for a method and for its super method, so references are
      // deduplicated. The add is synchronized so that callbacks running concurrently see each
      // reference only once.
      Set<PsiReference> processed = new HashSet<>();
      // No lower border applies to call references, so the border check in processAssignmentTarget
      // is skipped for them.
      Ref<PsiElement> lowerBorder = null;
      for (Function containingMethod : functionsToProcess) {
        if (!ReferencesSearch.search(containingMethod, parent.getScope().toSearchScope(), true)
          .forEach(reference -> {
            ProgressManager.checkCanceled();
            synchronized (processed) {
              if (!processed.add(reference)) {
                return true;
              }
            }

            PsiElement element = reference.getElement();
            return processAssignmentTarget(element, parent, lowerBorder, processor);
          }))
        {
          return false;
        }
      }
    }
    return true;
  }

  private static void handleToStringMagicMethod(Method method, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      ReferencesSearch.search(containingClass, parent.getScope().toSearchScope(), true).asIterable().forEach(reference -> {
        if (reference instanceof ClassReference) {
          PsiElement par = ((ClassReference)reference).getParent();
          if (par instanceof NewExpression) {
            PsiElement grandParent = par.getParent();
            if (grandParent instanceof AssignmentExpression) {
              var variable = ((AssignmentExpression)grandParent).getVariable();
              if (variable != null) {
                searchReferencesAndProcessVariableToStringCasts(variable, processor, parent);
              }
            }
            else {
              tryHandleToStringCast(grandParent, processor, parent);
            }
          }
        }
        else if (reference instanceof PhpDocType) {
          PsiElement par = ((PhpDocType)reference).getParent();
          if (par instanceof PhpDocParamTag) {
            var index = PhpIndex.getInstance(par.getProject());
            index.getVariablesByName(((PhpDocParamTag)par).getVarName()).stream()
              .filter(parent.getScope()::contains)
              .forEach(variable -> searchReferencesAndProcessVariableToStringCasts(variable, processor, parent));
          }
        }
      });
    }
  }

  /**
   * Only references that are Variable nodes are examined, and only their immediate parent is
   * tested for a string cast.
   */
  private static void searchReferencesAndProcessVariableToStringCasts(
    PhpPsiElement variable, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent
  ) {
    ReferencesSearch.search(variable, parent.getScope().toSearchScope(), true).asIterable().forEach(variableReference -> {
      if (variableReference instanceof Variable) {
        PsiElement variableParent = ((Variable)variableReference).getParent();
        tryHandleToStringCast(variableParent, processor, parent);
      }
    });
  }

  /**
   * Reports the whole cast expression, as in `(string)$obj`, only when the parent is a unary
   * expression whose operator is the string cast token.
   */
  private static void tryHandleToStringCast(
    PsiElement elementParent, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent
  ) {
    if (elementParent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(((UnaryExpression)elementParent).getOperation(), PhpTokenTypes.opSTRING_CAST)) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(elementParent, parent);
      processor.process(usage);
    }
  }

  /**
   * Uses ReferencesSearch without an explicit scope; processAssignmentTarget applies the slice
   * scope afterwards. With context $a at offset 100, a reference at offset 40 is skipped.
   */
  private static boolean searchReferencesAndProcessAssignmentTarget(
    @NotNull PsiElement element,
    @Nullable PsiElement context,
    @Nullable Ref<PsiElement> lowerBorder,
    PhpSliceUsage parent,
    Processor<? super SliceUsage> processor
  ) {
    return ReferencesSearch.search(element).forEach(reference -> {
      PsiElement element1 = reference.getElement();
      if (context != null && element1.getTextOffset() < context.getTextOffset()) {
        return true;
      }

      return processAssignmentTarget(element1, parent, lowerBorder, processor);
    });
  }

  /**
   * Tries the rules below in order and the first match decides. Out-of-scope or unmatched
   * references return true so the search continues.
   */
  private static boolean processAssignmentTarget(
    PsiElement element,
    PhpSliceUsage parent,
    @Nullable Ref<PsiElement> lowerBorder,
    Processor<? super SliceUsage> processor
  ) {
    if (!parent.params.scope.contains(element)) return true;

    // Must be after the lowerBorder, so that it gets processed at least by the lowerBorder
    if (lowerBorder != null && !lowerBorder.isNull() && element.getTextOffset() > lowerBorder.get().getTextOffset()) {
      return true;
    }

    // Ecliptic assignment target $a = array($a)...
    PsiElement target = getAssignmentTarget(element);
    if (target != null) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(element, parent);
      return processor.process(usage);
    }

    PsiElement psiParent = element.getParent();

    // result: Variable #1 in a Variable#1-- expression
    // Covers passing from by-var parameter to postfix expr operand
    if (psiParent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(psiParent, PhpElementTypes.POSTFIX_EXPRESSION, PhpElementTypes.INFIX_WRITE_EXPRESSION) &&
        PhpPsiUtil.isOfType(((UnaryExpression)psiParent).getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) &&
        element.equals(((UnaryExpression)psiParent).getValue_2()))
    {
      // update lowest position of side-effect
      if (lowerBorder != null && (lowerBorder.isNull() || lowerBorder.get().getTextOffset() > psiParent.getTextOffset())) {
        lowerBorder.set(psiParent);
      }

      if (PhpPsiUtil.isOfType(psiParent, PhpElementTypes.POSTFIX_EXPRESSION)) {
        SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
        return processor.process(usage);
      }
    }

    // result: EncapsedExpression $a in ~print($a)~
    // result: EncapsedExpression $a in ~echo $a~
    // result: Variable $a in ~eval($a)~
    // result: Variable $a in ~empty($a)~
    // result: Variable $a in ~isset($a[1], $b)~ (2 usages $a, $b)
    // result: Variable $a in ~exit($a)~
    if (isTerminalKeywordExpression(psiParent)) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // result: value $a of a self-assignment in ~$b += $a~
    if (psiParent instanceof SelfAssignmentExpression && element.equals(((SelfAssignmentExpression)psiParent).getValue_2())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // result: Unary, Binary '&&' and '&' in `($x) && $a` and `($x) & $a`
    if (psiParent instanceof BinaryExpression &&
        (element.equals(((BinaryExpression)psiParent).getLeftOperand()) ||
         element.equals(((BinaryExpression)psiParent).getRightOperand())))
    {
      // The leaf is the whole binary expression, not the operand that was referenced.
      SliceUsage usage = new PhpSliceLeafUsage(psiParent, parent);
      return processor.process(usage);
    }

    // result: ControlStatement if, elseif, foreach, while, do-while condition
    if (psiParent instanceof ControlStatement && element.equals(((ControlStatement)psiParent).getCondition()) &&
        PhpPsiUtil.appliesAtLeastOne(psiParent, If.INSTANCEOF, ElseIf.INSTANCEOF, ForeachStatement.INSTANCEOF, While.INSTANCEOF, DoWhile.INSTANCEOF))
    {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // result: PhpSwitch $a in ~switch($a){ case 1 : ... }~
    if (psiParent instanceof PhpSwitch && element.equals(((PhpSwitch)psiParent).getArgument())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // result: PhpThrowExpression in ~throw $a~
    if (psiParent instanceof PhpThrowExpression) {
      // The usage is the throw expression, which processUsagesFlownFromThe then routes to the
      // matching catch variables.
      SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
      return processor.process(usage);
    }

    // Only when the option is on: for `$a->foo()`, the reported usage is the member reference, not
    // $a.
    if (parent.params.showInstanceDereferences && isDereferenced(element)) {
      SliceUsage usage = new PhpSliceDereferenceUsage(psiParent, parent);
      return processor.process(usage);
    }

    return true;
  }

  /**
   * True only for a reference that is the object part of its parent member reference, as $a is in
   * `$a->b`.
   */
  private static boolean isDereferenced(PsiElement element) {
    if (!(element instanceof PhpReference)) {
      return false;
    }
    PsiElement parent = element.getParent();
    if (!(parent instanceof MemberReference)) {
      return false;
    }
    return element.equals(((MemberReference)parent).getClassReference());
  }


  /**
   * Returns null when the element is not in a position that feeds a value anywhere.
   */
  @Nullable
  private static PsiElement getAssignmentTarget(PsiElement element) {
    // Climbing casts first means `$b = (int)$a` still treats $a as the assigned value.
    element = complexify(element);

    PsiElement target = null;
    PsiElement parent = element.getParent();

    // result: Variable#myInstance = new ~ClassName~();
    if (parent instanceof AssignmentExpression assignment &&
        !(parent instanceof SelfAssignmentExpression))
    {
      if (element.equals(assignment.getValue_2())) {
        PsiElement left = assignment.getVariable();
        // resolves assignment targets of ClassReference, FunctionReference (field, constant, method, etc.) to the definition
        if (left instanceof PhpReference && !(left instanceof Variable)) {
          target = ((PhpReference)left).resolve();
        }
        else {
          target = left;
        }
      }
    }

    // result: ArrayAccess $an, MethodReference $c, ConstantReference null in method($an, ...);
    // result: ArrayAccess $an, MethodReference $c, ConstantReference null in new ClassReference($an, ...);
    else if (parent instanceof ParameterList) {
      // For `foo($a, $b)`, $b at index 1 maps to foo's second Parameter. For `new C($a)`, the
      // class reference may resolve to a method directly or to a class whose constructor is used.
      PsiElement grandParent = parent.getParent();
      PsiElement resolvePotentialFunction = null;
      if (grandParent instanceof FunctionReference methodCall) {
        resolvePotentialFunction = methodCall.resolve();
      }
      else if (grandParent instanceof NewExpression) {
        ClassReference classReference = ((NewExpression)grandParent).getClassReference();
        if (classReference != null) {
          PsiElement referenceResolve = classReference.resolve();
          resolvePotentialFunction = referenceResolve instanceof Method ? (Method)referenceResolve :
                                     referenceResolve instanceof PhpClass ? ((PhpClass)referenceResolve).getConstructor() : null;
        }
      }
      else if (grandParent instanceof PhpClass) {
        resolvePotentialFunction = ((PhpClass)grandParent).getConstructor();
      }
      if (resolvePotentialFunction instanceof Function method) {
        PsiElement[] expressions = ((ParameterList)parent).getParameters();
        int index = ArrayUtilRt.find(expressions, element);
        Parameter parameter = method.getParameter(index);
        // A null parameter, for an index past the declared list or -1, leaves the target null.
        if (parameter != null) {
          target = parameter;
        }
      }
    }

    // result: Function in 'PhpReturn Variable#ret'
    else if (parent instanceof PhpReturn statement) {
      if (element.equals(statement.getArgument())) {
        // The enclosing function becomes the target, so the value then reaches callers through the
        // Function branch of processAssignedFrom.
        target = PhpPsiUtil.getParentOfClass(statement, Function.class);
      }
    }

    // result: Parameter in 'Constant = Variable#param)'
    else if (parent instanceof PhpPsiElement && PhpPsiUtil.isOfType(parent, PhpElementTypes.PARAMETER_DEFAULT_VALUE)) {
      target = PhpPsiUtil.getParentOfClass(parent, Parameter.class);
    }

    // result: PhpTraitUseRule in ...as <originalReference> originalReference...;
    else if (element instanceof MethodReference && parent instanceof PhpTraitUseRule usageRule &&
             element.equals(usageRule.getOriginalReference()))
    {
      target = parent;
    }

    // result: Field$ in ~Field$ = Variable~;
    else if (parent instanceof Field && element.equals(((Field)parent).getDefaultValue())) {
      target = parent;
    }

    // result: Variable $a in ~$b = $x ? $y : $a~
    // result: Variable $a in ~$b = $x ? $a : $y~
    else if (parent instanceof TernaryExpression &&
             (element.equals(((TernaryExpression)parent).getFalseVariant()) ||
              element.equals(((TernaryExpression)parent).getTrueVariant())))
    {
      // Recurses on the ternary itself, so `$b = $x ? $y : $a` yields $b for $a. The condition $x
      // is not a branch and gets null.
      target = getAssignmentTarget(parent);
    }

    return target;
  }

  private static boolean processTraitUseRule(PhpTraitUseRule element, PhpSliceUsage parent, Processor<? super SliceUsage> processor) {
    return true;
  }

  // climbs up through cast expressions that wrap the element
  public static @NotNull PsiElement complexify(@NotNull PsiElement element) {
    // Only the cast's operand climbs, and climbing stops at the first non-cast parent;
    // `(string)(int)$a` returns the outer cast.
    PsiElement parent = element.getParent();

    if (parent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(parent, PhpElementTypes.CAST_EXPRESSION) &&
        element.equals(((UnaryExpression)parent).getValue_2()))
    {
      return complexify(parent);
    }
    return element;
  }

  /**
   * Each in-scope member the hierarchy walk reports is stored under its subClass key, and any
   * entry for baseClass is dropped. Members outside the scope are neither stored nor cause a
   * removal. The result may be empty, which is why callers add the starting method themselves.
   */
  public static Collection<Method> findDeepestSuperMethods(@NotNull Method method, AnalysisScope scope) {
    Map<PhpClass, Method> superMethods = new HashMap<>();
    PhpClassHierarchyUtils.HierarchyMethodProcessor processor = (classMember, subClass, baseClass) -> {
      ProgressManager.checkCanceled();

      if (scope.contains(classMember)) {
        superMethods.put(subClass, (Method)classMember);
        superMethods.remove(baseClass);
      }
      return true;
    };

    //noinspection ResultOfMethodCallIgnored
    PhpClassHierarchyUtils.processSuperMethods(method, processor);
    return superMethods.values();
  }

  /**
   * A null element yields false, since every instanceof test fails on null.
   */
  private static boolean isTerminalKeywordExpression(@Nullable PsiElement element) {
    return element instanceof PhpPrintExpression ||
           element instanceof PhpEchoStatement ||
           element instanceof PhpEval ||
           element instanceof PhpEmpty ||
           element instanceof PhpIsset ||
           element instanceof PhpExit ||
           element instanceof PhpPsiElement && element.getParent() instanceof ArrayCreationExpression;
  }
}
