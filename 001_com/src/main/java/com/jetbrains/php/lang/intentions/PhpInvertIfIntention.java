/*
 * Inverts a PHP if statement, exchanging its branches and negating its condition, and returns the
 * change through the PSI updater. invoke sorts out where the caret sits: an elseif flips only the
 * tail of the chain that starts there; an if that already has an else is flipped by flipIfElse; a
 * bare if is flipped in a way that depends on its place. A last statement in a loop, function or
 * file becomes a negated guard that runs the block's stop keyword. An if whose then-branch never
 * leaves itself gets the following statements moved into its else before flipping. Every other
 * bare if gets an empty else first. Control-flow analysis decides which case applies.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.unwrap.PhpElseUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpIfUnwrapper;
import com.jetbrains.php.refactoring.unwrap.PhpUnwrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInvertIfIntention extends PsiUpdateModCommandAction<PsiElement> {

  public PhpInvertIfIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.invert.if.statement");
  }

  // f(); if (a) {b(); b();} else { ...; c();} ->
  // f(); if (!a) { ...; c();} else { b(); b();}
  public static void flipIfElse(@NotNull Project project, @NotNull If ifStatement) {
    // The copy is taken before any edit, so the original then and else texts stay readable while
    // the live statement is rewritten in place. The then branch must be rebuilt before the else,
    // because setupThenBranch deletes the elseif branches that follow the then branch.
    If ifStatementCopy = (If)ifStatement.copy();

    setupThenBranch(project, ifStatement.getStatement(), ifStatement.getElseIfBranches(), ifStatementCopy.getElseBranch());
    setupElseBranch(project, ifStatement, ifStatementCopy.getStatement());
    updateCondition(ifStatement.getCondition());
  }

  // f(); if (a) {b(); b();} else { ...; c();} ->
  // f(); if (a) { ...; c();} else { ...; c();}
  private static void setupThenBranch(@NotNull Project project, Statement thenBranch, ElseIf[] elseIfBranches, Else elseBranchCopy) {
    StringBuilder newThenBranchText = new StringBuilder(1024);

    // Braces are needed unless the only source is a plain else whose body is already a group. For
    // example, with if (a) {x} elseif (b) {y} else {z}, the new then text is {if (b) {y} else
    // {z}}. With no else and no elseif, the text is just {}.
    boolean elseIf = elseIfBranches.length != 0;
    boolean needBraces = elseIf || elseBranchCopy == null || !(elseBranchCopy.getStatement() instanceof GroupStatement);

    if (needBraces) {
      newThenBranchText.append('{');
    }
    for (int i = 0; i < elseIfBranches.length; i++) {
      var elseIfBranch = elseIfBranches[i];
      String text = elseIfBranch.getText();
      // Only the first elseif becomes a nested if, so only its leading "else" is cut. Later ones
      // stay elseif branches of that nested if.
      if (i == 0) text = text.substring("else".length());
      newThenBranchText.append(text);
      // Each elseif is deleted from the live statement once its text is saved, leaving only the
      // then branch and the else.
      elseIfBranch.delete();
    }
    if (elseBranchCopy != null) {
      if (elseIf) {
        // After an elseif, the whole else, keyword included, is appended so it closes the nested
        // chain. With no elseif, only the else body is used.
        newThenBranchText.append(elseBranchCopy.getText());
      }
      else {
        PhpPsiElement elseBranchCopyStatement = elseBranchCopy.getStatement();
        if (elseBranchCopyStatement != null) {
          newThenBranchText.append(elseBranchCopyStatement.getText());
        }
      }
    }
    if (needBraces) {
      newThenBranchText.append('}');
    }

    Statement newThenBranch = PhpPsiElementFactory.createStatement(project, newThenBranchText.toString());
    //noinspection ConstantConditions
    thenBranch.replace(newThenBranch);
  }

  // f(); if (a) { ...; c();} else { ...; c();} ->
  // f(); if (a) { ...; c();} else { b(); b();}
  private static void setupElseBranch(@NotNull Project project, If ifStatement, Statement thenBranchCopy) {
    // This else is the live one, whose body still holds the old else text. It is rewritten with
    // the saved copy of the old then branch.
    Else elseBranch = ifStatement.getElseBranch();
    // An empty old then branch would give an empty else, so the else is dropped instead. For
    // example, if (a) {} else {b();} becomes if (!a) {b();}.
    if (isEmpty(thenBranchCopy)) {
      if (elseBranch != null) {
        elseBranch.delete();
      }
    }
    else {
      if (elseBranch != null) {
        String newElseStatementText = getNewElseStatementText(thenBranchCopy);
        final Statement newElseStatement = PhpPsiElementFactory.createStatement(project, newElseStatementText);
        PhpPsiElement elseBranchStatement = elseBranch.getStatement();
        if (elseBranchStatement != null) {
          elseBranchStatement.replace(newElseStatement);
        }
        else {
          elseBranch.add(newElseStatement);
        }
      }
      else {
        // No else exists yet, so a throwaway if with an else is parsed only to get a well-formed
        // Else element, which is then appended to the live if.
        String newIfStatementText = "if (true) {} else " + getNewElseStatementText(thenBranchCopy);
        If newIfStatement = (If)PhpPsiElementFactory.createStatement(project, newIfStatementText);
        Else newElseBranch = newIfStatement.getElseBranch();
        assert newElseBranch != null;
        ifStatement.add(newElseBranch);
      }
    }
  }

  /**
   * A group counts as empty only if every child is whitespace or a brace, so a group holding just
   * a comment is not empty. A statement that is not a group never counts as empty.
   */
  private static boolean isEmpty(Statement statement) {
    if (statement instanceof GroupStatement) {
      for (PsiElement s : statement.getChildren()) {
        if (!(s instanceof PsiWhiteSpace) && !PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Wraps a lone statement in braces so it can be parsed as an else body.
   */
  private static String getNewElseStatementText(@NotNull Statement thenBranchCopy) {
    return thenBranchCopy instanceof GroupStatement
           ? thenBranchCopy.getText()
           : '{' + thenBranchCopy.getText() + '}';
  }

  /**
   * Nothing changes if there is no condition or it cannot be inverted. unwrapIfNecessary is
   * applied to the replaced condition.
   */
  public static void updateCondition(@Nullable PsiElement condition) {
    if (condition == null) return;
    PsiElement inverted = PhpNegateExpressionIntention.createInvertedExpression(condition);
    if (inverted == null) return;
    PhpNegateExpressionIntention.unwrapIfNecessary(PhpCodeEditUtil.replace(condition, inverted));
  }

  /**
   * The elseif's offset inside the whole if is used to split the text after the four characters of
   * its "else". That leaves a standalone "if ..." covering this elseif and every branch after it,
   * which is flipped on its own. Then the untouched prefix, ending in "else", is joined back to
   * the result and the whole if is replaced. For example, if (a) {x} elseif (b) {y} else {z}
   * becomes if (a) {x} else if (!b) {z} else {y}.
   */
  private static void flipElseIf(@NotNull Project project, ElseIf elseIfBranch) {
    If ifStatement = (If)elseIfBranch.getParent();
    int i = elseIfBranch.getTextRange().getStartOffset() - ifStatement.getTextRange().getStartOffset();
    String ifStatementText = ifStatement.getText();
    String targetIfStatementText = ifStatementText.substring(i + 4);
    If targetIfStatement = (If)PhpPsiElementFactory.createStatement(project, targetIfStatementText);
    flipIfElse(project, targetIfStatement);
    String newIfStatementText = ifStatementText.substring(0, i + 4) + targetIfStatement.getText();
    Statement newIfStatement = PhpPsiElementFactory.createStatement(project, newIfStatementText);
    ifStatement.replace(newIfStatement);
  }

  /**
   * Finds the nearest enclosing loop, function or file. Its stop keyword is continue for a loop
   * and return otherwise. The block is that element's first GroupStatement child. Null comes back
   * if either lookup fails.
   */
  @Nullable
  public static PhpBlock getBlock(@NotNull If anIf) {
    PsiElement block = PhpPsiUtil.getParentByCondition(
      anIf, psiElement -> psiElement instanceof PhpLoop || psiElement instanceof Function || psiElement instanceof PhpFile);
    if (block == null) return null;
    IElementType blockStopKeyword = block instanceof PhpLoop ? PhpTokenTypes.kwCONTINUE : PhpTokenTypes.kwRETURN;
    block = PhpPsiUtil.getChildByCondition(block, GroupStatement.INSTANCEOF);
    if (block == null) return null;
    return new PhpBlock(block, blockStopKeyword);
  }

  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The caret element's parent picks the case. An else that follows an elseif is handled as that
    // elseif. Any other else stands for its owning if.
    PsiElement controlStatement = element.getParent();
    Project project = context.project();
    if (controlStatement instanceof ElseIf) {
      flipElseIf(project, (ElseIf)controlStatement);
      return;
    }
    else if (controlStatement instanceof Else) {
      PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(controlStatement, true);
      if (prevSibling instanceof ElseIf) {
        flipElseIf(project, (ElseIf)prevSibling);
        return;
      }
      controlStatement = controlStatement.getParent();
    }

    If anIf = ObjectUtils.tryCast(controlStatement, If.class);
    if (anIf == null) return;
    if (anIf.getElseBranch() != null) {
      flipIfElse(project, anIf);
      return;
    }

    PhpBlock phpBlock = getBlock(anIf);
    if (phpBlock == null) {
      return;
    }

    PsiElement block = phpBlock.getBlock();
    IElementType blockStopKeyword = phpBlock.getBlockStopKeyword();
    final PsiElement parent = anIf.getParent();
    PsiElement lastBlockStatement = getLastBlockStatement(parent);
    // Here the if is the last statement directly in the block. The inverted copy, holding only the
    // stop keyword, guards the rest of the block. Unwrapping the original then leaves its body
    // inline after that guard. For example, function f() { x(); if (a) { b(); } } becomes function
    // f() { x(); if (!a) { return; } b(); }.
    if (parent == block && anIf == lastBlockStatement) {
      addInvertedIfBefore(project, anIf, blockStopKeyword);
      new PhpIfUnwrapper().unwrapElement(anIf, new PhpUnwrapper.Context(true));
      return;
    }

    // The then branch never reaches code outside the if. The statements after the if are therefore
    // the implicit else, so they are moved into a new else before the flip.
    if (alwaysReturned(anIf, block, false)) {
      PsiElement firstStatementAfterIf = PhpPsiUtil.getNextSiblingIgnoreWhitespace(anIf, true);
      // nothing can jump from anIf to PsiElements after last if statement inside block
      if (firstStatementAfterIf instanceof Statement) {
        Else anElse = (Else)addEmptyElse(project, anIf);
        copyRangeToAnElse(project, anElse, firstStatementAfterIf, lastBlockStatement);
        // The range is deleted only after it has been copied into the else, because the copy needs
        // the live elements.
        parent.deleteChildRange(firstStatementAfterIf, lastBlockStatement);
        flipIfElse(project, anIf);
        unwrapElseIfSingleReturnStatement(anIf, blockStopKeyword);
        return;
      }
    }

    // Fallback: a bare if gets an empty else. The flip then leaves the old then body in the else
    // and an empty then under the negated condition.
    PsiElement anElse = addEmptyElse(project, anIf);
    flipIfElse(project, (If)anElse.getParent());
  }

  /**
   * After a flip, if the else holds only a return, or only a continue inside a loop block, the
   * else is unwrapped. For example, if (!a) {b();} else {return;} becomes if (!a) {b();} return;.
   */
  private static void unwrapElseIfSingleReturnStatement(If anIf, IElementType blockStopKeyword) {
    Else flippedElse = anIf.getElseBranch();
    assert flippedElse != null;
    Statement onlyStatement = getOnlyStatement(flippedElse.getStatement());
    if (onlyStatement instanceof PhpContinue && blockStopKeyword == PhpTokenTypes.kwCONTINUE ||
        onlyStatement instanceof PhpReturn) {
      new PhpElseUnwrapper().unwrap(flippedElse);
    }
  }

  /**
   * True when no control path from the then branch reaches code outside the if. It is false when
   * the then-branch condition instruction cannot be found.
   */
  public static boolean alwaysReturned(If anIf, @NotNull PsiElement block, boolean onlyExplicitReturn) {
    return alwaysJumpToExitInstruction(anIf, block, findThenBranchInstruction(anIf), onlyExplicitReturn);
  }

  @Nullable
  @Override
  protected Presentation getPresentation(@NotNull final ActionContext context, @NotNull final PsiElement element) {

    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }


    PsiElement parent = element.getParent();
    // Only the if, elseif and else keywords of brace syntax qualify.
    if (!(parent instanceof If) && !(parent instanceof ElseIf) && !(parent instanceof Else)) return null;

    // A colon child means the alternative syntax, as in if (a): ... endif;, which the text
    // rebuilding here does not produce.
    if (PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opCOLON) != null) return null;

    return Presentation.of(getFamilyName());
  }

  private static boolean alwaysJumpToExitInstruction(final PsiElement statement,
                                                     @Nullable final PsiElement block,
                                                     PhpConditionInstruction instructionToStartFrom,
                                                     boolean alwaysExplicitReturn) {
    if (instructionToStartFrom == null) {
      return false;
    }
    // Set when any walked path leaves the if statement. The Ref lets the anonymous processor
    // report back.
    final Ref<Boolean> nonExitInstructionOutsideIfAccessed = new Ref<>(false);

    PhpControlFlowUtil.processSuccessors(instructionToStartFrom, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // In explicit-return mode, a return, throw or script interrupt ends that path as a valid
        // exit.
        if (alwaysExplicitReturn && (instruction instanceof PhpReturnInstruction ||
                                     instruction instanceof PhpThrowInstruction ||
                                     instruction instanceof PhpInterruptScriptInstruction)) {
          return false;
        }
        PsiElement anchor = instruction.getAnchor();
        // An instruction anchored outside the if means control escaped the statement, so the walk
        // stops with a failed result.
        if (anchor != null && !PsiTreeUtil.isAncestor(statement, anchor, false)) {
          nonExitInstructionOutsideIfAccessed.set(true);
          return false;
        }
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // Reaching the scope's end point counts as leaving the if only when an explicit exit is
        // required. Otherwise falling off the end is accepted.
        if (alwaysExplicitReturn) {
          nonExitInstructionOutsideIfAccessed.set(true);
        }
        return false;
      }

      @Override
      public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
        Statement statement = instruction.getTargetStatement();
        // A break or continue aimed at the loop that owns the block ends the path without failing,
        // since it jumps straight to the next iteration or out of the loop.
        if (block != null && statement == block.getParent()) {
          //if (continue) it will jump to next iteration of block
          return false;
        }
        return super.processBreakContinueInstruction(instruction);
      }
    });
    return !nonExitInstructionOutsideIfAccessed.get();
  }

  @Nullable
  public static PhpConditionInstruction findThenBranchInstruction(final If anIf) {
    // The statement instruction for the if is found in its scope's control flow. Its successors
    // are then searched for the condition instruction that tests this if's condition and takes the
    // true result.
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anIf);
    if (scopeHolder == null) return null;
    PhpStatementInstruction instruction = PhpControlFlowUtil.getStatementInstruction(scopeHolder.getControlFlow(), anIf);
    if (instruction == null) return null;

    final Ref<PhpConditionInstruction> thenBranchInstruction = new Ref<>(null);

    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        if (instruction.getCondition() == anIf.getCondition() && instruction.getResult()) {
          thenBranchInstruction.set(instruction);
          return false;
        }
        return super.processConditionInstruction(instruction);
      }
    });
    return thenBranchInstruction.get();
  }

  private static PsiElement addEmptyElse(@NotNull Project project, If anIf) {
    // The Else is parsed from a throwaway if and appended to anIf. The added element is returned,
    // with the if as its parent.
    return anIf.add(PhpPsiElementFactory.createPhpPsiFromText(project, Else.class, "if(){}else{}"));
  }

  private static void copyRangeToAnElse(@NotNull Project project, Else anElse, @Nullable PsiElement firstStatement, PsiElement lastStatement) {
    // A scratch group from a throwaway if receives the range right after its opening brace, so the
    // statements keep their order inside the braces. That group then becomes the else body.
    If emptyIf = PhpPsiElementFactory.createPhpPsiFromText(project, If.class, "if(){}");
    GroupStatement statement = (GroupStatement)emptyIf.getStatement();
    assert statement != null;
    PsiElement openBrace = statement.getFirstChild();
    statement.addRangeAfter(firstStatement, lastStatement, openBrace);

    PhpPsiElement elseStatement = anElse.getStatement();
    if (elseStatement != null) {
      elseStatement.replace(statement);
    }
    else {
      anElse.add(statement);
    }
  }

  @Nullable
  public static Statement getOnlyStatement(@Nullable final PsiElement statement) {
    return statement instanceof GroupStatement
           ? ObjectUtils.tryCast(((GroupStatement)statement).getOnlyStatement(), Statement.class)
           : ObjectUtils.tryCast(statement, Statement.class);
  }

  @Nullable
  private static Statement getLastBlockStatement(PsiElement block) {
    // Walks back from the last child past braces, whitespace and other non-statements. It returns
    // null when the block has no statements.
    PsiElement child = block.getLastChild();
    while (child != null && !(child instanceof Statement)) {
      child = child.getPrevSibling();
    }
    return (Statement)child;
  }

  private static void addInvertedIfBefore(@NotNull Project project, If anIf, IElementType blockStopKeyword) {
    PsiElement copy = anIf.copy();
    // The copy is inserted before anIf, and the inserted element is used because the copy itself
    // is detached.
    If invertedIf = (If)anIf.getParent().addBefore(copy, anIf);
    updateCondition(invertedIf.getCondition());
    replaceBodyWithBlockStopStatement(project, blockStopKeyword, invertedIf);
  }

  private static void replaceBodyWithBlockStopStatement(@NotNull Project project, IElementType blockStopKeyword, If invertedIf) {
    // The stop keyword's string form is parsed as the only statement of a braced body.
    If blockStopIf = PhpPsiElementFactory.createPhpPsiFromText(project, If.class, "if(){" + blockStopKeyword + ";}");
    GroupStatement blockStopStatement = (GroupStatement)blockStopIf.getStatement();
    assert blockStopStatement != null;
    replaceStatement(invertedIf, blockStopStatement);
  }

  private static void replaceStatement(If invertedIf, GroupStatement blockStopStatement) {
    Statement statement = invertedIf.getStatement();
    // An if without a body gets the group appended instead.
    if (statement != null) statement.replace(blockStopStatement);
    else invertedIf.add(blockStopStatement);
  }

  /**
   * Pairs the group statement that anchors the inversion with the keyword that leaves it early:
   * continue for loops, return for functions and files.
   */
  public static class PhpBlock {
    @NotNull private final PsiElement myBlock;
    @NotNull private final IElementType myBlockStopKeyword;

    public PhpBlock(@NotNull PsiElement block, @NotNull IElementType blockStopKeyword) {
      myBlock = block;
      myBlockStopKeyword = blockStopKeyword;
    }

    @NotNull
    public PsiElement getBlock() {
      return myBlock;
    }

    @NotNull
    public IElementType getBlockStopKeyword() {
      return myBlockStopKeyword;
    }
  }
}
