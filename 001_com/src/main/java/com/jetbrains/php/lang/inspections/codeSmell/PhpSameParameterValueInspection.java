/*
 * Reports parameters of private methods that receive one and the same value from every call, and
 * offers to inline that value and drop the parameter. Argument values are gathered per parameter
 * in a MultiMap whose value sets merge elements that have the same text or resolve to the same
 * named elements. Each parameter's default value is then added to its set. A parameter is reported
 * when its set holds exactly one value that can be moved into the method body. The quick fix puts
 * an assignment of that value at the top of the method body, inlines the new variable unless the
 * value is an array, and removes the parameter.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveParametersQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.inline.PhpInlineVariableHandler;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports parameters of private methods that always receive the same value, counting the arguments
 * of all calls together with the parameter's default value, and offers to inline that value
 * and remove the parameter.
 */
public final class PhpSameParameterValueInspection extends PhpPrivateMethodsUsagesProcessInspectionBase<Parameter, PsiElement> {
  /**
   * Magic constants depend on the place where they are written,
   * so inlining them would change their value.
   */
  private static final Set<String> DYNAMIC_SEMANTIC_CONSTANTS =
    Set.of("\\__FILE__", "\\__LINE__", "\\__CLASS__", "\\__FUNCTION__", "\\__METHOD__", "\\__TRAIT__", "\\__DIR__", "\\__NAMESPACE__");

  /**
   * A method without parameters has nothing to report, so only methods with at least one parameter
   * are considered.
   */
  @Override
  protected boolean isMethodSuitable(Method method) {
    return method.getParameters().length > 0;
  }

  @Override
  protected void putValuesFromPrivateMethodCalls(MultiMap<Parameter, PsiElement> values,
                                                 @NotNull PhpReference reference,
                                                 Method resolvedMethod,
                                                 List<PsiElement> arguments) {
    // A call without arguments records nothing, and neither does a resolved method without
    // parameters.
    if (arguments.isEmpty()) {
      return;
    }
    List<Parameter> parameters = Arrays.asList(resolvedMethod.getParameters());
    if (parameters.isEmpty()) {
      return;
    }

    for (int i = 0; i < arguments.size(); i++) {
      PsiElement argument = arguments.get(i);
      // An unpacked argument may spread over every parameter from position i onward, so it is
      // recorded for each of them. canBeInlined rejects unpacked values, so such a parameter is
      // never reported with it.
      if (PhpCodeInsightUtil.isUnpackedArgument(argument)) {
        for (int j = i; j < parameters.size(); j++) {
          values.putValue(parameters.get(j), argument);
        }
      }
      else {
        // getMappedParam picks the parameter for argument i; when it returns null the argument is
        // skipped.
        Parameter resolvedParameter = PhpParamsInspection.getMappedParam(arguments, parameters, i);
        if (resolvedParameter != null) {
          values.putValue(resolvedParameter, argument);
        }
      }
    }
  }

  @Override
  protected MultiMap<Parameter, PsiElement> createInitialMap(PhpClass clazz,
                                                             Collection<Method> candidatePrivateMethods) {
    return new MultiMap<>() {
      @Override
      protected @NotNull Collection<PsiElement> createCollection() {
        // Each parameter's values live in a hash set that uses the custom strategy, so the literal
        // 1 passed from three call sites leaves a single entry.
        return new ObjectOpenCustomHashSet<>(MySamePhpElementsToInlineStrategy.INSTANCE);
      }
    };
  }

  @Override
  protected void processAllValuesFromMethodCalls(MultiMap<Parameter, PsiElement> argumentValues,
                                                 Collection<Method> candidatePrivateMethods,
                                                 @NotNull ProblemsHolder holder) {
    // This set also acts as a filter below: the map may hold parameters of any resolved method,
    // but only parameters of candidate methods get reported.
    Set<Parameter> parameters = candidatePrivateMethods.stream().flatMap(m -> Arrays.stream(m.getParameters())).collect(Collectors.toSet());
    for (Parameter parameter : parameters) {
      // The default counts as one more value. If every call passes 5 and the default is 3, the set
      // holds two entries and nothing is reported. A parameter that no call passes but that has a
      // default ends with that default alone and still qualifies.
      PsiElement value = parameter.getDefaultValue();
      if (value != null) {
        argumentValues.putValue(parameter, value);
      }
    }

    for (Parameter parameter : argumentValues.keySet()) {
      // getOnlyItem gives null unless exactly one distinct value is left, so parameters with mixed
      // values are skipped.
      PsiElement actualArgumentValue = ContainerUtil.getOnlyItem(argumentValues.get(parameter));

      if (actualArgumentValue != null && canBeInlined(actualArgumentValue) && parameters.contains(parameter) &&
          !isDynamicSemantic(actualArgumentValue)) {
        // The problem is anchored on the parameter's name identifier, or on the whole parameter
        // when there is no identifier.
        holder.registerProblem(ObjectUtils.notNull(parameter.getNameIdentifier(), parameter),
                               PhpBundle.message("inspection.message.value.parameter.always", actualArgumentValue.getText()),
                               new PhpInlineValueQuickFix(parameter, actualArgumentValue));
      }
    }
  }

