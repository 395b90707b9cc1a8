package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import org.jetbrains.annotations.NotNull;

/**
 * The indents of a PHP block's children: the statements of a braced block, the members of a class body, the cases of a
 * switch and the arms of a match, the elements of an array and a single statement under a control statement are indented
 * once; the arguments and parameters of a call or declaration and the rest of an expression or statement that goes
 * over several lines take the continuation indent; the lines of a doc comment stand one space in.
 */
public class PhpIndentProcessor extends PhpFormatterUtil {
  /**
   * Braces, parentheses and square brackets never move off their owner's indent in any of the
   * cases below.
   */
  private static final TokenSet BRACKETS = TokenSet.create(PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE, PhpTokenTypes.chLPAREN,
                                                           PhpTokenTypes.chRPAREN, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET);
  private static final TokenSet CONTROL_STATEMENTS = TokenSet.create(IF, ELSE_IF, ELSE, FOR, FOREACH, WHILE, DO_WHILE, DECLARE);
  private static final TokenSet CLASS_BODY_MEMBERS = TokenSet.create(CLASS_METHOD, CLASS_FIELDS, CLASS_CONSTANTS, USE_LIST, ENUM_CASE);
  private static final TokenSet LIST_OWNERS = TokenSet.create(PARAMETER_LIST, USE_LIST, ATTRIBUTES_LIST);

  private final ASTNode myNode;
  private final CommonCodeStyleSettings mySettings;

  /** The PHP settings and the indent size are those of the block's file (the indents here are of the common kinds). */
  public PhpIndentProcessor(@NotNull ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings, int indentSize) {
    myNode = node;
    mySettings = settings;
  }

