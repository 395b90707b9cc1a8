/*
 * Decides what goes after a completed `return` keyword from where that keyword sits. handleInsert
 * finds the enclosing return statement and, when it has no argument yet, checks the enclosing
 * function's declared return type. It also walks the function's control flow to see how the
 * function's other returns are written. From this it adds a semicolon or a space, or moves the
 * caret to the end of the statement. insertSemicolonAtCaret is public, and its boolean result
 * tells the caller whether anything was inserted.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpReturnKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * One shared instance, handed out by getInstance; it is safe to share because the handler keeps
   * no state of its own.
   */
  private static final PhpReturnKeywordInsertHandler INSTANCE = new PhpReturnKeywordInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    PsiElement elementAt = context.getFile().findElementAt(context.getStartOffset());
    // Completion fired outside a return statement, for example on a keyword in some other
    // construct, leaves the text untouched.
    PhpReturn phpReturn = PhpPsiUtil.getParentOfClass(elementAt, PhpReturn.class);
    if (phpReturn == null) return;

    if (phpReturn.getArgument() == null) { // no argument yet, handle function return type here
      Function function = PhpPsiUtil.getParentOfClass(elementAt, Function.class);
      if (function != null) {
        PhpType declaredType = FunctionImpl.getDeclaredType(function);
        // The state is computed before the type branches, but only the non-void branch reads it.
        FunctionReturnsState functionReturnsState = hasOnlyNonEmptyReturns(function, phpReturn);


        if (PhpType.VOID.equals(declaredType)) {
          // A void function can only hold a bare `return;`. If the semicolon was not added (wrong
          // completion char or one already present), control falls through to the caret move at
          // the end.
          if (insertSemicolonAtCaret(context, true)) return;
        }
        else if (!PhpType.intersects(declaredType, PhpType.VOID)) {
          // Example: with no declared type and one other `return 1;`, the state is ALL_NON_EMPTY
          // and a space is added. With another `return;` it is EMPTY_EXISTS, so the caret just
          // moves. A non-empty declared type that excludes void always asks for a value.
          if (functionReturnsState == FunctionReturnsState.ALL_NON_EMPTY ||
              !declaredType.isEmpty()) {
            // don't add space if anything follows return keyword
            if (!PhpPsiUtil.isOfType(elementAt.getNextSibling(), TokenType.WHITE_SPACE)) {
              PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), " ");
              return;
            }
          }
        }
      }
    }
    // Reached for returns that already have an argument, for functions that may return void, and
    // when no text was inserted above.
    moveToTheEndOfParentStatement(context, elementAt);
  }

  /**
   * Starts at NO_RETURNS, the result when the function has no return other than the one being
   * completed. Each return with a value sets ALL_NON_EMPTY, and the first bare return sets
   * EMPTY_EXISTS.
   */
  private static FunctionReturnsState hasOnlyNonEmptyReturns(Function function, final PhpReturn completedReturn) {
    final Ref<FunctionReturnsState> state = new Ref<>(FunctionReturnsState.NO_RETURNS);
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        // The return being completed has no argument yet, so it is skipped; counting it would
        // always report an empty return.
        if (((PhpReturnInstructionImpl)instruction).getReturnStatement() == completedReturn)
          return true;

        PsiElement argument = instruction.getArgument();
        if (argument == null) {
          state.set(FunctionReturnsState.EMPTY_EXISTS);
          // Returning false lets the walk stop here, so EMPTY_EXISTS is not overwritten by a later
          // return that has a value.
          return false;
        }

        state.set(FunctionReturnsState.ALL_NON_EMPTY);
        return true;
      }
    };
    PhpControlFlowUtil.processFlow(function.getControlFlow(), processor);
    return state.get();
  }

  public static boolean insertSemicolonAtCaret(@NotNull InsertionContext context, boolean moveCaretToSemicolon) {
    // The semicolon is added only when completion was finished with a special completion char;
    // otherwise the caller falls back to its own handling.
    if (!LookupEvent.isSpecialCompletionChar(context.getCompletionChar())) {
      return false;
    }
    Editor editor = context.getEditor();
    int caretOffset = editor.getCaretModel().getOffset();
    PsiFile psiFile = context.getFile();
    PsiElement elementAt = psiFile.findElementAt(caretOffset);

    PsiElement nextSibling = elementAt != null ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, false) : null;
    // An existing `;` after the caret, with whitespace skipped, is kept and no duplicate is added;
    // the false result reports that nothing was inserted.
    if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opSEMICOLON)) return false;
    PhpInsertHandlerUtil.insertStringAtCaret(editor, ";");
    // With false, the caret is stepped back one position from where the insertion left it, so it
    // ends before the new semicolon.
    if (!moveCaretToSemicolon) {
      PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, -1);
    }
    return true;
  }

  private static void moveToTheEndOfParentStatement(@NotNull InsertionContext context, @NotNull PsiElement elementAt) {
    // Nearest enclosing Statement; if there is none, the caret stays where it is.
    PsiElement parentStatement = PhpPsiUtil.getParentOfClass(elementAt, Statement.class);
    if (parentStatement != null) {
      context.getEditor().getCaretModel().moveToOffset(parentStatement.getTextRange().getEndOffset());
    }
  }

  @NotNull
  public static PhpReturnKeywordInsertHandler getInstance() {
    return INSTANCE;
  }

  /**
   * NO_RETURNS is the starting value and stays when the walk finds no other return.
   */
  private enum FunctionReturnsState {
    ALL_NON_EMPTY,
    EMPTY_EXISTS,
    NO_RETURNS
  }

}