  /**
   * A constant reference counts as dynamic when any target it strictly resolves to has one of the
   * magic constant FQNs.
   */
  private static boolean isDynamicSemantic(PsiElement value) {
    return value instanceof ConstantReference &&
           ContainerUtil.exists(((ConstantReference)value).multiResolveStrict(Constant.class),
                                c -> DYNAMIC_SEMANTIC_CONSTANTS.contains(c.getFQN()));
  }

  /**
   * The element can be null when an array entry has no key or no first child.
   */
  private static boolean canBeInlined(@Nullable PsiElement element) {
    if (element != null && PhpCodeInsightUtil.isUnpackedArgument(element)) {
      return false;
    }

    if (PhpLangUtil.isNull(element)) {
      return true;
    }

    if (element instanceof Variable) {
      // the variable's value at the call site is not known here
      return false;
    }

    // A string with an embedded variable, such as "id $x", depends on state at the call site and
    // is rejected.
    if (element instanceof StringLiteralExpression) {
      return PhpPsiUtil.getChildByCondition(element, Variable.INSTANCEOF) == null;
    }

    if (element instanceof ArrayCreationExpression) {
      // An array qualifies only when every key and every value qualifies, so ['a' => 1, $x] fails
      // because of $x.
      return arrayChildren((ArrayCreationExpression)element).allMatch(PhpSameParameterValueInspection::canBeInlined);
    }

    // All other elements fall back to the rule that completion uses to decide whether an element
    // can be an expected argument.
    return PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(element);
  }

  private static @NotNull Stream<@Nullable PhpPsiElement> arrayChildren(ArrayCreationExpression element) {
    // A hash element gives both its key and its value, and any other element gives its first PSI
    // child; either of these may be null.
    return ArrayCreationExpressionImpl.children(element).stream().flatMap(e -> e instanceof ArrayHashElement
                                                                               ? Stream.of(((ArrayHashElement)e).getKey(),
                                                                                           ((ArrayHashElement)e).getValue())
                                                                               : Stream.of(e.getFirstPsiChild()));
  }

  private static final class MySamePhpElementsToInlineStrategy implements Hash.Strategy<PsiElement> {
    private static final MySamePhpElementsToInlineStrategy INSTANCE = new MySamePhpElementsToInlineStrategy();

    /**
     * Builds the comparison key used by the strategy. An array joins the keys of its non-null
     * parts with "|", so [1, 2] gives "1|2". A reference gives the FQNs of its targets, and
     * anything else gives its text.
     */
    private static @NotNull String getValue(@NotNull PsiElement element) {
      if (element instanceof ArrayCreationExpression) {
        return arrayChildren((ArrayCreationExpression)element).filter(Objects::nonNull)
          .map(MySamePhpElementsToInlineStrategy::getValue)
          .collect(Collectors.joining("|"));
      }
      if (element instanceof PhpReference) {
        String resolvedSignature = Arrays.stream(((PhpReference)element).multiResolve(false))
          .map(e -> ObjectUtils.tryCast(e.getElement(), PhpNamedElement.class))
          .filter(Objects::nonNull)
          .map(PhpNamedElement::getFQN)
          .collect(Collectors.joining("|"));
        // An unresolved reference falls back to its signature, so two unresolved references with
        // the same signature still count as one value.
        return resolvedSignature.isEmpty() ? ((PhpReference)element).getSignature() : resolvedSignature;
      }
      return element.getText();
    }

    @Override
    public int hashCode(PsiElement object) {
      // The hash is taken from the same key as equals, which keeps the set consistent.
      return object == null ? 0 : getValue(object).hashCode();
    }

    @Override
    public boolean equals(PsiElement o1, PsiElement o2) {
      if (o1 == o2) {
        return true;
      }
      if (o1 == null || o2 == null) {
        return false;
      }
      return getValue(o1).equals(getValue(o2));
    }
  }

