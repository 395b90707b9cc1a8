/*
 * Deletes a parameter and can also delete parameters of other private methods in the same class
 * whose only use is being passed into that parameter's position in calls to its method.
 * getParametersToDelete gathers the set. In unit tests and previews it takes every candidate.
 * Otherwise it shows a caller-chooser tree, whose selection is added through a callback, and a
 * cancelled dialog aborts the fix. Each chosen parameter is then removed from its own function.
 * The tree nodes reuse the same analysis in computeCallers, so the chain can spread from method to
 * method.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveParametersQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpRemoveParameterWithPropagationQuickFix implements LocalQuickFix {
  /**
   * Name and family name come from REMOVE_PARAMETER, so this fix shows the same text as the plain
   * remove-parameter fix.
   */
  @Override
  public @NotNull String getFamilyName() {
    return PhpUnusedParameterInspection.REMOVE_PARAMETER.getFamilyName();
  }

  @Override
  public @NotNull String getName() {
    return PhpUnusedParameterInspection.REMOVE_PARAMETER.getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Collection<Parameter> parametersToDelete = getParametersToDelete(project, descriptor);
    // Null means the user cancelled the chooser, so nothing is deleted.
    if (parametersToDelete == null) return;

    parametersToDelete.forEach(PhpRemoveParameterWithPropagationQuickFix::removeParameter);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // Preview mode adds every candidate without a dialog, so the preview shows the full propagated
    // removal.
    return PhpRemoveParametersQuickFix.generatePreview(getParametersToDelete(project, previewDescriptor),
                                                       PhpPsiUtil.getParentOfClass(previewDescriptor.getPsiElement(), Function.class));
  }

  private static @Nullable Collection<Parameter> getParametersToDelete(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Parameter parameter = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), Parameter.class);
    Collection<Parameter> additionalParametersToRemove =
      getParametersSafeToDeleteAfterRemovalOfParameter(parameter);

    // The LinkedHashSet keeps the clicked parameter first and drops any candidate that is reached
    // twice.
    Collection<Parameter> parametersToDelete = new LinkedHashSet<>();
    parametersToDelete.add(parameter);

    if (!additionalParametersToRemove.isEmpty()) {
      if (ApplicationManager.getApplication().isUnitTestMode() || IntentionPreviewUtils.isPreviewElement(parameter)) {
        parametersToDelete.addAll(additionalParametersToRemove);
      }
      else {
        // The dialog's selection callback adds the chosen parameters straight into
        // parametersToDelete, so the set is filled while the dialog runs.
        CallerChooserBase<Parameter> callerChooser = createCallerChooser(project, parameter, parametersToDelete);
        // Expands the first two levels of the tree so the direct candidates can be seen at once.
        TreeUtil.expand(callerChooser.getTree(), 2);
        if (!callerChooser.showAndGet()) return null;
      }
    }
    return parametersToDelete;
  }

  /**
   * Each parameter is removed from its own enclosing function, because propagated parameters
   * belong to different methods. Parameters with no enclosing function are skipped.
   */
  private static void removeParameter(Parameter p) {
    Function function = PhpPsiUtil.getParentOfClass(p, Function.class);
    if (function == null) return;
    PhpRemoveParametersQuickFix.removeParameters(function, Collections.singleton(p));
  }

  /**
   * findDeepestSuperMethods returns an empty array, so the tree is built only from the propagation
   * analysis, with no super-method levels.
   */
  private static CallerChooserBase<Parameter> createCallerChooser(Project project, Parameter parameter, Collection<Parameter> children) {
    return new PhpSafeDeleteCallerChooserBase<>(
      parameter, project, PhpBundle.message("dialog.title.select.parameters.to.propagate.safe.delete"), children::addAll) {
      @Override
      protected MemberNodeBase<Parameter> createNode(Parameter element, HashSet<Parameter> called, Runnable cancelCallback) {
        return new PhpSafeDeleteParameterNode(project, element, called, cancelCallback);
      }

      @Override
      protected Parameter[] findDeepestSuperMethods(Parameter method) {
        return Parameter.EMPTY_ARRAY;
      }
    };
  }

  /**
   * Example: with private function a($x) { $this->b($x); } and $y removed from b($y), the call in
   * a passes $x at index 0. If a reads $x nowhere else, then $x is returned. Only private methods
   * other than the parameter's own method are searched. Plain functions and methods outside a
   * class give an empty list.
   */
  private static List<Parameter> getParametersSafeToDeleteAfterRemovalOfParameter(Parameter parameter) {
    Method method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method == null) return Collections.emptyList();
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) return Collections.emptyList();

    Collection<FunctionReference> usedMethodReferencesInClassMethods =
      Arrays.stream(containingClass.getOwnMethods())
        .filter(m -> method != m && m.getAccess().isPrivate())
        .flatMap(m -> methodUsages(method, m))
        .collect(Collectors.toCollection(LinkedHashSet::new));

    // Each calling method is checked on its own, using only the calls found inside it. Methods
    // that yield no parameters are dropped, and distinct removes repeats across methods.
    return EntryStream.of(groupByContainingMethods(usedMethodReferencesInClassMethods))
      .mapToValue((containingMethod, calls) -> collectParametersUsedOnlyInCalls(containingMethod, getParametersUsages(parameter, calls)))
      .filterValues(parameters -> !parameters.isEmpty())
      .flatMapValues(Collection::stream)
      .values()
      .distinct()
      .collect(Collectors.toList());
  }

  private static Map<Method, List<FunctionReference>> groupByContainingMethods(Collection<FunctionReference> functionReferences) {
    // References come only from the class's own methods, so each one is keyed by the method that
    // contains it.
    return StreamEx.of(functionReferences.stream()).groupingBy(f -> PhpPsiUtil.getParentOfClass(f, Method.class));
  }

  /**
   * Collects only FunctionReference hits from the shared usage search. The LinkedHashSet removes
   * duplicates and keeps them in source order.
   */
  private static Stream<FunctionReference> methodUsages(Method method, Method methodToFindUsagesIn) {
    Collection<FunctionReference> res = new LinkedHashSet<>();
    PhpRemoveMethodWithPropagationQuickFix.PhpSafeDeleteMemberNode
      .processCandidatesUsagesInMethod(methodToFindUsagesIn, Collections.singleton(method),
                                       e -> {
                                         if (e instanceof FunctionReference) {
                                           res.add((FunctionReference)e);
                                         }
                                       });
    return res.stream();
  }

  /**
   * Keeps call arguments that are plain variables and whose mapped parameter index equals the
   * removed parameter's position. Expressions such as $x + 1 are not Variables, so they are
   * ignored.
   */
  private static Collection<Variable> getParametersUsages(Parameter parameter, Collection<FunctionReference> calls) {
    Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    assert function != null;
    int parameterIndex = ArrayUtil.indexOf(function.getParameters(), parameter);
    return StreamEx.of(calls)
      .flatMap(f -> Arrays.stream(f.getParameters()))
      .select(Variable.class)
      .filter(v -> PhpWorkaroundUtil.resolveMappedParameterIndex(v) == parameterIndex)
      .distinct()
      .collect(Collectors.toList());
  }

  private static Collection<Parameter> collectParametersUsedOnlyInCalls(Function method, Collection<Variable> usagesInCalls) {
    // Parameters are matched to call arguments by variable name.
    Set<String> usedVariableNames = ContainerUtil.map2Set(usagesInCalls, usage -> ((PhpNamedElement)usage).getName());
    return Arrays.stream(method.getParameters())
      .filter(p -> usedVariableNames.contains(p.getName()))
      .filter(p -> usedOnlyInCalls(p, method, usagesInCalls))
      .collect(Collectors.toList());
  }

  /**
   * Walks the method's control flow from its entry and looks at each access to a variable named
   * like p.
   */
  private static boolean usedOnlyInCalls(final Parameter p, Function method, Collection<Variable> calls) {
    Ref<Boolean> usedInCalls = new Ref<>(false);
    Ref<Boolean> usedOutsideCalls = new Ref<>(false);

    PhpControlFlowUtil.processSuccessors(method.getControlFlow().getEntryPoint(), false, new PhpControlFlowUtil.PhpClosureVisitingInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), p.getName())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          // A write to the variable returns false without setting either flag.
          if (access.isWrite() || access.isWriteRef()) {
            return false;
          }

          // A read that is not one of the recorded call arguments, or a read by reference, counts
          // as use outside the calls, so the parameter is kept.
          if (!(calls.contains(instruction.getAnchor())) || access.isReadRef()) {
            usedOutsideCalls.set(true);
            return false;
          }
          usedInCalls.set(true);
        }

        return super.processAccessVariableInstruction(instruction);
      }
    });

    // True only if at least one read was a call argument and no other read was seen.
    return usedInCalls.get() && !usedOutsideCalls.get();
  }

  /**
   * Tree node for the chooser dialog. Its children are the parameters that become removable once
   * this node's parameter is removed.
   */
  private static class PhpSafeDeleteParameterNode extends MemberNodeBase<Parameter> {
    private PhpSafeDeleteParameterNode(Project project, Parameter parameter, HashSet<Parameter> called, Runnable callback) {
      super(parameter, called, project, callback);
    }

    @Override
    protected MemberNodeBase<Parameter> createNode(Parameter caller, HashSet<Parameter> called) {
      return new PhpSafeDeleteParameterNode(myProject, caller, called, myCancelCallback);
    }

    @Override
    protected List<Parameter> computeCallers() {
      return getParametersSafeToDeleteAfterRemovalOfParameter(getMember());
    }

    @Override
    protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
      Function function = PhpPsiUtil.getParentOfClass(getMember(), Function.class);
      // Renders the enclosing function's declaration with only this node's parameter in its
      // parameter list.
      PhpMethodNode.doRenderMethod(renderer, function, isEnabled(),
                                   new PhpFunctionCodeGenerator.PhpFunctionDeclarationGenerator() {
                                     @Override
                                     protected Parameter[] getParameters(@NotNull Function function) {
                                       return new Parameter[]{getMember()};
                                     }
                                   });
    }
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
