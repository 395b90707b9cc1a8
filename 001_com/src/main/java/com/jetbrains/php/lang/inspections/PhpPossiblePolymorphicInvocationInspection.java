/*
 * Reports a method or field reference that resolves nowhere in its class type's hierarchy while
 * some subclass declares a member with that name. Each visit first runs control-flow checks and
 * skips references they find DEFINED. check then tries to resolve the reference in the hierarchy.
 * On failure, getClassesWithAmbiguousPolymorphicDeclaration looks up every class of the
 * reference's global type in PhpIndex. From these it picks the concrete classes that lack the
 * member. The message names the class when there is just one. When there are several and the check
 * is on the fly, a quick fix recomputes the same list and shows it in a navigation popup.
 */
package com.jetbrains.php.lang.inspections;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Warns about member references that can't be resolved in the referenced class hierarchy
 * while some of its subclasses declare a member with the same name.
 */

public final class PhpPossiblePolymorphicInvocationInspection extends PhpInspection {

  /**
   * One shared fix instance serves every problem this inspection registers.
   */
  private static final LocalQuickFix[] FIXES = {
    PhpFindClassesWithoutMemberInHierarchyQuickFix.INSTANCE
  };

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        final String methodName = reference.getName();
        final PhpExpression classReference = reference.getClassReference();
        // Without a class reference or a name, the analysis is skipped and check runs directly;
        // check itself returns early when the class reference is null.
        if (classReference != null && methodName != null) {
          PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer analyzer =
            new PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer(classReference, methodName);

          // The reaching-definition analysis starts from the access instruction of the class
          // reference, and a DEFINED result means the call is not reported.
          final PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(analyzer.myClassReference, PhpAccessInstruction.class);
          final PhpUndefinedMethodInspection.Reachability rd = PhpUndefinedMethodInspection.performReachingDefinition(analyzer, instruction);

          if (rd == PhpUndefinedMethodInspection.Reachability.DEFINED) {
            return;
          }
        }

        check(reference);
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        final PhpAccessFieldByVariableInstruction instruction =
          PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
        // Light-read accesses, as classified by the control-flow instruction, are never reported.
        if (instruction != null && instruction.getAccess().isLightRead()) {
          return;
        }
        // Fresh Refs are passed only to satisfy the signature; their values are not read
        // afterwards.
        final PhpUndefinedMethodInspection.Reachability rd = PhpUndefinedFieldInspection.getReachability(fieldReference, new Ref<>(false), new Ref<>(false));
        if (rd == PhpUndefinedMethodInspection.Reachability.DEFINED) {
          return;
        }

        check(fieldReference);
      }

      private void check(@NotNull MemberReference memberReference) {
        final ASTNode node = memberReference.getNameNode();
        // The name node is the element that gets highlighted, so a reference without one is
        // skipped.
        if (node == null || memberReference.getClassReference() == null) {
          return;
        }
        // Only a member that resolves nowhere in the hierarchy is a candidate; any resolved
        // declaration ends the check.
        if (MemberReferenceImpl.resolveInHierarchy(memberReference).isEmpty()) {
          final Collection<PhpClass> classesWithAmbiguousPolymorphicDeclaration = getClassesWithAmbiguousPolymorphicDeclaration(memberReference);
          if (!classesWithAmbiguousPolymorphicDeclaration.isEmpty()) {
            final String message;
            if (classesWithAmbiguousPolymorphicDeclaration.size() == 1) {
              message = PhpBundle.message("potentially.polymorphic.call.single.subclass",
                                          classesWithAmbiguousPolymorphicDeclaration.iterator().next().getName());
            }
            else {
              message = PhpBundle.message("potentially.polymorphic.call.multiple.subclasses");
            }
            // With exactly one class, the message already names it, so no navigation fix is
            // attached; batch runs never get the fix.
            final LocalQuickFix[] fixes = (isOnTheFly && classesWithAmbiguousPolymorphicDeclaration.size() > 1)? FIXES : LocalQuickFix.EMPTY_ARRAY;
            holder.registerProblem(node.getPsi(), message, fixes);
          }
        }
      }
    };
  }

  private static List<PhpClass> getClassesWithAmbiguousPolymorphicDeclaration(@NotNull MemberReference memberReference) {
    final PhpExpression classReference = memberReference.getClassReference();
    // Constant references and class references that PhpLangUtil.isStaticReference accepts yield no
    // classes, so they are never reported.
    if (classReference == null || classReference instanceof ConstantReference ||
        (classReference instanceof ClassReference && PhpLangUtil.isStaticReference(classReference))) {
      return Collections.emptyList();
    }

    final Project project = memberReference.getProject();
    final PhpIndex index = PhpIndex.getInstance(project);
    // Every FQN of the global type is looked up, and one FQN may match several indexed classes;
    // distinct removes a class reached through more than one of them, such as a concrete subclass
    // shared by two abstract types.
    return classReference.getGlobalType()
      .getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .flatMap(aClass -> hasAmbiguousPolymorphicDeclaration(aClass, memberReference))
      .distinct()
      .collect(Collectors.toList());
  }

  private static Stream<PhpClass> hasAmbiguousPolymorphicDeclaration(PhpClass aClass, MemberReference memberReference) {
    // limit(1) stops the subclass search at the first declaration found, since only its existence
    // matters.
    final boolean hasHiddenDeclarations = MemberReferenceImpl.lookInSubclasses(aClass.getProject(), memberReference, aClass.getFQN()).limit(1).count() >= 1;
    if (!hasHiddenDeclarations) {
      return Stream.empty();
    }

    // A concrete class that lacks the member but has a subclass declaring it is itself the
    // ambiguous class.
    if (!aClass.isAbstract()) {
      return Stream.of(aClass);
    }

    // For an abstract class A with concrete subclasses B, which declares foo, and C, which does
    // not, a reference to foo through A yields C only.
    return StreamEx.of(PhpIndex.getInstance(aClass.getProject()).getAllSubclasses(aClass.getFQN()))
      .filter(Predicates.not(PhpClass::isAbstract))
      .filter(subClass -> ((MemberReferenceImpl)memberReference).resolveMember(subClass, false).isEmpty());
  }

  public static class PhpFindClassesWithoutMemberInHierarchyQuickFix extends PhpNavigateToMultipleElementsQuickFixBase {
    private static final LocalQuickFix INSTANCE = new PhpFindClassesWithoutMemberInHierarchyQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("find.classes.without.member");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor starts at the name node, so the fix climbs to the enclosing MemberReference
      // and recomputes the class list at apply time instead of storing it.
      final MemberReference memberReference = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), MemberReference.class);
      if (memberReference == null) {
        return;
      }

      showPopup(memberReference,
                getClassesWithAmbiguousPolymorphicDeclaration(memberReference),
                PhpBundle.message("classes.without.member", memberReference.getName()));
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview is a fixed HTML description, because the fix only opens a popup and changes no
      // code.
      return new IntentionPreviewInfo.Html(PhpBundle.message("shows.list.of.child.classes.without.without.resolved.member"));
    }
  }
}
