/*
 * Reports match arms whose body expressions are equivalent to an earlier arm's body and offers to
 * merge the duplicate into that arm. The shared base supplies the pairing. Here the arms are
 * listed with the default arm first, the arm bodies are compared, and a report is skipped when
 * either arm has a condition that may have side effects. The quick fix appends the duplicate's
 * conditions to the original arm and then removes the duplicate arm.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateMatchArmBodyInspection extends PhpDuplicateEntitiesInspectionBase<PhpMatchExpression, PhpMatchArm> {

  @Override
  protected void registerDuplicatedEntry(@NotNull ProblemsHolder holder, PhpMatchArm duplicatedEntry, PhpMatchArm originalEntry) {
    PhpExpression bodyExpression = duplicatedEntry.getBodyExpression();
    if (bodyExpression == null) {
      return;
    }
    // Merging would change when a condition with side effects is evaluated, so such pairs are not
    // reported.
    if (hasConditionWithSideEffect(originalEntry) || hasConditionWithSideEffect(duplicatedEntry)) {
      return;
    }
    // The problem is placed on the duplicate's body. The message names the original arm by its
    // condition text, or by "default".
    holder.registerProblem(bodyExpression,
                           PhpBundle.message("inspection.duplicate.match.arm.body", getMatchArmText(originalEntry)),
                           new PhpMergeMatchArmConditions(originalEntry, duplicatedEntry));
  }

  private static boolean hasConditionWithSideEffect(@NotNull PhpMatchArm matchArm) {
    return ContainerUtil.exists(matchArm.getConditions(), PhpSideEffectDetector::canContainSideEffect);
  }

  @NotNull
  private static String getMatchArmText(@NotNull PhpMatchArm arm) {
    // For example, an arm with conditions 1 and 2 gives the text "1, 2".
    return arm instanceof PhpDefaultMatchArm ? "default" : StringUtil.join(ContainerUtil.map(arm.getConditions(), PsiElement::getText), ", ");
  }

  @Override
  protected List<PhpMatchArm> getElements(@NotNull PhpMatchExpression parent) {
    List<PhpMatchArm> arms = new ArrayList<>();

    // The default arm goes to index 0, so any arm sharing its body is reported against default
    // rather than the reverse.
    if (parent.getDefaultMatchArm() != null) {
      arms.add(parent.getDefaultMatchArm());
    }
    arms.addAll(parent.getMatchArms());
    return arms;
  }

  @Override
  protected PsiElement getElementToCheckDuplication(@NotNull PhpMatchArm element) {
    // Arms without a body return null and so are never compared.
    return element.getBodyExpression();
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        processDuplicateEntries(matchExpression, holder);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpMergeMatchArmConditions extends LocalQuickFixOnPsiElement {

    private final @NotNull String myOriginalEntryName;

    private PhpMergeMatchArmConditions(PhpMatchArm original, PhpMatchArm duplicate) {
      // The two arms are held by the base fix and handed back to invoke as original and duplicate.
      super(original, duplicate);
      myOriginalEntryName = PhpDuplicateMatchArmBodyInspection.getMatchArmText(original);
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.merge.with.match.arm", myOriginalEntryName);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement original, @NotNull PsiElement duplicate) {
      // The default arm has no condition list to extend, so the duplicate is only removed.
      if (!(original instanceof PhpDefaultMatchArm)) {
        PsiElement toAddAfter = ContainerUtil.getLastItem(((PhpMatchArm)original).getConditions());
        for(PhpExpression condition : ((PhpMatchArm)duplicate).getConditions()) {
          // addAfter returns the inserted copy, and that copy becomes the next anchor. This keeps
          // the duplicate's conditions in their order, so `1 => x, 2 => x` becomes `1, 2 => x`.
          toAddAfter = original.addAfter(PhpPsiElementFactory.createComma(project), toAddAfter);
          toAddAfter = original.addAfter(condition, toAddAfter);
        }
      }
      // The duplicate arm is removed last, after its conditions have been copied. The comma token
      // type is passed along with it.
      PhpCodeEditUtil.removeStatementWithDelivery(duplicate, PhpTokenTypes.opCOMMA);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.merge.with.duplicated.match.arm");
    }
  }
}
