/*
 * Quick fix that deletes a method and, optionally, the private members of the same class that only
 * that method uses. applyFix finds the enclosing method and computes candidates with
 * doComputeUnusedCalls. That method walks the method's control flow, collects references to the
 * class's own private methods and fields, and keeps those referenced nowhere else. In unit tests
 * all direct candidates are taken. Otherwise a chooser tree is shown whose nodes expand through
 * computeCallers, so chains of such members can be selected. Deletion then happens in one write
 * action: methods go through the unused-private-method batch fix, fields are removed together with
 * their PhpDoc.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class PhpRemoveMethodWithPropagationQuickFix implements LocalQuickFix {
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.remove", "method");
  }

  @Override
  public boolean startInWriteAction() {
    // The chooser dialog must run outside a write action, so writing is done explicitly by
    // WriteAction.run below.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    if (method == null) {
      return;
    }
    // A set, so a member reached through several tree paths is deleted once.
    Collection<PhpClassMember> methodsToDelete = new HashSet<>();
    methodsToDelete.add(method);
    List<PhpClassMember> unusedCalls = PhpSafeDeleteMemberNode.doComputeUnusedCalls(method);
    if (!unusedCalls.isEmpty()) {
      // Without the dialog only first-level candidates are added; members used solely by those
      // candidates are not followed.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        methodsToDelete.addAll(unusedCalls);
      }
      else {
        final CallerChooserBase<PhpClassMember> callerChooser = createCallerChooser(project, method, methodsToDelete);
        // Expanding two levels shows the root method and its direct candidates when the dialog
        // opens.
        TreeUtil.expand(callerChooser.getTree(), 2);
        // Cancelling aborts the whole fix; even the original method stays.
        if (!callerChooser.showAndGet()) {
          return;
        }
      }
    }
    // Stops if the method's file cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(method)) {
      return;
    }

    WriteAction.run(() -> methodsToDelete.forEach(element -> {
      // Members come only from own methods and own fields, so anything that is not a Method is
      // treated as a Field.
      if (element instanceof Method) {
        PhpUnusedPrivateMethodInspection.BATCH_FIX.remove(element);
      }
      else {
        PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field)element);
      }
    }));
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    // The preview removes only the method; propagated members are not computed here.
    PhpUnusedPrivateMethodInspection.BATCH_FIX.remove(method);
    return IntentionPreviewInfo.DIFF;
  }

  /**
   * Returned from findDeepestSuperMethods, so the chooser offers no super methods.
   */
  private static final PhpClassMember[] EMPTY_FUNCTIONS = new PhpClassMember[0];

  private static @NotNull CallerChooserBase<PhpClassMember> createCallerChooser(@NotNull Project project,
                                                                               Method method,
                                                                               Collection<PhpClassMember> methodsToDelete) {
    return new PhpSafeDeleteCallerChooserBase<>(method, project,
                                                PhpBundle.message("dialog.title.select.methods.to.propagate.safe.delete"),
                                                methodsToDelete::addAll) {
      @Override
      protected MemberNodeBase<PhpClassMember> createNode(PhpClassMember element, HashSet<PhpClassMember> called, Runnable cancelCallback) {
        return new PhpSafeDeleteMemberNode(project, element, called, cancelCallback);
      }

      @Override
      protected PhpClassMember[] findDeepestSuperMethods(PhpClassMember method) {
        return EMPTY_FUNCTIONS;
      }
    };
  }

  /**
   * Tree node whose children, called callers by the base class, are here the private members used
   * only by this node's member.
   */
  public static class PhpSafeDeleteMemberNode extends MemberNodeBase<PhpClassMember> {
    protected PhpSafeDeleteMemberNode(Project project,
                                      PhpClassMember method,
                                      Set<PhpClassMember> called,
                                      Runnable cancelCallback) {
      super(method, called, project, cancelCallback);
    }

    @Override
    protected MemberNodeBase<PhpClassMember> createNode(PhpClassMember caller, HashSet<PhpClassMember> called) {
      return new PhpSafeDeleteMemberNode(myProject, caller, called, myCancelCallback);
    }

    @Override
    protected List<PhpClassMember> computeCallers() {
      PhpClassMember member = getMember();
      // Fields reference nothing, so they never have children.
      return member instanceof Method ? doComputeUnusedCalls((Method)member) : Collections.emptyList();
    }

    @Override
    protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
      PhpClassMember member = getMember();
      if (member instanceof Method) {
        PhpMethodNode.doRenderMethod(renderer, (Method)member, isEnabled(), PhpFunctionCodeGenerator.DECLARATION);

      }
      else if (member instanceof Field) {
        // Fields are labelled with a leading $ as they appear in PHP source.
        PhpMethodNode.doAppend(renderer, isEnabled(), "$" + member.getName());
      }
    }

    /**
     * Example: foo calls private bar and reads private $x, which baz also reads. Collection yields
     * {bar, x}; bar is kept if only foo refers to it, while x is dropped because of baz. The
     * identity filter drops foo itself when it calls itself recursively.
     */
    private static @NotNull List<PhpClassMember> doComputeUnusedCalls(Method member) {
      return collectUsedMemberReferences(member).stream()
        .filter(f -> member != f)
        .distinct()
        .filter(f -> usedOnlyIn(f, member))
        .collect(Collectors.toList());
    }

    private static boolean usedOnlyIn(PhpClassMember usage, Method usedOnlyIn) {
      // Public and protected members, and members of another class, are never offered, since uses
      // elsewhere cannot be ruled out by this check.
      if (usage.getModifier().getAccess().isPrivate()) {
        final PhpClass clazz = usage.getContainingClass();
        if (clazz != null && usedOnlyIn != null && usedOnlyIn.getContainingClass() == clazz) {
          // The member qualifies when hasRefs, given the method and the class, reports no
          // references.
          return !PhpUnusedPrivateMethodInspection.hasRefs(usage, usedOnlyIn, clazz);
        }
      }
      return false;
    }

    private static @NotNull Collection<PhpClassMember> collectUsedMemberReferences(Method member) {
      final Collection<PhpClassMember> res = new LinkedHashSet<>();
      final PhpClass aClass = member.getContainingClass();
      // With no containing class there are no own private members to consider.
      if (aClass == null) return Collections.emptyList();

      // Candidates are the class's own private methods and fields; inherited members are not
      // included.
      final Collection<PhpClassMember> privateMembers = StreamEx.<PhpClassMember>of(aClass.getOwnMethods()).append(aClass.getOwnFields())
        .filter(m -> m.getModifier().getAccess().isPrivate()).toList();
      // Every member a reference resolves to is added. The insertion-ordered set gives the chooser
      // list in order of first use and ignores repeats.
      Consumer<PhpReference> consumer = reference -> {
        for (ResolveResult result : reference.multiResolve(false)) {
          final PsiElement element = result.getElement();
          if (element instanceof PhpClassMember) {
            res.add((PhpClassMember)element);
          }
        }
      };
      processCandidatesUsagesInMethod(member, privateMembers, consumer);
      return res;
    }

    public static void processCandidatesUsagesInMethod(Method method, Collection<PhpClassMember> candidates, Consumer<PhpReference> consumer) {
      // Every processor method returns true, so the flow walk never stops early.
      PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpControlFlowUtil.PhpClosureVisitingInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(final PhpCallInstruction instruction) {
          final FunctionReference reference = instruction.getFunctionReference();
          // A cheap name match against candidate methods runs before the costlier resolve.
          if (reference instanceof MethodReference && ContainerUtil.exists(candidates, (candidate) -> {
            final PhpClassMember m = (PhpClassMember)candidate;
            return m instanceof Method && PhpLangUtil.equalsMethodNames(reference.getName(), m.getName());
          })) {
            // Only references resolving wholly to candidates are reported; either way the walk
            // continues.
            if (resolvedToCandidates(reference, candidates)) {
              consumer.accept(reference);
            }
            return true;
          }

          return true;
        }

        @Override
        public boolean processAccessFieldInObjectContextInstruction(final PhpAccessFieldInObjectContextInstruction instruction) {
          return doCheckFieldReference(instruction, instruction.getFieldName());
        }

        @Override
        public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
          return doCheckFieldReference(instruction, instruction.getFieldName());
        }

        // Fields are matched the same way: a name pre-check, then resolve of the instruction's
        // anchor as a FieldReference.
        private boolean doCheckFieldReference(PhpInstruction instruction, CharSequence name) {
          if (!ContainerUtil.exists(candidates, c -> {
            final PhpClassMember f = c;
            return f instanceof Field && PhpLangUtil.equalsFieldNames(f.getName(), name);
          })) {
            return true;
          }
          FieldReference reference = (FieldReference)instruction.getAnchor();
          if (reference != null && resolvedToCandidates(reference, candidates)) {
            consumer.accept(reference);
          }
          return true;
        }
      });
    }

    @Override
    protected Condition<PhpClassMember> getFilter() {
      // Hides the node's own member among its children, so a recursive method does not list
      // itself.
      return member -> !getMember().equals(member);
    }
  }

  /**
   * True only when the reference resolves to at least one target and every target is a candidate.
   * For example, a call resolving to private bar and also to a method of another class returns
   * false, so ambiguous uses are not reported.
   */
  private static boolean resolvedToCandidates(PhpReference reference, Collection<PhpClassMember> candidates) {
    ResolveResult[] resolveResults = reference.multiResolve(false);
    if (resolveResults.length == 0) {
      return false;
    }
    for (ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();
      if (!(element instanceof PhpClassMember && candidates.contains((PhpClassMember)element))) {
        return false;
      }
    }
    return true;
  }
}
