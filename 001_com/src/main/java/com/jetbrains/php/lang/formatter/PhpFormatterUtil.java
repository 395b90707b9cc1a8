package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.DependentSpacingRule;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * What the PHP formatter and code generation tell apart in the tokens and nodes of the code. The spacing, wrapping and
 * alignment processors extend it, so the element types and these checks read unqualified there.
 */
public class PhpFormatterUtil implements PhpElementTypes {
  /** The brackets, keywords and separators around the elements of an array, which take no element alignment. */
  public static final TokenSet ARRAY_SURROUNDING_ELEMENTS = TokenSet.create(PhpTokenTypes.kwARRAY, PhpTokenTypes.kwLIST,
    PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET, PhpTokenTypes.opCOMMA);
  public static final TokenSet BINARY_OPERATORS = PhpTokenTypes.tsBINARY_OPS;
  /** The language constructs written like function calls, whose parentheses are spaced as a call's. */
  public static final TokenSet BUILT_IN_FUNCTIONS =
    TokenSet.create(ISSET_EXPRESSION, EMPTY_EXPRESSION, EXIT_EXPRESSION, EVAL_EXPRESSION, PRINT_EXPRESSION, UNSET);
  /** The dependent line break is added only where the code between has none of its own. */
  public static final DependentSpacingRule LINE_BREAK_IF_NO_OTHER_LINE_BREAK =
    new DependentSpacingRule(DependentSpacingRule.Trigger.DOES_NOT_HAVE_LINE_FEEDS);

  private static final TokenSet ALIGNMENT_SEPARATORS = TokenSet.orSet(PhpTokenTypes.COMMENTS, TokenSet.create(
    PhpTokenTypes.opCOMMA, PhpTokenTypes.opSEMICOLON, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN, PhpTokenTypes.chLBRACKET,
    PhpTokenTypes.chRBRACKET, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE, TokenType.WHITE_SPACE));
  private static final TokenSet LEFT_BRACES = TokenSet.create(PhpTokenTypes.chLPAREN, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chLBRACE);

  /**
   * Protected, so that only subclasses make instances.
   */
  protected PhpFormatterUtil() {
  }

  /** A member modifier keyword: public, protected, private, abstract, final or static. */
  public static boolean isModifier(IElementType type) {
    return PhpTokenTypes.tsMODIFIERS.contains(type);
  }

  public static boolean isComment(IElementType type) {
    // A doc comment is a node, not a token, so it is checked apart from the COMMENTS token set.
    return PhpTokenTypes.COMMENTS.contains(type) || type == PhpDocStubElementTypes.DOC_COMMENT;
  }

  public static boolean isAssignmentOperator(IElementType type) {
    return PhpTokenTypes.tsASGN_OPS.contains(type);
  }

  public static boolean isAssignment(IElementType type) {
    return ASSIGNMENTS.contains(type);
  }

  public static boolean isLogicalOperator(IElementType type) {
    // The unary ! is in the logical set, but it is left out here.
    return PhpTokenTypes.tsLOGICAL_OPS.contains(type) && type != PhpTokenTypes.opNOT;
  }

  public static boolean isEqualityOperator(IElementType type) {
    return PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(type);
  }

  /** A relational operator: less, greater and the spaceship, but not the equality ones. */
  public static boolean isComparisonOperator(IElementType type) {
    return PhpTokenTypes.tsCOMPARE_OPS.contains(type) && !isEqualityOperator(type);
  }

  public static boolean isBitwiseOperator(IElementType type) {
    return PhpTokenTypes.tsBIT_BINARY_OPS.contains(type);
  }

  public static boolean isShiftOperator(IElementType type) {
    return PhpTokenTypes.tsSHIFT_OPS.contains(type);
  }

  public static boolean isAdditiveOperator(IElementType type) {
    return type == PhpTokenTypes.opPLUS || type == PhpTokenTypes.opMINUS || type == PhpTokenTypes.opCONCAT;
  }

  public static boolean isMultiplicativeOperator(IElementType type) {
    // The exponent operator counts as multiplicative here.
    return type == PhpTokenTypes.opMUL || type == PhpTokenTypes.opDIV || type == PhpTokenTypes.opREM || type == PhpTokenTypes.opEXP;
  }

