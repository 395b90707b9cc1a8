/*
 * Rewrites a PHP switch into an if/elseif/else chain, offered from the switch keyword.
 * getPresentation decides whether the rewrite is available. invoke then runs collectBranches,
 * which walks the cases in order and groups them into SwitchStatementBranch objects, and
 * updateSwitchStatement, which turns those branches into source text and replaces the switch with
 * the parsed statement. Fall-through is handled by copying each later statement into every branch
 * still open. Plain breaks are dropped and numbered ones are lowered by one level.
 * SwitchStatementBranch also implements the branch interface used by
 * PhpReplaceIfWithSwitchIntention.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered for any PSI element, but getPresentation narrows it to the switch keyword token, and
 * invoke relies on that by casting the keyword's parent.
 */
public final class PhpReplaceSwitchWithIfIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpReplaceSwitchWithIfIntention() {
    super(PsiElement.class);
  }
  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    // only "switch" keyword triggers the intention
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.kwSWITCH)) return null;

    final PsiElement parent = element.getParent();
    if (!(parent instanceof PhpSwitch switchStatement)) return null;

    // switch cannot be empty
    if (switchStatement.getCases().length == 0) return null;

    // a break nested below a case that leaves the switch cannot be rewritten
    if (hasNestedSwitchBreak(switchStatement)) return null;

    return Presentation.of(getFamilyName());
  }

  /**
   * True when some break inside the switch, other than one placed directly in the statement group
   * of one of this switch's own cases, targets this switch once its level argument is counted, for
   * example a break inside an if within a case.
   */
  private static boolean hasNestedSwitchBreak(@NotNull PhpSwitch switchStatement) {
    // the breaks at the top of a case are rewritten below, any other one that leaves this switch is not
    return ContainerUtil.exists(PsiTreeUtil.findChildrenOfType(switchStatement, PhpBreak.class), phpBreak ->
      !(phpBreak.getParent().getParent() instanceof PhpCase phpCase && phpCase.getParent() == switchStatement) &&
      PhpPsiUtil.getLoopStatement(phpBreak, PhpGotoBreakContinueHandler.Companion.getArgument(phpBreak)) == switchStatement);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The cast and assertion hold because getPresentation only offers the action on a keyword
    // whose parent is a PhpSwitch.
    final PhpSwitch switchStatement = (PhpSwitch)element.getParent();
    assert switchStatement != null;

    final List<SwitchStatementBranch> branches = collectBranches(context.project(), switchStatement);
    updateSwitchStatement(context.project(), switchStatement, branches);
  }

  /**
   * Groups cases into branches in source order. Consecutive labels with no statement between them
   * share one branch, so case 1: case 2: becomes one condition with two values. Fall-through keeps
   * earlier branches open: for case 1: a(); case 2: b(); break; both branches receive b(), giving
   * bodies a();b(); and b();.
   */
  public static List<SwitchStatementBranch> collectBranches(@NotNull Project project, @NotNull PhpSwitch switchStatement) {
    // Branches that still receive statements; there is more than one only when earlier cases fall
    // through.
    final List<SwitchStatementBranch> openBranches = new ArrayList<>();
    final List<SwitchStatementBranch> allBranches = new ArrayList<>();
    SwitchStatementBranch currentBranch = null;

    for (final PhpCase phpCase : switchStatement.getAllCases()) {
      // Null at the start and after a statement that cannot complete normally, so a fresh branch
      // starts and all earlier branches stop collecting.
      if (currentBranch == null) {
        openBranches.clear();
        currentBranch = new SwitchStatementBranch();
        allBranches.add(currentBranch);
        openBranches.add(currentBranch);
      } else if (currentBranch.hasStatements()) {
        currentBranch = new SwitchStatementBranch();
        allBranches.add(currentBranch);
        openBranches.add(currentBranch);
      }
      // A default case only flags the branch; updateSwitchStatement emits a flagged branch solely
      // as the trailing else, without its collected values.
      if (PhpPsiUtil.isOfType(phpCase, PhpElementTypes.CASE_DEFAULT)) {
        currentBranch.setDefault();
      }
      else {
        final PhpPsiElement value = phpCase.getCondition();
        final String valueText = getCaseValueText(value);
        currentBranch.addCaseValue(valueText);
      }
      for (final PsiElement statement : getStatements(phpCase)) {
        // The check comes before the statement is handled, so the terminating statement itself is
        // still processed for the open branches, and only the next case starts fresh.
        if (statement instanceof Statement &&
            !PhpStatementUtils.statementMayCompleteNormally((Statement)statement)) {
          currentBranch = null;
        }
        for (SwitchStatementBranch branch : openBranches) {
          if (statement instanceof PhpBreak phpBreak) {
            final PsiElement label = phpBreak.getArgument();
            // Non-integer arguments give null, so a label that is not a literal level takes the
            // first path below.
            final Integer identifier = label != null ? PhpCodeInsightUtil.toInt(label) : null;
            if (identifier == null && label != null) {
              // A non-literal level is kept as an expression reduced by one, because the enclosing
              // switch no longer counts as a level.
              final Statement newBreakStatement = PhpPsiElementFactory.createStatement(project, "break " + label.getText() + " - 1;");
              branch.addStatement(newBreakStatement);
            }
            else if (identifier != null && identifier != 1) {
              // Removing the switch removes one nesting level, so break 3 becomes break 2 and
              // break 2 becomes a plain break.
              final int newIdentifier = identifier - 1;
              final Statement newBreakStatement;
              if (newIdentifier == 1) {
                newBreakStatement = PhpPsiElementFactory.createStatement(project, "break;");
              }
              else {
                newBreakStatement = PhpPsiElementFactory.createStatement(project, "break " + newIdentifier + ";");
              }
              branch.addStatement(newBreakStatement);
            }
            else {
              // A plain break or break 1 only left the switch, so it is dropped together with the
              // whitespace collected just before it.
              branch.clearPendingWhiteSpaces();
            }
          }
          else if (statement instanceof Statement) {
            branch.addStatement(statement);
          }
          else if (statement instanceof PsiWhiteSpace) {
            branch.addWhiteSpace(statement);
          }
          else {
            // Comments and other non-statement elements are kept but do not mark the branch as
            // having statements, so a label followed only by a comment still merges with the next
            // label.
            branch.addElement(statement);
          }
        }
      }
    }
    return allBranches;
  }
  /**
   * Returns the case body in order: first the siblings between the colon and the statement group,
   * such as whitespace or comments, then every child of the group. Without a colon token, the walk
   * starts after the condition, or else after the first child.
   */
  private static List<PsiElement> getStatements(@NotNull PhpCase phpCase) {
    final List<PsiElement> statements = new ArrayList<>();
    final Statement caseStatement = phpCase.getStatement();
    // The cast below depends on the case body being parsed as a group statement.
    assert (caseStatement instanceof GroupStatement);
    final GroupStatement groupStatement = (GroupStatement)caseStatement;
    PsiElement colon = PhpPsiUtil.getChildOfType(phpCase, PhpTokenTypes.opCOLON);
    if (colon == null) {
      colon = phpCase.getCondition();
    }
    if (colon == null) {
      colon = phpCase.getFirstChild();
    }
    PsiElement next = colon.getNextSibling();
    while (next != null && next != groupStatement) {
      statements.add(next);
      next = next.getNextSibling();
    }
    PsiElement child = groupStatement.getFirstChild();
    while (child != null) {
      statements.add(child);
      child = child.getNextSibling();
    }
    return statements;
  }
  /**
   * Strips one pair of outer parentheses so the value can follow == directly; a missing condition
   * gives an empty string.
   */
  private static String getCaseValueText(PhpPsiElement value) {
    if (value instanceof ParenthesizedExpression) {
      value = ((ParenthesizedExpression)value).extract();
    }
    return value == null ? "" : value.getText();
  }
  /**
   * Builds the replacement as text and reparses it. Non-default branches become if, then elseif,
   * in branch order, and the default branch is appended last as else wherever it stood in the
   * switch. With only a default branch, its body block alone replaces the switch. A subject that
   * may have side effects is first stored in a fresh variable declared before the switch, so it is
   * evaluated once rather than once per comparison.
   */
  private static void updateSwitchStatement(@NotNull Project project,
                                            @NotNull PhpSwitch switchStatement,
                                            @NotNull List<SwitchStatementBranch> branches) {
    final PsiElement argument = switchStatement.getArgument();
    assert argument instanceof PhpExpression;
    final PhpExpression expression = (PhpExpression)argument;
    final boolean canCauseSideEffects = PhpSideEffectDetector.canContainSideEffect(expression);
    String expressionText;
    String declarationString = null;
    if (canCauseSideEffects) {
      final String variableName = '$' + suggestUniqueVariableName(expression);
      expressionText = variableName;
      declarationString = variableName + " = " + expression.getText() + ";";
    }
    else {
      expressionText = expression.getText();
    }
    final StringBuilder ifStatementText = new StringBuilder(1024);
    boolean firstBranch = true;
    SwitchStatementBranch defaultBranch = null;
    for (SwitchStatementBranch branch : branches) {
      if (branch.isDefault()) {
        defaultBranch = branch;
        continue;
      }
      final List<String> caseValues = branch.getValues();
      final List<PsiElement> bodyElements = branch.getBodyElements();
      dumpBranch(expressionText, caseValues, bodyElements, firstBranch, ifStatementText);
      if (firstBranch) {
        firstBranch = false;
      }
    }
    if (defaultBranch != null) {
      final List<PsiElement> bodyElements = defaultBranch.getBodyElements();
      dumpDefaultBranch(bodyElements, firstBranch, ifStatementText);
    }
    // The side-effect variable declaration is inserted only when a replacement is actually made.
    if (!StringUtil.isEmpty(ifStatementText)) {
      if (canCauseSideEffects) {
        final Statement declarationStatement = PhpPsiElementFactory.createStatement(project, declarationString);
        final PsiElement parent = switchStatement.getParent();
        parent.addBefore(declarationStatement, switchStatement);
      }
      final Statement ifStatement = PhpPsiElementFactory.createStatement(project, ifStatementText.toString());
      switchStatement.replace(ifStatement);
    }
  }

  /**
   * Collects the names of variables declared in scope at the expression and makes the candidate i
   * unique against them with PhpNameUtil.unique, returning the list's first entry.
   */
  @NotNull
  private static String suggestUniqueVariableName(@NotNull PsiElement position) {
    final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(position, false, null);
    final Set<String> usedNames = ContainerUtil.map2Set(declarations, declaration -> declaration.getName());
    final List<String> name = new SmartList<>("i");
    PhpNameUtil.unique(name, usedNames);
    return name.get(0);
  }

  private static void dumpBranch(final String expressionText, List<String> caseValues, List<PsiElement> bodyStatements,
                                 boolean firstBranch,
                                 @NonNls StringBuilder ifStatementString) {
    // Prefixing else to the following if( yields elseif, PHP's chained form.
    if (!firstBranch) {
      ifStatementString.append("else");
    }
    dumpCaseValues(expressionText, caseValues, ifStatementString);
    dumpBody(bodyStatements, ifStatementString);
  }
  private static void dumpDefaultBranch(List<PsiElement> bodyStatements,
                                        boolean firstBranch,
                                        @NonNls StringBuilder ifStatementString) {
    // Without a previous branch the default body is emitted as a bare block.
    if (!firstBranch) {
      ifStatementString.append("else ");
    }
    dumpBody(bodyStatements, ifStatementString);
  }


  /**
   * Emits one loose == comparison per case value, joined with ||, matching PHP switch's loose
   * comparison; values 1 and 2 with subject $x give if($x==1||$x==2).
   */
  private static void dumpCaseValues(final String expressionText, List<String> caseValues, @NonNls StringBuilder ifStatementString) {
    ifStatementString.append("if(");
    boolean firstCaseValue = true;
    for (String caseValue : caseValues) {
      if (!firstCaseValue) {
        ifStatementString.append("||");
      }
      else {
        firstCaseValue = false;
      }
      ifStatementString.append(expressionText);
      ifStatementString.append("==");
      ifStatementString.append(caseValue);
    }
    ifStatementString.append(')');
  }
  /**
   * Copies element text verbatim; the newline before the closing brace keeps it out of a trailing
   * // comment in the body.
   */
  private static void dumpBody(List<PsiElement> bodyStatements, @NonNls StringBuilder ifStatementString) {
    ifStatementString.append('{');
    for (PsiElement bodyStatement : bodyStatements) {
      ifStatementString.append(bodyStatement.getText());
    }
    ifStatementString.append("\n}");
  }
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.switch.with.if");
  }

  /**
   * Accumulates one branch: its case values, its body elements, and whitespace held back until a
   * later element shows it belongs inside the body.
   */
  public static class SwitchStatementBranch implements PhpReplaceIfWithSwitchIntention.ControlStatementBranch {
    private final List<String> caseValues = new SmartList<>();
    private final List<PsiElement> bodyElements = new SmartList<>();
    /**
     * Whitespace seen since the last element, flushed into the body only when another element
     * follows, so trailing whitespace and whitespace before a dropped break are not emitted.
     */
    private final List<PsiElement> pendingWhiteSpace = new SmartList<>();
    private boolean isDefault = false;
    /**
     * Set only by addStatement, so collectBranches can tell a label-only branch, which merges with
     * the next label, from one that falls through.
     */
    private boolean hasStatements = false;

    public SwitchStatementBranch() {
    }


    public void addCaseValue(String labelString) {
      caseValues.add(labelString);
    }
    public void addStatement(PsiElement statement) {
      if (!hasStatements) {
        hasStatements = true;
      }
      addElement(statement);
    }
    private void addElement(PsiElement element) {
      bodyElements.addAll(pendingWhiteSpace);
      pendingWhiteSpace.clear();
      bodyElements.add(element);
    }
    public void addWhiteSpace(PsiElement statement) {
      // Before the first element only the latest whitespace run is kept, so leading whitespace
      // from several stacked labels does not pile up.
      if (bodyElements.isEmpty()) {
        pendingWhiteSpace.clear();
      }
      pendingWhiteSpace.add(statement);
    }

    @Override
    public List<String> getValues() {
      return Collections.unmodifiableList(caseValues);
    }
    public List<PsiElement> getBodyElements() {
      return Collections.unmodifiableList(bodyElements);
    }

    @Override
    public PsiElement getOnlyBodyStatement() {
      // Returns the single Statement among the body elements, ignoring whitespace and comments, or
      // null when there are none or several.
      return ContainerUtil.getOnlyItem(ContainerUtil.filter(bodyElements, bodyElement -> bodyElement instanceof Statement));
    }


    @Override
    public boolean isDefault() {
      return isDefault;
    }
    public void setDefault() {
      isDefault = true;
    }
    public boolean hasStatements() {
      return hasStatements;
    }

    public void clearPendingWhiteSpaces() {
      pendingWhiteSpace.clear();
    }
  }
}
