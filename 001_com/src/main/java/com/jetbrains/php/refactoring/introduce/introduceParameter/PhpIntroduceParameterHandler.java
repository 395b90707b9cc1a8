/*
 * Implements PHP "introduce parameter": a selected expression inside a function becomes a new
 * trailing parameter, every call found by a reference search gets that expression as a new last
 * argument, and the expression in the body is replaced. doRefactoring drives the flow. It records
 * the declarations of constants and functions used by the expression, works out which existing
 * parameters are used only by that expression, rewrites each call, then edits the body and the
 * signature. The call sites are rewritten before the body is changed, because each argument is
 * built from the logical element's text. ImportingVisitor uses the recorded declarations to add
 * imports where the copied expression lands.
 */
package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportConstantQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportFunctionQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceParameterHandler extends PhpIntroduceVariableHandler {
  /**
   * Rewrites each reference in turn. References that neither are nor sit inside a
   * FunctionReference with an argument list are skipped by processUsage.
   */
  static void processUsages(Project project,
                            PhpIntroduceContext introduceContext,
                            Collection<PsiReference> references,
                            Map<String, Constant> constantReferenceToDeclaration,
                            Map<String, Function> functionCallToDeclaration,
                            @NotNull Function function,
                            @NotNull IntSet parametersToRemove,
                            @Nullable String argumentName) {
    for (PsiReference reference : references) {
      processUsage(project, introduceContext, reference, constantReferenceToDeclaration, functionCallToDeclaration, function,
                   parametersToRemove, argumentName);
    }
  }

  private static void processUsage(Project project,
                                   PhpIntroduceContext introduceContext,
                                   PsiReference reference,
                                   Map<String, Constant> constantReferenceToDeclaration,
                                   Map<String, Function> functionCallToDeclaration,
                                   @NotNull Function function,
                                   @NotNull IntSet parametersToRemove,
                                   @Nullable String argumentName) {
    // The argument text is read from the logical element on every call, so that element must still
    // hold the original expression until all usages are done.
    PsiElement logicalElement = introduceContext.getLogicalElement();
    String parameterText = logicalElement.getText();

    // A callback reference is swapped for the nearest enclosing FunctionReference, so the argument
    // is appended to that call. If none is found, the original reference is kept and is handled
    // only if it is itself a FunctionReference.
    if (reference instanceof PhpCallbackReferenceBase) {
      PsiElement functionReference = PhpPsiUtil.getParentOfClass(reference.getElement(), FunctionReference.class);
      if (functionReference instanceof PsiReference) {
        reference = (PsiReference) functionReference;
      }
    }
    if (reference instanceof FunctionReference fr) {
      ParameterList frParameterList = fr.getParameterList();
      if (frParameterList != null) {
        // createArgument returns null when the text parses to no argument; the call is then left
        // untouched.
        PsiElement newArgument = createArgument(project, parameterText);
        if (newArgument != null) {

          // The replacer receives the fresh argument together with the original expression before
          // the argument's text is read below, so any change it makes is part of what gets
          // inserted.
          PhpFunctionCallReferenceReplacer referenceReplacer = new PhpFunctionCallReferenceReplacer(function, fr);
          referenceReplacer.replaceReferences(newArgument, logicalElement);

          // Computed before arguments are removed, so it reflects the call as written. If any
          // argument is named, the new one is named too, because PHP does not allow a positional
          // argument after a named one.
          boolean hasNamedArguments = ContainerUtil.exists(frParameterList.getParameters(), (argument) -> ParameterListImpl.getNameIdentifier(argument) != null);
          frParameterList = removeUnusedArguments(project, parametersToRemove, function, frParameterList, hasNamedArguments);
          int length = frParameterList.getParameters().length;

          // Example: with argumentName "limit" and expression "$a + 1", the call foo($x, y: 2)
          // becomes foo($x, y: 2, limit: $a + 1). Without named arguments it becomes foo($x, $a +
          // 1).
          String argumentText = (hasNamedArguments && argumentName != null ? argumentName + ": " : "") + newArgument.getText();
          // The separator is added only when arguments remain after removal, so an emptied list
          // yields just the new argument.
          String text = frParameterList.getText() + (length > 0 ? ", " : "") + argumentText;
          frParameterList.replace(PhpPsiElementFactory.createArgumentList(project, text));

          // fr.getParameters() is read again because the argument list was replaced above. Imports
          // are added only inside the argument that was just appended.
          ArrayUtil.getLastElement(fr.getParameters()).accept(new ImportingVisitor(constantReferenceToDeclaration, functionCallToDeclaration));
        }
      }
    }
  }

  @Nullable
  private static PsiElement createArgument(Project project, @NotNull String argumentText) {
    ParameterList newParameterList = PhpPsiElementFactory.createArgumentList(project, argumentText);
    return ArrayUtil.getFirstElement(newParameterList.getParameters());
  }

  @Override
  @Nls
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.parameter.name");
  }

  @NotNull
  @Override
  protected PhpIntroduceParameterPresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceParameterPresenter(new PhpIntroduceParameterDialog(introduceContext.getProject()), this, introduceContext);
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    return PhpCodeValidationUtil.isAllowedAsParameterValue(expression);
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // The scope is the nearest enclosing Function or Method.
    return PsiTreeUtil.getParentOfType(element, Function.class, Method.class);
  }

  /**
   * Returns null and changes nothing when the selection is not inside a function.
   */
  @Override
  @Nullable
  public PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext, @NotNull PhpIntroduceVariableSettings settings) {
    String name = settings.getName();

    Project project = introduceContext.getProject();
    Parameter parameter = PhpPsiElementFactory.createParameter(project, name);

    PsiElement physicalElement = introduceContext.getPhysicalElement();
    // Built before any PSI edit, while the original expression is still in place.
    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

    Function function = PhpPsiUtil.getParentOfClass(introduceContext.getPhysicalElement(), Function.class);
    if (function == null) {
      return null;
    }

    Map<String, Constant> constReferenceToDeclaration = new HashMap<>();
    Map<String, Function> functionCallToDeclaration = new HashMap<>();
    // Names are resolved here, in the expression's original context, so the same names can be
    // imported where the expression is copied. Maps are keyed by name, so a later reference with
    // the same name overwrites an earlier one.
    if (introduceContext.getContext() != null) {
      introduceContext.getContext().accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpConstantReference(ConstantReference constantReference) {
          PsiElement resolve = constantReference.resolve();
          if (resolve instanceof Constant) {
            constReferenceToDeclaration.put(constantReference.getName(), (Constant) resolve);
          }
          super.visitPhpConstantReference(constantReference);
        }

        @Override
        public void visitPhpFunctionCall(FunctionReference functionReference) {
          PsiElement resolve = functionReference.resolve();
          if (resolve instanceof Function) {
            functionCallToDeclaration.put(functionReference.getName(), (Function) resolve);
          }
          super.visitPhpFunctionCall(functionReference);
        }
      });
    }

    // Computed before the signature changes, so the indices refer to the original parameter list.
    IntSet parametersToRemove = findParametersToRemove(function, introduceContext, settings);

    // Collected before any edit. processUsage then appends the argument to each call while the
    // function still has its old signature.
    Collection<PsiReference> references = ReferencesSearch.search(function).findAll();
    processUsages(project, introduceContext, references, constReferenceToDeclaration, functionCallToDeclaration, function,
                  parametersToRemove, settings.getName());
    // The new parameter is appended after the existing ones. Removing the original indices
    // afterwards therefore never shifts or drops it, and it stays the last element returned below.
    physicalElement.replace(expressionForOriginalElement);
    PhpChangeSignatureProcessor.appendParameterToParameterList(function, parameter);
    replaceOccurrences(introduceContext, settings, expressionForOriginalElement);
    ParameterList newParameterList = removeUnusedParameters(project, parametersToRemove, function);
    PhpChangeSignatureUsageProcessor.fixPhpDoc(function, false);
    return new PhpIntroduceResult(introduceContext, ArrayUtil.getLastElement(newParameterList.getParameters()), null, null);
  }

  /**
   * For each constant reference or function call whose name was recorded in the original context,
   * applies the matching import quick fix with the recorded declaration. Names not recorded are
   * left alone. Nested references are still visited through the super calls.
   */
  static class ImportingVisitor extends PhpRecursiveElementVisitor {
    Map<String, Constant> constReferenceToDeclaration;
    Map<String, Function> functionCallToDeclaration;

    ImportingVisitor(Map<String, Constant> constReferenceToDeclaration, Map<String, Function> functionCallToDeclaration) {
      this.constReferenceToDeclaration = constReferenceToDeclaration;
      this.functionCallToDeclaration = functionCallToDeclaration;
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      Constant definition = constReferenceToDeclaration.get(reference.getName());
      if (definition != null) {
        PhpImportConstantQuickFix.INSTANCE.applyFix(reference.getProject(), reference, definition);
      }
      super.visitPhpConstantReference(reference);
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      Function definition = functionCallToDeclaration.get(reference.getName());
      if (definition != null) {
        PhpImportFunctionQuickFix.INSTANCE.applyFix(reference.getProject(), reference, definition);
      }
      super.visitPhpFunctionCall(reference);
    }
  }

  /**
   * Rebuilds the signature from the text of the kept parameters. For example, ($a, $b, $c, $new)
   * with {1} to remove becomes "$a, $c, $new". With an empty set, the existing list is returned
   * unchanged.
   */
  private static ParameterList removeUnusedParameters(Project project,
                                                      @NotNull IntSet parametersToRemove,
                                                      @NotNull Function function) {
    ParameterList parameterList = (ParameterList) PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterList != null;
    if (parametersToRemove.isEmpty()) {
      return parameterList;
    }
    PsiElement[] parameters = parameterList.getParameters();
    List<String> filteredParameters = new ArrayList<>();
    for (int i = 0; i < parameters.length; i++) {
      if (!parametersToRemove.contains(i)) {
        filteredParameters.add(parameters[i].getText());
      }
    }

    String text = String.join(", ", filteredParameters);
    ParameterList newParameterList = PhpPsiElementFactory.createParameterList(project, text);
    return (ParameterList) parameterList.replace(newParameterList);
  }

  /**
   * Maps each removed parameter index to the argument at that position and rebuilds the list from
   * the text of the rest. When the index lies past the passed arguments, the lookup may return the
   * parameter's default value. That node is not in this list, so nothing is dropped for it.
   */
  private static ParameterList removeUnusedArguments(Project project,
                                                     @NotNull IntSet parametersToRemove,
                                                     @NotNull Function function,
                                                     @NotNull ParameterList argumentList,
                                                     boolean hasNamedArguments) {
    if (parametersToRemove.isEmpty()) {
      return argumentList;
    }

    PsiElement[] arguments = argumentList.getParameters();

    List<PsiElement> toDelete = new ArrayList<>();
    // Deletion is matched by argument identity, so the order in which the set yields indices does
    // not matter.
    for (int indexToRemove : parametersToRemove.toIntArray()) {
      PsiElement argument = getArgumentByParameterIndex(function.getParameters(), arguments, indexToRemove);

      if (argument != null) {
        toDelete.add(argument);
      }
    }

    StringJoiner joiner = new StringJoiner(", ");
    for (PsiElement argument : arguments) {
      if (!toDelete.contains(argument)) {
        PsiElement namePart = ParameterListImpl.getNameIdentifier(argument);
        // Only when the call has named arguments is the name identifier's text prefixed with ":"
        // to the argument's text.
        String elementText = hasNamedArguments && namePart != null ? namePart.getText() + ":" + argument.getText() :
                             argument.getText();
        joiner.add(elementText);
      }
    }
    String text = joiner.toString();
    ParameterList newParameterList = PhpPsiElementFactory.createArgumentList(project, text);
    return (ParameterList) argumentList.replace(newParameterList);
  }

  /**
   * Collects the indices of parameters referenced inside the selected expression. A parameter is
   * kept as removable only if it is not variadic and every one of its references lies inside the
   * expression, in a PHPDoc comment, or in an occurrence being replaced. For example, in f($a, $b)
   * { return $a * 2 + $b; } selecting "$a * 2" yields {0}.
   */
  @NotNull
  private static IntSet findParametersToRemove(@NotNull Function rootFunction,
                                               @NotNull PhpIntroduceContext introduceContext,
                                               @NotNull PhpIntroduceVariableSettings settings) {
    Parameter[] parameters = rootFunction.getParameters();
    if (parameters.length == 0) {
      return new IntOpenHashSet();
    }

    PsiElement expression = introduceContext.getLogicalElement();
    IntSet suspects = new IntOpenHashSet();
    expression.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        PsiElement resolvedReference = variable.resolve();
        if (resolvedReference instanceof Parameter) {
          int index = ArrayUtil.find(parameters, resolvedReference);
          if (index != -1) {
            suspects.add(index);
          }
        }
      }
    });

    // Nothing is removed when the function is a method with an override or a super method, since
    // its signature is shared.
    if (!suspects.isEmpty() && areParametersCanBeDeleted(rootFunction)) {
      IntIterator iterator = suspects.iterator();
      while (iterator.hasNext()) {
        int index = iterator.nextInt();
        Parameter parameter = parameters[index];
        if (parameter.isVariadic()) {
          iterator.remove();
          continue;
        }

        // Returning false stops the search at the first outside use, after that index has been
        // dropped through the iterator.
        ReferencesSearch.search(parameter, parameter.getUseScope()).forEach((reference) -> {
          PsiElement element = reference.getElement();
          if (!isInsideElement(expression, element) && !isInsidePhpDoc(element) &&
              !isInsideExpressionOccurrence(element, introduceContext.getOccurrences(settings.getReplaceChoice()))) {
            iterator.remove();
            return false;
          }
          return true;
        });
      }
      return suspects;
    }

    return new IntOpenHashSet();
  }

  /**
   * Plain functions always qualify. A method qualifies only when getOverridingMembers returns
   * exactly one member and findDeepestSuperMethod finds nothing.
   */
  private static boolean areParametersCanBeDeleted(@NotNull Function rootFunction) {
    if (rootFunction instanceof Method method) {
      boolean isConstructor = method.getMethodType(false) == Method.MethodType.CONSTRUCTOR;
      Collection<Function> functions = PhpChangeSignatureUsageSearcher.getOverridingMembers(method, false);
      if (functions.size() != 1) {
        return false;
      }
      Method superMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, isConstructor);
      if (superMethod != null) {
        return false;
      }
    }
    return true;
  }

  @Contract(pure = true)
  private static boolean isInsidePhpDoc(@NotNull PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, PhpDocComment.class) != null;
  }

  private static boolean isInsideExpressionOccurrence(@NotNull PsiElement element, Collection<PsiElement> occurrences) {
    // No occurrence list means no reference can count as part of an occurrence.
    if (occurrences == null) {
      return false;
    }
    for (PsiElement occurrence : occurrences) {
      if (isInsideElement(occurrence, element)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isInsideElement(@NotNull PsiElement parent, @NotNull PsiElement child) {
    // Containment is by text range, so an element with the same range as the parent counts as
    // inside.
    return parent.getTextRange().contains(child.getTextRange());
  }

  /**
   * Positional lookup: it returns the passed argument at that index if present. Otherwise, when
   * fewer arguments than parameters were passed, it returns the parameter's default value, which
   * may be null. For example, parameters ($a, $b = 5) with arguments (1) and index 1 give the
   * default 5. The index must be below parameters.length whenever it is not below
   * arguments.length.
   */
  @Nullable
  @Contract(pure = true)
  public static PsiElement getArgumentByParameterIndex(final Parameter @NotNull [] parameters,
                                                       final PsiElement @NotNull [] arguments,
                                                       final int index) {
    if (index < arguments.length) {
      return arguments[index];
    }
    if (arguments.length < parameters.length) {
      return parameters[index].getDefaultValue();
    }
    return null;
  }

  /**
   * Inline introduction is offered for every context.
   */
  @Override
  protected boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext context) {
    return true;
  }

  /**
   * The inline introducer is created for the given settings and owns the new Parameter during
   * in-place editing.
   */
  @NotNull
  @Override
  protected PhpBaseInplaceIntroducer<Parameter, PhpIntroduceVariableSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context,
                                                                                                   @NotNull PhpIntroduceVariableSettings settings) {
    return new PhpParameterInplaceIntroducer(this, context, settings);
  }
}