  public static boolean isPlusMinusUnaryOperator(IElementType type) {
    // Only the token is checked, and unary and binary + and - are the same tokens, so the node's
    // position must tell them apart.
    return type == PhpTokenTypes.opPLUS || type == PhpTokenTypes.opMINUS;
  }

  public static boolean isCastOperator(IElementType type) {
    return PhpTokenTypes.tsCAST_OPS.contains(type);
  }

  public static boolean isBinaryOperator(IElementType type) {
    return BINARY_OPERATORS.contains(type);
  }

  public static boolean isCaseBlock(IElementType type) {
    return type == CASE || type == CASE_DEFAULT;
  }

  /** A statement that stands on its own lines among the statements of a block or a file. */
  public static boolean someStatementLevel(IElementType type) {
    return STATEMENTS.contains(type);
  }

  /** The global and static variable declarations. */
  public static boolean isGlobalDeclaration(IElementType type) {
    return type == GLOBAL || type == STATIC_STATEMENT;
  }

  /** A class property or constant declaration. */
  public static boolean isClassField(IElementType type) {
    return type == CLASS_FIELDS || type == CLASS_CONSTANTS;
  }

  /** A class member: a method, properties, constants, enum cases and trait uses. */
  public static boolean isClassMemberMember(IElementType type) {
    return type == CLASS_METHOD || isClassField(type) || type == ENUM_CASE || type == USE;
  }

  /** A node that takes the alignment of its list: not a separator, bracket, comment or whitespace. */
  public static boolean isAlignable(IElementType type) {
    return !ALIGNMENT_SEPARATORS.contains(type);
  }

  /** The first leaf of the node, or a node on the way down to it, is of the type. */
  public static boolean startsWith(@Nullable ASTNode node, IElementType type) {
    // The node itself counts too, and a null node gives false.
    for (ASTNode current = node; current != null; current = current.getFirstChildNode()) {
      if (current.getElementType() == type) return true;
    }
    return false;
  }

  /** The last leaf of the node, or a node on the way down to it, is of the type. */
  public static boolean endsWith(@Nullable ASTNode node, IElementType type) {
    for (ASTNode current = node; current != null; current = current.getLastChildNode()) {
      if (current.getElementType() == type) return true;
    }
    return false;
  }

  /** The sibling before the node, whitespace skipped, is of the type. */
  public static boolean isPrecededBy(ASTNode node, IElementType type) {
    // Only whitespace is skipped: a comment right before the node is its previous sibling.
    ASTNode prev = FormatterUtil.getPreviousNonWhitespaceSibling(node);
    return prev != null && prev.getElementType() == type;
  }

  public static boolean isPrecededBy(ASTNode node, TokenSet types) {
    ASTNode prev = FormatterUtil.getPreviousNonWhitespaceSibling(node);
    return prev != null && types.contains(prev.getElementType());
  }

  /** The node comes right after an opening parenthesis, bracket or brace. */
  public static boolean isAfterLeftBrace(ASTNode node) {
    return isPrecededBy(node, LEFT_BRACES);
  }

  /** A group statement in braces. */
  public static boolean isBracedGroup(@Nullable ASTNode node) {
    if (node == null || !ANY_GROUP_STATEMENT.contains(node.getElementType())) return false;
    ASTNode first = node.getFirstChildNode();
    // A group whose first child is not "{" is not a braced group.
    return first != null && first.getElementType() == PhpTokenTypes.chLBRACE;
  }

  /** A braced block standing as a statement of its own. */
  public static boolean isBlockGroupStatement(@Nullable ASTNode node) {
    return isBracedGroup(node);
  }

  /** A group (or class) written on one line. */
  public static boolean isSimpleGroup(@Nullable ASTNode node) {
    // Any line break in the text, including one inside a comment or string, makes the group not
    // simple.
    return node != null && !node.textContains('\n');
  }

  /** A braced group with nothing but whitespace between its braces. */
  public static boolean isEmptyGroup(@Nullable ASTNode node) {
    // isBracedGroup has already checked that the node is not null and starts with "{", so its
    // first child is that brace.
    return isBracedGroup(node) && hasOnlyBracesAndWhitespace(node.getFirstChildNode());
  }

  /** A class, interface, trait or enum whose body holds nothing but whitespace. */
  public static boolean isEmptyClass(@Nullable ASTNode node) {
    if (node == null || node.getElementType() != CLASS) return false;
    ASTNode brace = node.findChildByType(PhpTokenTypes.chLBRACE);
    // A class with no "{" (code still being typed) is not empty.
    return brace != null && hasOnlyBracesAndWhitespace(brace);
  }

