/*
 * Decides the whitespace the IntelliJ formatter puts between two adjacent PHP blocks inside one
 * parent AST node. A processor is built for that parent node plus its common and PHP code-style
 * settings. getSpacing then gets each pair of neighbouring child blocks. It reads their node
 * types, with a stray 'as' treated as an identifier, and runs them through a long ordered chain of
 * checks where the first match wins. The chosen Spacing comes from a few small factory helpers.
 * Other helpers compute dependent line-feed ranges for wrapped calls, parameter lists, ternaries
 * and chained calls, and cut closure and array bodies out of those ranges. The isIncomplete field
 * is shared across calls: after one incomplete pair is seen, every later pair of the same parent
 * gets read-only spacing.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.WrapType;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.WrappingUtil;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.formatter.SpacingStrategy;
import com.intellij.xml.template.formatter.TemplateXmlBlock;
import com.intellij.xml.template.formatter.TemplateXmlTagBlock;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LEADING_ASTERISK;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocTagValue;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocType;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocVariable;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes.phpDocMethod;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes.phpDocParam;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes.phpDocProperty;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes.phpDocSpecialTag;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

/**
 * Extends PhpFormatterUtil so that its static helpers, such as isSimpleGroup, startsWith, endsWith
 * and isComment, can be called without qualification. It implements SpacingStrategy so that
 * template formatting can ask it for spacing between PHP and markup blocks.
 */
public class PhpSpacingProcessor extends PhpFormatterUtil implements SpacingStrategy {

  /**
   * Tokens that sit inside a PHPDoc parameter. When either neighbour is one of these, the final
   * parameter rule in getSpacing does not force a single space.
   */
  private static final TokenSet PHPDOC_PARAMETERS_PARTS =
    TokenSet.create(PhpTokenTypes.opVARIADIC, PhpTokenTypes.opBIT_OR);

  /**
   * Owner types treated as declarations by isIncompleteParameterList. They decide which
   * trailing-comma language feature is checked: the parameter-list one for declarations, the
   * function-call one for everything else.
   */
  private static final TokenSet FUNCTION_DECLARATIONS =
    TokenSet.create(FUNCTION, CLASS_METHOD, phpDocMethod);

  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  private final ASTNode myNode;
  private final XmlFormattingPolicy myXmlFormattingPolicy;
  /**
   * True when the parent node is a HEREDOC. Both addLineFeedsAfter overloads then lower the
   * minimum line feeds to 0, so no break is inserted into heredoc content.
   */
  private final boolean myDoNotAddChildLFs;

  /**
   * Sticky flag. Once set, every later getSpacing call on this instance returns read-only spacing
   * and leaves the rest of the parent's whitespace as typed.
   */
  private boolean isIncomplete;

  /**
   * Package-private. A caller creates one processor per parent node. The node, the two settings
   * objects and the XML policy are stored unchanged and read on every getSpacing call.
   */
  PhpSpacingProcessor(@NotNull ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings phpSettings,
                      @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    mySettings = settings;
    myPhpSettings = phpSettings;
    myNode = node;
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myDoNotAddChildLFs = node.getElementType() == PhpElementTypes.HEREDOC;
  }

  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    if (child1 == null) {
      return null;
    }

    // A chain block's first sub-block is its leading token. If that token is '->' and the chain
    // counts as multiline, the first call is forced onto a new line: at least 1 line feed, 0
    // spaces, and existing breaks are not kept.
    if (child2 instanceof PhpChainBlock) {
      final ASTNode node = ObjectUtils.doIfCast(ContainerUtil.getFirstItem(child2.getSubBlocks()), ASTBlock.class, b -> b.getNode());
      if (PhpPsiUtil.isOfType(node, ARROW) &&
          myPhpSettings.MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE &&
          isMultilineChainedCall(getLastMethodCall(node), mySettings)) {
        return Spacing.createSpacing(0, 0, 1, false, 0);
      }

      // Any other chain start except a line comment gets 0 or 1 spaces, following
      // SPACES_AROUND_ARROW, and keeps existing line breaks when KEEP_LINE_BREAKS is set.
      if (node != null && node.getElementType() != LINE_COMMENT) {
        int spacesBefore = myPhpSettings.SPACES_AROUND_ARROW ? 1 : 0;
        return Spacing.createSpacing(spacesBefore, spacesBefore, 0, mySettings.KEEP_LINE_BREAKS, 0);
      }
    }

    // The boundary between template markup and PHP allows any number of spaces. Line breaks are
    // kept whenever one side is a PHP block, and otherwise only when the XML policy asks for it.
    if (child1 instanceof TemplateXmlTagBlock || child1 instanceof TemplateXmlBlock
        || child2 instanceof TemplateXmlTagBlock || child2 instanceof TemplateXmlBlock) {
      // The XML policy also supplies the number of blank lines to keep, so markup spacing follows
      // the HTML settings rather than the PHP ones.
      boolean keepLineBreaks = child1 instanceof PhpBlock || child2 instanceof PhpBlock
                               || myXmlFormattingPolicy.getShouldKeepLineBreaks();
      return Spacing.createSpacing(0, Integer.MAX_VALUE, 0, keepLineBreaks, myXmlFormattingPolicy.getKeepBlankLines());
    }

    final IElementType type = myNode.getElementType();

    final ASTNode parent = myNode.getTreeParent();
    final IElementType parentType = parent != null ? parent.getElementType() : null;

    if (child1 instanceof ASTBlock && child2 instanceof ASTBlock) {
      final ASTNode astNode = ((ASTBlock)child1).getNode();
      ASTNode astNode2 = ((ASTBlock)child2).getNode();
      // A block without an AST node cannot be typed, so its whitespace is left exactly as found.
      if (astNode == null || astNode2 == null) {
        return Spacing.getReadOnlySpacing();
      }
      // Both child types go through the 'as' rewrite first. Every check below therefore treats
      // 'as' outside use and foreach as a plain identifier, for example in the word-operator rule.
      IElementType child1Type = replaceAsWithIdentifierConditionally(type, astNode.getElementType());
      IElementType child2Type = replaceAsWithIdentifierConditionally(type, astNode2.getElementType());

      // FormatterUtil.isIncomplete marks a node the parser could not finish. Formatting around
      // broken code could reshape it wrongly, so this pair and all later pairs of this parent are
      // frozen.
      if (isIncomplete || FormatterUtil.isIncomplete(astNode) || isIncompleteParameterList(type, astNode, astNode2)) {
        isIncomplete = true;
        return Spacing.getReadOnlySpacing();
      }

      // Children of string literals and shell commands are part of the literal value. Any
      // whitespace change would change the program, so their spacing is read-only.
      if (type == STRING || type == SHELL_COMMAND) {
        return Spacing.getReadOnlySpacing();
      }

      // A '=>' that starts a short closure spanning several lines is moved to a new line when
      // MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE is on. Existing breaks are not kept here, so exactly
      // one break results.
      if (myPhpSettings.MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE &&
          child2Type == opHASH_ARRAY &&
          isShortMultilineClosure(astNode2)) {
        return Spacing.createSpacing(0, 0, 1, false, 0);
      }

      // declare (ticks=1){ ... } vs declare (ticks=1);
      if (type == DECLARE && child1Type == PhpTokenTypes.chRPAREN && child2Type == PhpElementTypes.STATEMENT) {
        ASTNode firstChild = astNode2.getFirstChildNode();
        if (firstChild != null && firstChild.getElementType() == PhpTokenTypes.opSEMICOLON) {
          // The statement is only ';' here, so it is glued to ')' as "declare(ticks=1);" with no
          // space.
          return addSingleSpaceIf(false);
        }
      }
      if (type == DECLARE_DIRECTIVE && (child1Type == PhpTokenTypes.opASGN || child2Type == PhpTokenTypes.opASGN)) {
        // Spacing around '=' inside declare(...) has its own setting, separate from the general
        // assignment spacing further down.
        return addSingleSpaceIf(myPhpSettings.SPACE_AROUND_ASSIGNMENT_IN_DECLARE);
      }

      // short echo tags
      if (child1Type == PhpTokenTypes.PHP_ECHO_OPENING_TAG || isEchoClosingTag(astNode2)) {
        // Both the space after "<?=" and the space before the matching "?>" come from
        // SPACES_WITHIN_SHORT_ECHO_TAGS. isEchoClosingTag decides whether a "?>" belongs to a
        // short echo tag.
        return createEchoTagSpacing();
      }

      // empty tags must keep no space in between
      if (child1Type == PHP_CLOSING_TAG && child2Type == PHP_OPENING_TAG) {
        // The tags themselves get no space, but line breaks and blank lines between them follow
        // the XML policy, because they stand in markup context.
        return Spacing.createSpacing(0, 0, 0, myXmlFormattingPolicy.getShouldKeepLineBreaks(),
                                     myXmlFormattingPolicy.getKeepBlankLines());
      }

      // Code that follows "<?php" on the same line is either moved to the next line or kept one
      // space away, depending on NEW_LINE_AFTER_PHP_OPENING_TAG. If a line break is already there,
      // this rule is skipped.
      if (endsWith(astNode, PhpTokenTypes.PHP_OPENING_TAG) && !isBeforeLineBreak(astNode)) {
        return myPhpSettings.NEW_LINE_AFTER_PHP_OPENING_TAG ? addLineFeedsAfter(astNode, 1) : addSingleSpaceIf(true);
      }
      // The same applies to code directly before "?>" on one line. When a line comment precedes
      // the tag, the whitespace is left untouched instead.
      if (startsWith(astNode2, PhpTokenTypes.PHP_CLOSING_TAG) && !isAfterLineBreak(astNode2)) {
        if (PhpFormatterUtil.isPrecededBy(astNode2, PhpTokenTypes.LINE_COMMENT)) {
          return Spacing.getReadOnlySpacing();
        }
        return addSingleSpaceIf(true);
      }

      // group use
      if (child1Type == PhpStubElementTypes.USE_LIST && type != PhpStubElementTypes.FUNCTION) {
        if (child2Type == PhpTokenTypes.chRBRACE) {
          return Spacing.createDependentLFSpacing(1, 1, myNode.getTextRange(), false, 0);
        }

        // no extra line feed when the use list is the last item before '}'
        if (!PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(astNode.getPsi(), false), PhpTokenTypes.chRBRACE)) {
          // Line feeds are blank lines + 1. With BLANK_LINES_AFTER_IMPORTS = 1, for example, code
          // after the imports gets 2 line feeds, which leaves one empty line. Consecutive use
          // lists ask getBlankLinesBetweenImports instead.
          return addLineFeedsAfter(astNode, 
                                   child2Type == PhpStubElementTypes.USE_LIST ?
                                   getBlankLinesBetweenImports(astNode, astNode2) :
                                      mySettings.BLANK_LINES_AFTER_IMPORTS + 1);
        }
      }


