// Stand-in for the platform's PsiBuilderImpl: lexes the whole text up front, shows the parser the tokens that
// are not whitespace or comments, records the markers it sets and builds the tree from them (whitespace and
// comments at a node's edges go to the parent).
package com.intellij.lang.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.PsiErrorElementImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class PsiBuilderImpl extends UserDataHolderBase implements PsiBuilder {
  private final Project myProject;
  private final CharSequence myText;
  private final TokenSet myWhitespaces;
  private final TokenSet myComments;
  private IElementType[] myTypes = new IElementType[64];
  private int[] myStarts = new int[65];
  private int myCount;
  private int myCurrent;
  private final List<Object> myProductions = new ArrayList<>();
  private boolean myDebugMode;

  public PsiBuilderImpl(Project project, ParserDefinition definition, Lexer lexer, CharSequence text) {
    myProject = project;
    myText = text;
    myWhitespaces = definition == null ? TokenSet.WHITE_SPACE : definition.getWhitespaceTokens();
    myComments = definition == null ? TokenSet.EMPTY : definition.getCommentTokens();
    lexer.start(text);
    while (lexer.getTokenType() != null) {
      if (myCount == myTypes.length) {
        myTypes = Arrays.copyOf(myTypes, myCount * 2);
        myStarts = Arrays.copyOf(myStarts, myCount * 2 + 1);
      }
      myTypes[myCount] = lexer.getTokenType();
      myStarts[myCount] = lexer.getTokenStart();
      myCount++;
      lexer.advance();
    }
    myStarts[myCount] = text.length();
  }

  private boolean isSkipped(IElementType type) {
    return myWhitespaces.contains(type) || myComments.contains(type) || type == TokenType.WHITE_SPACE;
  }

  private void skipWhitespace() {
    while (myCurrent < myCount && isSkipped(myTypes[myCurrent])) myCurrent++;
  }

  /** The index just after the last significant token before the current one (not before the given floor). */
  private int boundBeforeWhitespace(int index, int floor) {
    while (index > floor && isSkipped(myTypes[index - 1])) index--;
    return index;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public CharSequence getOriginalText() {
    return myText;
  }

  @Override
  public void advanceLexer() {
    skipWhitespace();
    if (myCurrent < myCount) myCurrent++;
  }

  @Override
  public IElementType getTokenType() {
    skipWhitespace();
    return myCurrent < myCount ? myTypes[myCurrent] : null;
  }

  @Override
  public String getTokenText() {
    skipWhitespace();
    return myCurrent < myCount ? myText.subSequence(myStarts[myCurrent], myStarts[myCurrent + 1]).toString() : null;
  }

  @Override
  public int getCurrentOffset() {
    skipWhitespace();
    return myStarts[myCurrent];
  }

  @Override
  public boolean eof() {
    return getTokenType() == null;
  }

  @Override
  public IElementType lookAhead(int steps) {
    skipWhitespace();
    int index = myCurrent;
    for (int i = 0; i < steps && index < myCount; i++) {
      index++;
      while (index < myCount && isSkipped(myTypes[index])) index++;
    }
    return index < myCount ? myTypes[index] : null;
  }

  @Override
  public IElementType rawLookup(int steps) {
    int index = myCurrent + steps;
    return index >= 0 && index < myCount ? myTypes[index] : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    int index = Math.max(0, Math.min(myCount, myCurrent + steps));
    return myStarts[index];
  }

  @Override
  public int rawTokenIndex() {
    return myCurrent;
  }

  @Override
  public void rawAdvanceLexer(int steps) {
    myCurrent = Math.max(0, Math.min(myCount, myCurrent + steps));
  }

  @Override
  public void remapCurrentToken(IElementType type) {
    skipWhitespace();
    if (myCurrent < myCount) myTypes[myCurrent] = type;
  }

  /**
   * The flag is stored but changes nothing in this stub; in the platform, debug mode adds checks
   * on how the parser's markers are placed and closed.
   */
  @Override
  public void setDebugMode(boolean dbgMode) {
    myDebugMode = dbgMode;
  }

  @Override
  public Marker mark() {
    skipWhitespace();
    StartMarker marker = new StartMarker(myCurrent);
    myProductions.add(marker);
    return marker;
  }

  @Override
  public void error(String messageText) {
    // an error where something is missing stands right after the last token, before the whitespace that follows it
    StartMarker marker = (StartMarker)mark();
    marker.myIndex = boundBeforeWhitespace(marker.myIndex, 0);
    marker.error(messageText);
  }

  @Override
  public ASTNode getTreeBuilt() {
    StartMarker root = null;
    for (Object production : myProductions) {
      if (production instanceof StartMarker) {
        root = (StartMarker)production;
        break;
      }
    }
    if (root == null || root.myType == null) throw new IllegalStateException("The parser did not mark a root node");
    Deque<CompositeElement> stack = new ArrayDeque<>();
    CompositeElement rootNode = createComposite(root);
    stack.push(rootNode);
    int lexeme = 0;
    for (Object production : myProductions) {
      if (production == root) continue;
      if (production instanceof StartMarker) {
        StartMarker start = (StartMarker)production;
        lexeme = addLeaves(stack.peek(), lexeme, start.myIndex);
        if (start.myCollapse) continue;
        CompositeElement node = createComposite(start);
        stack.peek().rawAddChildren(node);
        stack.push(node);
      }
      else {
        DoneMarker done = (DoneMarker)production;
        if (done.myStart == root) break;
        if (done.myStart.myCollapse) {
          int end = Math.max(lexeme, done.myIndex);
          if (myStarts[end] > myStarts[lexeme] || end == lexeme) {
            stack.peek().rawAddChildren(ASTFactory.leaf(done.myStart.myType, myText.subSequence(myStarts[lexeme], myStarts[end])));
          }
          lexeme = end;
          continue;
        }
        lexeme = addLeaves(stack.peek(), lexeme, done.myIndex);
        if (stack.size() > 1) stack.pop();
      }
    }
    // Here the tokens after the root's done marker, and any the parser never advanced over, are
    // still put under the root; the platform instead reports such tokens as left out of the tree.
    addLeaves(rootNode, lexeme, myCount);
    return rootNode;
  }

  /** The position of a marker, looked for from the end (where the parser's markers mostly are). */
  private int indexOf(Object marker) {
    for (int i = myProductions.size() - 1; i >= 0; i--) {
      if (myProductions.get(i) == marker) return i;
    }
    return -1;
  }

  private int addLeaves(CompositeElement parent, int from, int to) {
    for (int i = from; i < to; i++) {
      if (myStarts[i + 1] <= myStarts[i]) continue;
      CharSequence text = myText.subSequence(myStarts[i], myStarts[i + 1]);
      // The contents of such a token are parsed at once while the tree is built, unlike the
      // platform, whose lazy-parseable elements parse their text only when their children are
      // first asked for.
      if (myTypes[i] instanceof ILazyParseableElementTypeBase && !(myTypes[i] instanceof IFileElementType)) {
        parent.rawAddChildren(parseLazy(myTypes[i], text));
      }
      else {
        parent.rawAddChildren(ASTFactory.leaf(myTypes[i], text));
      }
    }
    return Math.max(from, to);
  }

  /** A token whose type parses its own text: a node with the subtree its type builds. */
  private static CompositeElement parseLazy(IElementType type, CharSequence text) {
    LazyParseableElement node = new LazyParseableElement(type, text);
    ASTNode child = ((ILazyParseableElementTypeBase)type).parseContents(node);
    while (child != null) {
      ASTNode next = child.getTreeNext();
      node.rawAddChildren((TreeElement)child);
      child = next;
    }
    return node;
  }

  private CompositeElement createComposite(StartMarker marker) {
    IElementType type = marker.myType;
    if (type == TokenType.ERROR_ELEMENT) return new PsiErrorElementImpl.Node(marker.myErrorMessage);
    if (type instanceof IFileElementType) return new FileElement(type, myText);
    if (type instanceof ICompositeElementType) return (CompositeElement)((ICompositeElementType)type).createCompositeNode();
    return new CompositeElement(type);
  }

  private final class StartMarker implements Marker {
    private int myIndex;
    private IElementType myType;
    private String myErrorMessage;
    private boolean myCollapse;
    private DoneMarker myDone;

    StartMarker(int index) {
      myIndex = index;
    }

    @Override
    public Marker precede() {
      StartMarker marker = new StartMarker(myIndex);
      myProductions.add(indexOf(this), marker);
      return marker;
    }

    @Override
    public void drop() {
      int index = indexOf(this);
      if (index >= 0) myProductions.remove(index);
    }

    @Override
    public void rollbackTo() {
      int index = indexOf(this);
      if (index >= 0) myProductions.subList(index, myProductions.size()).clear();
      myCurrent = myIndex;
    }

    private void checkNotDone() {
      if (myDone != null) throw new IllegalStateException("Marker already done: " + myType);
    }

    @Override
    public void done(IElementType type) {
      checkNotDone();
      myType = type;
      myDone = new DoneMarker(this, boundBeforeWhitespace(Math.max(myCurrent, myIndex), myIndex));
      myProductions.add(myDone);
    }

    @Override
    public void collapse(IElementType type) {
      done(type);
      myCollapse = true;
    }

    @Override
    public void doneBefore(IElementType type, Marker before) {
      checkNotDone();
      StartMarker beforeMarker = (StartMarker)before;
      myType = type;
      myDone = new DoneMarker(this, boundBeforeWhitespace(beforeMarker.myIndex, myIndex));
      myProductions.add(indexOf(beforeMarker), myDone);
    }

    @Override
    public void doneBefore(IElementType type, Marker before, String errorMessage) {
      StartMarker beforeMarker = (StartMarker)before;
      StartMarker error = new StartMarker(boundBeforeWhitespace(beforeMarker.myIndex, 0));
      error.myType = TokenType.ERROR_ELEMENT;
      error.myErrorMessage = errorMessage;
      error.myDone = new DoneMarker(error, error.myIndex);
      int at = indexOf(beforeMarker);
      myProductions.add(at, error.myDone);
      myProductions.add(at, error);
      doneBefore(type, before);
    }

    @Override
    public void error(String message) {
      myErrorMessage = message;
      done(TokenType.ERROR_ELEMENT);
    }

    @Override
    public void errorBefore(String message, Marker before) {
      myErrorMessage = message;
      doneBefore(TokenType.ERROR_ELEMENT, before);
    }

    @Override
    public String toString() {
      return "Marker(" + myType + "@" + myIndex + ")";
    }
  }

  private static final class DoneMarker {
    private final StartMarker myStart;
    private final int myIndex;

    DoneMarker(StartMarker start, int index) {
      myStart = start;
      myIndex = index;
    }
  }
}
