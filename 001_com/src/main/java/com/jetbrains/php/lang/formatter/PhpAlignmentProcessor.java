/*
 * Decides which formatter Alignment each child AST node of one PHP or PHPDoc node gets, so that
 * array elements, `=>` signs, assignments, field, constant and enum-case names, PHPDoc names and
 * descriptions, chained calls, arguments and trailing comments line up in columns. Each processor
 * is built for one block and registers a set of role-keyed alignments, chosen by node type and
 * code style settings, that children of deeper nodes share. createChildAlignment then picks an
 * alignment for each child. A shared role is found by walking up the block parent chain to the
 * nearest ProcessorContainer that holds it. Groups are split by restartAlignment, which puts a
 * fresh Alignment under a role so that later lookups get it while children already aligned keep
 * the old one.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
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
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAlignmentProcessor extends PhpFormatterUtil {
  private final ASTNode myNode;
  /**
   * One alignment per processor, handed to several kinds of children of the same node (binary
   * operands, declared parameters, extends/implements entries, for/foreach parts) so those
   * children line up with each other.
   */
  private final Alignment myBaseAlignment;
  /**
   * Stays null until a role is registered or restarted; getAlignment treats a null map as owning
   * no role.
   */
  private Map<Role, Alignment> myChildAlignments;
  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  /**
   * Block whose children this processor aligns; its parent chain is walked to find ancestor
   * processors that own shared roles.
   */
  private final ProcessorContainer myContainingBlock;

  /**
   * Keys of alignments shared across nodes. ASSIGNMENT is never registered by initChildAlignments
   * and exists only after restartAlignment puts it into the map.
   */
  public enum Role {
    ARRAY_ELEMENT,
    ARRAY_HASH_SIGN,
    ASSIGNMENT,
    PHP_DOC_PARAM_NAME,
    PHP_DOC_PARAM_COMMENT,
    PHP_DOC_COMMENT,
    CHAINED_CALL,
    FIELD_NAME,
    FIELD_VALUE,
    CONST_NAME,
    CONST_VALUE,
    ENUM_CASE_NAME,
    ENUM_CASE_VALUE,
    NAMED_ARGUMENT_COLON,
    NAMED_ARGUMENT_IDENTIFIER,
    ARGUMENT_PART,
    MATCH_ARM_HASH,
    PARAMETER_PART,
    COMMENT;
  }

  /**
   * Blocks that own a processor; findParentAlignmentProcessor looks only at blocks of this type
   * while walking up.
   */
  interface ProcessorContainer extends BlockWithParent {
    PhpAlignmentProcessor getAlignmentProcessor();
  }

  /**
   * Registers the role alignments at once, so node must be non-null; after construction the role
   * set changes only through restartAlignment.
   */
  PhpAlignmentProcessor(@NotNull ProcessorContainer containingBlock, ASTNode node, CommonCodeStyleSettings settings,
                               PhpCodeStyleSettings phpSettings) {
    myNode = node;
    myBaseAlignment = Alignment.createAlignment();
    mySettings = settings;
    myPhpSettings = phpSettings;
    myContainingBlock = containingBlock;
    initChildAlignments();
  }

  @Nullable
  public Alignment getAlignment(Role role) {
    // Null means the role was never registered, which findParentAlignmentProcessor reads as "this
    // processor does not own the role".
    if (myChildAlignments == null) {
      return null;
    }
    return myChildAlignments.get(role);
  }

  @NotNull
  private Map<Role, Alignment> getAlignmentMap() {
    if (myChildAlignments == null) {
      myChildAlignments = new HashMap<>();
    }
    return myChildAlignments;
  }

  /**
   * The type-specific branch registers roles only on the node that owns that group: an array, a
   * doc comment, the top method reference of a chain, or a class. The roles after the branch are
   * registered on every node when their setting is on, so a lookup for them stops at the nearest
   * ancestor processor. createAlignment(true) allows backward shift, so earlier aligned elements
   * may move right to meet a later one.
   */
  public void initChildAlignments() {
    final IElementType nodeType = myNode.getElementType();
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(nodeType) &&
        (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION || myPhpSettings.ALIGN_KEY_VALUE_PAIRS)) {
      // Elements get a child of the base alignment, while `=>` signs get a separate alignment so
      // they form their own column.
      getAlignmentMap().put(Role.ARRAY_ELEMENT, Alignment.createChildAlignment(myBaseAlignment));
      getAlignmentMap().put(Role.ARRAY_HASH_SIGN, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpDocStubElementTypes.DOC_COMMENT) {
      if (myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
        getAlignmentMap().put(Role.PHP_DOC_PARAM_NAME, Alignment.createAlignment(true));
      }
      // Both description roles are registered even when ALIGN_PHPDOC_COMMENTS is off;
      // getPhpDocAlignment checks that setting before using them.
      getAlignmentMap().put(Role.PHP_DOC_PARAM_COMMENT, Alignment.createAlignment(true));
      getAlignmentMap().put(Role.PHP_DOC_COMMENT, Alignment.createAlignment(true));
    }
    else if (nodeType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS && PhpFormatterUtil.isTopMethodReference(myNode)) {
      // Only the outermost method reference of a chain owns CHAINED_CALL; nested references reach
      // it through the parent chain in createChildAlignment.
      getAlignmentMap().put(Role.CHAINED_CALL, Alignment.createAlignment());
    }
    else if (nodeType == PhpStubElementTypes.CLASS) {
      // The class holds the field, constant and enum-case roles; createFieldGroupAlignment reaches
      // them by walking up from each declaration and restarts them for each group.
      if (mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
        getAlignmentMap().put(Role.FIELD_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.FIELD_VALUE, Alignment.createAlignment(true));
      }
      if (myPhpSettings.ALIGN_CLASS_CONSTANTS) {
        getAlignmentMap().put(Role.CONST_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.CONST_VALUE, Alignment.createAlignment(true));
      }
      if (myPhpSettings.ALIGN_ENUM_CASES) {
        getAlignmentMap().put(Role.ENUM_CASE_NAME, Alignment.createAlignment(true));
        getAlignmentMap().put(Role.ENUM_CASE_VALUE, Alignment.createAlignment(true));
      }
    }

    if (myPhpSettings.ALIGN_INLINE_COMMENTS) {
      getAlignmentMap().put(Role.COMMENT, Alignment.createAlignment(true));
    }

    if (myPhpSettings.ALIGN_NAMED_ARGUMENTS) {
      getAlignmentMap().put(Role.NAMED_ARGUMENT_COLON, Alignment.createAlignment(true));
      getAlignmentMap().put(Role.NAMED_ARGUMENT_IDENTIFIER, Alignment.createAlignment(true));
    }

    if (mySettings.ALIGN_MULTILINE_PARAMETERS) {
      getAlignmentMap().put(Role.PARAMETER_PART, Alignment.createAlignment(true));
    }

    if (mySettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS) {
      getAlignmentMap().put(Role.ARGUMENT_PART, Alignment.createAlignment(true));
    }

    if (myPhpSettings.ALIGN_MATCH_ARM_BODIES) {
      getAlignmentMap().put(Role.MATCH_ARM_HASH, Alignment.createAlignment(true));
    }
  }

  /**
   * Replaces the role's alignment, and adds it if absent. Children already given the old alignment
   * keep it, so a restart splits one column group into two.
   */
  public void restartAlignment(Role role) {
    getAlignmentMap().put(role, Alignment.createAlignment(true));
  }

  /**
   * Checks run in a fixed order and the first returned value wins: echo tags, arrays, binary
   * expressions, method chains, field, constant and enum groups, assignments, PHPDoc, line
   * comments, match arms, argument and parameter lists, then the generic alignable cases. Several
   * branches fall through when they find nothing, so a later check can still apply to the same
   * child.
   */
  @Nullable
  Alignment createChildAlignment(ASTNode child) {
    final IElementType parentType = myNode.getElementType();
    final IElementType childType = child.getElementType();

    // The `<?=` tag, and an echo right after it with at most one whitespace between them, get no
    // alignment.
    if (childType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
      return null;
    }
    if (childType == PhpElementTypes.ECHO) {
      ASTNode prevChild = child.getTreePrev();
      if (prevChild != null && prevChild.getPsi() instanceof PsiWhiteSpace) {
        prevChild = prevChild.getTreePrev();
        if (prevChild != null && prevChild.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          return null;
        }
      }
    }

    // With ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION, every child outside
    // ARRAY_SURROUNDING_ELEMENTS shares ARRAY_ELEMENT; with only ALIGN_KEY_VALUE_PAIRS, just
    // key-value elements do. Any other child falls through to the later checks.
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      if (mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION) {
        return PhpFormatterUtil.ARRAY_SURROUNDING_ELEMENTS.contains(childType) ? null : getAlignment(Role.ARRAY_ELEMENT);
      }
      else if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS && childType == PhpElementTypes.HASH_ARRAY_ELEMENT) {
        return getAlignment(Role.ARRAY_ELEMENT);
      }
    }
    else if (parentType == PhpElementTypes.HASH_ARRAY_ELEMENT && childType == PhpTokenTypes.opHASH_ARRAY) {
      // The `=>` of a key-value element uses the ARRAY_HASH_SIGN column of the enclosing array's
      // processor; getKeyValueAlignment may restart that column at a blank line.
      if (myPhpSettings.ALIGN_KEY_VALUE_PAIRS) {
        return getKeyValueAlignment(child);
      }
      else return null;
    }
    else if (PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType) && mySettings.ALIGN_MULTILINE_BINARY_OPERATION) {
      // Every child of the binary expression, operators included, gets this node's base alignment.
      return myBaseAlignment;
    }
    else if (parentType == PhpElementTypes.METHOD_REFERENCE && mySettings.ALIGN_MULTILINE_CHAINED_METHODS && 
             (isArrowOrNullsafeQuestOp(child) || childType == PhpTokenTypes.SCOPE_RESOLUTION)) {
      // `->`, the `?` of `?->` and `::` line up across the chain. The top reference uses its own
      // CHAINED_CALL, and inner references take it from the nearest ancestor that owns one.
      if (PhpFormatterUtil.isTopMethodReference(myNode)) {
        return this.getAlignmentMap().get(Role.CHAINED_CALL);
      }
      else {
        return getParentAlignment(myContainingBlock, Role.CHAINED_CALL);
      }
    }

    // The parent of a field or constant declaration is its statement group; that group's previous
    // sibling decides whether a new column group starts.
    final ASTNode superParent = myNode.getTreeParent();

    // Field and constant groups are measured around the whole declaration statement, while enum
    // cases below are measured around the case node itself. A null result falls through to the
    // assignment checks.
    if (parentType == PhpStubElementTypes.CLASS_FIELD || parentType == PhpStubElementTypes.CLASS_CONST) {
      if (superParent != null) {
        final IElementType superType = superParent.getElementType();
        Alignment groupAlignment = null;
        if (superType == PhpElementTypes.CLASS_FIELDS && mySettings.ALIGN_GROUP_FIELD_DECLARATIONS) {
          groupAlignment =
            createFieldGroupAlignment(superParent, childType, PhpElementTypes.CLASS_FIELDS, Role.FIELD_NAME, Role.FIELD_VALUE,
                                      mySettings.BLANK_LINES_AROUND_FIELD);
        }
        else if (superType == PhpElementTypes.CLASS_CONSTANTS && myPhpSettings.ALIGN_CLASS_CONSTANTS) {
          groupAlignment =
            createFieldGroupAlignment(superParent, childType, PhpElementTypes.CLASS_CONSTANTS, Role.CONST_NAME, Role.CONST_VALUE, 
                                      myPhpSettings.BLANK_LINES_AROUND_CONSTANTS);
        }
        if (groupAlignment != null) return groupAlignment;
      }
    }
    else if (parentType == PhpStubElementTypes.ENUM_CASE) {
      if (myPhpSettings.ALIGN_ENUM_CASES) {
        final Alignment groupAlignment =
          createFieldGroupAlignment(myNode, childType, PhpStubElementTypes.ENUM_CASE, Role.ENUM_CASE_NAME, Role.ENUM_CASE_VALUE, 
                                    myPhpSettings.BLANK_LINES_AROUND_ENUM_CASES);
        if (groupAlignment != null) return groupAlignment;
      }
    }

    // Returns the ASSIGNMENT column for assignment operators and, as a side effect, may restart
    // that column when a new statement or constants group begins.
    final Alignment processedBinaryOperation = processAssignmentAlignment(childType);
    if (processedBinaryOperation != null) return processedBinaryOperation;

    // Inside a simple PHPDoc tag not directly after `{`, the PHPDoc result is returned even when
    // it is null, so the later checks are skipped.
    if (PhpDocUtil.isSimpleTag(myNode.getPsi())) {
      final ASTNode prevNode = myNode.getTreePrev();
      if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {
        return getPhpDocAlignment(child);
      }
    }

    // Returns here even if getPhpDocAlignment gives null.
    if (mayHavePhpDocAlignment(child)) {
      return getPhpDocAlignment(child);
    }

    if (childType == PhpTokenTypes.LINE_COMMENT) {
      if (myPhpSettings.ALIGN_INLINE_COMMENTS) {
        // A comment inside a method chain joins the chain's COMMENT column, which the top method
        // reference owns or which is found above it.
        if (isAtChainedCall(child)) {
          return isTopMethodReference(myNode)
                 ? getAlignmentMap().get(Role.COMMENT)
                 : getParentAlignment(myContainingBlock, Role.COMMENT);
        }
        // A comment that starts its own line, with a newline in the preceding whitespace, is not
        // aligned; only trailing comments are.
        ASTNode prevNode = child.getTreePrev();
        if (prevNode instanceof PsiWhiteSpace) {
          if (StringUtil.containsChar(prevNode.getText(), '\n')) {
            return null;
          }

        }
        // With one allowed newline, a trailing comment on the next line keeps the column, and one
        // with a blank line before it starts a new column.
        restartCommentAlignmentIfNeeded(child, 1);
        return myContainingBlock.getAlignmentProcessor().getAlignment(Role.COMMENT);
      }
    }

    // With ALIGN_MATCH_ARM_BODIES, MATCH_ARM_HASH is registered on every processor, so the `=>` of
    // an arm uses the nearest ancestor processor's alignment.
    if ((parentType == PhpElementTypes.MATCH_ARM || parentType == PhpElementTypes.DEFAULT_MATCH_ARM) && childType == PhpTokenTypes.opHASH_ARRAY) {
      if (myPhpSettings.ALIGN_MATCH_ARM_BODIES) {
        return getParentAlignment(myContainingBlock, Role.MATCH_ARM_HASH);
      }
      return null;
    }

    // Alignable children of a function or method declaration use the base alignment, and those of
    // a call, method call or `new` use the ARGUMENT_PART of the containing block's processor. For
    // named arguments such as `name: $v`, the `:` and the identifier right before it get their own
    // columns; getNextSkippingWhitespace skips only whitespace, so a comment between them stops
    // the match.
    if (parentType == PhpElementTypes.PARAMETER_LIST) {
      if (PhpFormatterUtil.isAlignable(childType)) {
        ASTNode boundParent = myNode.getTreeParent();
        final IElementType boundElType = boundParent.getElementType();
        if (boundElType == PhpStubElementTypes.FUNCTION || boundElType == PhpStubElementTypes.CLASS_METHOD) {
          if (mySettings.ALIGN_MULTILINE_PARAMETERS) {
            return myBaseAlignment;
          }
        }
        else if (boundElType == PhpElementTypes.FUNCTION_CALL || boundElType == PhpElementTypes.METHOD_REFERENCE ||
                 boundElType == PhpElementTypes.NEW_EXPRESSION) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.ARGUMENT_PART);
        }
      }
      else {
        if (childType == PhpTokenTypes.opCOLON) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.NAMED_ARGUMENT_COLON);
        }
        if (childType == PhpTokenTypes.IDENTIFIER && PhpPsiUtil.isOfType(getNextSkippingWhitespace(child), PhpTokenTypes.opCOLON)) {
          return myContainingBlock.getAlignmentProcessor().getAlignment(Role.NAMED_ARGUMENT_IDENTIFIER);
        }
      }
    }

    // Only the first node after attributes, visibility, readonly and type is aligned, so for
    // `public readonly int $x` the `$x` names line up across parameters. PARAMETER_PART is
    // registered on every processor when the setting is on, so the nearest ancestor's alignment is
    // used.
    if (mySettings.ALIGN_MULTILINE_PARAMETERS && ParameterImpl.PARAMETER.contains(parentType)) {
      final ASTNode parameterListChild = getFirstParameterNodeSkippingAttributesVisibilityAndType(myNode);
      if (parameterListChild == child) {
        return getParentAlignment(myContainingBlock, Role.PARAMETER_PART);
      }
    }

    // The remaining cases apply only to alignable children and hand out the base alignment, so all
    // entries of an extends/implements list, or all parts of a for/foreach header, line up with
    // each other.
    if (!PhpFormatterUtil.isAlignable(childType)) return null;

    if ((parentType == PhpElementTypes.IMPLEMENTS_LIST || parentType == PhpElementTypes.EXTENDS_LIST) &&
        mySettings.ALIGN_MULTILINE_EXTENDS_LIST) {
      return myBaseAlignment;
    }

    if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
      if (mySettings.ALIGN_MULTILINE_FOR) {
        return myBaseAlignment;
      }
    }
    return null;
  }

  /**
   * For `->`, returns true unless the token right before it is `?`, with no whitespace skipped;
   * for `?`, returns true only when `->` directly follows. So in `?->` only the `?` counts, and
   * each chain operator is aligned once. Any other token gives false.
   */
  public static boolean isArrowOrNullsafeQuestOp(@NotNull ASTNode child) {
    final IElementType type = child.getElementType();
    if (type == PhpTokenTypes.ARROW) {
      final ASTNode prev = child.getTreePrev();
      return prev == null || prev.getElementType() != PhpTokenTypes.opQUEST;
    }
    else {
      final ASTNode next = child.getTreeNext();
      return type == PhpTokenTypes.opQUEST && next != null && next.getElementType() == PhpTokenTypes.ARROW;
    }
  }

  @Nullable
  private static ASTNode getNextSkippingWhitespace(ASTNode node) {
    ASTNode child = node.getTreeNext();
    while (child != null) {
      IElementType type = child.getElementType();
      if (type == TokenType.WHITE_SPACE) {
        child = child.getTreeNext();
        continue;
      }
      return child;
    }
    return null;
  }

  @Nullable
  private static ASTNode getFirstParameterNodeSkippingAttributesVisibilityAndType(ASTNode node) {
    ASTNode child = node.getFirstChildNode();
    while (child != null) {
      final IElementType childType = child.getElementType();
      if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(childType) ||
          TypeDeclaration.isTypeDeclaration(childType) ||
          FieldImpl.isReadonlyKeyword(child) ||
          childType == PhpElementTypes.ATTRIBUTES_LIST ||
          childType == TokenType.WHITE_SPACE) {
        child = child.getTreeNext();
        continue;
      }
      return child;
    }
    return null;
  }
  
  /**
   * Counts the newline characters in the text of the siblings from the previous line comment
   * through this one. For `$a = 1; // a` followed on the next line by `$b = 2; // b`, the count is
   * 1 and the column is kept; a blank line between them gives 2, which restarts COMMENT on this
   * processor. Does nothing when no earlier line comment exists.
   */
  private void restartCommentAlignmentIfNeeded(ASTNode child, int allowedBlankLines) {
    final PsiElement prevComment = PhpPsiUtil.findPrevSiblingOfAnyType(child.getPsi(), PhpTokenTypes.LINE_COMMENT);
    if (prevComment == null) {
      return;
    }
    final int blankLines = PsiTreeUtil.getElementsOfRange(prevComment, child.getPsi()).stream()
      .mapToInt(e -> StringUtil.countChars(e.getText(), '\n'))
      .sum();
    if (blankLines > allowedBlankLines) {
      restartAlignment(Role.COMMENT);
    }
  }

  @Nullable
  private Alignment getKeyValueAlignment(@NotNull ASTNode hashSign) {
    final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, Role.ARRAY_HASH_SIGN);
    if (parentProcessor != null) {
      final ASTNode arrayElement = hashSign.getTreeParent();
      if (arrayElement != null) {
        final ASTNode prev = arrayElement.getTreePrev();
        if (prev instanceof PsiWhiteSpace && StringUtil.countChars(prev.getChars(), '\n') > 1) {
          parentProcessor.restartAlignment(Role.ARRAY_HASH_SIGN);
        }
        return parentProcessor.getAlignment(Role.ARRAY_HASH_SIGN);
      }
    }
    return null;
  }

  @Nullable
  private static Alignment getParentAlignment(BlockWithParent block, @Nullable Role role) {
    if (block == null) {
      return null;
    }
    PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(block, role);
    return parentProcessor != null ? parentProcessor.getAlignment(role) : null;
  }

  @Nullable
  private Alignment getPhpDocAlignment(ASTNode child) {
    ASTNode prevNode;
    IElementType childType = child.getElementType();
    // In `@param int $x text`, the `$x` joins the PHP_DOC_PARAM_NAME column of the nearest
    // ancestor that holds it, such as the doc comment's processor.
    if ((childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocStubElementTypes.phpDocProperty) &&
        myPhpSettings.ALIGN_PHPDOC_PARAM_NAMES) {
      return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_NAME);
    }
    // For a type or tag value, the previous sibling, with one whitespace skipped, picks the
    // column. After a type or a reference it gets nothing, and after a name it gets the param
    // description column. Otherwise it gets the general description column, unless the child is
    // itself a type. So in `@param int $x text` the text joins PHP_DOC_PARAM_COMMENT, while in
    // `@return int text` the text follows a type and is not aligned.
    if ((childType == PhpDocElementTypes.phpDocTagValue || childType == PhpDocElementTypes.phpDocType) &&
        myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
      prevNode = child.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
      if (prevNode == null) return null;
      if (prevNode.getElementType() == PhpDocElementTypes.phpDocType) {
        return null;
      }
      if (prevNode.getElementType() == PhpDocElementTypes.phpDocVariable || prevNode.getElementType() == PhpDocStubElementTypes.phpDocProperty) {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_PARAM_COMMENT);
      }
      if (prevNode.getElementType() == PhpDocElementTypes.phpDocRef) {
        return null;
      }
      if (childType != PhpDocElementTypes.phpDocType) {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
      }
    }
    else if (childType == PhpDocElementTypes.phpDocRef) {
      // A reference directly after the tag name joins the general description column.
      prevNode = child.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
      if (prevNode == null) return null;
      if (prevNode.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
        return getParentAlignment(myContainingBlock, Role.PHP_DOC_COMMENT);
      }
    }

    // Handles continuation text. Walking back from the child, the first non-whitespace sibling
    // must be a leading asterisk, so text that does not start a line gets nothing. The node before
    // each asterisk decides the result. Another asterisk, meaning a line holding only an asterisk,
    // gives null. A param tag gives the param description column. A tag gives the general
    // description column when the node before it is not itself alignable doc text. Other nodes are
    // passed over and the walk continues backward.
    if (mayHavePhpDocAlignment(child) && myPhpSettings.ALIGN_PHPDOC_COMMENTS) {
      prevNode = child.getTreePrev();
      boolean atCurrElement = true;
      while (prevNode != null) {
        if (prevNode instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
        if (prevNode == null) return null;
        if (prevNode.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          prevNode = prevNode.getTreePrev();
          if (prevNode instanceof PsiWhiteSpace) prevNode = prevNode.getTreePrev();
          final IElementType prevType = prevNode.getElementType();
          if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK) return null;
          if (prevType == PhpDocStubElementTypes.phpDocParam) {
            return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_PARAM_COMMENT);
          }
          if (prevType == PhpDocStubElementTypes.phpDocTag) {
            prevNode = prevNode.getTreePrev();
            if (!mayHavePhpDocAlignment(prevNode)) {
              return myContainingBlock.getAlignmentProcessor().getAlignment(Role.PHP_DOC_COMMENT);
            }
          }
        }
        else if (atCurrElement) {
          return null;
        }

        atCurrElement = false;
        prevNode = prevNode.getTreePrev();
      }
    }

    return null;
  }

  @Nullable
  private Alignment processAssignmentAlignment(IElementType childType) {
    if (!myPhpSettings.ALIGN_ASSIGNMENTS) {
      return null;
    }
    final IElementType nodeType = myNode.getElementType();
    if (nodeType == PhpElementTypes.STATEMENT && isAssignmentStatement(myNode)) {
      final ASTNode prevGroupNodeCandidate = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      if (prevGroupNodeCandidate == null || !isAssignmentStatement(prevGroupNodeCandidate)) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    else if (nodeType == PhpElementTypes.CONSTANTS) {
      final ASTNode prevNode = findPrevAlignmentGroupNodeCandidate(myNode, 0);
      if (prevNode == null || prevNode.getElementType() != PhpElementTypes.CLASS_CONSTANTS && prevNode.getElementType() != PhpElementTypes.CONSTANTS) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, null);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(Role.ASSIGNMENT);
        }
      }
    }
    else if ((nodeType == ASSIGNMENT_EXPRESSION || nodeType == SELF_ASSIGNMENT_EXPRESSION)
      && PhpTokenTypes.tsASGN_OPS.contains(childType)) {
      // Only an operator directly inside an expression statement is aligned. The lookup begins at
      // the containing block's parent, so it finds the nearest processor above that point that
      // holds ASSIGNMENT.
      ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == PhpElementTypes.STATEMENT) {
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }
    else if (nodeType == PhpStubElementTypes.CONST && childType == PhpTokenTypes.opASGN) {
      final ASTNode parentNode = myNode.getTreeParent();
      if (parentNode != null && parentNode.getElementType() == PhpElementTypes.CONSTANTS) {
        return getParentAlignment(myContainingBlock.getParent(), Role.ASSIGNMENT);
      }
    }
    return null;
  }

  @Nullable
  private Alignment createFieldGroupAlignment(@NotNull ASTNode superParent, @NotNull IElementType childType, 
                                              @NotNull IElementType groupType, @NotNull Role nameRole, @NotNull Role valueRole,
                                              int maxIgnoredBlankLines) {
    if (childType == PhpTokenTypes.VARIABLE || childType == PhpTokenTypes.IDENTIFIER) {
      final ASTNode prevGroupCandidate = findPrevAlignmentGroupNodeCandidate(superParent, maxIgnoredBlankLines);
      if (prevGroupCandidate == null || prevGroupCandidate.getElementType() != groupType) {
        final PhpAlignmentProcessor parentProcessor = findParentAlignmentProcessor(myContainingBlock, nameRole);
        if (parentProcessor != null) {
          parentProcessor.restartAlignment(nameRole);
          parentProcessor.restartAlignment(valueRole);
        }
      }
      return getParentAlignment(myContainingBlock, nameRole);
    }
    else if (childType == PhpTokenTypes.opASGN) {
      return getParentAlignment(myContainingBlock, valueRole);
    }
    return null;
  }

  @Nullable
  private static ASTNode findPrevAlignmentGroupNodeCandidate(@NotNull ASTNode currNode, int maxIgnoredBlankLines) {
    ASTNode prevNode = currNode.getTreePrev();
    if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      // If there are too many blank lines between candidate and the given node, then there is no group 
      if (StringUtil.countChars(prevNode.getText(), '\n') >= maxIgnoredBlankLines + 2) {
        return null;
      }
      prevNode = prevNode.getTreePrev();
    }
    if (prevNode != null && (prevNode.getElementType() == PhpTokenTypes.C_STYLE_COMMENT || prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT)) {
      if (prevNode.textContains('\n')) return null;
      prevNode = prevNode.getTreePrev();
      if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
        if (prevNode.textContains('\n')) return null;
        prevNode = prevNode.getTreePrev();
      }
    }
    return prevNode;
  }

  @Nullable
  private static PhpAlignmentProcessor findParentAlignmentProcessor(BlockWithParent currBlock, @Nullable Role role) {
    BlockWithParent parent = currBlock.getParent();
    while (parent != null) {
      if (parent instanceof ProcessorContainer) {
        final PhpAlignmentProcessor parentProcessor = ((ProcessorContainer)parent).getAlignmentProcessor();
        if (role == null || parentProcessor.getAlignment(role) != null) {
          return parentProcessor;
        }
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * True for free doc text: a node whose parent is a doc comment or a tag value, and which is not
   * a tag, a special tag, a leading asterisk or the comment end. A null node or parent gives
   * false.
   */
  private static boolean mayHavePhpDocAlignment(@Nullable ASTNode node) {
    if (node == null) {
      return false;
    }
    IElementType nodeType = node.getElementType();
    ASTNode parent = node.getTreeParent();
    if (parent == null) {
      return false;
    }
    return (parent.getPsi() instanceof PhpDocComment || parent.getElementType() == PhpDocElementTypes.phpDocTagValue) &&
           !(node.getPsi() instanceof PhpDocTag) &&
           node.getElementType() != PhpDocStubElementTypes.phpDocSpecialTag &&
           nodeType != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
           nodeType != PhpDocTokenTypes.DOC_COMMENT_END;
  }
}
