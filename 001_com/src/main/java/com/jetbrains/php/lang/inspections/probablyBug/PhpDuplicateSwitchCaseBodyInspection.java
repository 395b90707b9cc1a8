/*
 * Reports switch cases whose non-empty body repeats the body of another case, and offers fixes to
 * merge or delete them. The visitor passes each switch to the inherited duplicate search. This
 * class feeds that search through its overrides: getElements supplies the cases,
 * getElementToCheckDuplication supplies each body, isApplicable keeps only bodies containing a
 * break or return, and registerDuplicatedEntry reports each finding. The merge fix rebuilds the
 * duplicate's condition as an empty case in front of the matching case, so control falls through
 * into the shared body. A delete fix is also offered when the matching case is default.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateSwitchCaseBodyInspection extends PhpDuplicateEntitiesInspectionBase<PhpSwitch, PhpCase> {
  /**
   * Caps the cases examined to the last 200, which bounds the comparison work on very long
   * switches.
   */
  private static final int SWITCH_CASES_TO_CONSIDER = 200;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        processDuplicateEntries(switchStatement, holder);
      }
    };
  }

  @Override
  protected @NotNull List<PhpCase> getElements(@NotNull PhpSwitch switchStatement) {
    // Arrays.asList gives a fixed-size list backed by the array, so the swaps below work in place
    // but adding or removing would throw.
    List<PhpCase> allCases = Arrays.asList(getCasesFromTailToConsider(switchStatement.getAllCases()));
    PhpCase defaultCase = switchStatement.getDefaultCase();
    if (defaultCase != null) {
      // Default goes to index 0 while the other cases keep their order, e.g. [a, b, default, c]
      // becomes [default, a, b, c].
      moveDefaultCaseOnFirstPlace(allCases, defaultCase);
    }
    return allCases;
  }

  private static void moveDefaultCaseOnFirstPlace(List<PhpCase> allCases, @NotNull PhpCase defaultCase) {
    // Compares by identity and yields -1 when default was trimmed off by the 200-case cap, in
    // which case the loop does not run.
    int defaultCaseIndex = ContainerUtil.indexOf(allCases, given -> given == defaultCase);
    while (defaultCaseIndex > 0) {
      // Arguments are evaluated left to right, so this swaps i with i-1 and then decrements; from
      // index 2 it swaps (2,1), then (1,0), then stops at 0.
      ContainerUtil.swapElements(allCases, defaultCaseIndex--, defaultCaseIndex);
    }
  }

  private static PhpCase[] getCasesFromTailToConsider(PhpCase[] cases) {
    return cases.length <= SWITCH_CASES_TO_CONSIDER
           ? cases
           : Arrays.copyOfRange(cases, cases.length - SWITCH_CASES_TO_CONSIDER, cases.length);
  }

  @Override
  protected void registerDuplicatedEntry(@NotNull ProblemsHolder holder, PhpCase duplicatedEntry, PhpCase originalEntry) {
    PhpSwitch switchStatement = (PhpSwitch)originalEntry.getParent();
    List<LocalQuickFix> fixes = new ArrayList<>();
    PhpMergeSwitchCasesQuickFix fix = new PhpMergeSwitchCasesQuickFix(duplicatedEntry, originalEntry, switchStatement);
    fixes.add(LocalQuickFix.from(fix));
    // The delete fix is added only when the matching body belongs to default, so values of the
    // removed case still reach a branch with the same body.
    if (originalEntry == switchStatement.getDefaultCase()) {
      fixes.add(PhpDeleteRedundantSwitchCaseQuickFix.INSTANCE);
    }
    holder.registerProblem(duplicatedEntry, PhpBundle
                             .message("inspection.duplicate.switch.case.body", getSwitchCaseName(originalEntry, switchStatement)),
                           fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  /**
   * Supplies the label for the problem message and the merge fix; a case without a condition
   * yields just "case ".
   */
  private static @NotNull String getSwitchCaseName(PhpCase aCase, PhpSwitch switchStatement) {
    if (switchStatement.getDefaultCase() == aCase) {
      return "default";
    }
    PhpPsiElement condition = aCase.getCondition();
    return "case " + (condition != null ? condition.getText() : "");
  }

  public static boolean explicitlyBreaks(@Nullable PsiElement caseBody) {
    return PsiTreeUtil.findChildOfAnyType(caseBody, PhpBreak.class, PhpReturn.class) != null;
  }

  @Override
  protected PsiElement getElementToCheckDuplication(@NotNull PhpCase element) {
    return getBody(element);
  }

  @Override
  protected boolean isApplicable(@NotNull PsiElement elementToCheck) {
    return explicitlyBreaks(elementToCheck);
  }

  /**
   * Returns null both when there is no group child and when it has no statements, so empty
   * fall-through labels are never compared.
   */
  public static @Nullable GroupStatement getBody(@Nullable PhpCase aCase) {
    GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(aCase, GroupStatement.INSTANCEOF);
    if (groupStatement == null) return null;
    return groupStatement.statements().isNotEmpty() ? groupStatement : null;
  }

  /**
   * If the previous sibling is a case with an empty body, it falls through into this one, e.g.
   * from an earlier merge. That case's condition is moved here and the empty case is removed, so
   * "case 1: case 2: A; break;" becomes "case 1: A; break;" and the body is kept.
   */
  private static void deleteCase(PhpCase phpCase) {
    if (phpCase == null) {
      return;
    }
    PhpCase prevCase = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(phpCase, true), PhpCase.class);
    if (prevCase != null) {
      GroupStatement prevBody = getBody(prevCase);
      if (prevBody == null || prevBody.statements().isEmpty()) {
        //originally the case had empty body and it was merged with the next case, we should return it back to the original state
        replaceCondition(phpCase, prevCase.getCondition());
        prevCase.delete();
        return;
      }
    }
    phpCase.delete();
  }

  /**
   * Copies the condition because its source case is deleted right afterwards. Does nothing if
   * either case lacks a condition, as default does.
   */
  private static void replaceCondition(@NotNull PhpCase phpCase, PhpPsiElement condition) {
    if (condition == null) {
      return;
    }
    PhpPsiElement myCondition = phpCase.getCondition();
    if (myCondition == null) {
      return;
    }
    myCondition.replace(condition.copy());
  }

  /**
   * Holds smart pointers because the PSI can change between reporting and invocation. The label is
   * computed once, at construction.
   */
  private static final class PhpMergeSwitchCasesQuickFix implements ModCommandAction {

    private final String myCaseToMergeName;
    private final @NotNull SmartPsiElementPointer<PhpCase> myCurrentCasePointer;
    private final @NotNull SmartPsiElementPointer<PhpCase> myCaseToMergePointer;

    private PhpMergeSwitchCasesQuickFix(PhpCase currentCase, PhpCase caseToMerge, PhpSwitch switchStatement) {
      myCurrentCasePointer = SmartPointerManager.createPointer(currentCase);
      myCaseToMergePointer = SmartPointerManager.createPointer(caseToMerge);
      myCaseToMergeName = getSwitchCaseName(caseToMerge, switchStatement);
    }

    @Override
    public @NotNull Presentation getPresentation(@NotNull ActionContext context) {
      return Presentation.of(getFamilyName());
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("merge.with.0.branch", myCaseToMergeName);
    }

    /**
     * For "case 1: A; break; case 2: A; break;" where case 2 duplicates case 1, it inserts "case
     * 2:" before case 1 and then deletes the later case 2. A duplicate without a condition, such
     * as default, gives a no-op.
     */
    @Override
    public @NotNull ModCommand perform(@NotNull ActionContext context) {
      PhpCase currentCase = myCurrentCasePointer.getElement();
      PhpCase caseToMerge = myCaseToMergePointer.getElement();
      if (caseToMerge == null || currentCase == null) {
        return ModCommand.nop();
      }
      // Builds the empty case from the non-writable original before the update begins, and inserts
      // only that copy.
      PhpCase currentCaseCopy = createEmptyCaseWithCopiedCondition(context.project(), currentCase);
      if (currentCaseCopy == null) {
        return ModCommand.nop();
      }
      return ModCommand.psiUpdate(context, updater -> {
        PhpCase writableCurrentCase = updater.getWritable(currentCase);
        PhpCase writableCaseToMerge = updater.getWritable(caseToMerge);
        writableCaseToMerge.getParent().addBefore(currentCaseCopy, writableCaseToMerge);
        deleteCase(writableCurrentCase);
      });
    }

    private static @Nullable PhpCase createEmptyCaseWithCopiedCondition(@NotNull Project project, PhpCase currentCase) {
      PhpPsiElement condition = currentCase.getCondition();
      if (condition == null) {
        return null;
      }
      // Parses a throwaway switch around the condition text and takes the first PhpCase from it.
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpCase.class, "switch ($a) { case %s: }".formatted(condition.getText()));
    }
  }

  public static class PhpDeleteRedundantSwitchCaseQuickFix extends PsiUpdateModCommandQuickFix {
    public static final PhpDeleteRedundantSwitchCaseQuickFix INSTANCE = new PhpDeleteRedundantSwitchCaseQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("delete.redundant.switch.branch");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The reported element may be the case itself or lie inside it, so the search includes the
      // element.
      PhpCase phpCase = PhpPsiUtil.getParentOfClass(element, false, PhpCase.class);
      deleteCase(phpCase);
    }
  }
}
