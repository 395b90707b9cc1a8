/*
 * Reports an aliasing trait use rule, such as `foo as bar;` inside a `use` block, whose bare
 * method name resolves to a method of a class that no trait named in that same use list matches.
 * It also offers to move the rule into another use statement of the enclosing class that does
 * match. The visitor resolves the rule's method and tests each declared trait with
 * isTraitUsingClass. findTraitTargetReferenceToMoveUseRule applies the same test to the use-list
 * targets of the whole class. The quick fix copies the rule into the chosen use list, adding
 * braces if that list has none, and deletes the original. When the original was the only rule in
 * its block, the fix collapses the emptied block to a plain `use ...;`.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTraitUseRuleInsideDifferentClassUseListInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTraitUseRule(PhpTraitUseRule traitUseRule) {
        // Only `as` aliases are examined; `insteadof` rules and rules without an alias leave
        // early.
        if (traitUseRule.isInsteadOf() || traitUseRule.getAlias() == null) {
          return;
        }
        MethodReference reference = traitUseRule.getOriginalReference();
        if (reference == null) {
          return;
        }
        // A qualified reference like `A::foo as bar` already names its trait, so only a bare `foo
        // as bar` goes on to be checked.
        if (reference.getFirstPsiChild() instanceof ClassReference) {
          return;
        }

        // If the name does not resolve to a method, or the method has no containing class, nothing
        // is reported.
        Method method = ObjectUtils.tryCast(reference.resolve(), Method.class);
        PhpClass resolvedClass = method != null ? method.getContainingClass() : null;
        if (resolvedClass == null) {
          return;
        }

        PhpUseList originalUseList = ObjectUtils.tryCast(traitUseRule.getParent(), PhpUseList.class);
        if (originalUseList == null) {
          return;
        }

        String resolvedClassFQN = resolvedClass.getFQN();
        // True as soon as one declared trait either matches the resolved class or is absent from
        // the index. For example, `use A, B { foo as bar; }` with foo declared in B passes on B.
        boolean suitableTargetDeclarationFound =
          Arrays.stream(originalUseList.getDeclarations())
            .map(PhpUse::getTargetReference)
            .filter(Objects::nonNull)
            .anyMatch(r -> isTraitUsingClass(r, resolvedClassFQN));
        if (!suitableTargetDeclarationFound) {
          PhpClass containingClass = PhpPsiUtil.getParentOfClass(traitUseRule, PhpClass.class);
          if (containingClass == null) {
            return;
          }
          // The cast to PhpClassImpl gives access to useListTargetReferences, which collects
          // targets from every use statement of the class.
          PhpReference referenceToMoveUseRule = findTraitTargetReferenceToMoveUseRule(resolvedClassFQN, (PhpClassImpl)containingClass);

          // When the class has no matching use target, the problem is still reported, only without
          // a fix.
          LocalQuickFix[] fixes = referenceToMoveUseRule != null
                                  ? new LocalQuickFix[]{new PhpMoveUseRuleToTraitQuickFix(traitUseRule, referenceToMoveUseRule)}
                                  : LocalQuickFix.EMPTY_ARRAY;

          holder.registerProblem(traitUseRule, PhpBundle.message("inspection.message.method.reference.resolves.to.method.with.containing.class",
                                                                 PhpLangUtil.toPresentableFQN(resolvedClassFQN)), fixes);
        }
      }
    };
  }

  //Get trait use statement from containing class that could be used for Trait use rules - the trait that has been resolved
  public PhpReference findTraitTargetReferenceToMoveUseRule(String resolvedClassFQN, PhpClassImpl containingClass) {
    // Returns the first target that passes isTraitUsingClass, in the order the class yields them,
    // or null when none does.
    return ContainerUtil.find(containingClass.useListTargetReferences(), r -> isTraitUsingClass(r, resolvedClassFQN));
  }

  //Check if specified trait use statement is suitable for use rule from resolvedClassFQN
  public boolean isTraitUsingClass(PhpReference traitUsingClass, String classFQNToUse) {
    String usingClassFQN = traitUsingClass.getFQN();
    PhpIndex index = PhpIndex.getInstance(traitUsingClass.getProject());
    // A trait name the index cannot find counts as a match, so a rule beside an unresolvable trait
    // is never reported.
    if (index.getAnyByFQN(usingClassFQN).isEmpty()) {
      return true; //Cannot determine if it's actually used by check index
    }
    // Otherwise the trait matches when both names are equal under PHP class-name comparison, or
    // when PhpType.findSuper links the two names through the index.
    return PhpLangUtil.equalsClassNames(usingClassFQN, classFQNToUse) || PhpType.findSuper(classFQNToUse, usingClassFQN, index);
  }

  private static class PhpMoveUseRuleToTraitQuickFix extends LocalQuickFixOnPsiElement {

    /**
     * Trait name shown in the fix text; it is nullable because the reference's name may be null.
     */
    private final @Nullable String myTraitNameToMoveRuleTo;

    private PhpMoveUseRuleToTraitQuickFix(PhpTraitUseRule traitUseRule, PhpReference traitReference) {
      // The rule becomes the fix's start element and the trait reference its end element; invoke
      // receives them back as useRuleToMove and targetTraitUse.
      super(traitUseRule, traitReference);
      myTraitNameToMoveRuleTo = traitReference.getName();
    }

    @Override
    public @NotNull @IntentionName String getText() {
      return PhpBundle.message("intention.name.move.trait.use.rule.to.use.list", myTraitNameToMoveRuleTo);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.trait.use.rule.to.resolved.class.use.list");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement useRuleToMove,
                       @NotNull PsiElement targetTraitUse) {
      PhpUseList useList = PhpPsiUtil.getParentOfClass(targetTraitUse, PhpUseList.class);
      if (useList == null) {
        return;
      }

      PsiElement originalUseListToCopyFrom = PhpPsiUtil.getParentOfClass(useRuleToMove, PhpUseList.class);
      if (originalUseListToCopyFrom == null) {
        return;
      }

      // Counted before the move. If this is the list's only trait use rule, the move leaves its
      // block empty, so the block is compacted below.
      boolean singleUseRule = PhpPsiUtil.getChildren(originalUseListToCopyFrom, PhpTraitUseRule.INSTANCEOF).size() == 1;

      PsiElement movedRule = moveUseRule(project, useRuleToMove, useList);
      if (singleUseRule) { //Move comments from old list to new one and compact the old use list
        PsiComment[] comments = PsiTreeUtil.getChildrenOfType(originalUseListToCopyFrom, PsiComment.class);
        if (comments != null) {
          for (PsiComment comment : comments) {
            // Comments in the old block would be lost when it is compacted, so they are copied
            // next to the moved rule in the target list first.
            useList.addAfter(comment, movedRule);
          }
        }

        compactUseList(project, originalUseListToCopyFrom);
      }
    }

    public void compactUseList(@NotNull Project project, PsiElement useList) {
      // Deletes everything from the opening brace to the list's end and appends a semicolon, so
      // `use A { }` becomes `use A;`. This runs after the rule was deleted, so the deleted range
      // holds no trait use rule.
      useList.deleteChildRange(PhpPsiUtil.getChildOfType(useList, PhpTokenTypes.chLBRACE), useList.getLastChild());
      useList.add(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opSEMICOLON, ";"));
    }

    public PsiElement moveUseRule(@NotNull Project project, @NotNull PsiElement useRuleToMove, PhpUseList useList) {
      PsiElement movedRule;
      if (PhpPsiUtil.isOfType(useList.getLastChild(), PhpTokenTypes.chRBRACE)) { //Use list has curly braces
        // The copy goes just before the closing brace, after any rules already there.
        movedRule = useList.addBefore(useRuleToMove.copy(), useList.getLastChild());
      }
      else {
        // A list without braces has its last child swapped for a `}` taken from a parsed dummy
        // function. The copy is placed before that brace and a `{` before the copy, so `use B;`
        // becomes `use B{foo as bar;}`.
        PsiElement last = useList.getLastChild()
          .replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.chRBRACE, "function f() {}"));
        movedRule = useList.addBefore(useRuleToMove.copy(), last);
        useList.addBefore(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.chLBRACE, "function f() {}"), movedRule);
      }

      // The original is deleted only once the copy is in place; the returned element is the copy
      // inside the target list.
      useRuleToMove.delete();
      return movedRule;
    }
  }
}