  /** The indent of the child node of this processor's node. */
  public @NotNull Indent getChildIndent(@NotNull ASTNode child) {
    IElementType type = myNode.getElementType();
    IElementType childType = child.getElementType();

    // Only the file node has no parent, so this is the top level.
    if (myNode.getTreeParent() == null) {
      // the top level of the file
      return Indent.getNoneIndent();
    }
    // the lines of a doc comment stand one space in, also those inside a tag or a type that goes over several lines
    if (type == PhpDocStubElementTypes.DOC_COMMENT || childType == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
      return childType == PhpDocTokenTypes.DOC_COMMENT_START ? Indent.getNoneIndent() : Indent.getSpaceIndent(1);
    }
    if (ANY_GROUP_STATEMENT.contains(type)) {
      // The group's own braces and the PHP opening and closing tags stand at the group's indent,
      // not at its statements'.
      if (BRACKETS.contains(childType) || PhpTokenTypes.tsPHP_OPENING_TAGS.contains(childType) || childType == PhpTokenTypes.PHP_CLOSING_TAG) {
        return Indent.getNoneIndent();
      }
      ASTNode parent = myNode.getTreeParent();
      // the statements of a file stand at the left, those of a namespace or a case without braces at the group's place
      if (parent.getTreeParent() == null || !isBracedGroup(myNode) && (parent.getElementType() == NAMESPACE || isCaseBlock(parent.getElementType()))) {
        return Indent.getNoneIndent();
      }
      return Indent.getNormalIndent();
    }
    if (ANY_GROUP_STATEMENT.contains(childType)) {
      // a block in braces stands at its statement's indent (shifted with the brace style that shifts it)
      if (isBracedGroup(child)) {
        // Functions and methods follow METHOD_BRACE_STYLE and everything else follows BRACE_STYLE.
        // Only NEXT_LINE_SHIFTED moves the braced block one indent in.
        boolean shifted = (type == FUNCTION || type == CLASS_METHOD ? mySettings.METHOD_BRACE_STYLE : mySettings.BRACE_STYLE) ==
                          CommonCodeStyleSettings.NEXT_LINE_SHIFTED;
        return shifted ? Indent.getNormalIndent() : Indent.getNoneIndent();
      }
      // A group without braces is indented once, except directly under a namespace, where its
      // statements keep the namespace's column.
      return type == NAMESPACE ? Indent.getNoneIndent() : Indent.getNormalIndent();
    }
    if (type == CLASS) {
      // Comments in a class body indent with the members so they stay next to what they describe.
      if (CLASS_BODY_MEMBERS.contains(childType) || isComment(childType)) return Indent.getNormalIndent();
      // Only a wrapped extends or implements list takes the continuation indent. The class
      // keyword, name and braces stay.
      return childType == EXTENDS_LIST || childType == IMPLEMENTS_LIST ? Indent.getContinuationIndent() : Indent.getNoneIndent();
    }
    if (type == SWITCH) {
      // With INDENT_CASE_FROM_SWITCH off, cases sit at the switch keyword's column. The subject
      // expression continues the line.
      if (isCaseBlock(childType)) return mySettings.INDENT_CASE_FROM_SWITCH ? Indent.getNormalIndent() : Indent.getNoneIndent();
      return BRACKETS.contains(childType) || childType == PhpTokenTypes.kwSWITCH ? Indent.getNoneIndent() : Indent.getContinuationIndent();
    }
    if (isCaseBlock(type)) {
      // the statements of a case stand one indent in from the case
      return isStatementOfBlock(child) ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
    if (type == MATCH_EXPRESSION) {
      return childType == MATCH_ARM || childType == DEFAULT_MATCH_ARM || isComment(childType) ? Indent.getNormalIndent()
                                                                                              : Indent.getNoneIndent();
    }
    if (type == ARRAY_CREATION_EXPRESSION) {
      return BRACKETS.contains(childType) || childType == PhpTokenTypes.kwARRAY ? Indent.getNoneIndent() : Indent.getNormalIndent();
    }
    if (type == PARAMETER_LIST) {
      // the arguments and parameters stand where their list does, which takes the continuation indent
      return Indent.getIndent(Indent.Type.NONE, true, false);
    }
    if (LIST_OWNERS.contains(type)) {
      return BRACKETS.contains(childType) ? Indent.getNoneIndent() : Indent.getContinuationIndent();
    }
    if (CONTROL_STATEMENTS.contains(type)) {
      // a statement without braces under a control statement is indented once
      if (isStatementOfBlock(child) && child != myNode.getFirstChildNode()) return Indent.getNormalIndent();
      // The else, elseif, catch and finally branches line up with the statement they belong to.
      return childType == ELSE || childType == ELSE_IF || childType == CATCH || childType == FINALLY ? Indent.getNoneIndent()
                                                                                                     : indentOfPart(child);
    }
    if (type == TRY || type == NAMESPACE) return Indent.getNoneIndent();
    if (type == FUNCTION || type == CLASS_METHOD || type == CLOSURE) {
      // Only a wrapped return type or parameter list continues the line. The name, the keyword and
      // the body stay.
      return childType == RETURN_TYPE || childType == PARAMETER_LIST ? Indent.getContinuationIndent() : Indent.getNoneIndent();
    }
    return indentOfPart(child);
  }

  /** The first part of a statement or an expression stands where the whole does; the rest continue it. */
  private Indent indentOfPart(ASTNode child) {
    // the operands of a binary expression that takes the continuation indent stand where it does
    if (isContinuedBinary(myNode)) return Indent.getIndent(Indent.Type.NONE, true, false);
    // The first part stands where the whole does, for example "$x" in "$x = 1" and the "=" and "1"
    // that follow continue it.
    if (child == myNode.getFirstChildNode() || BRACKETS.contains(child.getElementType())) return Indent.getNoneIndent();
    // A comment with only whitespace before it among its siblings leads the part, so it stays at
    // the part's indent.
    if (isComment(child.getElementType()) && FormatterUtil.getPreviousNonWhitespaceSibling(child) == null) return Indent.getNoneIndent();
    return Indent.getContinuationIndent();
  }

  /** A binary expression that takes the continuation indent of its parent, or is an operand of one that does. */
  private boolean isContinuedBinary(ASTNode node) {
    if (!BINARY_EXPRESSIONS.contains(node.getElementType())) return false;
    // This asks the parent's processor what indent the node gets there. The constructor keeps only
    // the node and the common settings, so the PHP settings and the size are passed as null and 0.
    Indent indent = new PhpIndentProcessor(node.getTreeParent(), mySettings, null, 0).getChildIndent(node);
    // The recursion walks up while each indent is relative to its direct parent. It stops at the
    // first ancestor that is not a binary expression.
    return indent.getType() == Indent.Type.CONTINUATION || indent.isRelativeToDirectParent() && isContinuedBinary(node.getTreeParent());
  }

  private static boolean isStatementOfBlock(ASTNode child) {
    // Comments count as statements so that they indent with the statements around them.
    return STATEMENTS.contains(child.getElementType()) || isComment(child.getElementType());
  }

  /** The closing parenthesis follows a list that ends in a comma (an argument or parameter still to come). */
  public static boolean isRParenAfterUnfinishedParamList(ASTNode rParenNode) {
    // The sibling lookup skips whitespace between the list and ")", and the loop below skips
    // trailing whitespace and comments inside the list. "foo($a, )" gives true, while "foo($a)"
    // and "foo()" give false.
    ASTNode prev = FormatterUtil.getPreviousNonWhitespaceSibling(rParenNode);
    if (prev != null && prev.getElementType() == PARAMETER_LIST) {
      ASTNode last = prev.getLastChildNode();
      while (last != null && (last.getElementType() == PhpTokenTypes.WHITE_SPACE || isComment(last.getElementType()))) {
        last = last.getTreePrev();
      }
      prev = last;
    }
    return prev != null && prev.getElementType() == PhpTokenTypes.opCOMMA;
  }
}
