/*
 * Collects the usages that a PHP change-signature refactoring must rewrite: declarations of the
 * changed function and of its overriding methods, calls, `new` expressions and attributes, calls
 * through closure variables, trait use rule references and doc references. `findUsages` searches
 * the changed function first and then each function the change propagates to, marking the second
 * group as propagation usages, and merges the results. Each search runs through
 * `processAllUsages`, which for an unnamed function follows control flow from the variable it is
 * assigned to, and otherwise runs a project-scope reference search over the function and its
 * overriders. Both paths feed references to a `FindProcessor` that adds usage infos to a shared
 * list. Static helpers answer hierarchy questions, such as the topmost super method and whether a
 * method overrides the goal method.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpDocRefReferenceContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureUsageSearcher {
  /**
   * Matches array-value PSI elements; `getVariableFromAssignment` uses it to find the array slot
   * holding the closure and its sibling slots.
   */
  private static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE);
  private final PhpChangeInfo myChangeInfo;

  public PhpChangeSignatureUsageSearcher(final PhpChangeInfo changeInfo) {
    myChangeInfo = changeInfo;
  }

  /**
   * Returns an empty array when the change info has no method. Otherwise the method's own usages
   * are gathered as non-propagation usages, each remaining propagation target adds its usages as
   * propagation usages, and repeated usages from overlapping searches are removed before
   * returning.
   */
  public UsageInfo @NotNull [] findUsages() {
    final Function method = myChangeInfo.getMethod();
    if (method == null) {
      return UsageInfo.EMPTY_ARRAY;
    }
    final List<UsageInfo> result = findUsages(method, false);
    final Set<Function> propagation = myChangeInfo.getFunctionsToPropagation();

    for (final Function p : propagation) {
      // The skip is not applied to constructors. For other methods, a target that is the goal
      // method or one of its overriders was already covered, because the first search walks
      // overriders too.
      if (!myChangeInfo.isConstructor()) {
        // don't propagate from method from base to the same method in subclass because it's already processed (!)
        if (isReferenceFromGoalMethod(p, method)) {
          continue;
        }
      }
      result.addAll(findUsages(p, true));
    }
    final UsageInfo[] usageInfos = result.toArray(UsageInfo.EMPTY_ARRAY);
    return UsageViewUtil.removeDuplicatedUsages(usageInfos);
  }

  @NotNull
  private List<UsageInfo> findUsages(@NotNull Function function, boolean isPropagationUsage) {
    final List<UsageInfo> usages = new ArrayList<>();
    final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(final PsiReference psiReference) {
        // A doc reference becomes a see-tag usage; this check does not exclude the checks below.
        if (psiReference instanceof PhpDocRefReferenceContributor.PhpDocElementReference) {
          usages.add(constructDocUsageInfo((PhpDocRefReferenceContributor.PhpDocElementReference)psiReference));
        }
        // For a method named inside a trait use rule, the rule element itself is searched. Each
        // method reference to the rule becomes a trait use rule usage.
        if (psiReference instanceof MethodReference && ((MethodReference)psiReference).getParent() instanceof PhpTraitUseRule) {
          ReferencesSearch.search(((MethodReference)psiReference).getParent())
                          .filtering(MethodReference.class::isInstance)
                          .asIterable()
                          .forEach(reference -> usages.add(new PhpChangeSignatureUsageProcessor.PhpTraitUseRuleUsage((MethodReference)reference, myChangeInfo)));
        }
        if ((psiReference instanceof FunctionReference)) {
          usages.add(constructCallUsageInfo((FunctionReference)psiReference, myChangeInfo, isPropagationUsage));
        } else if (psiReference instanceof ClassReference) {
          PsiElement parent = ((ClassReference)psiReference).getParent();
          // A class reference counts only when it names the class of a `new` expression or an
          // attribute. Both are parameter list owners whose arguments follow the constructor
          // signature.
          if (parent instanceof NewExpression || parent instanceof PhpAttribute) {
            usages.add(constructCallUsageInfo((ParameterListOwner)parent, myChangeInfo, isPropagationUsage));
          }
        } else if (psiReference instanceof Variable) {
          PsiElement parent = ((Variable)psiReference).getParent();
          // A variable whose parent is a function reference is a call through a variable holding
          // the closure, such as `$f()`.
          if (parent instanceof FunctionReference) {
            usages.add(constructCallUsageInfo((FunctionReference)parent, myChangeInfo, isPropagationUsage));
          }
          // A variable captured in a closure's use list: the closure's own control flow is scanned
          // for reads of the same name. Each read whose parent is a function reference becomes a
          // call usage, and the scan stops at a write of that name.
          if (parent instanceof PhpUseList) {
            PsiElement grandParent = parent.getParent();
            if (grandParent instanceof Function) {
              PhpControlFlow phpControlFlow = ((Function)grandParent).getControlFlow();
              PhpControlFlowUtil.processFlow(phpControlFlow, createReadAccessProcessorForClosure((Variable)psiReference, instruction -> {
                PhpPsiElement anchor = instruction.getAnchor();
                PsiElement anchorParent = anchor.getParent();
                if (anchorParent instanceof FunctionReference) {
                  usages.add(constructCallUsageInfo((FunctionReference)anchorParent, myChangeInfo, isPropagationUsage));
                }
              }));
            }
          }
        }
        // Returning false means `FindProcessor` never records a result and the search continues,
        // so each reference passes through this method.
        return false; // do not store these: we need all of them always
      }
    };
    final Collection<Function> allFunctions = processAllUsages(function, myChangeInfo.isConstructor(), finder);

    for (Function curFunction : allFunctions) {
      usages.add(constructDeclarationUsageInfo(curFunction, isPropagationUsage));
    }
    return usages;
  }

  @NotNull
  private static PhpInstructionProcessor createReadAccessProcessorForClosure(Variable referenceVariable,
                                                                             Consumer<PhpAccessVariableInstruction> readUsagesConsumer) {
    return new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(referenceVariable.getNameCS(), instruction.getVariableName())) {
          if (instruction.getAccess().isWrite()) {
            return false;
          }
          readUsagesConsumer.accept(instruction);
        }
        return true;
      }
    };
  }

  /**
   * There are two general cases to determine if we should process all usages or not.
   * One is inheritance
   * (including interface-implementation relationship only for methods).For
   * example:
   * ...
   * protected function foo(){}
   * ...
   * We should find all usage of the method {@code foo} and all of his overridings.
   * The other is a function literal (closure) that bound to a local variable:
   * $f = function(){}
   * Being more precise, we should find all usages of the corresponding local
   * variable $f.
   */
  @NotNull
  public static Collection<Function> processAllUsages(@NotNull Function rootFunction,
                                                      final boolean isConstructor,
                                                      @NotNull CommonProcessors.FindProcessor<? super PsiReference> finder) {
    // An unnamed function is treated as a closure. If it is assigned to a variable, directly or as
    // one element of a list assignment, reads of that variable after the assignment are passed to
    // the finder as references, up to a write. The closure is returned alone, so it gets the only
    // declaration usage.
    if (StringUtil.isEmpty(rootFunction.getName())) {
      PhpPsiElement variableFromAssignment = getVariableFromAssignment(rootFunction);
      if (variableFromAssignment instanceof Variable) {
        PhpAccessVariableInstruction assignmentInstruction =
          PhpControlFlowUtil.getAccessInstruction(variableFromAssignment, PhpAccessVariableInstruction.class);
        // The assigned variable is expected to have an access instruction in the control flow.
        assert assignmentInstruction != null;
        PhpControlFlowUtil.processSuccessors(assignmentInstruction, false,
                                             createReadAccessProcessorForClosure((Variable)variableFromAssignment,
                                                                                 instruction -> finder.process(
                                                                                   (PsiReference)instruction.getAnchor())));
      }
      //no variables nor fields
      return Collections.singleton(rootFunction);
    }
    // Named functions are searched in project scope. For non-constructor methods, the search
    // covers each overrider as well as the method, so calls that resolve to a subclass override
    // are found. The same set is returned and receives declaration usages.
    final GlobalSearchScope scope = GlobalSearchScope.projectScope(rootFunction.getProject());
    final Collection<Function> overridingFunctions = getOverridingMembers(rootFunction, isConstructor);
    for (Function function : overridingFunctions) {
      final ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(function, scope, false);
      ReferencesSearch.search(searchParameters).forEach(finder);
    }
    return overridingFunctions;
  }

  @Nullable
  public static PhpPsiElement getVariableFromAssignment(@NotNull PsiElement element) {
    // Uses the nearest enclosing assignment. In `[$a, $b] = [function(){}, $x]` the closure sits
    // in array slot 0, so `$a` (variable 0) is returned. If the two sides have different counts,
    // null is returned because positions cannot be paired. When no array slot is found below the
    // statement, or the slot is not in the list, the assignment's target variable is used. Null is
    // returned when no assignment encloses the element.
    AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(element, true, AssignmentExpression.class);
    if (assignmentExpression instanceof MultiassignmentExpression) {
      PsiElement value = PhpPsiUtil.getParentByCondition(element, ARRAY_VALUE, Statement.INSTANCEOF);
      if (value != null) {
        PsiElement arrayCreation = value.getParent();
        if (arrayCreation instanceof ArrayCreationExpression) {
          List<PsiElement> values = PhpPsiUtil.getChildren(arrayCreation, ARRAY_VALUE);
          int index = values.indexOf(value);
          if (index != -1) {
            List<PhpPsiElement> variables = ((MultiassignmentExpression) assignmentExpression).getVariables();
            return variables.size() == values.size() ? variables.get(index) : null;
          }
        }
      }
    }
    return assignmentExpression == null ? null : assignmentExpression.getVariable();
  }

  /**
   * Returns null for constructors. Otherwise the super-method walk keeps the last member reported
   * from a class and the last from an interface. If a class member was found, the interface method
   * above it is returned, or that class member when there is none. With no class member, the
   * interface member is returned, or null when the method has no super method.
   */
  public static @Nullable Method findDeepestSuperMethod(@NotNull Method method, boolean isConstructor) {
    if (isConstructor) {
      // don't go upward the hierarchy for constructor
      return null;
    }
    final Ref<Method> refBaseClass = new Ref<>();
    final Ref<Method> refInterface = new Ref<>();
    final PhpClassHierarchyUtils.HierarchyMethodProcessor collect = (classMember, subClass, baseClass) -> {
      final boolean isInterface = baseClass.isInterface();
      if (isInterface) {
        refInterface.set(classMember);
      }
      if (!isInterface) {
        refBaseClass.set(classMember);
      }
      return true;
    };
    PhpClassHierarchyUtils.processSuperMethods(method, collect);
    if (!refBaseClass.isNull()) {
      return getDeepestInterfaceMethod(refBaseClass.get());
    }
    return refInterface.get();
  }

  @NotNull
  private static Method getDeepestInterfaceMethod(@NotNull Method baseMethod) {
    final Ref<Method> refBaseInterface = new Ref<>();
    // Keeps the last super method that the walk reports for `baseMethod`, whatever kind of class
    // declares it; `baseMethod` itself is returned when there is none.
    PhpClassHierarchyUtils.processSuperMethods(baseMethod, (classMember, __, ___) -> {
      refBaseInterface.set(classMember);
      return true;
    });
    return refBaseInterface.isNull() ? baseMethod : refBaseInterface.get();
  }

  @NotNull
  public static Collection<Function> getOverridingMembers(@Nullable Function function, final boolean isConstructor) {
    if (isConstructor) {
      return Collections.singleton(function);
    }
    if (!(function instanceof Method)) {
      return Collections.singleton(function);
    }
    final Set<Function> list = new HashSet<>();
    PhpClassHierarchyUtils.processOverridingMethods((Method)function, (classMember, child, b) -> {
      list.add(classMember);
      return true;
    });
    list.add(function);
    return list;
  }

  /**
   * True when `parent` is `goalMethod`, or when both are non-constructor methods and `parent`
   * overrides `goalMethod`. The overrider walk returns false on the first match to stop early.
   */
  public static boolean isReferenceFromGoalMethod(@Nullable Function parent, @NotNull Function goalMethod) {
    if (goalMethod.equals(parent)) {
      return true;
    }
    if (!(parent instanceof Method) || !(goalMethod instanceof Method)) {
      return false;
    }
    if (((Method)goalMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR ||
        ((Method)parent).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      return false;
    }
    final Ref<Boolean> isChild = new Ref<>(false);
    //do not propagate changes from the whole hierarchy of Goal Class
    PhpClassHierarchyUtils.processOverridingMethods((Method)goalMethod, (classMember, child, b) -> {
      if (classMember.equals(parent)) {
        isChild.set(true);
        return false;
      }
      return true;
    });
    return isChild.get();
  }

  @NotNull
  private PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructDeclarationUsageInfo(@NotNull Function function,
                                                                                                     boolean isPropagationUsage) {
    // Propagation declarations use a single usage type, whatever the method's kind or
    // abstractness.
    if (isPropagationUsage) {
      return new PhpChangeSignatureUsageProcessor.FunctionPropagationDeclarationUsageInfo(function);
    }
    else if (function instanceof Method) {
      final PhpClass clazz = ((Method)function).getContainingClass();
      // Abstract and interface methods get a declaration-only usage, since they have no body to
      // update. Other methods get a body usage, which can also adjust the body.
      if (clazz != null && clazz.isAbstract() && (clazz.isInterface() || ((Method)function).isAbstract())) {
        return new PhpChangeSignatureUsageProcessor.FunctionDeclarationUsageInfo(function);
      }
    }
    return new PhpChangeSignatureUsageProcessor.FunctionBodyUsageInfo(function, myChangeInfo);
  }

  @NotNull
  public static PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructCallUsageInfo(@NotNull ParameterListOwner parameterOwner,
                                                                                                    @NotNull PhpChangeInfo changeInfo,
                                                                                                    boolean isPropagationUsage) {
    if (isPropagationUsage) {
      return new PhpChangeSignatureUsageProcessor.FunctionPropagationCallUsageInfo(parameterOwner, changeInfo);
    }
    return new PhpChangeSignatureUsageProcessor.FunctionCallUsageInfo(parameterOwner, changeInfo);
  }

  @NotNull
  public static PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo constructDocUsageInfo(@NotNull PhpDocRefReferenceContributor.PhpDocElementReference seeTag) {
    return new PhpChangeSignatureUsageProcessor.PhpSeeTagInfo(seeTag);
  }
}
