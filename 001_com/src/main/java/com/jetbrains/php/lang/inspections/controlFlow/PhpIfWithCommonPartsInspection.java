/*
 * Detects if/elseif/else chains whose branches all begin or end with the same statements, and
 * offers a quick fix that moves those statements out of the if. The visitor wraps each if it
 * checks in a PhpIfStatementsHolder and passes it to doCheck. doCheck measures the common prefix
 * and suffix over all branch statement lists with findLongestCommonPrefix and registers a problem
 * whose fix variant is chosen by getFix. When applied, the fix recomputes both lengths from the
 * flagged element's parent, copies the prefix before the if and the suffix after it, deletes them
 * from every branch, and then removes branches left empty. doCheck and the fix are generic over
 * the holder type, so other statement kinds can reuse them.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIfWithCommonPartsInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        PsiElement parent = ifStatement.getParent();
        // An if whose parent is a ControlStatement or an Else is not checked by itself.
        if (parent instanceof ControlStatement ||
            parent instanceof Else) {
          return;
        }
        PhpIfWithCommonPartsInspection
          .doCheck(new PhpIfStatementsHolder(ifStatement), holder, new PhpExtractIfCommonPartsQuickFix());
      }
    };
  }

  /**
   * Only the first branch's statements are used when slicing the shared part, because a common
   * prefix or suffix is by definition identical in every branch.
   */
  public static <T extends PsiElement> void doCheck(PhpStatementsHolder<T> statementsHolder, @NotNull ProblemsHolder holder, PhpExtractCommonPartsQuickFix<T> fixDelegate) {
    if (!statementsHolder.isValid()) {
      return;
    }

    List<PsiElement> thenStatements = statementsHolder.getFirstBranchStatements();
    int longestCommonPrefix = getLongestCommonPurePrefix(statementsHolder);
    int longestCommonSuffix = getLongestCommonSuffix(statementsHolder.getElseStatement(), statementsHolder);

    // Reports only when the shared prefix or suffix holds something other than PhpDoc comments;
    // identical doc comments alone do not count.
    if ((longestCommonPrefix > 0 && !allPhpDocs(thenStatements.subList(0, longestCommonPrefix)) ||
         longestCommonSuffix > 0 && !allPhpDocs(
           thenStatements.subList(thenStatements.size() - longestCommonSuffix, thenStatements.size())))) {
      LocalQuickFix fix = getFix(fixDelegate, longestCommonPrefix, longestCommonSuffix,
                                 thenStatements.size(), statementsHolder.getElseStatementsSize());
      // The problem sits on the holder's first child, and applyFix climbs back with
      // element.getParent(), so these two must stay paired.
      holder.registerProblem(statementsHolder.myHolder.getFirstChild(),
                             PhpBundle.message("inspection.message.if.statement.with.common.parts", fixDelegate.getHolderName()), fix);
    }
  }

  private static boolean allPhpDocs(List<PsiElement> elements) {
    return ContainerUtil.and(elements, PhpDocComment.class::isInstance);
  }

  private static LocalQuickFix getFix(PhpExtractCommonPartsQuickFix<?> fix, int prefixSize, int suffixSize,
                                      int thenSize, int elseSize) {
    // Example: then [a,b] and else [a,b] with prefix 2 means both branches are fully shared, so
    // the fix collapses the if. Then [a,b,c] and else [a,b] with prefix 2 would leave else empty,
    // so the branch-removing variant is used. Prefix 1 of 3 and 3 uses the plain variant.
    if (prefixSize == thenSize && prefixSize == elseSize) {
      return fix.createCollapseInstance();
    }
    else if (prefixSize == thenSize || prefixSize == elseSize ||
             suffixSize == thenSize || suffixSize == elseSize) {
      return fix.createCommonPartsRemovingBranchInstance();
    }
    else {
      return fix.createCommonPartsInstance();
    }
  }

  private static int getLongestCommonSuffix(@Nullable Statement elseStatement, PhpStatementsHolder<?> statements) {
    // Without an else, some path runs no branch at all, so trailing statements are not common to
    // every path and the suffix is 0.
    if (elseStatement == null) {
      return 0;
    }
    // the common suffix is the common prefix of the reversed branches
    return findLongestCommonPrefix(Collections.emptySet(), statements.reversed());
  }

  private static <T extends PsiElement> int getLongestCommonPurePrefix(PhpStatementsHolder<T> statements) {
    // Collects the names of all variables in the condition into a case-insensitive set; the suffix
    // search passes an empty set instead, since suffix statements run after the condition.
    Collection<String> variablesNames = PhpPsiUtil.findChildrenNonStrict(statements.getCondition(), Variable.class).stream()
      .map(PhpNamedElement::getName).collect(Collectors.toCollection(CollectionFactory::createCaseInsensitiveStringSet));
    return findLongestCommonPrefix(variablesNames, statements);
  }

  /**
   * Compares every ordered pair of distinct branch lists and counts the leading positions where
   * the statements match. Counting stops at an HTML block, at a non-equivalent pair, or at a
   * matching statement that may change a condition variable. The result is the minimum over all
   * pairs, and it returns 0 at once when a pair shares nothing. Example: [a,b,c], [a,b,d] and
   * [a,x] give 2 and 1, so the result is 1. With fewer than two lists no pair is compared and -1
   * is returned.
   */
  private static int findLongestCommonPrefix(Collection<String> variablesNames, PhpStatementsHolder<?> elements) {
    int res = -1;
    for (List<PsiElement> first : elements.myStatements) {
      for (List<PsiElement> other : elements.myStatements) {
        if (first == other) {
          continue;
        }
        int i = 0;
        for (; i < Math.min(first.size(), other.size()); i++) {
          PsiElement firstElement = first.get(i);
          if (PhpPsiUtil.isOfType(firstElement, PhpElementTypes.HTML)) {
            break;
          }
          PsiElement otherElement = other.get(i);
          if (PhpPsiUtil.isOfType(otherElement, PhpElementTypes.HTML)) {
            break;
          }
          // The lambda passed here treats every pair it is asked about as matching.
          if (PsiEquivalenceUtil.areEquivalent(firstElement, otherElement, (o1, o2) -> true, null, null, true)) {
            // A matching statement that might write a condition variable ends the prefix, because
            // hoisting it above the if would change the value the condition reads.
            if (possibleConditionVariableChange(firstElement, variablesNames)) {
              break;
            }
          }
          else {
            break;
          }
        }
        // res starts at -1 to mark that no pair has been measured yet.
        res = res < 0 ? i : Math.min(res, i);
        if (res == 0) {
          return 0;
        }
      }
    }
    return res;
  }

  private static boolean possibleConditionVariableChange(PsiElement first, Collection<String> variablesNames) {
    return ContainerUtil.exists(PhpPsiUtil.findChildrenNonStrict(first, Variable.class),
                                v -> variablesNames.contains(v.getName()) && possibleVariableChange(v));
  }

  /**
   * True when v is written locally or passed by reference. It is also true when v is the object of
   * a field access or the base of an array access that may itself change, as in $a->b = 1 or $a[0]
   * = 1, checked recursively. Finally, it is true when v is the receiver of, or a direct argument
   * to, the nearest enclosing call and PhpSideEffectDetector says that call can have side effects.
   */
  private static boolean possibleVariableChange(PsiElement v) {
    if (VariableImpl.isLocalWriteAccess(v) || PhpCodeInsightUtil.isPassByRefParameter(v, true)) {
      return true;
    }
    PsiElement parent = v.getParent();
    if ((parent instanceof FieldReference && ((FieldReference)parent).getClassReference() == v ||
         parent instanceof ArrayAccessExpression && ((ArrayAccessExpression)parent).getValue() == v) && possibleVariableChange(parent)) {
      return true;
    }
    FunctionReference functionCall = PhpPsiUtil.getParentOfClass(v, FunctionReference.class);
    return functionCall != null &&
           (functionCall instanceof MethodReference && ((MethodReference)functionCall).getClassReference() == v ||
            ArrayUtil.indexOfIdentity(functionCall.getParameters(), v) >= 0) &&
           PhpSideEffectDetector.canContainSideEffect(functionCall);
  }

  /**
   * Returns the children that are PhpPsiElement instances; cleanupEmptyBranches uses this list to
   * decide whether a branch body is empty.
   */
  public @NotNull static List<PsiElement> getStatements(PsiElement statement) {
    return PhpPsiUtil.getChildren(statement, PhpPsiElement.class::isInstance);
  }

  /**
   * Adapts an If: the branch bodies are the if body followed by each elseif body in source order,
   * and the else body is kept separately.
   */
  private static class PhpIfStatementsHolder extends PhpStatementsHolder<If> {
    private PhpIfStatementsHolder(If statement) {
      super(statement);
    }

    private PhpIfStatementsHolder(If holder, List<List<PsiElement>> statements) {
      super(holder, statements);
    }

    @Override
    protected PhpStatementsHolder<If> reversed() {
      // Keeps the same if with each statement list reversed, so the prefix search measures the
      // common suffix.
      return new PhpIfStatementsHolder(myHolder, reversedStatements());
    }

    @Override
    protected List<Statement> getThenStatements(If holder) {
      List<Statement> res = new ArrayList<>();
      res.add(holder.getStatement());
      for (ElseIf branch : holder.getElseIfBranches()) {
        res.add(branch.getStatement());
      }
      return res;
    }

    @Override
    protected @Nullable Statement getElseStatement(If holder) {
      Else branch = holder.getElseBranch();
      // An else body that is not a Statement is treated like a missing else, which makes the
      // suffix 0.
      return branch != null ? ObjectUtils.tryCast(branch.getStatement(), Statement.class) : null;
    }

    @Override
    public PsiElement getCondition() {
      return myHolder.getCondition();
    }
  }

  private static class PhpExtractIfCommonPartsQuickFix extends PhpExtractCommonPartsQuickFix<If> {
    @Override
    protected PhpStatementsHolder<If> createHolder(PsiElement holder) {
      return new PhpIfStatementsHolder((If)holder);
    }

    @Override
    protected String getHolderName() {
      return "if";
    }

    @Override
    protected PhpExtractCommonPartsQuickFix<If> createInstance() {
      return new PhpExtractIfCommonPartsQuickFix();
    }

    @Override
    protected void cleanupEmptyBranches(@NotNull Project project, If holder) {
      // Three cases. When every branch is empty, the whole if is deleted. When only else is empty,
      // it is removed along with the trailing empty elseifs. When then is empty and there are no
      // elseifs, the if is passed to flipIfElse.
      Else elseBranch = holder.getElseBranch();

      boolean emptyThen = getStatements(holder.getStatement()).isEmpty();
      ElseIf[] elseIfBranches = holder.getElseIfBranches();
      boolean emptyElseIfBranches = ContainerUtil.and(elseIfBranches, elseIf -> getStatements(elseIf.getStatement()).isEmpty());
      boolean emptyElse = elseBranch != null && getStatements(elseBranch.getStatement()).isEmpty();
      if (emptyThen && emptyElseIfBranches && (emptyElse || elseBranch == null)) {
        holder.delete();
      }
      else if (emptyElse) {
        elseBranch.delete();

        // Walks backwards and stops at the first non-empty elseif. An empty elseif before a
        // non-empty one stays, because it still keeps later branches from running when its
        // condition holds.
        for (int i = elseIfBranches.length - 1; i >= 0; i--) {
          if (getStatements(elseIfBranches[i].getStatement()).isEmpty()) {
            elseIfBranches[i].delete();
          }
          else {
            break;
          }
        }
      }
      else if (emptyThen && elseIfBranches.length == 0) {
        PhpInvertIfIntention.flipIfElse(project, holder);
      }
    }
  }

  /**
   * myName is set only by the three create*Instance factories and is returned by getFamilyName, so
   * an instance from createInstance alone has no name; build fixes through the factories.
   */
  public abstract static class PhpExtractCommonPartsQuickFix<T extends PsiElement> extends PsiUpdateModCommandQuickFix {
    protected @IntentionFamilyName String myName;

    @Override
    public @NotNull String getFamilyName() {
      return myName;
    }

    protected abstract PhpStatementsHolder<T> createHolder(PsiElement holder);

    protected abstract String getHolderName();

    protected abstract PhpExtractCommonPartsQuickFix<T> createInstance();

    public PhpExtractCommonPartsQuickFix<T> createCollapseInstance() {
      PhpExtractCommonPartsQuickFix<T> fix = createInstance();
      fix.myName = PhpBundle.message("intention.family.name.collapse.if.statement", getHolderName());
      return fix;
    }

    public PhpExtractCommonPartsQuickFix<T> createCommonPartsRemovingBranchInstance() {
      PhpExtractCommonPartsQuickFix<T> fix = createInstance();
      fix.myName = PhpBundle.message("intention.family.name.extract.common.parts.with.removing.branch");
      return fix;
    }

    public PhpExtractCommonPartsQuickFix<T> createCommonPartsInstance() {
      PhpExtractCommonPartsQuickFix<T> fix = createInstance();
      fix.myName = PhpBundle.message("intention.family.name.extract.common.parts");
      return fix;
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Order matters: the shared statements are copied out first, then deleted from every branch,
      // and only then are the empty branches cleaned up. Deleting first would leave nothing to
      // move.
      PhpStatementsHolder<T> statementsHolder = createHolder(element.getParent());
      T ifStatement = statementsHolder.myHolder;
      int longestCommonPrefix = getLongestCommonPurePrefix(statementsHolder);
      Statement elseStatement = statementsHolder.getElseStatement();
      int longestCommonSuffix = getLongestCommonSuffix(elseStatement, statementsHolder);
      List<PsiElement> thenStatements = statementsHolder.getFirstBranchStatements();
      if (longestCommonPrefix > 0) {
        moveStatements(ifStatement, thenStatements.subList(0, longestCommonPrefix), true);
      }
      // When the prefix covers the whole first branch, the suffix is the same statements, so it is
      // skipped to avoid inserting them twice. Example: then [a,b] and else [a,b] give prefix 2
      // and suffix 2, and only the prefix is moved.
      if (longestCommonSuffix > 0 && (longestCommonPrefix <= 0 || longestCommonPrefix != thenStatements.size())) {
        moveStatements(ifStatement, thenStatements.subList(thenStatements.size() - longestCommonSuffix, thenStatements.size()), false);
      }
      for (List<PsiElement> statement : statementsHolder.myStatements) {
        deleteStatements(statement, longestCommonPrefix, longestCommonSuffix);
      }
      cleanupEmptyBranches(project, ifStatement);
    }

    protected void cleanupEmptyBranches(@NotNull Project project, T holder) {
    }

    private static void moveStatements(PsiElement ifStatement, List<PsiElement> statements, boolean up) {
      PsiElement anchor = ifStatement;
      // Each inserted element becomes the next anchor. Going up, the list is walked in reverse so
      // the order is kept: with [a,b], b goes before the if and then a before b. Going down, a
      // goes after the if and b after a.
      for (PsiElement statement : up ? ContainerUtil.reverse(statements) : statements) {
        PsiElement parent = anchor.getParent();
        if (up) {
          anchor = parent.addBefore(statement, anchor);
        }
        else {
          anchor = parent.addAfter(statement, anchor);
        }
      }
    }

    private static void deleteStatements(List<PsiElement> thenStatements, int longestCommonPrefix, int longestCommonSuffix) {
      for (int i = 0; i < thenStatements.size(); i++) {
        // Deletes index i when it lies in the prefix or among the last suffix entries. Example:
        // size 5, prefix 1 and suffix 2 delete indices 0, 3 and 4.
        if (i < longestCommonPrefix || thenStatements.size() - i <= longestCommonSuffix) {
          thenStatements.get(i).delete();
        }
      }
    }
  }
}
