package com.jetbrains.smarty.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.intellij.xml.template.formatter.TemplateLanguageBlock;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block of a Smarty node. What stands between the opening and the closing tag of a block tag ({foreach} … {/foreach})
 * is indented one level under the opening tag's line; the closing tag, and {else}, {elseif}, {foreachelse} and
 * {sectionelse} between, stand at the opening tag's indent. Template text
 * (the markup, which no parser here reads) is cut into its lines: in a body each line keeps its indent relative to the
 * text's least indented line, under the body's indent; at the top of the file lines and tags keep their columns. Blank
 * text between tags is left to the formatter.
 */
public class SmartyBlock extends TemplateLanguageBlock {
  /**
   * Kept to build the line blocks, which need the same builder.
   */
  private final AbstractXmlTemplateFormattingModelBuilder myBuilder;
  /** The line of template text this block stands for; null: the node's whole range. */
  private final @Nullable TextRange myLine;

  public SmartyBlock(@NotNull AbstractXmlTemplateFormattingModelBuilder builder, @NotNull ASTNode node, @Nullable Wrap wrap,
                     @Nullable Alignment alignment, @NotNull CodeStyleSettings settings, @NotNull XmlFormattingPolicy xmlFormattingPolicy,
                     @Nullable Indent indent) {
    this(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent, null);
  }