      // keep a single space around word operators, except before a call's '(' and after '::'
      if (!(child2Type == PhpTokenTypes.chLPAREN && (type == PhpStubElementTypes.CLASS_METHOD || type == PhpElementTypes.METHOD_REFERENCE))
        && !(child1Type == PhpTokenTypes.SCOPE_RESOLUTION && (type == PhpElementTypes.METHOD_REFERENCE || type ==
                                                             PhpElementTypes.CLASS_CONSTANT_REFERENCE))) {
        // instanceof, and, or, xor and the keyword 'as' always get exactly one space on each side.
        // The guard above excludes the '(' of a method and the name after '::'.
        Spacing spacing = keepSpaceAround(child1Type, child2Type, kwINSTANCEOF, opLIT_AND, opLIT_OR, opLIT_XOR, kwAS);
        if (spacing != null) {
          return spacing;
        }
      }
      if (child1Type == LINE_COMMENT
          && type != CLASS
          && !(astNode2.getPsi() instanceof PhpDocComment)) {
        // "return //comment\n1" ok, "something = //comment\n1" not ok
        if (child2Type != RETURN || astNode.getTreePrev() != null && astNode.getTreePrev().textContains('\n')) {
          // A line comment runs to the end of its line, so whatever follows it must start on a new
          // line. The RETURN case keeps it inline only when the comment itself shares a line with
          // the code before it.
          return addLineFeedsAfter(astNode, 1);
        }
      }
      // A heredoc directly followed by ';' keeps it glued. Anything else goes after the closing
      // marker. With flexible heredocs supported, no line feed is forced; otherwise at least one
      // is required.
      if (child1Type == HEREDOC) {
        ASTNode next = astNode.getTreeNext();
        if (next != null && next.getElementType() == PhpTokenTypes.opSEMICOLON) {
          return addSingleSpaceIf(false);
        }

        boolean flexibleDocs = PhpLanguageFeature.FLEXIBLE_HEREDOCS.isSupported(astNode.getPsi().getProject());
        return addLineFeedsAfter(astNode, flexibleDocs ? 0 : 1);
      }
      if (child1Type == DOLLAR) {
        // Nothing may separate '$' from what follows it, so a variable-variable such as "$$name"
        // stays joined.
        return addSingleSpaceIf(false);
      }

      if (PhpFormatterUtil.isComment(child2Type) && !isFileHeader(astNode2.getPsi())) {
        // a comment that trails code on the same line keeps its position

        if (!(astNode2.getPsi() instanceof PhpDocComment)) {
          ASTNode prevNode = astNode2.getTreePrev();
          if (prevNode != null && (!(prevNode.getPsi() instanceof PsiWhiteSpace) || !prevNode.textContains('\n'))) {
            // A non-doc comment with code or same-line whitespace before it is a trailing comment.
            // It may move right by any amount but never onto the next line, and blank lines are
            // kept from the code settings.
            return Spacing.createSpacing(0, Integer.MAX_VALUE, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
          }
        }
        // getNonCommentSibling skips whitespace and stops at the next comment. So astNode2 is
        // replaced only when real code follows the comment, and the later rules then place that
        // code instead of the comment.
        ASTNode nextSibling = getNonCommentSibling(astNode2, true);
        if (nextSibling != null) {
          astNode2 = nextSibling;
          child2Type = nextSibling.getElementType();
        }
      }

      // Only an opening tag that is the first child of its parent gets the file-start blank-line
      // rules. The cast assumes the opening tag is a leaf PSI element.
      if (child1Type == PHP_OPENING_TAG && !isFileHeader(astNode2.getPsi()) && (((LeafPsiElement)astNode).getParent().getFirstChild()).equals(astNode.getPsi())) {
        return getLineFeedsAfterOpeningTag(astNode, astNode2);
      }
      if (isFileHeader(astNode.getPsi())) {
        // After a file header, the same blank-line rules apply as after the first opening tag, so
        // the next namespace, use list or class gets its configured gap.
        return getLineFeedsAfterOpeningTag(astNode, astNode2);
      }

      if (child1Type == kwGLOBAL && child2Type == GLOBAL) {
        return addSingleSpaceIf(true);
      }

      // Rules inside a class body. Empty classes with FORCE_EMPTY_CLASSES_IN_ONE_LINE collapse to
      // "{}", and simple classes stay on one line when that setting is on.
      if (type == CLASS) {
        if (myPhpSettings.FORCE_EMPTY_CLASSES_IN_ONE_LINE &&
            child2Type == PhpTokenTypes.chRBRACE && isEmptyClass(astNode.getTreeParent())) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }

        if (isSimpleGroup(myNode) && mySettings.KEEP_SIMPLE_CLASSES_IN_ONE_LINE) {
          return addSingleSpaceIf(mySettings.SPACE_BEFORE_CLASS_LBRACE);
        }
        // Doc comments, block comments and line comments that sit alone on their line are followed
        // by a line break. A line comment before a doc comment is left to the member rules below.
        if (child1Type == PhpDocStubElementTypes.DOC_COMMENT) {
          return addLineFeedsAfter(astNode, 1);
        }

        if (child1Type == C_STYLE_COMMENT) {
          return addLineFeedsAfter(astNode, 1);
        }

        if (child1Type == LINE_COMMENT && !isEndOfLineComment(astNode)) {
          if (!(((ASTBlock)child2).getNode().getPsi() instanceof PhpDocComment)) {
            return addLineFeedsAfter(astNode, 1);
          }
        }

        // A result of -1 means no member rule applied, and the pair then falls through to the
        // general rules. Otherwise the value is the minimum number of blank lines, kept within
        // KEEP_BLANK_LINES_IN_DECLARATIONS.
        int minBlankLines = getBlankLinesBetweenClassMembers(astNode, astNode2);
        if (minBlankLines >= 0) {
          return getDeclarationBlankLines(minBlankLines);
        }
      }

      // namespace and other group stuff
      if (ANY_GROUP_STATEMENT.contains(type)) {
        ASTNode node = ((ASTBlock)child2).getNode();
        // A namespace nested in a group statement gets BLANK_LINES_BEFORE_PACKAGE + 1 line feeds
        // in front of it.
        if (node.getElementType() == NAMESPACE) {
          return addLineFeedsAfter(node, mySettings.BLANK_LINES_BEFORE_PACKAGE + 1);
        }
      }

      if (type == NAMESPACE) {
        if (child1Type == PhpTokenTypes.kwNAMESPACE && (child2Type == PhpTokenTypes.IDENTIFIER || child2Type == NS_REFERENCE)) {
          return addSingleSpaceIf(true);
        }
        else if (child1Type == PhpTokenTypes.opSEMICOLON) {
          // After "namespace X;" the first child of the following node decides the gap: a use list
          // asks for the larger of the after-package and before-imports settings.
          return getSpacingAfterNamespaceDeclaration(astNode, astNode2.getFirstChildNode());
        }
      }

      if (ANY_GROUP_STATEMENT.contains(type) && parentType == NAMESPACE && child1Type == chLBRACE) {
        // For braced namespaces, the '{' of the namespace body gets the same after-namespace blank
        // lines before its first child.
        return getSpacingAfterNamespaceDeclaration(astNode, astNode2);
      }


      // Only a positive value is used here. getBlankLinesBeforeMethodBody returns -1 when the pair
      // is not '{' followed by the first line of a function or method body.
      int blankLinesBeforeMethodBody = getBlankLinesBeforeMethodBody(parentType, type, child1Type, child2Type);
      if (blankLinesBeforeMethodBody > 0) {
        return addLineFeedsAfter(astNode, blankLinesBeforeMethodBody, myPhpSettings.KEEP_BLANK_LINES_AFTER_LBRACE);
      }


