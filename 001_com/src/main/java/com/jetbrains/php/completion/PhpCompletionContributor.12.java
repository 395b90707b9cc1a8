package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionCallArgumentLookupElement;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedInstanceMethodCallArgumentLookupElement;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedStaticMethodCallArgumentLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPutEnvArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsRegistry;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedReturnValuesIndex;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  private static class PhpExpectedReturnValuesInMatchExpressionCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters, final @NotNull ProcessingContext context, final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(position, PhpMatchExpression.class);
      // The arm condition is the part before "=>"; if no "=>" token precedes the position's parent
      // among its siblings, the caret is still in the condition and not in the arm's result.
      boolean isInsideMatchArmCondition = PhpPsiUtil.getPrevSiblingByCondition(position.getParent(), e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opHASH_ARRAY)) == null;
      if (matchExpression != null && isInsideMatchArmCondition) {
        // The match subject plays the role of the other operand: values expected for it are
        // offered as arm conditions, never as bit flags.
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(matchExpression.getArgument(), position, result, false);
      }
    }
  }

  private static class PhpExpectedReturnValuesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // The search stops at the enclosing statement, so a binary expression outside the current
      // statement is never used.
      BinaryExpression binaryExpression = (BinaryExpression)PhpPsiUtil.getParentByCondition(
        position, BinaryExpression.class::isInstance, Statement.INSTANCEOF);
      if (binaryExpression == null) {
        return;
      }

      boolean bitExpression = PhpPsiUtil.isOfType(binaryExpression, PhpElementTypes.BIT_EXPRESSION);
      // Only the operand that does not contain the caret supplies expected values; the operand
      // being typed is skipped.
      for (PsiElement operand : unwrapOperands(binaryExpression)) {
        if (PsiTreeUtil.isAncestor(operand, position, false)) {
          continue;
        }

        addExpectedValuesForElement(operand, position, result, bitExpression);
      }
    }

    private static void addExpectedValuesForElement(@Nullable PsiElement element,
                                                    final PsiElement position,
                                                    final @NotNull CompletionResultSet result,
                                                    final boolean bitExpression) {
      if (element == null) {
        return;
      }

      // Completion needs an element that may hold an expected argument and that is not itself a
      // parameter list; without one there is nowhere to insert a value, so nothing is added.
      PsiElement parameter = PhpPsiUtil.getParentByCondition(position,
                                                             false,
                                                             PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT,
                                                             ParameterList.INSTANCEOF);
      if (parameter == null) {
        return;
      }

      // Values the element already provides are dropped so the list never suggests them again.
      List<PhpExpectedFunctionArgument> arguments = PhpExpectedFunctionArgumentsRegistry.fromMethodReference(element)
        .stream()
        .flatMap(c -> c.getValues(element, true).stream())
        .filter(c -> !isAlreadyCovered(element, c))
        .toList();
      if (arguments.isEmpty()) return;

      // In a bit expression only flag values are offered, elsewhere only non-flag values; the
      // match is exact in both directions.
      addExpectedValues(result, parameter, arguments.stream().filter(e -> e.isFlag() == bitExpression));
    }
  }

  private static class PhpGetEnvArgumentCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters, final @NotNull ProcessingContext context, final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(position, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
      if (parameterList == null) {
        return;
      }

      // Only the first argument is completed, as that is where the variable name goes.
      if (PhpWorkaroundUtil.getArgumentIndex(position, parameterList) != 0) {
        return;
      }

      FileBasedIndex index = FileBasedIndex.getInstance();
      GlobalSearchScope scope = GlobalSearchScope.allScope(parameterList.getProject());
      // Every key of the putenv index is visited; returning true keeps the walk going through all
      // keys.
      index.processAllKeys(PhpPutEnvArgumentsIndex.KEY, putEnvArgument -> {
        // The key walk is not limited by scope, so a key is offered only if some file in the scope
        // still contains it.
        if (belongsToProject(putEnvArgument, scope)) {
          // A value is shown as type text only when exactly one value is indexed for the key; with
          // none or several, the name is offered alone.
          PhpPutEnvArgumentsIndex.PhpEnvArgument onlyValue = ContainerUtil.getOnlyItem(index.getValues(PhpPutEnvArgumentsIndex.KEY, putEnvArgument, scope));
          LookupElementBuilder lookupElement = LookupElementBuilder.create(putEnvArgument);
          if (onlyValue != null && StringUtil.isNotEmpty(onlyValue.getValue())) {
            result.addElement(lookupElement.withTypeText(onlyValue.getValue(), true));
          } else {
            result.addElement(lookupElement);
          }
        }
        return true;
      }, parameterList.getProject());
    }

    private static boolean belongsToProject(String putEnvArgument, GlobalSearchScope filter) {
      return !FileBasedIndex.getInstance().getContainingFiles(PhpPutEnvArgumentsIndex.KEY, putEnvArgument, filter).isEmpty();
    }
  }

  private static class PhpExpectedPropertyValuesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(position, AssignmentExpression.class);
      if (assignmentExpression == null) return;

      // Looked up before the field check so that, inside an assignment like $o->f = A | B, the bit
      // flag state comes from the enclosing binary expression.
      BinaryExpression expression = PhpPsiUtil.getParentOfClass(position, BinaryExpression.class);

      // Only assignments to a field are handled; plain variables get no expected property values.
      FieldReference fieldReference = ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
      if (fieldReference == null) return;


      if (expression != null) {
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(fieldReference,
                                                                              position,
                                                                              result,
                                                                              PhpPsiUtil.isOfType(expression, PhpElementTypes.BIT_EXPRESSION));
      }
      else {
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(fieldReference, position, result, false);
      }
    }
  }

  private static class PhpExpectedFunctionArgumentsCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parameter = getParameter(position);

      ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(parameter, ParameterList.INSTANCEOF,
                                                                                   Statement.INSTANCEOF);
      if (parameterList == null) return;

      // index of the argument that contains the completion position
      int argumentIndex = PhpWorkaroundUtil.resolveMappedParameterIndex(ContainerUtil.find(parameterList.getParameters(), arg -> PsiTreeUtil.isAncestor(arg, position, false)));

      if (argumentIndex < 0) return;

      FunctionReference functionReference = (FunctionReference)PhpPsiUtil.getParentByCondition(position,
                                                                                               FunctionReference.INSTANCEOF,
                                                                                               Statement.INSTANCEOF);

      Function function = getFunction(position, functionReference);
      if (function == null) return;

      // When the caret sits in a bit expression, non-flag values are filtered out below; outside
      // one, every value is offered.
      boolean bitExpression = PhpPsiUtil.isOfType(parameter.getParent(), PhpElementTypes.BIT_EXPRESSION);

      List<PhpExpectedFunctionArgument> arguments = PhpExpectedFunctionArgumentsRegistry.fromMethodReference(functionReference)
        .stream().flatMap(c -> c.getParameterValues(function, argumentIndex).stream()).toList();
      addExpectedValues(result, parameter, arguments.stream().filter(argument -> !bitExpression || argument.isFlag()));

      // Argument set names link this parameter to functions whose expected return values share a
      // set, so calls to them are offered too.
      Set<String> argumentsSet = arguments.stream().map(PhpExpectedFunctionArgument::getArgumentSet).collect(Collectors.toSet());
      if (!argumentsSet.isEmpty()) {
        fillExpectedFunctionCallsWithArgumentsSet(parameter.getProject(), parameters, result, argumentsSet);
      }
    }

    /**
     * Accepts the caret element or its direct parent; deeper nesting yields null, which makes the
     * parameter list lookup fail and ends completion.
     */
    private static @Nullable PsiElement getParameter(PsiElement position) {
      if (PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(position)) {
        return position;
      }

      PsiElement parent = position.getParent();
      return PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(parent) ? parent : null;
    }

    private static void fillExpectedFunctionCallsWithArgumentsSet(final @NotNull Project project,
                                                                  final @NotNull CompletionParameters parameters,
                                                                  final @NotNull CompletionResultSet result,
                                                                  final @NotNull Set<String> argumentsSet) {
      Collection<Function> functions = collectionFunctionsWithMatchingExpectedReturnSet(project, argumentsSet);
      Map<String, Collection<PhpLookupElement>> localsWithType = collectLocalElementsByType(parameters.getPosition());
      UsageContext usageContext = getContext(parameters);

      // Additions go through the patched result so call suggestions use the matcher it may set up.
      CompletionResultSet patchedResult = patchResultIfNeeded(result);

      for (Function function : functions) {
        if (function instanceof Method) {
          // static elements
          if (accessibleStaticMember(usageContext, (Method)function, functions)) {
            patchedResult.addElement(new PhpExpectedStaticMethodCallArgumentLookupElement((PhpClassMember)function));
            continue;
          }

          // class method
          if (!((Method)function).isStatic()) {
            PhpClass containingClass = ((Method)function).getContainingClass();
            // An instance method is offered only when a local variable of its class type is in
            // scope, since the call needs a receiver.
            if (containingClass == null || !localsWithType.containsKey(containingClass.getFQN())) continue;

            for (PhpLookupElement element : localsWithType.get(containingClass.getFQN())) {
              String lookupString = element.getLookupString();
              // The receiver $this is skipped and never offered as an instance call target.
              if (!StringUtil.equals("this", lookupString)) {
                patchedResult.addElement(new PhpExpectedInstanceMethodCallArgumentLookupElement((Method)function, lookupString));
              }
            }
          }
        }
        else {
          // function
          patchedResult.addElement(new PhpExpectedFunctionCallArgumentLookupElement(function));
        }
      }
    }

    /**
     * Groups the variables visible at the position by each fully qualified type they may have; a
     * variable typed \A|\B is listed under both \A and \B.
     */
    private static Map<String, Collection<PhpLookupElement>> collectLocalElementsByType(PsiElement position) {
      Map<String, Collection<PhpLookupElement>> result = new HashMap<>();

      for (LookupElement variant : VariableImpl.getVariableVariants(position, true)) {
        if (variant instanceof PhpLookupElement) {
          PhpType type = ((PhpLookupElement)variant).getPhpType();

          if (type != null) {
            for (String fqn : type.getTypes()) {
              // Only fully qualified names count, so they can be compared with the class FQN used
              // as key.
              if (PhpLangUtil.isFqn(fqn)) {
                result.computeIfAbsent(fqn, k -> new HashSet<>()).add((PhpLookupElement)variant);
              }
            }
          }
        }
      }
      return result;
    }

    private static @NotNull Collection<Function> collectionFunctionsWithMatchingExpectedReturnSet(Project project, Set<String> argumentsSet) {
      Collection<Function> functionsWithMatchingExpectedReturnArguments = new HashSet<>();

      PhpIndex index = PhpIndex.getInstance(project);
      for (String fqn : collectFunctionsFqnsWithMatchingExpectedReturnsSet(project, argumentsSet)) {
        // A key like "\Foo.bar" names method bar of class \Foo; a key without a dot, or one
        // starting with it, is looked up as a function.
        if (fqn.indexOf('.') > 0) {
          // Limit 2 keeps any further dots in the method part, so the array never has more than
          // two items.
          String[] classFqnAndMethodName = fqn.split("\\.", 2);
          if (classFqnAndMethodName.length == 2) {
            // Every class with that FQN is searched, and only methods it declares itself count;
            // inherited ones are ignored.
            StreamEx.of(index.getClassesByFQN(classFqnAndMethodName[0]))
              .map(aClass -> aClass.findOwnMethodByName(classFqnAndMethodName[1]))
              .nonNull()
              .forEach(functionsWithMatchingExpectedReturnArguments::add);
          }
        }
        else {
          functionsWithMatchingExpectedReturnArguments.addAll(index.getFunctionsByFQN(fqn));
        }
      }

      return functionsWithMatchingExpectedReturnArguments;
    }

    private static @NotNull Collection<String> collectFunctionsFqnsWithMatchingExpectedReturnsSet(Project project,
                                                                                                  Set<String> expectedArgumentsSet) {
      Collection<String> functionsFqnsWithMatchingExpectedReturnArgumentsSet = new HashSet<>();

      // All keys of the expected return values index are scanned, so this costs time in proportion
      // to that index for each completion.
      for (String expectedFunctionFqn : FileBasedIndex.getInstance().getAllKeys(PhpExpectedReturnValuesIndex.KEY, project)) {
        boolean functionHasOneOfExpectedReturnArgumentsSet =
          ContainerUtil.find(PhpExpectedFunctionArgumentsIndex.getUnpackedArguments(project, expectedFunctionFqn, PhpExpectedReturnValuesIndex.KEY),
                             item -> expectedArgumentsSet.contains(item.getArgumentSet())) != null;

        if (functionHasOneOfExpectedReturnArgumentsSet) {
          functionsFqnsWithMatchingExpectedReturnArgumentsSet.add(expectedFunctionFqn);
        }
      }

      return functionsFqnsWithMatchingExpectedReturnArgumentsSet;
    }

    /**
     * A constructor call or attribute has no function reference; the constructor is then resolved
     * from the class reference in its first child.
     */
    private static @Nullable Function getFunction(PsiElement position, FunctionReference functionReference) {
      if (functionReference != null) {
        return FunctionReferenceImpl.resolveFunction(functionReference);
      }
      else {
        PhpPsiElement constructorInvocation = (PhpPsiElement)PhpPsiUtil.getParentByCondition(
          position, Conditions.or(NewExpression.INSTANCEOF, PhpAttribute.class::isInstance), Statement.INSTANCEOF);
        if (constructorInvocation != null) {
          PsiElement classReference = constructorInvocation.getFirstPsiChild();
          if (classReference instanceof ClassReference) {
            return FunctionReferenceImpl.resolveFunction((ClassReference)classReference);
          }
        }
      }

      return null;
    }
  }
}