  private SmartyBlock(@NotNull AbstractXmlTemplateFormattingModelBuilder builder, @NotNull ASTNode node, @Nullable Wrap wrap,
                      @Nullable Alignment alignment, @NotNull CodeStyleSettings settings, @NotNull XmlFormattingPolicy xmlFormattingPolicy,
                      @Nullable Indent indent, @Nullable TextRange line) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    myBuilder = builder;
    myLine = line;
  }

  @Override
  public TextRange getTextRange() {
    // A line block covers only its line, with the blanks at both ends left out, not the whole
    // node.
    return myLine != null ? myLine : super.getTextRange();
  }

  @Override
  protected List<Block> buildChildren() {
    // A line block has no children.
    if (myLine != null) return EMPTY;
    // Template text is cut into lines instead of into the blocks the base class builds.
    if (isTemplateText(myNode)) return buildTextLines();
    List<Block> children = new ArrayList<>();
    for (Block child : super.buildChildren()) {
      // Blank template text between tags gets no block, so the formatter alone decides the
      // whitespace there.
      if (child instanceof SmartyBlock block && isTemplateText(block.myNode) && block.myNode.getText().isBlank()) continue;
      children.add(child);
    }
    return children;
  }

  @Override
  public boolean isLeaf() {
    // Template text is not a leaf, because its lines are its children.
    return myLine != null || super.isLeaf() && !isTemplateText(myNode);
  }

  /** The tags that part a block tag's body: they stand at the opening tag's indent, as the closing tag does. */
  private static final Set<String> PARTING_TAGS = Set.of("else", "elseif", "foreachelse", "sectionelse");

  /** A child inside the body of a block tag is indented; the tag's own parts and its {else}-like tags are not. */
  @Override
  protected Indent getChildIndent(ASTNode child) {
    // At the top of the file, each child keeps the column it starts at, e.g. a tag after four
    // spaces keeps a 4-space indent; a child after other text on its line gets none.
    if (myNode.getTreeParent() == null) {
      int column = columnOf(child.getStartOffset());
      return column > 0 ? Indent.getSpaceIndent(column) : Indent.getNoneIndent();
    }
    // Only a tag node has a body, so other nodes' children are not indented.
    if (myNode.getElementType() != SmartyCompositeElementTypes.TAG) return Indent.getNoneIndent();
    ASTNode openingEnd = myNode.findChildByType(SmartyTokenTypes.TAG_END);
    ASTNode closingStart = myNode.findChildByType(SmartyTokenTypes.END_TAG_START);
    // A tag lacking either the end of its opening part or an end tag, e.g. a single {include}, has
    // no body.
    if (openingEnd == null || closingStart == null) return Indent.getNoneIndent();
    int offset = child.getStartOffset();
    boolean parting = child.getPsi() instanceof SmartyTag tag && PARTING_TAGS.contains(tag.getName());
    // The body runs from the end of the opening tag up to the start of the closing tag: in "{if
    // $a}x{/if}" only x is indented.
    return offset >= openingEnd.getTextRange().getEndOffset() && offset < closingStart.getStartOffset() && !parting
           ? Indent.getNormalIndent() : Indent.getNoneIndent();
  }

  /** The lines of the template text, each a block; those that start a line keep their indent relative to the others. */
  private List<Block> buildTextLines() {
    String text = myNode.getText();
    int start = myNode.getStartOffset();
    // Text that starts the file or follows a line break begins a line of its own.
    boolean startsLine = start == 0 || precedingLineBreak();
    List<int[]> lines = new ArrayList<>();
    int minColumn = Integer.MAX_VALUE;
    int lineStart = 0;
    // Loops once past the last '\n' so the text after it counts as a line too: "a\n  b" gives "a"
    // and "  b".
    for (int index = 0; lineStart <= text.length(); index++) {
      int lineEnd = text.indexOf('\n', lineStart);
      if (lineEnd < 0) lineEnd = text.length();
      String line = text.substring(lineStart, lineEnd);
      if (!line.isBlank()) {
        // The count of leading blanks, e.g. 6 for "      <div>".
        int column = line.length() - line.stripLeading().length();
        // The first line counts only when the text starts a line; otherwise it goes on after a tag
        // and keeps its place (-1, no indent).
        boolean first = index > 0 || startsLine;
        // Each entry holds the start and end of the line's text without surrounding blanks,
        // relative to the node, and then its column or -1.
        lines.add(new int[]{lineStart + column, lineStart + line.stripTrailing().length(), first ? column : -1});
        // Only lines that start a line set the least column that the others are measured from.
        if (first) minColumn = Math.min(minColumn, column);
      }
      lineStart = lineEnd + 1;
    }
    // at the top of the file the lines keep their columns; in a tag's body they move with the body's indent
    boolean topLevel = myNode.getTreeParent() != null && myNode.getTreeParent().getTreeParent() == null;
    // At the top level, columns are kept as they stand rather than measured from the least one.
    if (topLevel) minColumn = 0;
    // Text in a body adds one indent size, e.g. with size 4, columns 8 and 10 (least 8) give
    // indents 4 and 6.
    int base = getIndent() != null && getIndent().getType() == Indent.Type.NORMAL ? getSettings().OTHER_INDENT_OPTIONS.INDENT_SIZE : 0;
    List<Block> blocks = new ArrayList<>();
    for (int[] line : lines) {
      // When no line starts a line, minColumn stays MAX_VALUE, but then every entry is -1 and it
      // is not used.
      Indent indent = line[2] < 0 ? Indent.getNoneIndent() : Indent.getSpaceIndent(base + line[2] - minColumn);
      // Each line block shares the node but covers only its own range.
      blocks.add(new SmartyBlock(myBuilder, myNode, null, null, getSettings(), getXmlFormattingPolicy(), indent,
                                 new TextRange(start + line[0], start + line[1])));
    }
    return blocks;
  }

  /** The column of the offset where only blanks stand before it on its line, else 0. */
  private int columnOf(int offset) {
    String text = myNode.getText();
    // Searching back from offset - 1 finds the start of the line; on the first line the -1 + 1
    // gives 0.
    int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
    // E.g. "  {if}" gives 2 for the tag, and "x {if}" gives 0.
    return text.substring(lineStart, offset).isBlank() ? offset - lineStart : 0;
  }

  private boolean precedingLineBreak() {
    ASTNode previous = myNode.getTreePrev();
    while (previous == null && myNode.getTreeParent() != null) return false;
    // Text right after a node ending in '\n' starts a line.
    return previous != null && previous.getText().endsWith("\n");
  }

  private static boolean isTemplateText(@NotNull ASTNode node) {
    // Both the Smarty text type and the template-data type count as template text.
    return node.getElementType() == SmartyElementTypes.TEMPLATE_HTML_TEXT || node.getElementType() == SmartyElementTypes.TEMPLATE_DATA;
  }
}