      if (child1Type == chLBRACE || child2Type == chRBRACE) {
        // With FORCE_EMPTY_METHODS_IN_ONE_LINE on, the '}' of a body that holds nothing is glued
        // to '{', and line breaks are dropped.
        if (myPhpSettings.FORCE_EMPTY_METHODS_IN_ONE_LINE && child2Type == chRBRACE &&
            (parentType == FUNCTION || parentType == CLASS_METHOD)) {
          ASTNode groupStatement = astNode.getTreeParent();
          if (isEmptyGroup(groupStatement)) {
            return Spacing.createSpacing(0, 0, 0, false, 0);
          }
        }

        // Braces that belong to expressions, such as "$obj->{$name}", "${x}", group-use braces and
        // array braces, stay tight with no line breaks. Statement braces go to the else branch
        // below.
        if (type == METHOD_REFERENCE ||
            type == FIELD_REFERENCE ||
            type == CLASS_CONSTANT_REFERENCE ||
            type == HEREDOC ||
            type == PhpStubElementTypes.VARIABLE ||
            type == USE_BRACES ||
            tsARRAY_EXPRESSIONS.contains(type)) {

          // group use in RBRACE
          if (type == USE_BRACES && child2Type == chRBRACE && parent.getText().contains("\n")) {
            // A group-use '}' gets its own line only when the use statement around it already
            // contains a newline.
            return addLineFeedsAfter(astNode, 1);
          }

          return addSingleSpaceIf(false);
        }
        else {
          // Statement braces always break the line. Blank lines kept after '{' and before '}' come
          // from two separate settings.
          if (child1Type == chLBRACE) return addLineFeedsAfter(astNode, 1, myPhpSettings.KEEP_BLANK_LINES_AFTER_LBRACE);
          return addLineFeedsAfter(astNode, 1, mySettings.KEEP_BLANK_LINES_BEFORE_RBRACE);
        }
      }
      else if (child1Type != CONSTANTS && child2Type != CONSTANTS) {
        // A '!' expression may get a space before it when SPACE_BEFORE_UNARY_NOT is on. When the
        // setting is off, the pair falls through to the remaining rules.
        if ((PhpElementTypes.BINARY_EXPRESSIONS.contains(child2Type) ||
             PhpElementTypes.UNARY_EXPRESSIONS.contains(child2Type)) && startsWith(astNode2, PhpTokenTypes.opNOT)) {
          if (myPhpSettings.SPACE_BEFORE_UNARY_NOT) {
            return addSingleSpaceIf(true);
          }
        }
        final boolean spaceWithinParentheses = mySettings.SPACE_WITHIN_METHOD_PARENTHESES;
        if (child1Type == chLPAREN) {
          if (child2Type == chRPAREN) {
            // An empty pair of parentheses "()" never gets a space or a line break inside.
            return forceSingleSpaceIf(false);
          }

          // One argument function case
          if (mySettings.METHOD_PARAMETERS_WRAP == 2 && mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE &&
              oneArgumentFunction(type, child2)) {
            return Spacing.createSpacing(
              spaceWithinParentheses ? 1 : 0,
              spaceWithinParentheses ? 1 : 0,
              1,
              mySettings.KEEP_LINE_BREAKS,
              mySettings.KEEP_BLANK_LINES_IN_CODE
            );
          }

          // getParenSpacing picks the within-parentheses setting and the newline option that fit
          // the owner type of the parentheses.
          return getParenSpacing(myNode, type, child1Type);
        }
        else if (child2Type == chRPAREN) {
          // A heredoc's closing marker has to end its line, so a ')' after a heredoc argument is
          // moved onto a new line.
          if (PhpFormatterUtil.endsWith(astNode, PhpElementTypes.HEREDOC)) {
            return addLineFeedsAfter(astNode, 1);
          }

          // One argument function case
          if (mySettings.METHOD_PARAMETERS_WRAP == 2 && mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE &&
              oneArgumentFunction(type, child1)) {
            return Spacing.createSpacing(
              spaceWithinParentheses ? 1 : 0,
              spaceWithinParentheses ? 1 : 0,
              1,
              mySettings.KEEP_LINE_BREAKS,
              mySettings.KEEP_BLANK_LINES_IN_CODE
            );
          }

          return getParenSpacing(myNode, type, child2Type);
        }
        if (TypeDeclaration.isTypeDeclaration(type)) {
          // Inside a type declaration, the '?' of a nullable type is glued to the type. The spaces
          // around '|' in union types follow SPACES_AROUND_PIPE_IN_UNION_TYPE.
          if (child1Type == opQUEST) {
            return forceSingleSpaceIf(false);
          } else if (child1Type == opBIT_OR || child2Type == opBIT_OR) {
            return forceSingleSpaceIf(myPhpSettings.SPACES_AROUND_PIPE_IN_UNION_TYPE);
          }
        }
        // In parameters, the by-reference '&' and the variadic '...' are glued to what follows, as
        // in "&$x" or "...$args".
        if (child1Type == opBIT_AND && ParameterImpl.PARAMETER.contains(type)) {
          return forceSingleSpaceIf(false);
        }
        else if (child1Type == opVARIADIC && ParameterImpl.PARAMETER.contains(type)) {
          return forceSingleSpaceIf(false);
        }
        // ternary
        if (type == TERNARY_EXPRESSION) {
          // For "a ?: b", the '?' and ':' are joined unless SPACE_BETWEEN_TERNARY_QUEST_AND_COLON
          // is on. Other ternary parts use the quest and colon settings, and a line break before
          // '?' or ':' depends on TERNARY_OPERATION_SIGNS_ON_NEXT_LINE.
          if (child1Type == opQUEST) {
            if (child2Type == opCOLON) {
              return forceSingleSpaceIf(myPhpSettings.SPACE_BETWEEN_TERNARY_QUEST_AND_COLON);
            }
            else {
              return addSingleSpaceIf(mySettings.SPACE_AFTER_QUEST);
            }
          }
          else if (child2Type == opQUEST) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_QUEST, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
          }
          else if (child1Type == opCOLON) {
            return addSingleSpaceIf(mySettings.SPACE_AFTER_COLON);
          }
          else if (child2Type == opCOLON) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_BEFORE_COLON, mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE);
          }
        }
        // use
        if (child1Type == USE_LIST && type != PhpStubElementTypes.FUNCTION) {
          // The same import line-feed rule as the group-use branch above. It is reached for use
          // lists that the earlier branch skipped because a '}' follows them.
          return addLineFeedsAfter(astNode,
                                   child2Type == PhpStubElementTypes.USE_LIST ?
                                   getBlankLinesBetweenImports(astNode, astNode2) :
                                   mySettings.BLANK_LINES_AFTER_IMPORTS + 1);
        }
        else if (child2Type == USE_LIST) {
          // In a closure, "function () use (...)" keeps one space before 'use'. Anywhere else, the
          // use list begins the imports section and gets BLANK_LINES_BEFORE_IMPORTS + 1 line
          // feeds.
          if (type == FUNCTION) {
            return addSingleSpaceIf(true);
          }
          return addLineFeedsAfter(astNode, mySettings.BLANK_LINES_BEFORE_IMPORTS + 1);
        }

        if (child2Type == chLPAREN) {
          // The space between a name or keyword and '(' comes from the setting for that construct:
          // closure, arrow function, declaration, call, or a control keyword such as if, while,
          // for, switch or catch.
          if (type == FUNCTION || type == CLASS_METHOD) {
            if (child1Type == kwFUNCTION) {
              return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS);
            }
            else if (child1Type == kwFN) {
              return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS);
            }
            else if (child1Type == IDENTIFIER || PhpTokenTypes.tsKEYWORDS.contains(child1Type)) {
              return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_PARENTHESES);
            }
          }
          if ((type == FUNCTION_CALL || type == METHOD_REFERENCE || type == CALLABLE_FUNCTION || type == CALLABLE_METHOD) &&
              (child1Type == IDENTIFIER || PhpTokenTypes.tsKEYWORDS.contains(child1Type))) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
          }
          if (child1Type == kwIF || child1Type == kwELSEIF) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_IF_PARENTHESES);
          }
          if (child1Type == kwWHILE) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_PARENTHESES);
          }
          if (child1Type == kwFOR || child1Type == kwFOREACH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_PARENTHESES);
          }
          if (child1Type == kwSWITCH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_PARENTHESES);
          }
          if (child1Type == kwCATCH) {
            return addSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_PARENTHESES);
          }

          // The closure "use (" and "match (" always get exactly one space, and no setting
          // controls it.
          if (child1Type == kwUSE) {
            return forceSingleSpaceIf(true);
          }

          if (child1Type == kwMATCH) {
            return forceSingleSpaceIf(true);
          }
        }
        if (child1Type == PhpTokenTypes.opHASH_ARRAY || child2Type == PhpTokenTypes.opHASH_ARRAY) {
          // Inside an arrow function, '=>' always gets one space on each side. Elsewhere, such as
          // for array keys, it follows the assignment-operator spacing.
          if (type == FUNCTION) {
            return forceSingleSpaceIf(true);
          }
          else {
            return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
          }
        }
        if (type == FUNCTION || type == CLASS_METHOD) {
          // The ':' before a return type goes on a new line when RETURN_TYPE_ON_NEW_LINE is on.
          // Otherwise the space before it is forced and the space after it follows its own
          // setting.
          if ((child1Type == chRPAREN || child1Type == USE_LIST) && child2Type == opCOLON) {
            if (myPhpSettings.RETURN_TYPE_ON_NEW_LINE) {
              return addLineFeedsAfter(astNode, 1);
            }

            return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_COLON_IN_RETURN_TYPE);
          }
          else if (child1Type == opCOLON && child2Type == RETURN_TYPE) {
            return addSingleSpaceIf(myPhpSettings.SPACE_AFTER_COLON_IN_RETURN_TYPE);
          }
        }
        if (type == MATCH_EXPRESSION && child1Type == opCOMMA && (child2Type == MATCH_ARM || child2Type == DEFAULT_MATCH_ARM)) {
          // Each match arm after a comma starts on a new line. The same holds for consecutive
          // property hooks.
          return addLineFeedsAfter(astNode, 1);
        }
        else if (type == PROPERTY_HOOKS &&
                 child1Type == PROPERTY_HOOK &&
                 child2Type == PROPERTY_HOOK) {
          return addLineFeedsAfter(astNode, 1);
        }
        if (type == PARAMETER_LIST) {
          // Named arguments such as "name: $value" use separate before-colon and after-colon
          // settings. Both are forced, so an existing line break around the colon is dropped.
          if (child1Type == IDENTIFIER && child2Type == opCOLON) {
            return forceSingleSpaceIf(myPhpSettings.SPACE_BEFORE_COLON_IN_NAMED_ARGUMENT);
          }
          else if (child1Type == opCOLON) {
            return forceSingleSpaceIf(myPhpSettings.SPACE_AFTER_COLON_IN_NAMED_ARGUMENT);
          }
        }
        if (type == RETURN_TYPE && child1Type == PhpTokenTypes.opQUEST) {
          return forceSingleSpaceIf(false);
        }
        else if (type == CLASS_FIELDS && child1Type == FIELD_TYPE && child2Type == CLASS_FIELD) {
          // A typed property keeps one space between its type and its name, and property hooks
          // stay one space after the property.
          return addSingleSpaceIf(true);
        }
        else if (child2Type == PROPERTY_HOOKS) {
          return addSingleSpaceIf(true);
        }
        if (type == CLASS) {
          // For a backed enum "enum E: string", the spaces before and after ':' come from their
          // own settings.
          if (child1Type == IDENTIFIER && child2Type == opCOLON) {
            return addSingleSpaceIf(myPhpSettings.SPACE_BEFORE_COLON_IN_ENUM_BACKED_TYPE);
          }
          else if (child1Type == opCOLON && child2Type == BACKED_ENUM_TYPE) {
            return addSingleSpaceIf(myPhpSettings.SPACE_AFTER_COLON_IN_ENUM_BACKED_TYPE);
          }
        }
        // $a = "a" . "b";
        if (!isAssignmentOperator(child1Type) && !isAssignmentOperator(child2Type)) {
          // Binary operators are grouped by kind, and each kind has its own around-operator
          // setting. The first kind that matches either child wins.
          if (BINARY_EXPRESSIONS.contains(type)) {
            if (isLogicalOperator(child1Type) || isLogicalOperator(child2Type)) {
              if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
                // When operators go to the next line, only a logical operator that is the right
                // child of a LOGICAL_EXPRESSION gets a conditional line break before it. Every
                // other logical pair gets forced spacing without kept breaks.
                if (isLogicalOperator(child2Type) && type == LOGICAL_EXPRESSION) {
                  return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_LOGICAL_OPERATORS, true);
                }
                return forceSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
              }
              else {
                return addSingleSpaceIf(mySettings.SPACE_AROUND_LOGICAL_OPERATORS);
              }
            }
            else if (isEqualityOperator(child1Type) || isEqualityOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_EQUALITY_OPERATORS);
            }
            else if (isComparisonOperator(child1Type) || isComparisonOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_RELATIONAL_OPERATORS);
            }
            else if (isBitwiseOperator(child1Type) || isBitwiseOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_BITWISE_OPERATORS);
            }
            else if (isAdditiveOperator(child1Type) || isAdditiveOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_ADDITIVE_OPERATORS);
            }
            else if (child1Type == opCONCAT || child2Type == opCONCAT) {
              // A '.' next to a number always gets spaces. Without them, "1 . 2" would become
              // "1.2", which PHP reads as a float literal.
              boolean isSpaceNeeded = myPhpSettings.CONCAT_SPACES ||
                                      endsWith(astNode, PhpElementTypes.NUMBER) ||
                                      startsWith(astNode2, PhpElementTypes.NUMBER);
              return addSingleSpaceIf(isSpaceNeeded);
            }
            else if (isMultiplicativeOperator(child1Type) || isMultiplicativeOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS);
            }
            else if (isShiftOperator(child1Type) || isShiftOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_SHIFT_OPERATORS);
            }
            else if (child1Type == opCOALESCE || child2Type == opCOALESCE) {
              return addSingleSpaceIf(myPhpSettings.SPACES_AROUND_NULL_COALESCE_OPERATOR);
            }
            else if (child1Type == opSPACESHIP || child2Type == opSPACESHIP) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_RELATIONAL_OPERATORS);
            }
          }

          if (type == INFIX_EXPRESSION || type == INFIX_WRITE_EXPRESSION) {
            // Prefix '+', '-' and '!' use the unary settings. Every other prefix operator, such as
            // '++', stays glued to its operand.
            if (isPlusMinusUnaryOperator(child1Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
            }
            if (child1Type == opNOT) {
              return addSingleSpaceIf(myPhpSettings.SPACE_AFTER_UNARY_NOT);
            }
            return addSingleSpaceIf(false);
          }
          else if (type == POSTFIX_EXPRESSION) {
            // Postfix '++' and '--' follow the unary setting. Anything else in a postfix
            // expression gets no space.
            if (isPlusMinusUnaryOperator(child2Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AROUND_UNARY_OPERATOR);
            }
            return addSingleSpaceIf(false);
          }
          else {
            // spacing before a block's left brace
            if (isBlockGroupStatement(astNode2) || child2Type == chLBRACE) {
              // getSpacingBeforeLeftBrace returns null for owner types it does not handle, and the
              // pair then continues through the rules below.
              Spacing spacing = getSpacingBeforeLeftBrace(astNode, astNode2, type);
              if (spacing != null) {
                return spacing;
              }
            }
            if (child1Type == kwARRAY && child2Type == chLPAREN) {
              return addSingleSpaceIf(mySettings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE);
            }
            else if (child2Type == ELSE || child2Type == ELSE_IF) {
              // else, elseif, catch, finally and the while of do-while are placed by
              // createSpacingBeforeKeyword. For catch and finally no node is passed, so the
              // one-line-between-tags check cannot apply to them.
              return createSpacingBeforeKeyword(astNode, astNode2, mySettings.ELSE_ON_NEW_LINE, mySettings.SPACE_BEFORE_ELSE_KEYWORD);
            }
            else if (child2Type == CATCH) {
              return createSpacingBeforeKeyword(astNode, null, mySettings.CATCH_ON_NEW_LINE, mySettings.SPACE_BEFORE_CATCH_KEYWORD);
            }
            else if (child2Type == FINALLY) {
              return createSpacingBeforeKeyword(astNode, null, mySettings.FINALLY_ON_NEW_LINE, mySettings.SPACE_BEFORE_FINALLY_KEYWORD);
            }
            else if (type == DO_WHILE && child2Type == kwWHILE) {
              return createSpacingBeforeKeyword(astNode, astNode2, mySettings.WHILE_ON_NEW_LINE, mySettings.SPACE_BEFORE_WHILE_KEYWORD);
            }
            else if (type == ATTRIBUTES_LIST) {
              // Inside an attribute list, there is one space after a comma and none elsewhere. No
              // line feed is ever added.
              return addConditionalLFSpacing(myNode, child1Type == opCOMMA, false);
            }
            else if (child1Type == chLBRACKET || child2Type == chRBRACKET) {
              if (type == ARRAY_CREATION_EXPRESSION) {
                // Short array "[]" stays empty. A non-empty short array uses the array-initializer
                // brace settings, and a line break after '[' or before ']' depends on the matching
                // on-next-line options.
                if (child1Type == chLBRACKET && child2Type == chRBRACKET) {
                  return addSingleSpaceIf(false);
                }
                else if (child1Type == chLBRACKET) {
                  return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE);
                }
                else {
                  return addConditionalLFSpacing(myNode, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE);
                }
              }
              // Other brackets, such as index access, get a forced space inside only when
              // shouldAddSpacesWithinBrackets agrees and the brackets are not empty.
              boolean needSpace = (child1Type != chLBRACKET || child2Type != chRBRACKET) && shouldAddSpacesWithinBrackets(myNode, type);
              return forceSingleSpaceIf(needSpace);
            }
            else if (child1Type == opCOMMA) {
              // createSpaceAfterComma may turn the space after a comma into a dependent line break
              // when the list wraps on every item.
              return createSpaceAfterComma(myNode);
            }
            else if (child2Type == opCOMMA) {
              return addSingleSpaceIf(mySettings.SPACE_BEFORE_COMMA);
            }
            if (type == FOR) {
              // The two ';' inside "for (...)" use the before-semicolon and after-semicolon
              // settings.
              if (child1Type == opSEMICOLON) {
                return addSingleSpaceIf(mySettings.SPACE_AFTER_SEMICOLON);
              }
              else if (child2Type == opSEMICOLON) {
                return addSingleSpaceIf(mySettings.SPACE_BEFORE_SEMICOLON);
              }
            }
            if (PhpFormatterUtil.isCastOperator(child1Type)) {
              return addSingleSpaceIf(mySettings.SPACE_AFTER_TYPE_CAST);
            }
            else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(type)) {
              if (child1Type == CLASS || child2Type == CLASS) {
                // A class directly after its own doc comment goes on the next line with no blank
                // line kept. Other class neighbours get BLANK_LINES_AROUND_CLASS.
                if (child1Type == PhpDocStubElementTypes.DOC_COMMENT) {
                  PsiElement classElement = astNode2.getPsi();
                  if (classElement instanceof PhpPsiElement) {
                    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor((PhpPsiElement)classElement);
                    if (docComment == astNode.getPsi()) {
                      return addLineFeedsAfter(astNode, 1, 0);
                    }
                  }
                }

                return getDeclarationBlankLines(mySettings.BLANK_LINES_AROUND_CLASS);
              }
              else if (child1Type == FUNCTION) {
                return addLineFeedsAfter(astNode, myPhpSettings.BLANK_LINES_AFTER_FUNCTION + 1);
              }
              else if (isGlobalDeclaration(child1Type)) {
                return addLineFeedsAfter(astNode, 2);
              }
              // ending groups 
              else if ((someStatementLevel(child1Type) || child1Type == opSEMICOLON) && child2Type != PHP_CLOSING_TAG ||
                       (someStatementLevel(child2Type) && child1Type != PHP_OPENING_TAG)) {
                // Statement-level pairs go on separate lines. A return may get extra blank lines,
                // and an empty statement made of a single ';' is glued to what precedes it.
                if (child2Type == RETURN) {
                  return createSpacingBeforeReturn(astNode, astNode2);
                }
                else if (child2Type == STATEMENT) {
                  // we don't need new line for single semicolon
                  ASTNode firstSubChild = astNode2.getFirstChildNode();
                  if (firstSubChild != null && firstSubChild.getElementType() == PhpTokenTypes.opSEMICOLON) {
                    return forceSingleSpaceIf(false);
                  }
                }
                return addLineFeedsAfter(astNode, 1);
              }
            }
            if (isComment(child1Type)) {
              // A comment inside a statement, call, new expression or function keeps one space to
              // what follows. A comment at block level is followed by a line break.
              return isUnderParentOfType(astNode, STATEMENT, METHOD_REFERENCE, FUNCTION_CALL, NEW_EXPRESSION, FUNCTION, CLASS_METHOD) ?
                     addSingleSpaceIf(true) : addLineFeedsAfter(astNode, 1);
            }
            // yield and return
            else if ((child1Type == kwRETURN || child1Type == kwYIELD) && child2Type != opSEMICOLON) {
              return addSingleSpaceIf(true);
            }
            else if (isCaseBlock(type) && child1Type == opCOLON ||
                     isCaseBlock(child1Type) && isCaseBlock(child2Type)) {
              return addLineFeedsAfter(astNode, 1);
            }
            // inheritance, implementation lists
            else if (child2Type == EXTENDS_LIST || child2Type == IMPLEMENTS_LIST ||
                     child1Type == kwIMPLEMENTS || child1Type == kwEXTENDS) {
              return addSingleSpaceIf(true);
            }
            else if (child2Type == opSEMICOLON) {
              if (myPhpSettings.MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE) {
                // With MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE on, the ';' after a multiline
                // chain moves onto its own line.
                final ASTNode methodRef = getEndingMethodRef(astNode2);
                if (methodRef != null && isMultilineChainedCall(methodRef, mySettings)) {
                  return Spacing.createSpacing(0, 0, 1, false, 0);
                }

                // Otherwise the ';' gets a dependent line feed over the gaps just before each
                // '->'. If any call in the chain already starts on a new line, the ';' moves down
                // too. Chain wrapping must be enabled for this.
                List<TextRange> rangesBetweenMethodCalls = getAllRangesBetweenMethodCalls(methodRef);
                if (!rangesBetweenMethodCalls.isEmpty() && WrappingUtil.getWrapType(mySettings.METHOD_CALL_CHAIN_WRAP) != WrapType.NONE) {
                  return Spacing.createDependentLFSpacing(0, 0, rangesBetweenMethodCalls, false, 0);
                }
              }

              return forceSingleSpaceIf(false);
            }
            else if (child1Type == opSEMICOLON) {
              return addLineFeedsAfter(astNode, 1);
            }
            if (isModifier(child1Type) && child2Type == PhpTokenTypes.chLPAREN) {
              // When PhpModifierListImpl.isSetOperationModifier accepts the modifier node, the '('
              // right after the modifier is glued to it.
              if (PhpModifierListImpl.isSetOperationModifier(((ASTBlock)child1).getNode())) {
                return addSingleSpaceIf(false);
              }
            }
            // After such a ')', one space separates the next modifier or the word readonly, which
            // may be parsed as an identifier.
            if (child1Type == PhpTokenTypes.chRPAREN &&
                     (isModifier(child2Type) || child2Type == PhpTokenTypes.IDENTIFIER && astNode2.getText().equalsIgnoreCase("readonly"))) {
              return addSingleSpaceIf(true);
            }
            else if (child1Type == MODIFIER_LIST || PhpFormatterUtil.isModifier(child1Type)) {
              return addSingleSpaceIf(true);
            }
            else if (child1Type == ARROW || child2Type == ARROW) {
              // When chain wrapping is on, the space after '->' is forced, so no line break can
              // remain between the arrow and the method name.
              if (child1Type == ARROW && mySettings.METHOD_CALL_CHAIN_WRAP != 0) {
                return forceSingleSpaceIf(myPhpSettings.SPACES_AROUND_ARROW);
              }

              return addSingleSpaceIf(myPhpSettings.SPACES_AROUND_ARROW);
            }
            else if (child1Type == DOC_LEADING_ASTERISK && (astNode2.getPsi() instanceof PhpDocTag || child2Type == phpDocSpecialTag)) {
              // Inside a PHPDoc attribute list, the text after a leading '*' is left as typed.
              // Anywhere else, a tag gets one space after the '*'.
              if (PhpDocUtil.isInsidePhpDocAttributeList(astNode.getPsi())) {
                return Spacing.getReadOnlySpacing();
              }
              return addSingleSpaceIf(true);
            }
            if (child1Type == chRPAREN) {
              // For a control statement without braces, such as "if ($x) foo();", the body stays
              // on the same line only when KEEP_CONTROL_STATEMENT_IN_ONE_LINE is on.
              if (child2Type == STATEMENT || PhpElementTypes.STATEMENTS.contains(child2Type)) {
                if (mySettings.KEEP_CONTROL_STATEMENT_IN_ONE_LINE) {
                  return addSingleSpaceIf(true);
                }
                return addLineFeedsAfter(astNode, 1);
              }
            }
            if (child1Type == kwELSE && child2Type == IF) {
              // In COMBINE style, "else if" becomes "elseif" by removing the space, but only when
              // the if does not use the ':' alternative syntax. SPECIAL_ELSE_IF_TREATMENT forces
              // exactly one space instead.
              if (myPhpSettings.ELSE_IF_STYLE == PhpCodeStyleSettings.ElseIfStyle.COMBINE &&
                  astNode2.findChildByType(opCOLON) == null) {
                return forceSingleSpaceIf(false);
              }
              if (mySettings.SPECIAL_ELSE_IF_TREATMENT) {
                return forceSingleSpaceIf(true);
              }
              else {
                return addSingleSpaceIf(true);
              }
            }
            else if (child2Type == DOC_LEADING_ASTERISK) {
              // Each leading '*' of a doc comment starts a new line.
              return Spacing.createSpacing(0, 0, 1, false, 0);
            }
            else if (child1Type == CLASS_REFERENCE && child2Type == PhpTokenTypes.VARIABLE) {
              return forceSingleSpaceIf(true);
            }
            else if (type == CATCH && (child1Type == opBIT_OR || child2Type == opBIT_OR)) {
              return addSingleSpaceIf(myPhpSettings.SPACES_AROUND_PIPE_IN_UNION_TYPE);
            }
            else if (type == PhpDocStubElementTypes.DOC_COMMENT && astNode.getPsi() instanceof PhpDocTag &&
                     child2Type == PhpDocTokenTypes.DOC_COMMENT_END) {
              return Spacing.createDependentLFSpacing(1, 1, myNode.getTextRange(), false, 0);
            }
            if (type == phpDocParam && myNode.getText().startsWith("@param")) {
              // Inside an @param tag, the gaps between tag name, type, variable and description
              // each use their own exact space count. For example,
              // PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME = 2 gives "@param int  $x".
              if (child1Type == PhpDocTokenTypes.DOC_TAG_NAME && child2Type == phpDocType) {
                return addSpaces(myPhpSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE);
              }
              else if (child1Type == phpDocType && child2Type == phpDocVariable) {
                return addSpaces(myPhpSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME);
              }
              else if (child1Type == phpDocVariable && child2Type == phpDocTagValue) {
                return addSpaces(myPhpSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION);
              }
            }
            if (myNode.getPsi() instanceof PhpDocTag && child1Type == phpDocVariable && child2Type == phpDocTagValue) {
              return addSingleSpaceIf(true);
            }
            else if (child1Type == NAMESPACE && child2Type == NAMESPACE) {
              return addLineFeedsAfter(astNode, 1);
            }
            else if (child1Type == kwECHO || child1Type == kwINCLUDE || child1Type == kwINCLUDE_ONCE || child1Type == kwCLONE ||
                     child1Type == kwREQUIRE || child1Type == kwREQUIRE_ONCE) {
              if (child2Type == PARENTHESIZED_EXPRESSION) {
                // echo, include, require and clone before a parenthesized expression use the
                // method-call parenthesis setting. Otherwise they get one space.
                return addSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
              }

              return addSingleSpaceIf(true);
            }
            else if (child1Type == kwFUNCTION && child2Type == IDENTIFIER) {
              return addSingleSpaceIf(true);
            }
            else if (child1Type == phpDocType && (child2Type == phpDocVariable || child2Type == phpDocProperty)) {
              return addSingleSpaceIf(true);
            }
            else if ((child1Type == opCOLON && PhpElementTypes.STATEMENTS.contains(type)) ||
                     PhpTokenTypes.ALT_SYNTAX_END_KEYWORDS.contains(child2Type)) {
              return Spacing.createSpacing(0, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
            }
            else if (child1Type == PHP_OPENING_TAG || child2Type == PHP_CLOSING_TAG) {
              // Spacing right after an opening tag or right before a closing tag is one space,
              // with existing line breaks kept.
              if (child1Type == PHP_OPENING_TAG) {
                return Spacing.createSpacing(1, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
              }
              return Spacing.createSpacing(1, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
            }
            else if (child1Type == ATTRIBUTES_LIST) {
              int spaceSettingInWrapping;
              if (ParameterImpl.PARAMETER.contains(type)) {
                spaceSettingInWrapping = myPhpSettings.PARAMETERS_ATTRIBUTES_WRAP;
              }
              else {
                spaceSettingInWrapping = myPhpSettings.ATTRIBUTES_WRAP;
              }

              // A line break after attributes is required only when the wrap setting has the
              // WRAP_ALWAYS bit. For example, a wrap value of 2 gives 2 & 2 != 0, so the minimum
              // is 1 line feed, while a value of 1 gives 0.
              int minLineFeeds = (spaceSettingInWrapping & CommonCodeStyleSettings.WRAP_ALWAYS) == 0 ? 0 : 1;
              return Spacing.createSpacing(1, 1, minLineFeeds, true, 0);
            }
            else if (ParameterImpl.PARAMETER.contains(type) &&
                     !isParameterPrecedingOperator(astNode) &&
                     !PHPDOC_PARAMETERS_PARTS.contains(child1Type) &&
                     !PHPDOC_PARAMETERS_PARTS.contains(child2Type) &&
                     // no space before '['
                     child2Type != chLBRACKET) {
              return forceSingleSpaceIf(true);
            }
            return null;
          }
        }

        // This section is reached only when one child is an assignment operator. A by-reference
        // assignment token written with inner whitespace gets no space around it. For example, "=
        // &" has length 3 and ends with '&', so it matches, while "=&" has length 2 and does not.
        if (isAssignmentByRefOperatorWithSpaceInside(astNode)) {
          return forceSingleSpaceIf(false);
        }
        // With HEREDOC_ON_SAME_LINE on, "= <<<EOT" stays on one line, and breaks before the
        // heredoc are not kept.
        if (child2Type == HEREDOC && myPhpSettings.HEREDOC_ON_SAME_LINE) {
          return forceSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
        }
        if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
          // With the assignment sign moved to the next line, a line break may go before the
          // operator. The space after the operator is forced so the value stays on the operator's
          // line.
          if (isAssignmentOperator(child2Type)) {
            return addConditionalLFSpacing(myNode, mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS, true);
          }
          return forceSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
        }
        return addSingleSpaceIf(mySettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
      }
      else {
        // Any pair where one side is a CONSTANTS node is separated by a line break.
        return addLineFeedsAfter(astNode, 1);
      }
    }

    // Non-AST blocks never match any rule, so the formatter's default spacing applies.
    return null;
  }

  /**
   * Starts at the outermost METHOD_REFERENCE, which is the last call of the chain, and descends
   * through the nested references, collecting one gap range per '->' it finds. A null input gives
   * an empty list.
   */
  private static List<TextRange> getAllRangesBetweenMethodCalls(@Nullable ASTNode methodRef) {
    List<TextRange> result = new ArrayList<>();
    for (ASTNode currentMethodRef = methodRef; currentMethodRef != null; currentMethodRef = currentMethodRef.findChildByType(METHOD_REFERENCE)) {
      TextRange textRange = getRangeBetweenMethodCalls(currentMethodRef);
      if (textRange != null) result.add(textRange);
    }
    return result;
  }

  @Nullable
  private static TextRange getRangeBetweenMethodCalls(@Nullable ASTNode methodRef) {
    ASTNode arrowOrQuest = getArrowOrQuestBeforeMethodRef(methodRef);
    if (arrowOrQuest == null) return null;
    ASTNode prev = arrowOrQuest.getTreePrev();
    if (prev != null && TokenType.WHITE_SPACE == prev.getElementType()) prev = prev.getTreePrev();
    if (prev == null) return null;
    return new TextRange(prev.getTextRange().getEndOffset() - 1, arrowOrQuest.getStartOffset() + 1);
  }

  /**
   * Use lists are ranked as class 0, function 1 and const 2. If the list of siblings is not
   * already in that order, only one line feed is used. Two lists of the same kind also get one
   * line feed. Only a change of kind in sorted order gets BLANK_LINES_BETWEEN_IMPORTS + 1.
   */
  private int getBlankLinesBetweenImports(ASTNode child1, ASTNode child2) {
    final PhpUseList useList1 = (PhpUseList)child1.getPsi();
    final PhpUseList useList2 = (PhpUseList)child2.getPsi();

    List<PhpUseList> list = PsiTreeUtil.getStubChildrenOfTypeAsList(useList1.getParent(), PhpUseList.class);
    // The sorted copy is compared element by element with identity. Any out-of-order list anywhere
    // among the siblings disables the extra blank lines for every pair of them.
    if (!ContainerUtil.equalsIdentity(list, ContainerUtil.sorted(list, Comparator.comparingInt(
      (PhpUseList value) -> value.isOfConst() ? 2 : (value.isOfFunction() ? 1 : 0))))) {
      return 1;
    }
    else if ((useList1.isOfFunction() && useList2.isOfFunction()) || (useList1.isOfConst() && useList2.isOfConst()) ||
             (!useList1.isOfConst() && !useList2.isOfConst() && !useList2.isOfFunction() && !useList1.isOfFunction())) {
      return 1;
    }
    return myPhpSettings.BLANK_LINES_BETWEEN_IMPORTS + 1;
  }

  @NotNull
  private Spacing addSpaces(int spaces) {
    return Spacing.createSpacing(
      spaces,
      spaces,
      0,
      mySettings.KEEP_LINE_BREAKS,
      mySettings.KEEP_BLANK_LINES_IN_CODE
    );
  }

  /**
   * Returns true only when the left child is a PARAMETER_LIST, no trailing comma is allowed in
   * that context, and PhpIndentProcessor sees the ')' as closing an unfinished list.
   */
  private static boolean isIncompleteParameterList(@NotNull IElementType ownerType,
                                                   @NotNull ASTNode parameterList,
                                                   @NotNull ASTNode rParenNode) {
    if (parameterList.getElementType() != PARAMETER_LIST) {
      return false;
    }

    Project project = parameterList.getPsi().getProject();
    boolean isDeclaration = FUNCTION_DECLARATIONS.contains(ownerType);
    // If the project's language level allows a trailing comma in this kind of list, a list ending
    // in ',' is valid code and is never treated as incomplete.
    if ((PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST.isSupported(project) && isDeclaration) ||
        (PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL.isSupported(project) && !isDeclaration)) {
      return false;
    }

    return PhpIndentProcessor.isRParenAfterUnfinishedParamList(rParenNode);
  }

  private static IElementType replaceAsWithIdentifierConditionally(IElementType parentType, IElementType childType) {
    // 'as' outside of use and foreach is treated as an identifier, not a keyword
    if (childType == kwAS && parentType != USE && parentType != FOREACH) {
      return PhpTokenTypes.IDENTIFIER;
    }
    return childType;
  }

  /**
   * The gap after the opening tag is the larger of BLANK_LINES_AFTER_OPENING_TAG and the blank
   * lines wanted before the following namespace, use list or class, plus 1. For example, settings
   * of 1 and 2 give 3 line feeds.
   */
  private Spacing getLineFeedsAfterOpeningTag(ASTNode astNode,
                                              ASTNode astNode2) {
    final int linesAfterOpeningTag = myPhpSettings.BLANK_LINES_AFTER_OPENING_TAG;
    if (PhpPsiUtil.isOfType(astNode2, NAMESPACE)) {
      return addLineFeedsAfter(astNode, Math.max(linesAfterOpeningTag, mySettings.BLANK_LINES_BEFORE_PACKAGE) + 1);
    }
    if (PhpPsiUtil.isOfType(astNode2, USE_LIST)) {
      return addLineFeedsAfter(astNode, Math.max(linesAfterOpeningTag, mySettings.BLANK_LINES_BEFORE_IMPORTS) + 1);
    }
    if (PhpPsiUtil.isOfType(astNode2, CLASS)) {
      return addLineFeedsAfter(astNode, Math.max(linesAfterOpeningTag, mySettings.BLANK_LINES_AROUND_CLASS) + 1);
    }
    return addLineFeedsAfter(astNode, linesAfterOpeningTag + 1);
  }

  /**
   * True for a node of exactly one character that is '&' or '?', meaning a by-reference or
   * nullable marker in front of a parameter.
   */
  private static boolean isParameterPrecedingOperator(@NotNull ASTNode node) {
    return node.getTextLength() == 1 && (node.textContains('&') || node.textContains('?'));
  }

  @Nullable
  private Spacing keepSpaceAround(IElementType child1Type, IElementType child2Type, IElementType... types) {
    for (IElementType type: types) {
      if (child1Type == type || child2Type == type) {
        return addSingleSpaceIf(true);
      }
    }
    return null;
  }

  /**
   * Returns BLANK_LINES_BEFORE_METHOD_BODY + 1 line feeds for the gap after '{' of a function or
   * method body that is not empty. It returns -1 in every other case.
   */
  private int getBlankLinesBeforeMethodBody(IElementType parentType, IElementType type, IElementType child1Type, IElementType child2Type) {
    if ((parentType == CLASS_METHOD || parentType == FUNCTION) &&
        ANY_GROUP_STATEMENT.contains(type) &&
        child1Type == chLBRACE &&
        child2Type != chRBRACE) {
      return mySettings.BLANK_LINES_BEFORE_METHOD_BODY + 1;
    }
    return -1;
  }

  @NotNull
  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds, int blankLinesToKeep) {
    final ASTNode parent = astNode.getTreeParent();
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ANY_GROUP_STATEMENT) && PhpFormatterUtil.isSimpleGroup(parent)) {
      final ASTNode statementNode = parent.getTreeParent();
      if (statementNode != null) {
        final IElementType statementType = statementNode.getElementType();
        if (keepSimple(statementType)) {
          return Spacing.createDependentLFSpacing(1, 1, statementNode.getTextRange(), true, blankLinesToKeep);
        }
      }
    }

    // For heredoc parents the minimum drops to 0, so kept line breaks still work but none are
    // added.
    int minLF = myDoNotAddChildLFs ? 0 : lineFeeds;
    return Spacing.createSpacing(0, 0, minLF, mySettings.KEEP_LINE_BREAKS, blankLinesToKeep);
  }

  private boolean keepSimple(IElementType statementType) {
    // The method setting covers functions and class methods, and the class setting covers classes.
    // Any other statement type is never kept simple.
    return ((statementType == FUNCTION || statementType == CLASS_METHOD) && mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE) || ((statementType == CLASS) && mySettings.KEEP_SIMPLE_CLASSES_IN_ONE_LINE);
  }

  @NotNull
  private Spacing addLineFeedsAfter(ASTNode astNode, int lineFeeds) {
    int minLF = myDoNotAddChildLFs ? 0 : lineFeeds;
    return addLineFeedsAfter(astNode, minLF, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  private Spacing getDeclarationBlankLines(int blankLines) {
    // blankLines + 1 line feeds. For example, 1 blank line means 2 line feeds. Declarations keep
    // up to KEEP_BLANK_LINES_IN_DECLARATIONS blank lines.
    return Spacing.createSpacing(0, 0, blankLines + 1, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_DECLARATIONS);
  }

  @NotNull
  private Spacing addSingleSpaceIf(boolean condition) {
    int spaces = condition ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  @NotNull
  private static Spacing forceSingleSpaceIf(boolean isOptionSet) {
    int spaces = isOptionSet ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, false, 0);
  }

  @Nullable
  private static ASTNode getNonCommentSibling(ASTNode astNode, boolean isNext) {
    if (astNode != null) {
      ASTNode node = isNext ? astNode.getTreeNext() : astNode.getTreePrev();
      if (node != null) {
        IElementType elementType = node.getElementType();
        if (!isComment(elementType)) {
          if (!(node.getPsi() instanceof PsiWhiteSpace)) {
            return node;
          }
          else {
            return getNonCommentSibling(node, isNext);
          }
        }
      }
    }
    return null;
  }

  /**
   * The caller passes the parenthesis type. Each owner type maps to its within-parentheses
   * setting. If, for, function, use and call owners add a conditional line break from the matching
   * left-paren or right-paren on-next-line option.
   */
  private Spacing getParenSpacing(ASTNode parent, IElementType type, IElementType childType) {
    assert childType == chLPAREN || childType == chRPAREN;

    if (type == MODIFIER_LIST) {
      return addSingleSpaceIf(false);
    }
    else if (type == IF || type == ELSE_IF) {
      boolean newLine = childType == chLPAREN ? myPhpSettings.IF_LPAREN_ON_NEXT_LINE : myPhpSettings.IF_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_IF_PARENTHESES, newLine);
    }
    else if (type == WHILE || type == DO_WHILE) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_WHILE_PARENTHESES);
    }
    else if (type == FOR || type == FOREACH) {
      boolean newLine = childType == chLPAREN ? mySettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE : mySettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_FOR_PARENTHESES, newLine);
    }
    else if (type == CATCH) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_CATCH_PARENTHESES);
    }
    else if (type == SWITCH) {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_SWITCH_PARENTHESES);
    }
    else if (type == FUNCTION || type == CLASS_METHOD) {
      boolean newLine = childType == chLPAREN ? mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE : mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_PARENTHESES, newLine);
    }
    else if (type == USE_LIST) {
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_PARENTHESES, true);
    }
    else if (isFunctionCall(type) || BUILT_IN_FUNCTIONS.contains(type) || type == DEFINE) { // new a()
      boolean newLine = childType == chLPAREN ? mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE : mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES, newLine);
    }
    else if (tsARRAY_EXPRESSIONS.contains(type)) {
      boolean newLine = childType == chLPAREN ? mySettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE : mySettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE;
      return addConditionalLFSpacing(parent, mySettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES, newLine);
    }
    else {
      return addSingleSpaceIf(mySettings.SPACE_WITHIN_PARENTHESES);
    }
  }

  /**
   * True only for a function declaration whose block next to the parenthesis has exactly one
   * sub-block, which is treated as a single-parameter list.
   */
  private static boolean oneArgumentFunction(IElementType type, Block child) {
    if (type == FUNCTION) {
      return child.getSubBlocks().size() == 1;
    }
    return false;
  }

  private static boolean isFunctionCall(IElementType type) {
    return type == FUNCTION_CALL || type == METHOD_REFERENCE || type == NEW_EXPRESSION;
  }

  @NotNull
  private Spacing addConditionalLFSpacing(ASTNode parent, boolean addSpace, boolean addNewLine) {
    int startOffset = getStartOffsetNodeSkippingAttributes(parent).getStartOffset();
    int endOffset = parent.getTextRange().getEndOffset();

    IElementType parentType = parent.getElementType();
    if (parentType == METHOD_REFERENCE) {
      // For a method reference, the range starts at the method name, so a line break earlier in
      // the receiver chain does not trigger it.
      ASTNode child = parent.getFirstChildNode();
      while (child != null) {
        IElementType childType = child.getElementType();
        if (childType == IDENTIFIER) {
          startOffset = child.getTextRange().getStartOffset();
          break;
        }
        child = child.getTreeNext();
      }
    }
    else if (parentType == FUNCTION || parentType == CLASS_METHOD ||
             parentType == IF || parentType == ELSE_IF ||
             parentType == FOR || parentType == FOREACH ||
             parentType == USE_LIST) {
      // For declarations, if, for and use lists, the range ends before ')'. If no ')' child
      // exists, the helper returns -1, and the endOffset > 0 check below then drops the line-feed
      // option.
      endOffset = getOffsetBeforeRightParen(parent);
    }
    else if (isAssignment(parentType)) {
      // For assignments, the range ends at the first leaf of the right-hand side, so a multiline
      // value after it does not count.
      ASTNode lastChild = parent.getLastChildNode();
      ASTNode deepestFirstNode = getDeepestFirstNode(lastChild);
      if (deepestFirstNode != null) {
        endOffset = deepestFirstNode.getTextRange().getEndOffset();
      }
    }
    else if (parentType == TERNARY_EXPRESSION) {
      // For a ternary, the start moves to the last ':' child, so only line breaks from there to
      // the end of the ternary count.
      ASTNode child = parent.getFirstChildNode();
      while (child != null) {
        if (child.getElementType() == opCOLON) {
          startOffset = child.getTextRange().getStartOffset();
        }
        child = child.getTreeNext();
      }
    }

    if (addNewLine && endOffset > 0) {
      final ArrayList<TextRange> boundRanges = getRangesWithoutClosuresAndArraysBodiesForCalls(parent, parentType, new TextRange(startOffset, endOffset));
      if (!boundRanges.isEmpty()) {
        int spaces = addSpace ? 1 : 0;
        return Spacing.createDependentLFSpacing(spaces, spaces, boundRanges, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
      }
    }
    return addSingleSpaceIf(addSpace);
  }

  private static void cutOutClosuresAndArraysBodies(ArrayList<TextRange> ranges, ASTNode parent) {
    // Only parents that are parameter-list owners are processed. The line of the call's first leaf
    // bounds which nested calls are searched. -1 is used when no document is available.
    ParameterListOwner plo = ObjectUtils.tryCast(parent.getPsi(), ParameterListOwner.class);
    if (plo == null) return;

    final TextRange lineRange = getLineRange(plo.getNode());
    final int DUMMY_LINE_END_OFFSET_IF_NO_LINE = -1;
    int lineEndOffset = lineRange == null ? DUMMY_LINE_END_OFFSET_IF_NO_LINE : lineRange.getEndOffset();
    for (PsiElement parameter : plo.getParameters()) {
      processRangesToCutOut(lineEndOffset, ranges, parameter);
    }
  }

  /**
   * An array argument and the first child of a closure argument are cut out of the ranges. A
   * nested call passed as an argument is searched in turn for its own arrays and closures.
   */
  private static void processRangesToCutOut(int lineEndOffset, ArrayList<TextRange> ranges, PsiElement parameter) {
    if (parameter instanceof ArrayCreationExpression) {
      cutOutExceptFirstChild(parameter, ranges);
    }
    else if (PhpPsiUtil.isOfType(parameter, CLOSURE)) {
      cutOutExceptFirstChild(parameter.getFirstChild(), ranges);
    }
    else if (parameter instanceof ParameterListOwner) {
      cutOutClosuresAndArraysBodiesOnLine(lineEndOffset, ranges, (ParameterListOwner)parameter);
    }
  }

  /**
   * Only arguments whose line starts no later than the outer call's first line are searched. A
   * nested call that begins on a later line already breaks the range.
   */
  private static void cutOutClosuresAndArraysBodiesOnLine(final int lineEndOffset, ArrayList<TextRange> ranges, ParameterListOwner parameterListOwner) {
    for (PsiElement parameter : parameterListOwner.getParameters()) {
      TextRange lineRange = getLineRange(parameter.getNode());
      if (lineRange != null && lineRange.getStartOffset() <= lineEndOffset) {
        processRangesToCutOut(lineEndOffset, ranges, parameter);
      }
    }
  }

  /**
   * Replaces the range that contains the element with a head, from the range start to the end of
   * the element's first child, and a tail, from the element end to the range end. For example, a
   * range 10–50 with element 20–40 and first child 20–21 becomes 10–21 and 40–50.
   */
  private static void cutOutExceptFirstChild(PsiElement element, List<TextRange> ranges) {
    TextRange range = element.getTextRange();

    int i = ContainerUtil.indexOf(ranges, r -> r.contains(range));
    // If no range contains the element, nothing is cut.
    if (i < 0) {
      return;
    }

    TextRange removedRange = ranges.remove(i);
    PsiElement firstElement = element.getFirstChild();
    if (firstElement == null) {
      return;
    }
    TextRange firstChildRange = element.getFirstChild().getTextRange();

    TextRange head = TextRange.create(removedRange.getStartOffset(), firstChildRange.getEndOffset());
    if (head.getLength() > 1) { // condition to avoid cases like {\n foo(); }
      ranges.add(head);
    }

    TextRange tail = TextRange.create(range.getEndOffset(), removedRange.getEndOffset());
    // A tail of one character or less is dropped, like the head, so tiny leftovers cannot trigger
    // a line feed.
    if (tail.getLength() > 1) {
      ranges.add(tail);
    }
  }

  @NotNull
  private static ASTNode getStartOffsetNodeSkippingAttributes(ASTNode parent) {
    ASTNode startOffsetNode = parent.getFirstChildNode();
    if (startOffsetNode.getElementType() != PhpElementTypes.ATTRIBUTES_LIST) return parent;
    do {
      if (startOffsetNode.getElementType() != PhpElementTypes.ATTRIBUTES_LIST &&
          startOffsetNode.getElementType() != PhpDocStubElementTypes.DOC_COMMENT &&
          startOffsetNode.getElementType() != TokenType.WHITE_SPACE) {
        return startOffsetNode;
      }

      startOffsetNode = startOffsetNode.getTreeNext();
    }
    while (startOffsetNode != null);
    return parent;
  }

  /**
   * Returns the end offset of the last non-whitespace child before the first ')' child, stepping
   * back over one whitespace node. It returns -1 when the parent has no ')' child.
   */
  private static int getOffsetBeforeRightParen(@NotNull ASTNode parent) {
    ASTNode child = parent.getFirstChildNode();
    while (child != null) {
      ASTNode next = child.getTreeNext();
      if (next != null && next.getElementType() == PhpTokenTypes.chRPAREN) {
        if (child.getPsi() instanceof PsiWhiteSpace) {
          child = child.getTreePrev();
        }

        break;
      }

      child = next;
    }

    return child != null ? child.getTextRange().getEndOffset() : -1;
  }

  @Nullable
  private static ASTNode getDeepestFirstNode(ASTNode node) {
    if (node == null) {
      return null;
    }
    final ASTNode firstChild = node.getFirstChildNode();
    if (firstChild == null) {
      return node;
    }
    return getDeepestFirstNode(firstChild);
  }

  @Nullable
  private Spacing getSpacingBeforeLeftBrace(ASTNode prevNode, ASTNode node, IElementType parentType) {
    if (parentType == METHOD_REFERENCE || parentType == FIELD_REFERENCE) {
      return addSingleSpaceIf(false);
    }
    else if (parentType == CLASS) {
      final ASTNode parent = prevNode.getTreeParent();
      final int spaces = mySettings.SPACE_BEFORE_CLASS_LBRACE ? 1 : 0;
      PsiElement clazz = prevNode.getTreeParent().getPsi();

      // An empty class with the force-one-line setting keeps "{}" on the same line as the header.
      if (myPhpSettings.FORCE_EMPTY_CLASSES_IN_ONE_LINE && isEmptyClass(parent)) {
        return Spacing.createSpacing(spaces, spaces, 0, false, 0);
      }

      // Anonymous classes follow ANONYMOUS_BRACE_STYLE, and named classes follow
      // CLASS_BRACE_STYLE. Only the end-of-line style gives a forced space here.
      boolean anonymous = clazz instanceof PhpClass && ((PhpClass)clazz).isAnonymous();
      if (!anonymous) {
        if (mySettings.CLASS_BRACE_STYLE == 1) {
          return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CLASS_LBRACE);
        }
      } else {
        if (myPhpSettings.ANONYMOUS_BRACE_STYLE == 1) {
          return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CLASS_LBRACE);
        }
      }
      // A simple class kept on one line gets a line feed before '{' only if the whole class
      // already spans lines.
      if (mySettings.KEEP_SIMPLE_CLASSES_IN_ONE_LINE && isSimpleGroup(parent)) {
        return Spacing.createDependentLFSpacing(spaces, spaces, parent.getTextRange(), false, 0);
      }
      return addLineFeedsAfter(prevNode, 1);
    }
    else if (parentType == FUNCTION || parentType == CLASS_METHOD) {
      final ASTNode parent = prevNode.getTreeParent();
      int braceStyle = mySettings.METHOD_BRACE_STYLE;

      if (parent == null) {
        return addLineFeedsAfter(prevNode, 1);
      }

      final int spaces = mySettings.SPACE_BEFORE_METHOD_LBRACE ? 1 : 0;
      // An empty body with FORCE_EMPTY_METHODS_IN_ONE_LINE keeps "{}" on the header's line.
      if (myPhpSettings.FORCE_EMPTY_METHODS_IN_ONE_LINE) {
        ASTNode groupStatement = parent.getLastChildNode();
        if (isEmptyGroup(groupStatement)) {
          return Spacing.createSpacing(spaces, spaces, 0, false, 0);
        }
      }

      final ASTNode superParent = parent.getTreeParent();
      // A function whose parent is a closure uses LAMBDA_BRACE_STYLE instead of the method brace
      // style.
      if (superParent != null && superParent.getElementType() == PhpElementTypes.CLOSURE) {
        braceStyle = mySettings.LAMBDA_BRACE_STYLE;
      }

      if (braceStyle == 2) {
        final ASTNode groupStatement = parent.getLastChildNode();
        // With next-line style, a simple body kept on one line stays inline unless the function
        // already spans lines. Otherwise addNewLineBeforeLBraceConditionally decides.
        if (mySettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE && isSimpleGroup(groupStatement)) {
          return Spacing.createDependentLFSpacing(spaces, spaces, parent.getTextRange(), false, 0);
        }

        return addNewLineBeforeLBraceConditionally(prevNode, spaces);
      }
      else if (braceStyle == 1) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_LBRACE);
      }
      else {
        return addLineFeedsAfter(prevNode, 1);
      }
    }
    else {
      // A property hook body uses the method '{' space setting and no line break.
      if (parentType == PROPERTY_HOOK) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_METHOD_LBRACE);
      }
    }
    if (tsARRAY_EXPRESSIONS.contains(parentType)) {
      return addSingleSpaceIf(false);
    }
    else if (parentType == NAMESPACE) {
      return myPhpSettings.NAMESPACE_BRACE_STYLE == 1 ? forceSingleSpaceIf(true) : addLineFeedsAfter(prevNode, 1);
    }
    // In end-of-line brace style, or for a construct written on one line between PHP tags, the '{'
    // follows its keyword with that keyword's space setting. Otherwise it moves onto a new line.
    if (mySettings.BRACE_STYLE == 1 || isOneLiner(node)) {
      if (parentType == IF) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_IF_LBRACE);
      }
      if (parentType == ELSE || parentType == ELSE_IF) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_ELSE_LBRACE);
      }
      if (parentType == WHILE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_WHILE_LBRACE);
      }
      if (parentType == FOR || parentType == FOREACH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_FOR_LBRACE);
      }
      if (parentType == DO_WHILE) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_DO_LBRACE);
      }
      if (parentType == SWITCH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_SWITCH_LBRACE);
      }
      if (parentType == TRY) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_TRY_LBRACE);
      }
      if (parentType == CATCH) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_CATCH_LBRACE);
      }
      if (parentType == FINALLY) {
        return forceSingleSpaceIf(mySettings.SPACE_BEFORE_FINALLY_LBRACE);
      }
      // use \namespace\{}
      if (parentType == USE_LIST) {
        return forceSingleSpaceIf(true);
      }
      // keep a space before "{" for case/default/match
      if (parentType == CASE || parentType == CASE_DEFAULT || parentType == MATCH_EXPRESSION) {
        return forceSingleSpaceIf(true);
      }
    }
    else {
      return addLineFeedsAfter(prevNode, 1);
    }
    return null;
  }


  /**
   * If a line break is required and the construct is not a one-liner between tags, the keyword
   * goes on a new line. After a braced block it follows "}" with the forced space setting. After a
   * block without braces it breaks the line. After ':' it gets one space with breaks kept.
   */
  private Spacing createSpacingBeforeKeyword(ASTNode leftNode, ASTNode node, boolean requiresLineBreak, boolean requiresSpace) {
    if (requiresLineBreak && !isOneLiner(node)) {
      return addLineFeedsAfter(leftNode, 1);
    }
    final IElementType leftType = leftNode != null ? leftNode.getElementType() : null;
    if (ANY_GROUP_STATEMENT.contains(leftType) || leftType == ELSE_IF || leftType == CATCH) {
      ASTNode lastChild = leftNode.getLastChildNode();
      if (lastChild != null) {
        // The closing brace may be nested one group deeper, as in an if whose last child is its
        // group statement, so one extra level is checked.
        if (PhpPsiUtil.isOfType(lastChild, PhpElementTypes.ANY_GROUP_STATEMENT)) {
          lastChild = lastChild.getLastChildNode();
        }
        if (lastChild != null && lastChild.getElementType() == chRBRACE) {
          return forceSingleSpaceIf(requiresSpace);
        }
      }
      if (!isOneLiner(node)) {
        return addLineFeedsAfter(leftNode, 1);
      }
    }
    else if (leftType == opCOLON) {
      return Spacing.createSpacing(1, 1, 0, true, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }
    return addSingleSpaceIf(requiresSpace);
  }

  /**
   * True when the first leaf's line has an opening tag at or before the leaf and a closing tag at
   * or after it. For example, "<?php if ($a) { ?>" on a single line is a one-liner. A null node or
   * a missing document gives false.
   */
  private static boolean isOneLiner(ASTNode node) {
    final LeafElement leaf = node != null ? TreeUtil.findFirstLeaf(node) : null;
    final TextRange line = getLineRange(leaf);
    return line != null && isClosingTagOnSameLine(leaf, line) && isOpeningTagOnSameLine(leaf, line);
  }

  /**
   * The full document line that holds the node's start offset. It is null when the node or its
   * document is missing.
   */
  private static TextRange getLineRange(ASTNode leaf) {
    final PsiElement psi = leaf != null ? leaf.getPsi() : null;
    final PsiFile file = psi != null ? psi.getContainingFile() : null;
    final Document document = file != null ? PsiDocumentManager.getInstance(psi.getProject()).getDocument(file) : null;
    if (document != null) {
      final int line = document.getLineNumber(leaf.getStartOffset());
      return TextRange.create(document.getLineStartOffset(line), document.getLineEndOffset(line));
    }
    return null;
  }

  /**
   * Scans leaves forward while they stay inside the line, and returns true on a closing tag.
   */
  private static boolean isClosingTagOnSameLine(ASTNode leaf, TextRange line) {
    for (ASTNode next = leaf; next != null && line.contains(next.getTextRange()); next = TreeUtil.nextLeaf(next)) {
      if (PhpPsiUtil.isOfType(next, PHP_CLOSING_TAG)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scans leaves backward while they stay inside the line, and accepts a normal or an echo opening
   * tag.
   */
  private static boolean isOpeningTagOnSameLine(ASTNode leaf, TextRange line) {
    for (ASTNode prev = leaf; prev != null && line.contains(prev.getTextRange()); prev = TreeUtil.prevLeaf(prev)) {
      if (PhpPsiUtil.isOfType(prev, PHP_OPENING_TAG, PHP_ECHO_OPENING_TAG)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private Spacing createSpaceAfterComma(ASTNode parent) {
    final IElementType parentType = parent.getElementType();
    final int spaces = mySettings.SPACE_AFTER_COMMA ? 1 : 0;
    final Spacing defaultSpacing = addSingleSpaceIf(mySettings.SPACE_AFTER_COMMA);

    final ASTNode superParent = parent.getTreeParent();
    if (superParent == null) {
      return defaultSpacing;
    }

    final IElementType superType = superParent.getElementType();
    if (((parentType == USE_LIST || parentType == PARAMETER_LIST) && (superType == FUNCTION || superType == CLASS_METHOD) &&
         (mySettings.METHOD_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (parentType == PARAMETER_LIST && (superType == FUNCTION_CALL || superType == METHOD_REFERENCE) &&
         (mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (parentType == ARRAY_CREATION_EXPRESSION &&
         (mySettings.ARRAY_INITIALIZER_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0) ||
        (parentType == USE_BRACES &&
         (myPhpSettings.GROUP_USE_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0)) {
      // A missing '(' or ')', or a group use without any use child, makes the range null, and the
      // plain comma spacing then applies.
      final TextRange range = parentType == USE_BRACES ? getUsesRange(parent) : getOuterParenthesisRange(parent);
      if (range != null) {
        final ArrayList<TextRange> ranges = getRangesWithoutClosuresAndArraysBodiesForCalls(superParent, superType, range);
        return Spacing.createDependentLFSpacing(spaces, spaces, ranges, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
      }
    }

    return addSingleSpaceIf(mySettings.SPACE_AFTER_COMMA);
  }

  @NotNull
  private ArrayList<TextRange> getRangesWithoutClosuresAndArraysBodiesForCalls(ASTNode superParent, IElementType superType, TextRange range) {
    final ArrayList<TextRange> ranges = new ArrayList<>(Collections.singletonList(range));
    if (isFunctionCall(superType) && !myPhpSettings.TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE) {
      cutOutClosuresAndArraysBodies(ranges, superParent);
    }
    return ranges;
  }

  @Nullable
  private static TextRange getOuterParenthesisRange(ASTNode listNode) {
    if (listNode.getElementType() != PARAMETER_LIST) {
      return listNode.getTextRange();
    }
    ASTNode prevChild = listNode;
    while (prevChild != null && prevChild.getElementType() != chLPAREN) {
      prevChild = prevChild.getTreePrev();
    }
    if (prevChild == null) {
      return null;
    }

    ASTNode nextChild = listNode;
    while (nextChild != null && nextChild.getElementType() != chRPAREN) {
      nextChild = nextChild.getTreeNext();
    }
    if (nextChild == null) {
      return null;
    }

    return new TextRange(prevChild.getTextRange().getStartOffset(), nextChild.getTextRange().getEndOffset());
  }

  @Nullable
  private static TextRange getUsesRange(@NotNull ASTNode useBraces) {
    ASTNode firstUse = useBraces.getFirstChildNode();
    while (firstUse != null && !PhpPsiUtil.isOfType(firstUse, PhpStubElementTypes.USE)) {
      firstUse = firstUse.getTreeNext();
    }

    ASTNode lastUse = useBraces.getLastChildNode();
    while (lastUse != null && !PhpPsiUtil.isOfType(lastUse, PhpStubElementTypes.USE)) {
      lastUse = lastUse.getTreePrev();
    }

    return firstUse != null && lastUse != null ?
           new TextRange(firstUse.getTextRange().getStartOffset(), lastUse.getTextRange().getEndOffset()) :
           null;
  }

  /*
   * Add blank lines before return statement if necessary
   */
  private Spacing createSpacingBeforeReturn(ASTNode leftNode, ASTNode retNode) {
    // Blank lines before a return are added only when the setting is non-zero, no doc comment
    // precedes the return, and the enclosing group holds at least one other statement. A lone
    // return keeps the default single line feed.
    assert retNode.getElementType() == RETURN : "Not a return node: " + retNode.getElementType();
    final Spacing defSpacing = addLineFeedsAfter(leftNode, 1);
    if (myPhpSettings.BLANK_LINES_BEFORE_RETURN_STATEMENT != 0 && leftNode.getElementType() != PhpDocStubElementTypes.DOC_COMMENT) {
      final ASTNode parent = retNode.getTreeParent();
      if (parent != null && PhpPsiUtil.isOfType(parent, PhpElementTypes.ANY_GROUP_STATEMENT)) {
        for (ASTNode childNode = parent.getFirstChildNode(); childNode != null; childNode = childNode.getTreeNext()) {
          final IElementType childType = childNode.getElementType();
          if (!(childNode.getPsi() instanceof PsiWhiteSpace) && STATEMENTS.contains(childType) && childNode != retNode) {
            return Spacing.createSpacing(0, 0, myPhpSettings.BLANK_LINES_BEFORE_RETURN_STATEMENT + 1, mySettings.KEEP_LINE_BREAKS,
                                         mySettings.KEEP_BLANK_LINES_IN_CODE);
          }
        }
        return defSpacing;
      }
      return defSpacing;
    }
    return defSpacing;
  }

  /**
   * Starting from the node before '{', steps back over a return type, whitespace and its ':' to
   * reach the ')' of the parameter list, or whatever node precedes the brace.
   */
  private static ASTNode skipReturnTypeDeclaration(ASTNode node) {
    ASTNode treePrev = node;
    if (treePrev.getElementType() == RETURN_TYPE) {
      treePrev = node.getTreePrev();
      if (treePrev.getPsi() instanceof PsiWhiteSpace) {
        treePrev = treePrev.getTreePrev();
      }
      if (treePrev.getElementType() == opCOLON) {
        treePrev = treePrev.getTreePrev();
      }
    }

    if (treePrev.getPsi() instanceof PsiWhiteSpace) {
      treePrev = treePrev.getTreePrev();
    }

    return treePrev;
  }

  /**
   * With KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE and a ')' before '{', the brace follows ')' on the
   * same line. A dependent line feed over the range from the last parameter-list child to the
   * brace applies when ')' is configured onto its own line or the method style is next line.
   * Otherwise the brace moves onto a new line.
   */
  private Spacing addNewLineBeforeLBraceConditionally(ASTNode prevNode, int spaces) {
    final ASTNode skipReturnTypeDeclaration = skipReturnTypeDeclaration(prevNode);
    if (myPhpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE && skipReturnTypeDeclaration.getElementType() == PhpTokenTypes.chRPAREN) {
      ASTNode paramNode = skipReturnTypeDeclaration.getTreePrev();
      if (paramNode.getPsi() instanceof PsiWhiteSpace) paramNode = paramNode.getTreePrev();
      if (paramNode != null && paramNode.getElementType() == PARAMETER_LIST) {
        paramNode = paramNode.getLastChildNode();
        if (paramNode != null) {
          TextRange range = new TextRange(paramNode.getTextRange().getStartOffset(), prevNode.getTextRange().getStartOffset() + 1);

          return (mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE || mySettings.METHOD_BRACE_STYLE == 2) ?
                 Spacing.createDependentLFSpacing(
                   spaces, spaces, range, false, 0, LINE_BREAK_IF_NO_OTHER_LINE_BREAK) :
                 Spacing.createSpacing(spaces, spaces, 0, false, mySettings.KEEP_BLANK_LINES_IN_CODE);
        }
      }
    }

    return addLineFeedsAfter(skipReturnTypeDeclaration, 1);
  }

  /**
   * Brackets inside a statement, string or heredoc ancestor, as isUnderParentOfType reports, never
   * get inner spaces. Otherwise SPACE_WITHIN_BRACKETS decides, or, for array access,
   * SPACES_AROUND_VAR_WITHIN_BRACKETS when the index is a variable or a non-literal expression.
   * For example, "$a[$i]" qualifies and "$a['k']" does not.
   */
  private boolean shouldAddSpacesWithinBrackets(ASTNode node, IElementType nodeType) {
    if (isUnderParentOfType(node, PhpElementTypes.STATEMENT, PhpElementTypes.STRING, PhpElementTypes.HEREDOC)) return false;
    if (mySettings.SPACE_WITHIN_BRACKETS) return true;
    if (nodeType == PhpElementTypes.ARRAY_ACCESS_EXPRESSION && myPhpSettings.SPACES_AROUND_VAR_WITHIN_BRACKETS) {
      ASTNode child = node.getLastChildNode();
      if (child != null && child.getElementType() == chRBRACKET) child = child.getTreePrev();
      if (child instanceof PsiWhiteSpace) child = child.getTreePrev();
      if (child != null && child.getElementType() == PhpElementTypes.ARRAY_INDEX) {
        child = child.getFirstChildNode();
        IElementType childType = child != null ? child.getElementType() : null;
        if (childType == PhpStubElementTypes.VARIABLE ||
            (tsEXPRESSIONS.contains(childType) && childType != PhpElementTypes.STRING && childType != PhpElementTypes.NUMBER)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A line comment on the left is skipped, so the members around it keep their rule. The result is
   * the largest of the settings that apply. For example, a constant next to a field uses
   * max(BLANK_LINES_AROUND_CONSTANTS, BLANK_LINES_AROUND_FIELD). It returns -1 when none apply.
   */
  private int getBlankLinesBetweenClassMembers(@NotNull ASTNode leftNode, @NotNull ASTNode rightNode) {
    IElementType child1Type = leftNode.getElementType();
    IElementType child2Type = rightNode.getElementType();

    if (child1Type == LINE_COMMENT) {
      ASTNode leftPrev = getNonCommentSibling(leftNode, false);
      return leftPrev != null ? getBlankLinesBetweenClassMembers(leftPrev, rightNode) : -1;
    }

    int minBlankLines = -1;

    // The first and last lines of the class body use the class header and class end settings, and
    // these override the member settings.
    if (child1Type == chLBRACE) return mySettings.BLANK_LINES_AFTER_CLASS_HEADER;
    if (child2Type == chRBRACE) return mySettings.BLANK_LINES_BEFORE_CLASS_END;

    if (child1Type == CLASS_CONSTANTS || child2Type == CLASS_CONSTANTS) {
      minBlankLines = Math.max(minBlankLines, myPhpSettings.BLANK_LINES_AROUND_CONSTANTS);
    }

    if (child1Type == ENUM_CASE || child2Type == ENUM_CASE) {
      minBlankLines = Math.max(minBlankLines, myPhpSettings.BLANK_LINES_AROUND_ENUM_CASES);
    }

    if (isClassField(child1Type) || isClassField(child2Type)) {
      minBlankLines = Math.max(minBlankLines, mySettings.BLANK_LINES_AROUND_FIELD);
    }

    if ((child1Type == CLASS_METHOD && isClassMemberMember(child2Type)) || (child2Type == CLASS_METHOD && isClassMemberMember(child1Type))) {
      minBlankLines = Math.max(minBlankLines, mySettings.BLANK_LINES_AROUND_METHOD);
    }

    return minBlankLines;
  }

  /**
   * A line comment counts as end of line when it has a previous sibling that is code, or
   * whitespace with no newline in it.
   */
  private static boolean isEndOfLineComment(ASTNode node) {
    final IElementType nodeType = node.getElementType();
    if (nodeType == LINE_COMMENT) {
      final ASTNode prevNode = node.getTreePrev();
      if (prevNode != null && (!(prevNode.getPsi() instanceof PsiWhiteSpace) || !prevNode.textContains('\n'))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks back over siblings: a short echo opening tag means this "?>" closes it, and a normal
   * opening tag found first means it does not.
   */
  private static boolean isEchoClosingTag(@NotNull ASTNode astNode) {
    if (astNode.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
      ASTNode prev = astNode.getTreePrev();
      while (prev != null) {
        final IElementType prevType = prev.getElementType();
        if (prevType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          return true;
        }
        else if (prevType == PhpTokenTypes.PHP_OPENING_TAG) {
          break;
        }
        prev = prev.getTreePrev();
      }
    }
    return false;
  }

  private Spacing createEchoTagSpacing() {
    final int spaces = myPhpSettings.SPACES_WITHIN_SHORT_ECHO_TAGS ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }

  private static boolean isAssignmentByRefOperatorWithSpaceInside(@NotNull ASTNode node) {
    final IElementType nodeType = node.getElementType();
    if (nodeType == opASGN) {
      final CharSequence chars = node.getChars();
      if (chars.length() > 1 && chars.charAt(chars.length() - 1) == '&') {
        return chars.length() > 2;
      }
    }
    return false;
  }

  /**
   * Looks at the whitespace just before the node. If there is none, it asks the parent in the same
   * way, so a node that starts its parent inherits the parent's line break state.
   */
  private static boolean isAfterLineBreak(@NotNull ASTNode node) {
    final ASTNode prev = node.getTreePrev();
    if (prev != null && prev.getPsi() instanceof PsiWhiteSpace) {
      return prev.textContains('\n');
    }
    final ASTNode parent = node.getTreeParent();
    return parent != null && isAfterLineBreak(parent);
  }

  /**
   * The mirror of isAfterLineBreak: it checks the whitespace just after the node, or after the
   * nearest ancestor that has whitespace after it.
   */
  private static boolean isBeforeLineBreak(@NotNull ASTNode node) {
    final ASTNode next = node.getTreeNext();
    if (next != null && next.getPsi() instanceof PsiWhiteSpace) {
      return next.textContains('\n');
    }
    final ASTNode parent = node.getTreeParent();
    return parent != null && isBeforeLineBreak(parent);
  }

  /**
   * The gap after a namespace declaration is BLANK_LINES_AFTER_PACKAGE + 1 line feeds. If a use
   * list follows, the larger of the after-package and before-imports settings is used.
   */
  private Spacing getSpacingAfterNamespaceDeclaration(@NotNull ASTNode namespaceNode, @Nullable ASTNode nodeAfter) {
    int minLines = mySettings.BLANK_LINES_AFTER_PACKAGE;
    if (nodeAfter != null && nodeAfter.getElementType() == PhpStubElementTypes.USE_LIST) {
      minLines = Math.max(mySettings.BLANK_LINES_AFTER_PACKAGE, mySettings.BLANK_LINES_BEFORE_IMPORTS);
    }
    return addLineFeedsAfter(namespaceNode, minLines + 1);
  }
}
