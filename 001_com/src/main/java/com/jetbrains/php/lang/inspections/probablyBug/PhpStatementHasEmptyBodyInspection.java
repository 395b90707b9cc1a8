/*
 * Reports PHP if, elseif, else, loop, switch, try and finally statements whose body holds only
 * whitespace, empty statements or comments, and offers quick fixes. Each visitor method passes the
 * statement and its body to processStatement, which tests the body with the two isEmpty overloads
 * and registers the problem on the container's first child. Fixes come through a Supplier so they
 * are built only when a problem is reported; createFixes chooses between deleting the statement
 * and keeping its condition when the condition may have side effects. The three public boolean
 * fields are options, bound by their names to the checkboxes in getOptionsPane.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.UpdateInspectionOptionFix;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpStatementHasEmptyBodyInspection extends PhpInspection {

  /**
   * When true, a comment inside a body, or a comment directly before or after a braced body, makes
   * it non-empty. The field name is also passed as a string to UpdateInspectionOptionFix and to a
   * checkbox, so a rename must update both.
   */
  public boolean myCommentsCountAsContent = false;
  /**
   * When true, a while whose body starts with a semicolon, as in while (next());, is skipped; a
   * body of {} is still reported.
   */
  public boolean myIgnoreWhileWithoutBody = false;
  /**
   * Same rule as the while option, applied to for loops such as for ($i = 0; f($i); $i++);.
   */
  public boolean myIgnoreForWithoutBody = false;

  public static final @Nls String DELETE_ELEMENT_FIX_NAME = PhpBundle.message("delete.unused.element");
  public static final @Nls String EXTRACT_SIDE_EFFECT_FIX_NAME = PhpBundle.message("extract.side.effect");

  private static final Key<PhpStatementHasEmptyBodyInspection> SHORT_NAME_KEY = Key.create(
    "PhpStatementHasEmptyBodyInspection");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {

        Else elseBranch = ifStatement.getElseBranch();
        // A missing else counts as empty, so the whole-if fixes can still be offered for an if
        // with no else at all.
        final boolean emptyElseBranch = elseBranch == null || isEmpty(elseBranch.getStatement(), myCommentsCountAsContent);
        // Whole-if fixes are offered only when nothing but the if body would be lost: no elseif
        // branches and an empty or absent else.
        Supplier<ModCommandAction[]> fixesSupplier = () -> emptyElseBranch && ifStatement.getElseIfBranches().length == 0
                                                           ? createFixes(ifStatement)
                                                           : ModCommandAction.EMPTY_ARRAY;
        // When the if body is reported with whole-if fixes, the else is not reported separately,
        // because deleting the if also removes it. Example: in if ($a) {} else {}, only the if is
        // reported. In if ($a) {} elseif ($b) {f();} else {}, the supplier gives no fixes, so the
        // else is reported as well.
        if (processStatement(ifStatement, ifStatement.getStatement(), fixesSupplier) && fixesSupplier.get().length > 0) {
          return;
        }

        if (elseBranch != null && emptyElseBranch) {
          processStatement(elseBranch, elseBranch.getStatement(), new PhpDeleteElementQuickFix(elseBranch, DELETE_ELEMENT_FIX_NAME));
        }
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        // An elseif gets fixes only when no sibling follows it, so deleting it or turning it into
        // an else cannot detach a following elseif or else.
        Supplier<ModCommandAction[]> fixes =
                () -> PhpPsiUtil.getNextSiblingIgnoreWhitespace(elseIfStatement, true) == null
                      ? createFixes(elseIfStatement)
                      : ModCommandAction.EMPTY_ARRAY;
        processStatement(elseIfStatement, elseIfStatement.getStatement(), fixes);
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        processStatement(foreach, foreach.getStatement());
      }

      @Override
      public void visitPhpFor(For forStatement) {
        Statement statement = forStatement.getStatement();
        if (myIgnoreForWithoutBody && statement != null &&
            PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.opSEMICOLON)) {
          return;
        }
        processStatement(forStatement, statement);
      }

      @Override
      public void visitPhpWhile(While whileStatement) {
        Statement statement = whileStatement.getStatement();
        if (myIgnoreWhileWithoutBody && statement != null &&
            PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.opSEMICOLON)) {
          return;
        }
        processStatement(whileStatement, statement);
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        //noinspection ConstantConditions
        processStatement(doWhileStatement, doWhileStatement.getStatement());
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // The switch itself is passed as the body, so isEmpty takes its PhpSwitch branch and
        // reports switch ($x) {} with no cases. Here createFixes runs eagerly, on every visited
        // switch.
        processStatement(switchStatement, switchStatement, createFixes(switchStatement));
      }

      @Override
      public void visitPhpTry(Try tryStatement) {
        processStatement(tryStatement, tryStatement.getStatement(), new PhpDeleteElementUnderControlStatementQuickFix(tryStatement));
      }

      @Override
      public void visitPhpFinally(Finally element) {
        processStatement(element, element.getStatement(), new PhpDeleteElementUnderControlStatementQuickFix(element));
      }

      // Wraps a fixed set of fixes in a Supplier for callers that don't need lazy construction or
      // the result.
      private void processStatement(@NotNull PsiElement statementContainer,
                                    @Nullable PsiElement statement,
                                    ModCommandAction @NotNull ... fixes) {
        processStatement(statementContainer, statement, () -> fixes);
      }

      // Returns true only when a problem was registered; a non-empty or null body, or a container
      // with no first child, returns false.
      private boolean processStatement(@NotNull PsiElement statementContainer, @Nullable PsiElement statement,
                                       Supplier<ModCommandAction[]> fixesSupplier) {
        if (isEmpty(statement, myCommentsCountAsContent)) {
          PsiElement firstChild = statementContainer.getFirstChild();
          if (firstChild != null) {
            ModCommandAction[] fixes = fixesSupplier.get();
            if (!myCommentsCountAsContent && !isEmpty(statement, true)) {
              fixes = ArrayUtil.append(fixes,
                                       new UpdateInspectionOptionFix(PhpStatementHasEmptyBodyInspection.this,
                                                                     "myCommentsCountAsContent",
                                                                     PhpBundle.message("intention.family.name.count.comments.as.content"),
                                                                     true));
            }
            holder.registerProblem(
              firstChild,
              PhpBundle.message("inspection.php.statement.has.empty.body.description"),
              ContainerUtil.map2Array(fixes, LocalQuickFix.EMPTY_ARRAY, fix -> LocalQuickFix.from(fix))
            );
            return true;
          }
        }
        return false;
      }
    };
  }

  /**
   * An elseif gets the plain delete fix; other statements get the control-statement-aware delete.
   * When the condition may have a side effect, the extract fix comes first. Example: if (save())
   * {} gets "extract" to save(); and "delete", while if ($a) {} gets only "delete".
   */
  private static ModCommandAction @NotNull[] createFixes(StatementWithArgument statement) {
    ModCommandAction deleteElementFix = statement instanceof ElseIf ? new PhpDeleteElementQuickFix(statement, DELETE_ELEMENT_FIX_NAME)
                                                                    : new PhpDeleteElementUnderControlStatementQuickFix(statement);
    if (!PhpSideEffectDetector.canContainSideEffect(statement.getArgument())) {
      return new ModCommandAction[]{deleteElementFix};
    }
    ModCommandAction extractSideEffectFix = statement instanceof ElseIf
                                            ? new PhpExtractSideEffectFromElseIfQuickFix(statement)
                                            : new PhpExtractSideEffectQuickFix(statement);
    return new ModCommandAction[]{extractSideEffectFix, deleteElementFix};
  }

  @Contract("null, _ -> false")
  private static boolean isEmpty(@Nullable PsiElement statement, boolean commentCountAsContent) {
    if (statement instanceof PhpSwitch) {
      return ((PhpSwitch)statement).getAllCases().length == 0;
    }
    if (statement instanceof PsiWhiteSpace) {
      return true;
    }
    if (statement instanceof PsiComment) {
      return !commentCountAsContent;
    }
    if (statement instanceof Statement) {
      final PsiElement firstChild = statement.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.opSEMICOLON)) {
        return !commentCountAsContent || !(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(statement, true) instanceof PsiComment);
      }
      if (statement instanceof GroupStatement) {
        return isEmpty(((GroupStatement)statement), commentCountAsContent);
      }
    }
    return false;
  }

  private static boolean isEmpty(final @NotNull GroupStatement statement, boolean commentsCountAsContent) {
    for (PsiElement currentChild = statement.getFirstChild(); currentChild != null; currentChild = currentChild.getNextSibling()) {
      if (PhpPsiUtil.isOfType(currentChild, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) continue;
      if (!isEmpty(currentChild, commentsCountAsContent)) {
        return false;
      }
    }

    // The && binds tighter than ||: when comments don't count the result is true, otherwise
    // neither neighbour may be a comment.
    return !commentsCountAsContent ||
           !(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(statement, true) instanceof PsiComment) &&
           !(PhpPsiUtil.getNextSiblingIgnoreWhitespace(statement, true) instanceof PsiComment);
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // Checkbox ids must equal the public field names above, because the options are bound to the
    // fields by name.
    return pane(
      checkbox("myCommentsCountAsContent", PhpBundle.message("inspection.statement.has.empty.body.comments.count.as.content")),
      checkbox("myIgnoreWhileWithoutBody", PhpBundle.message("inspection.statement.has.empty.body.ignore.empty.while")),
      checkbox("myIgnoreForWithoutBody", PhpBundle.message("inspection.statement.has.empty.body.ignore.empty.for"))
    );
  }

  /**
   * Replaces the whole statement with its condition as a bare expression statement, dropping the
   * empty body. Example: while (next()) {} becomes next();. Nothing changes when the statement has
   * no argument.
   */
  private static final class PhpExtractSideEffectQuickFix extends PsiUpdateModCommandAction<StatementWithArgument> {
    private PhpExtractSideEffectQuickFix(StatementWithArgument statement) {
      super(statement);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull StatementWithArgument startElement, @NotNull ModPsiUpdater updater) {
      PsiElement argument = startElement.getArgument();
      if (argument != null) {
        startElement.replace(createStatement(context.project(), argument));
      }
    }

    private static @NotNull Statement createStatement(@NotNull Project project, final PsiElement argument) {
      // Builds the statement by parsing the argument text plus a semicolon; the extract fix for
      // elseif reuses this.
      final Statement statement = PhpPsiElementFactory.createStatement(project, argument.getText() + ";");
      assert statement != null;
      return statement;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return EXTRACT_SIDE_EFFECT_FIX_NAME;
    }
  }

  /**
   * Turns elseif (c) body into else { c; body }, so the condition still runs but no longer selects
   * a branch.
   */
  private static final class PhpExtractSideEffectFromElseIfQuickFix extends PsiUpdateModCommandAction<StatementWithArgument> {
    private PhpExtractSideEffectFromElseIfQuickFix(StatementWithArgument statement) {
      super(statement);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull StatementWithArgument startElement, @NotNull ModPsiUpdater updater) {
      PsiElement argument = startElement.getArgument();
      if (argument != null) {
        Project project = context.project();
        GroupStatement elseIfStatement = createStatement(project, (ElseIf)startElement);
        // The condition statement goes right after the first child of the braced copy, which is
        // the opening brace, so it runs before the old body.
        elseIfStatement.addAfter(PhpExtractSideEffectQuickFix.createStatement(project, argument), elseIfStatement.getFirstChild());
        // An Else can only be parsed inside an if, so a throwaway if () {} wraps the new text and
        // the parsed Else replaces the elseif.
        startElement.replace(PhpPsiElementFactory.createPhpPsiFromText(project, Else.class, "if () {} else " + elseIfStatement.getText()));
      }
    }

    private static @NotNull GroupStatement createStatement(@NotNull Project project, @NotNull ElseIf startElement) {
      // A braced group body is copied so the fix edits a copy, not the elseif's own tree. A group
      // without a leading brace has its text wrapped in braces and reparsed, and a body that is
      // not a group yields an empty {}.
      final GroupStatement statement = ObjectUtils.tryCast(startElement.getStatement(), GroupStatement.class);
      if (statement != null && PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.chLBRACE)) {
        GroupStatement copy = (GroupStatement)statement.copy();
        assert copy != null;
        return copy;
      }
      String statementText = statement != null ? "{" + statement.getText() + "}" : "{}";
      // The group is parsed from "if " followed by the braced text and taken out as a
      // GroupStatementImpl.
      GroupStatement newStatement = ((GroupStatement)PhpPsiElementFactory.createPhpPsiFromText(project, GroupStatementImpl.class,
                                                                                               "if " +
                                                                                               statementText));
      assert newStatement != null;
      return newStatement;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return EXTRACT_SIDE_EFFECT_FIX_NAME;
    }
  }

  /**
   * Used for try and finally and, through createFixes, for if, switch and a trailing elseif.
   */
  private static final class PhpDeleteElementUnderControlStatementQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private PhpDeleteElementUnderControlStatementQuickFix(PsiElement element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      PsiElement parent = startElement.getParent();
      // When the parent is a control statement or an else, the element is replaced by its own
      // inner statement rather than deleted. Example: in else if ($a) {}, the inner if becomes {}
      // and the else still has a body. Without an inner statement the element is deleted.
      if (parent instanceof ControlStatement || parent instanceof Else) {
        Statement innerStatement = getInnerStatement(startElement);
        if (innerStatement != null) {
          startElement.replace(innerStatement);
          return;
        }
      }
      startElement.delete();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return DELETE_ELEMENT_FIX_NAME;
    }
  }

  /**
   * A control statement yields its body from getStatement; any other element yields a child
   * matching Statement.INSTANCEOF, or null when there is none.
   */
  private static @Nullable Statement getInnerStatement(@NotNull PsiElement startElement) {
    return startElement instanceof ControlStatement
           ? ((ControlStatement)startElement).getStatement()
           : (Statement)PhpPsiUtil.getChildByCondition(startElement, Statement.INSTANCEOF);
  }
}