  private static boolean hasOnlyBracesAndWhitespace(ASTNode leftBrace) {
    for (ASTNode child = leftBrace.getTreeNext(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      // Stops at the first "}": whitespace alone up to it means empty, and a comment or member
      // means not empty. Running off the end with no "}" means not empty.
      if (type == PhpTokenTypes.chRBRACE) return true;
      if (type != TokenType.WHITE_SPACE) return false;
    }
    return false;
  }

  /** A parent of one of the types stands above the node, below its nearest parent of the stop type. */
  public static boolean isUnderParentOfType(ASTNode node, IElementType stopType, IElementType... types) {
    TokenSet wanted = TokenSet.create(types);
    // The walk ends below the nearest parent of the stop type, so a match above it does not count.
    // With no stop-type parent it goes up to the root.
    for (ASTNode parent = node.getTreeParent(); parent != null && parent.getElementType() != stopType; parent = parent.getTreeParent()) {
      if (wanted.contains(parent.getElementType())) return true;
    }
    return false;
  }

  /** The comment that opens a file: the first thing after the file's opening tag. */
  public static boolean isFileHeader(@Nullable PsiElement element) {
    if (!(element instanceof PsiComment)) return false;
    ASTNode prev = FormatterUtil.getPreviousNonWhitespaceSibling(element.getNode());
    // The opening tag must be the first child of its parent, and that parent must have nothing
    // before it, so a comment after a later "<?php" tag is not a header.
    return prev != null && prev.getElementType() == PhpTokenTypes.PHP_OPENING_TAG && prev.getTreePrev() == null &&
           prev.getTreeParent() != null && prev.getTreeParent().getTreePrev() == null;
  }

  /** Data that starts a Unix shell script (#!), which keeps PHP after it unindented. */
  public static boolean isUnixScriptDefinition(@Nullable ASTNode node) {
    // Only the start of the text is checked, e.g. "#!/usr/bin/env php" matches.
    return node != null && node.getText().startsWith("#!");
  }

  /** The statement is an assignment: its expression is one. */
  public static boolean isAssignmentStatement(@Nullable ASTNode node) {
    if (node == null || node.getElementType() != STATEMENT) return false;
    ASTNode first = node.getFirstChildNode();
    return first != null && isAssignment(first.getElementType());
  }

  /** A short (arrow) function whose body goes over several lines. */
  public static boolean isShortMultilineClosure(@Nullable ASTNode node) {
    if (node == null) return false;
    ASTNode closure = node.getTreeParent();
    if (closure == null) return false;
    // The closure is looked for at the node's parent and grandparent only; a node deeper down
    // gives false.
    if (closure.getElementType() != CLOSURE) closure = closure.getTreeParent();
    // The fn keyword tells a short closure from a function() one. A line break anywhere in the
    // closure's text counts, the parameters included.
    return closure != null && closure.getElementType() == CLOSURE && closure.findChildByType(PhpTokenTypes.kwFN) != null &&
           closure.textContains('\n');
  }

  /** The last sub-block of the block, followed down to a leaf. */
  public static Block getLastInternalBlock(Block block) {
    Block current = block;
    while (current != null) {
      List<Block> subBlocks = current.getSubBlocks();
      // A block with no sub-blocks is its own last leaf. The result is null only for a null block.
      if (subBlocks.isEmpty()) return current;
      current = subBlocks.get(subBlocks.size() - 1);
    }
    return null;
  }

  /** The method reference of a chain with no method reference above it (the last call of the chain). */
  public static boolean isTopMethodReference(@Nullable ASTNode node) {
    if (node == null || node.getElementType() != METHOD_REFERENCE) return false;
    ASTNode parent = node.getTreeParent();
    // In a chain each call holds the call before it as its first child, so the outermost call has
    // no method reference as parent.
    return parent == null || parent.getElementType() != METHOD_REFERENCE;
  }

  /** The arrow (or nullsafe question mark) is in a call of a chain: its method reference calls on another call. */
  public static boolean isAtChainedCall(ASTNode child) {
    ASTNode reference = child.getTreeParent();
    if (reference == null || reference.getElementType() != METHOD_REFERENCE) return false;
    ASTNode parent = reference.getTreeParent();
    // True when the call is made on another call or field access, or is itself the receiver of
    // another call. In $a->b()->c() both arrows count; in a lone $a->b() the arrow does not.
    return isChainLink(reference.getFirstChildNode()) || parent != null && parent.getElementType() == METHOD_REFERENCE;
  }

  /** The arrow is in the first call of its chain (made on something that is not a call). */
  public static boolean isAtFirstMethodReference(ASTNode child) {
    ASTNode reference = child.getTreeParent();
    // In $a->b()->c() this holds only for the arrow before b.
    return reference != null && !isChainLink(reference.getFirstChildNode());
  }

  private static boolean isChainLink(@Nullable ASTNode node) {
    return node != null && (node.getElementType() == METHOD_REFERENCE || node.getElementType() == FIELD_REFERENCE);
  }

  /** The outermost method reference of the chain the node stands in. */
  public static @Nullable ASTNode getLastMethodCall(@Nullable ASTNode node) {
    ASTNode result = null;
    for (ASTNode current = node; current != null; current = current.getTreeParent()) {
      // Until a method reference is met, the walk climbs through nodes of any type, so from inside
      // an argument it finds the chain of the call around it. After that, only method and field
      // references are climbed, and the last method reference met is the result.
      if (current.getElementType() == METHOD_REFERENCE) result = current;
      else if (result != null && current.getElementType() != FIELD_REFERENCE) break;
    }
    return result;
  }

  /** The method reference that the code before the node ends with (e.g. the chain a statement's semicolon ends). */
  public static @Nullable ASTNode getEndingMethodRef(ASTNode node) {
    // Follows last children down from the previous non-whitespace sibling. For "$x = $a->b();" the
    // semicolon's previous sibling is the assignment, whose last child is the call.
    for (ASTNode current = FormatterUtil.getPreviousNonWhitespaceSibling(node); current != null; current = current.getLastChildNode()) {
      if (current.getElementType() == METHOD_REFERENCE) return current;
    }
    return null;
  }

  /** The arrow of the method reference, or the question mark of its nullsafe arrow. */
  public static @Nullable ASTNode getArrowOrQuestBeforeMethodRef(@Nullable ASTNode methodRef) {
    if (methodRef == null) return null;
    ASTNode arrow = methodRef.findChildByType(PhpTokenTypes.ARROW);
    if (arrow == null) return null;
    ASTNode prev = arrow.getTreePrev();
    // For ?-> the question mark token before the arrow is returned, so the operator is taken from
    // its start.
    return prev != null && prev.getElementType() == PhpTokenTypes.opQUEST ? prev : arrow;
  }

  /** A chain of two calls or more that goes over several lines (or is always wrapped). */
  public static boolean isMultilineChainedCall(@Nullable ASTNode methodRef, CommonCodeStyleSettings settings) {
    // The call must be made on another call or field access, so a lone $a->b() is never a
    // multiline chain.
    if (methodRef == null || methodRef.getElementType() != METHOD_REFERENCE || !isChainLink(methodRef.getFirstChildNode())) return false;
    // With WRAP_ALWAYS the chain counts as multiline without looking at the text.
    if (settings.METHOD_CALL_CHAIN_WRAP == CommonCodeStyleSettings.WRAP_ALWAYS) return true;
    // Walks down the receivers from the last call. A line break right before any arrow (or its
    // question mark) makes the chain multiline, e.g. "$a->b()" then "->c()" on the next line.
    for (ASTNode current = methodRef; isChainLink(current); current = current.getFirstChildNode()) {
      ASTNode arrow = getArrowOrQuestBeforeMethodRef(current);
      // A link without an arrow is skipped, and the walk goes on with its receiver.
      if (arrow == null) continue;
      ASTNode prev = arrow.getTreePrev();
      if (prev != null && prev.getElementType() == TokenType.WHITE_SPACE && prev.textContains('\n')) return true;
    }
    return false;
  }

  /** The statement the node stands in: the nearest statement (not a block) around it. */
  public static @Nullable ASTNode getBoundStatement(@Nullable ASTNode node) {
    for (ASTNode current = node; current != null; current = current.getTreeParent()) {
      IElementType type = current.getElementType();
      // Group statements are passed over, so a node inside a block gives the statement that the
      // block belongs to.
      if (STATEMENTS.contains(type) && !ANY_GROUP_STATEMENT.contains(type)) return current;
    }
    return null;
  }
}
