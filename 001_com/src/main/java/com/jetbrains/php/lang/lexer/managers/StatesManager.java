package com.jetbrains.php.lang.lexer.managers;

import com.intellij.lexer.FlexLexer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the nesting of the PHP lexer's states: a string interpolation or a brace enters a state and leaves
 * it again, back to the state it came from.
 */
public class StatesManager {
  private final FlexLexer myLexer;
  private final Deque<Integer> myStack = new ArrayDeque<>();

  public StatesManager(FlexLexer lexer) {
    myLexer = lexer;
  }

  /** Forgets the nesting and starts over in the given state. */
  public void reset(int state) {
    myStack.clear();
    myLexer.yybegin(state);
  }

  /** Replaces the current state. */
  public void toState(int state) {
    myLexer.yybegin(state);
  }

  /** Enters a nested state; exitState() returns to the current one. */
  public void enterState(int state) {
    // The state being left is pushed, so exitState() returns to it.
    myStack.push(myLexer.yystate());
    myLexer.yybegin(state);
  }

  /** Returns to the state that the last enterState() left; with none left, the current state stays. */
  public void exitState() {
    // The check keeps an unmatched exit, such as a stray "}", from failing: ArrayDeque.pop()
    // throws on an empty stack.
    if (!myStack.isEmpty()) myLexer.yybegin(myStack.pop());
  }

  public int getStateDepth() {
    return myStack.size();
  }
}