  /**
   * The parameter is the start element and the value to inline is the end element.
   */
  private static class PhpInlineValueQuickFix extends LocalQuickFixOnPsiElement {
    private PhpInlineValueQuickFix(Parameter parameter, PsiElement valueToInline) {
      super(parameter, valueToInline);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.inline.value.for.parameter");
    }

    @Override
    public @NotNull @IntentionName String getText() {
      PsiElement element = getEndElement();
      // The fix text shows at most 30 characters of the value and falls back to the family name
      // once the value element is gone.
      return element != null ? PhpBundle.message("intention.name.inline.value", StringUtil.first(element.getText(), 30, true))
                             : getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement startElement, @NotNull PsiElement valueToInline) {
      // The index is taken before any edit, because later the parameter is looked up again in the
      // method returned after inlining.
      int index = PhpCodeInsightUtil.getParameterIndex(startElement);
      Method method = PhpPsiUtil.getParentOfClass(startElement, Method.class);
      if (method == null) {
        return;
      }

      // A method without a body, such as an abstract one, has nowhere to put the value, so the fix
      // does nothing.
      GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF);
      if (body == null) {
        return;
      }

      // Preview copies skip the write check, but real files must be made writable first.
      if (!IntentionPreviewUtils.isPreviewElement(psiFile) && !FileModificationService.getInstance().prepareFileForWrite(psiFile)) {
        return;
      }
      Parameter[] parameters = method.getParameters();
      // getUnusedParameters is keyed by parameter index, so the index of startElement is found by
      // identity.
      boolean unusedParameter = /* an unused parameter is only removed, there is nothing to inline */
        PhpUnusedParameterInspection.getUnusedParameters(parameters, method, true).containsKey(ArrayUtil.indexOfIdentity(parameters, startElement));

      if (!unusedParameter) {
        // Inlining edits the tree, so method is replaced by the method that contains the new
        // assignment.
        method = inlineParameterValue(project, (Parameter)startElement, valueToInline, body);
      }

      // inlineParameterValue returns null when the inline refactoring fails, and then the fix
      // stops.
      if (method == null) {
        return;
      }
      // The parameter is picked again by the saved index from the current method.
      PhpRemoveParametersQuickFix.removeParameters(method, Collections.singleton(method.getParameters()[index]));
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview runs the same invoke on the matching elements of the file copy and shows the
      // result as a diff.
      PsiFile copy = previewDescriptor.getPsiElement().getContainingFile();
      invoke(project, copy, PsiTreeUtil.findSameElementInCopy(getStartElement(), copy),
             PsiTreeUtil.findSameElementInCopy(getEndElement(), copy));
      return IntentionPreviewInfo.DIFF;
    }

    private static @Nullable Method inlineParameterValue(@NotNull Project project,
                                                         Parameter startElement,
                                                         @NotNull PsiElement valueToInline,
                                                         GroupStatement body) {
      try {
        return IntentionPreviewUtils.writeAndCompute(() -> {
          // For a parameter $limit with the value 10 this gives "$limit = 10;".
          String assignmentText = "$" + startElement.getName() + " = " + valueToInline.getText() + ";";
          PsiElement firstChild = body.getFirstChild();
          // The factory returns the AssignmentExpression, and its parent is the whole statement,
          // semicolon included, that gets inserted.
          PsiElement assignmentExpr = PhpPsiElementFactory.createPhpPsiFromText(project, AssignmentExpression.class, assignmentText).getParent();
          // Inserting after the group's first child, its opening brace, makes the assignment the
          // first statement of the body.
          PsiElement assignment = body.addAfter(assignmentExpr, firstChild);
          Method updatedMethod = PhpPsiUtil.getParentOfClass(assignment, Method.class);
          // An array value stays as a local assignment instead of being copied to each use of the
          // variable.
          if (!(valueToInline instanceof ArrayCreationExpression)) {
            PhpPsiElement introducedVariable = ((AssignmentExpression)assignment.getFirstChild()).getVariable();
            PhpInlineVariableHandler.invoke(project, null, (Variable)introducedVariable);
          }
          return updatedMethod;
        });
      }
      catch (PhpRefactoringErrorException e) {
        // A refactoring error makes this return null, and invoke then stops without removing the
        // parameter.
        return null;
      }
    }

    @Override
    public boolean startInWriteAction() {
      // invoke runs its own write actions through writeAndCompute, and prepareFileForWrite is
      // called outside any write action, so the fix must not start inside one.
      return false;
    }
  }
}
