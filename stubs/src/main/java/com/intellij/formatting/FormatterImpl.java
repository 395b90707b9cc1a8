// Stand-in for the platform's formatter: applies a formatting model to a text. The whitespace between each two
// neighbouring leaf blocks is made what the spacing of their nearest common parent asks (spaces within a line, line
// feeds, kept line breaks and blank lines, dependent line feeds; read-only and unset spacing leave it as written), and
// each line is indented by the indents of the blocks that start it, over the indent of the block whose line holds their
// parent (over the parent's own indent, as if it started a line, for an indent relative to the direct parent), or to
// the column of the first block of its alignment. Leaf text, and whitespace inside the disabled indent
// ranges given (e.g. a heredoc's lines), is never changed. A wrap of type ALWAYS breaks the line before its block;
// wrapping at the right margin is not done here. Given ranges, only the whitespace that ends in or runs into one of them
// is changed; a line outside them keeps its indent, which the lines inside are indented from.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FormatterImpl {
  private final String myText;
  private final CommonCodeStyleSettings.IndentOptions myOptions;
  private final StringBuilder myResult = new StringBuilder();
  /** The indent of the line each block starts, for the blocks that start a line. */
  private final Map<Block, Integer> myLineIndents = new IdentityHashMap<>();
  private final Map<Block, Block> myParents = new IdentityHashMap<>();
  private final Map<Alignment, Integer> myAlignmentColumns = new HashMap<>();
  private final List<TextRange> myDisabledRanges;
  private final java.util.Set<Wrap> myWrapsSeen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
  private final List<TextRange> myRanges;

  private FormatterImpl(String text, CommonCodeStyleSettings.IndentOptions options, List<TextRange> disabledRanges,
                        List<TextRange> ranges) {
    myText = text;
    myOptions = options;
    myDisabledRanges = disabledRanges;
    myRanges = ranges;
  }

  /** The text formatted as the model's blocks ask. */
  public static String format(FormattingModel model, String text, CommonCodeStyleSettings.IndentOptions options) {
    return format(model, text, options, List.of());
  }

  /** The same, leaving the whitespace inside the disabled ranges as it is. */
  public static String format(FormattingModel model, String text, CommonCodeStyleSettings.IndentOptions options,
                              List<TextRange> disabledRanges) {
    return format(model, text, options, disabledRanges, null);
  }

  /** The same, changing only the whitespace that ends in one of the ranges or runs into it (all of it for none). */
  public static String format(FormattingModel model, String text, CommonCodeStyleSettings.IndentOptions options,
                              List<TextRange> disabledRanges, List<TextRange> ranges) {
    return new FormatterImpl(text, options, disabledRanges, ranges).run(model.getRootBlock());
  }

  /** Whether the whitespace from the offset, of the length, lies outside the ranges given. */
  private boolean isOutsideRanges(int offset, int length) {
    if (myRanges == null) return false;
    for (TextRange range : myRanges) {
      if (offset + length >= range.getStartOffset() && offset < range.getEndOffset()) return false;
    }
    return true;
  }

  private String run(Block root) {
    List<List<Block>> leaves = new ArrayList<>();
    collectLeaves(root, new ArrayList<>(), leaves);
    int position = 0;
    for (int i = 0; i < leaves.size(); i++) {
      List<Block> path = leaves.get(i);
      Block leaf = path.get(path.size() - 1);
      TextRange range = leaf.getTextRange();
      if (range.getStartOffset() < position) continue;
      String gap = myText.substring(position, range.getStartOffset());
      if (i == 0 || !gap.isBlank() || isDisabled(position, range.getStartOffset())) {
        myResult.append(gap);
        if (i == 0 && (range.getStartOffset() == 0 || gap.endsWith("\n"))) startLine(path, null);
      }
      else {
        appendWhitespace(leaves.get(i - 1), path, gap, position);
      }
      int column = myResult.length() - (myResult.lastIndexOf("\n") + 1);
      for (Block block : path) {
        if (block.getAlignment() != null && block.getTextRange().getStartOffset() == range.getStartOffset()) {
          // Later blocks of an alignment only take the first block's column here. Backward shift,
          // a right anchor and a base alignment are never read. The platform uses them to move
          // earlier blocks, align block ends or follow the base.
          myAlignmentColumns.putIfAbsent(block.getAlignment(), column);
        }
      }
      myResult.append(myText, range.getStartOffset(), range.getEndOffset());
      position = range.getEndOffset();
    }
    myResult.append(myText.substring(position));
    return myResult.toString();
  }

  /**
   * A block starting at the leaf has a wrap of type ALWAYS: the line breaks before it, unless it is the first block of
   * a wrap that leaves its first element on the line.
   */
  private boolean isWrappedAlways(List<Block> path, int common) {
    int start = path.get(path.size() - 1).getTextRange().getStartOffset();
    for (int i = common; i < path.size(); i++) {
      Wrap wrap = path.get(i).getWrap();
      if (wrap == null || path.get(i).getTextRange().getStartOffset() != start) continue;
      boolean first = myWrapsSeen.add(wrap);
      if (wrap.getType() == WrapType.ALWAYS && (wrap.isWrapFirstElement() || !first)) return true;
    }
    return false;
  }

  private boolean isDisabled(int start, int end) {
    for (TextRange range : myDisabledRanges) {
      if (range.getStartOffset() < start && end <= range.getEndOffset()) return true;
    }
    return false;
  }

  private void collectLeaves(Block block, List<Block> path, List<List<Block>> leaves) {
    path.add(block);
    List<Block> subBlocks = block.getSubBlocks();
    if (subBlocks.isEmpty()) {
      if (!block.getTextRange().isEmpty()) leaves.add(new ArrayList<>(path));
    }
    else {
      for (Block child : subBlocks) {
        myParents.put(child, block);
        collectLeaves(child, path, leaves);
      }
    }
    path.remove(path.size() - 1);
  }

  /** Writes the whitespace between the leaf of the previous path and the leaf of the next one. */
  private void appendWhitespace(List<Block> previous, List<Block> next, String old, int offset) {
    int common = 0;
    while (common < previous.size() - 1 && common < next.size() - 1 && previous.get(common) == next.get(common)) common++;
    if (isOutsideRanges(offset, old.length())) {
      myResult.append(old);
      if (old.indexOf('\n') >= 0) myLineIndents.put(next.get(lineStartIndex(next, common)), columns(old.substring(old.lastIndexOf('\n') + 1)));
      return;
    }
    Block parent = next.get(common - 1);
    Spacing spacing = parent.getSpacing(previous.get(common), next.get(common));
    int oldLineFeeds = (int)old.chars().filter(c -> c == '\n').count();
    if (spacing == null || spacing.isReadOnly() || spacing.isSafe()) {
      if (spacing != null && spacing.isReadOnly() || oldLineFeeds == 0) {
        myResult.append(old);
      }
      else {
        myResult.append(old, 0, old.lastIndexOf('\n') + 1);
        startLine(next, common);
      }
      return;
    }
    int lineFeeds = spacing.getMinLineFeeds();
    boolean dependencyHasLineFeeds = false;
    for (TextRange dependency : spacing.getDependencies()) {
      if (myText.substring(dependency.getStartOffset(), Math.min(dependency.getEndOffset(), myText.length())).contains("\n")) {
        dependencyHasLineFeeds = true;
      }
    }
    if (!spacing.getDependencies().isEmpty() && spacing.getDependentRule().isLineFeedAdded(dependencyHasLineFeeds)) {
      lineFeeds = Math.max(lineFeeds, 1);
    }
    if (oldLineFeeds > 0 && (spacing.shouldKeepLineFeeds() || lineFeeds > 0)) {
      lineFeeds = Math.max(lineFeeds, Math.min(oldLineFeeds, spacing.getKeepBlankLines() + 1));
    }
    if (lineFeeds == 0 && isWrappedAlways(next, common)) lineFeeds = 1;
    if (lineFeeds > 0) {
      myResult.append("\n".repeat(lineFeeds));
      startLine(next, common);
    }
    else {
      int oldSpaces = oldLineFeeds == 0 ? old.length() : -1;
      boolean kept = oldSpaces >= spacing.getMinSpaces() && oldSpaces <= spacing.getMaxSpaces() && old.indexOf('\t') < 0;
      myResult.append(kept ? old : " ".repeat(spacing.getMinSpaces()));
    }
  }

  /**
   * Indents the line the leaf of the path starts: the outermost block starting there (below the blocks shared with the
   * previous leaf) stands at its alignment's column, or its indent over the line indent of its parent.
   */
  private void startLine(List<Block> path, Integer common) {
    int first = lineStartIndex(path, common);
    Block block = path.get(first);
    Block parent = myParents.get(block);
    int indent = alignedColumn(path, first);
    if (indent < 0) indent = offset(block, parent);
    myResult.append(indentText(Math.max(0, indent)));
    myLineIndents.put(block, indent);
  }

  private static int lineStartIndex(List<Block> path, Integer common) {
    int start = path.get(path.size() - 1).getTextRange().getStartOffset();
    int first = Math.min(common != null ? common : 1, path.size() - 1);
    while (first < path.size() - 1 && path.get(first).getTextRange().getStartOffset() != start) first++;
    return first;
  }

  /** The columns an indent as written takes. */
  private int columns(String indent) {
    int columns = 0;
    for (char c : indent.toCharArray()) columns = c == '\t' ? (columns / myOptions.TAB_SIZE + 1) * myOptions.TAB_SIZE : columns + 1;
    return columns;
  }

  private int alignedColumn(List<Block> path, int first) {
    for (int i = first; i < path.size(); i++) {
      Alignment alignment = path.get(i).getAlignment();
      if (alignment != null && myAlignmentColumns.containsKey(alignment)) return myAlignmentColumns.get(alignment);
    }
    return -1;
  }

  /** The indent of a block over its parent's line, or over its parent's own indent (as if it started a line) when relative to it. */
  private int offset(Block block, Block parent) {
    Integer indent = myLineIndents.get(block);
    if (indent != null) return indent;
    if (parent == null) return 0;
    boolean direct = block.getIndent() != null && block.getIndent().isRelativeToDirectParent();
    return (direct ? offset(parent, myParents.get(parent)) : lineIndent(parent)) + size(block.getIndent(), block, parent);
  }

  private int lineIndent(Block block) {
    for (Block current = block; current != null; current = myParents.get(current)) {
      Integer indent = myLineIndents.get(current);
      if (indent != null) return indent;
    }
    return 0;
  }

  private int size(Indent indent, Block block, Block parent) {
    if (indent == null) return 0;
    return switch (indent.getType()) {
      case NORMAL -> myOptions.INDENT_SIZE;
      case CONTINUATION -> myOptions.CONTINUATION_INDENT_SIZE;
      case CONTINUATION_WITHOUT_FIRST -> parent != null && parent.getSubBlocks().indexOf(block) == 0 ? 0 : myOptions.CONTINUATION_INDENT_SIZE;
      case SPACES -> indent.getSpaces();
      // A label indent adds nothing here, unlike the platform, which uses the label indent size of
      // the indent options.
      case NONE, LABEL, OUTDENT -> 0;
    };
  }

  private String indentText(int columns) {
    if (!myOptions.USE_TAB_CHARACTER) return " ".repeat(columns);
    return "\t".repeat(columns / myOptions.TAB_SIZE) + " ".repeat(columns % myOptions.TAB_SIZE);
  }
}
