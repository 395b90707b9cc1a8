/*
 * Formats PHP code inside a template-language formatter. The constructor builds spacing, indent,
 * wrapping and alignment processors for the block's node, and the block hands those questions to
 * them. getChildAttributes picks the indent and alignment for a line typed after an existing
 * sub-block, walking a fixed order of element-type cases. buildChildrenWithMerge gives string
 * literals and non-HTML leaf nodes no children. It regroups the children of method and field
 * references so that everything after the first child sits in one chain block.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.formatting.templateLanguages.DataLanguageBlockWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.FragmentedTemplateException;
import com.intellij.xml.template.formatter.TemplateLanguageBlock;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the processor container so that alignment code can reach this block's alignment
 * processor.
 */
public class PhpBlock extends TemplateLanguageBlock implements PhpAlignmentProcessor.ProcessorContainer {
  private final PhpSpacingProcessor mySpacingProcessor;

  private final CommonCodeStyleSettings myCommonPhpSettings;
  protected final PhpCodeStyleSettings myCustomPhpSettings;
  private final PhpIndentProcessor myIndentProcessor;
  private final PhpWrappingProcessor myWrappingProcessor;
  /**
   * Null until getChildWrap meets an arrow or nullsafe operator in a chained call; child PhpBlocks
   * read it through getPreferredWrap, and a later such child overwrites it.
   */
  private Wrap myPreferredWrap;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  protected PhpBlock(AbstractXmlTemplateFormattingModelBuilder builder, @NotNull ASTNode node, @Nullable Wrap wrap,
                     @Nullable Alignment alignment, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    // Settings are read first because every processor built below takes them as constructor
    // arguments.
    myCommonPhpSettings = getSettings().getCommonSettings(PhpLanguage.INSTANCE);
    myCustomPhpSettings = getSettings().getCustomSettings(PhpCodeStyleSettings.class);

    mySpacingProcessor = new PhpSpacingProcessor(node, myCommonPhpSettings, myCustomPhpSettings, xmlFormattingPolicy);
    myIndentProcessor = new PhpIndentProcessor(node, myCommonPhpSettings, myCustomPhpSettings, settings.getIndentSize(PhpFileType.INSTANCE));
    // The wrapping and alignment processors get this block as well as its node.
    myWrappingProcessor = new PhpWrappingProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, node, myCommonPhpSettings, myCustomPhpSettings);
  }

  @NotNull
  protected Indent getChildIndent(@NotNull ASTNode node) {
    return myIndentProcessor.getChildIndent(node);
  }

  /**
   * Asks the two-block overload with this block as the first block.
   */
  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
    return getSpacing(this, adjacentBlock);
  }

  @Override @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  protected @Nullable Wrap getChildWrap(ASTNode child) {
    IElementType type = child.getElementType();
    BlockWithParent parent = getParent();
    // Only a PhpBlock parent can pass on a preferred wrap; any other parent gives null.
    Wrap preferredWrap = parent instanceof PhpBlock ? ((PhpBlock) parent).getPreferredWrap() : null;
    Wrap wrap = myWrappingProcessor.createChildWrap(child, preferredWrap, getChildWrap());
    if (PhpAlignmentProcessor.isArrowOrNullsafeQuestOp(child) && PhpFormatterUtil.isAtChainedCall(child)) {
      myPreferredWrap = wrap;
    }
    return wrap;
  }

  /**
   * The shared wrap is passed as the third argument to createChildWrap in getChildWrap.
   */
  Wrap getChildWrap() {
    return myWrappingProcessor.getSharedWrap();
  }

  Wrap getPreferredWrap() {
    return myPreferredWrap;
  }

  protected @Nullable Alignment getChildAlignment(ASTNode child) {
    return myAlignmentProcessor.createChildAlignment(child);
  }

  @Override
  public PhpAlignmentProcessor getAlignmentProcessor() {
    return myAlignmentProcessor;
  }

  @Override
  public @NotNull ChildAttributes getChildAttributes(int newChildIndex) {
    IElementType type = myNode.getElementType();
    List<Block> childBlockList = getSubBlocks();

    // Handles only a new child that has an ASTBlock before it: an index of 0, an index past the
    // list, or a non-AST previous block falls through to the superclass.
    if (newChildIndex > 0 && newChildIndex - 1 < childBlockList.size()) {
      Block prevGenericBlock = childBlockList.get(newChildIndex - 1);
      ASTBlock prevBlock = prevGenericBlock instanceof ASTBlock ? (ASTBlock) prevGenericBlock : null;
      if (prevBlock != null) {
        if (prevBlock instanceof DataLanguageBlockWrapper) {
          final ASTNode dataNode = prevBlock.getNode();
          if (PhpFormatterUtil.isUnixScriptDefinition(dataNode)) {
            // prevent indentation for PHP in Unix shell scripts
            return new ChildAttributes(Indent.getNoneIndent(), null);
          }
          // A data-language block before the new line lets the formatter reuse that block's
          // attributes.
          return ChildAttributes.DELEGATE_TO_PREV_CHILD;
        }

        Indent indent = prevBlock.getIndent();
        // Alignment is computed for this block's own node, not for the previous child.
        Alignment alignment = myAlignmentProcessor.createChildAlignment(myNode);
        ASTNode prevNode = prevBlock.getNode();
        IElementType prevBlockType = prevNode.getElementType();

        if (type == PhpElementTypes.PARAMETER_LIST) {
          indent = Indent.getNoneIndent();
        } else if (prevBlockType != PhpTokenTypes.opCOMMA && prevBlockType != PhpTokenTypes.chLPAREN &&
            prevBlockType != PhpTokenTypes.chRPAREN && prevBlockType != PhpTokenTypes.chLBRACKET &&
            prevBlockType != PhpTokenTypes.kwELSE && prevBlockType != PhpElementTypes.ELSE &&
            prevBlockType != PhpElementTypes.ELSE_IF) {
          // The first matching case wins: an opening brace uses the block indent, case nodes
          // indent relative to their direct parent, a line after a case uses createCaseIndent, and
          // a closing tag gives none or null. Group statements, variables, chains and block groups
          // follow in order. If nothing matches, the previous block's indent is kept.
          indent = prevBlockType == PhpTokenTypes.chLBRACE ? getBlockIndent(myNode)
                  : type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT
                    ? Indent.getIndent(Indent.Type.NORMAL, true, false)
                    : (prevBlockType == PhpElementTypes.CASE || prevBlockType == PhpElementTypes.CASE_DEFAULT)
                      ? createCaseIndent(prevBlock)
                      : prevBlockType == PhpTokenTypes.IDENTIFIER && type == PhpStubElementTypes.CLASS ? Indent.getNoneIndent()
                          : type == PhpElementTypes.NON_LAZY_GROUP_STATEMENT
                            ? myCustomPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent()
                            : prevBlockType == PhpTokenTypes.PHP_CLOSING_TAG
                                ? PhpFormatterUtil.isPrecededBy(prevNode, PhpTokenTypes.PHP_OPENING_TAG) ? Indent.getNoneIndent() : null
                                : PhpElementTypes.ANY_GROUP_STATEMENT.contains(type) ? getIndentForGroupStatement(indent)
                                    : type == PhpStubElementTypes.VARIABLE ? Indent.getContinuationIndent()
                                        : (endsWithChainBlock(prevBlock) || type == PhpElementTypes.METHOD_REFERENCE)
                                            ? Indent.getContinuationIndent()
                                            : PhpFormatterUtil.isBlockGroupStatement(prevNode) ? Indent.getNoneIndent()
                                                : indent;
        } else {
          // After a comma, a bracket, a parenthesis or an else, the new line gets a normal indent.
          indent = Indent.getNormalIndent();
        }
        return new ChildAttributes(indent, alignment);
      }
    }

    return super.getChildAttributes(newChildIndex);
  }

  /**
   * Without INDENT_CASE_FROM_SWITCH, case bodies get a normal indent and a line after a finished
   * case gets none. With it, those become normal and twice the indent size in spaces, so an indent
   * size of 4 gives 8 spaces.
   */
  private Indent createCaseIndent(ASTBlock prevBlock) {
    Indent switchIndent = Indent.getNoneIndent();
    Indent caseIndent = Indent.getNormalIndent();
    if (myCommonPhpSettings.INDENT_CASE_FROM_SWITCH) {
      switchIndent = Indent.getNormalIndent();
      caseIndent = Indent.getSpaceIndent(getSettings().getIndentSize(PhpFileType.INSTANCE) * 2);
    }
    Block lastBlock = PhpFormatterUtil.getLastInternalBlock(prevBlock);
    // A case whose last inner block sits in a break, a return or a braced group counts as ended,
    // so the next line goes back to switch level.
    return isEndOfCaseAt(lastBlock) ? switchIndent : caseIndent;
  }

  /**
   * With NEXT_LINE_SHIFTED the brace itself is shifted, so the body gets no further indent; any
   * other style gives a normal indent.
   */
  private Indent getBlockIndent(@NotNull ASTNode node) {
    ASTNode parent = node.getTreeParent();
    IElementType parentType = parent != null ? parent.getElementType() : null;
    if (node.getElementType() == PhpStubElementTypes.CLASS) {
      return Indent.getNormalIndent();
    }
    if (parentType != PhpStubElementTypes.FUNCTION && parentType != PhpStubElementTypes.CLASS_METHOD) {
      return myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNormalIndent()
              : Indent.getNoneIndent();
    }
    int braceStyle = myCommonPhpSettings.METHOD_BRACE_STYLE;
    // parent is non-null here, because a null parent gives a null type and returns at the check
    // above.
    ASTNode grandParent = parent.getTreeParent();
    if (grandParent != null && grandParent.getElementType() == PhpElementTypes.CLOSURE) {
      // function bodies of closures follow the lambda brace style
      braceStyle = myCommonPhpSettings.LAMBDA_BRACE_STYLE;
    }
    return braceStyle != CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNormalIndent() : Indent.getNoneIndent();
  }

  /**
   * Starts from the previous block's indent and returns it unchanged for an unbraced group that is
   * not in a case or a namespace.
   */
  private Indent getIndentForGroupStatement(Indent indent) {
    ASTNode parentNode = myNode.getTreeParent();
    IElementType parentType = parentNode != null ? parentNode.getElementType() : null;

    if (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT) {
      // Only a braced group whose brace is not shifted gets a normal indent; otherwise the indent
      // is none relative to the direct parent.
      boolean isIndented = PhpFormatterUtil.isBracedGroup(myNode) && myCommonPhpSettings.BRACE_STYLE != CommonCodeStyleSettings.NEXT_LINE_SHIFTED;
      indent = Indent.getIndent(isIndented ? Indent.Type.NORMAL : Indent.Type.NONE, !isIndented, false);
    } else if (parentType == PhpStubElementTypes.NAMESPACE) {
      // Statements in an unbraced namespace stay at column level, while a braced namespace body
      // gets a normal indent.
      indent = !PhpFormatterUtil.isBracedGroup(myNode) ? Indent.getNoneIndent() : Indent.getNormalIndent();
    } else if (PhpFormatterUtil.isBracedGroup(myNode)) {
      indent = getBlockIndent(myNode);
    }

    return indent;
  }

  /**
   * Follows the last sub-block down level by level; a block with no sub-blocks ends the search
   * with false.
   */
  private static boolean endsWithChainBlock(@Nullable Block block) {
    if (block == null) {
      return false;
    } else if (block instanceof PhpChainBlock) {
      return true;
    } else {
      List<Block> subBlocks = block.getSubBlocks();
      Block lastBlock = !subBlocks.isEmpty() ? subBlocks.get(subBlocks.size() - 1) : null;
      return endsWithChainBlock(lastBlock);
    }
  }

  /**
   * Any block that is not a PhpBlock, or that has a non-PhpBlock parent, counts as not ending the
   * case.
   */
  private static boolean isEndOfCaseAt(Block block) {
    boolean isEnd = false;

    if (block instanceof PhpBlock) {
      BlockWithParent parent = ((PhpBlock) block).getParent();
      if (parent instanceof PhpBlock) {
        ASTNode parentNode = ((PhpBlock) parent).getNode();
        IElementType elementType = parentNode.getElementType();
        isEnd = elementType == PhpElementTypes.BREAK || elementType == PhpElementTypes.RETURN || PhpFormatterUtil.isBracedGroup(parentNode);
      }
    }

    return isEnd;
  }

  @Override
  protected List<Block> buildChildrenWithMerge() throws FragmentedTemplateException {
    IElementType nodeType = myNode.getElementType();
    // Gives a string literal no child blocks, so it is never split.
    if (nodeType == PhpElementTypes.STRING) {
      return EMPTY; // prevent splitting full string
    } else if (myNode.getFirstChildNode() == null && nodeType != PhpTokenTypes.HTML) {
      return EMPTY;
    } else {
      List<Block> children = super.buildChildrenWithMerge();
      if (nodeType == PhpElementTypes.METHOD_REFERENCE || nodeType == PhpElementTypes.FIELD_REFERENCE) {
        // Reference nodes have their trailing children regrouped in place, so the returned list is
        // the modified one.
        buildChainBlock(children);
      }
      return children;
    }
  }

  /**
   * Moves every ASTBlock child other than the one for the node's first child into a single
   * PhpChainBlock. For children [target, ->, name, args], the list becomes [target, chain(->,
   * name, args)].
   */
  private void buildChainBlock(List<Block> children) {
    List<Block> chainSubBlocks = new ArrayList<>();
    int insertIndex = -1;
    // Loops over an array copy because matching blocks are removed from the list during the loop.
    for (Block block : children.toArray(new Block[0])) {
      if (block instanceof ASTBlock) {
        ASTNode childNode = ((ASTBlock) block).getNode();
        if (childNode != myNode.getFirstChildNode()) {
          if (insertIndex < 0) {
            // Taken before any removal, so it is the first moved block's original position and
            // stays valid for the insert.
            insertIndex = children.indexOf(block);
          }
          chainSubBlocks.add(block);
          children.remove(block);
        }
      }
    }

    if (!chainSubBlocks.isEmpty()) {
      PhpChainBlock chainBlock = new PhpChainBlock(myNode, chainSubBlocks, mySpacingProcessor);
      children.add(insertIndex, chainBlock);
    }
  }

  /**
   * Returns true only for a Statement whose first child is a relational expression and whose
   * deepest last leaf is an error element; everything else gives false.
   */
  public boolean containsFatalError(@NotNull PsiElement element) {
    if (element instanceof Statement) {
      PsiElement firstElement = element.getFirstChild();
      if (PhpPsiUtil.isOfType(firstElement, PhpElementTypes.RELATIONAL_EXPRESSION)) {
        PsiElement lastElement = PsiTreeUtil.getDeepestLast(element);
        return lastElement instanceof PsiErrorElement;
      }
    }
    return false;
  }
}
