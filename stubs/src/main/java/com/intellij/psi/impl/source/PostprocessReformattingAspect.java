// Stand-in for the platform's PostprocessReformattingAspect: lays out the code that PSI edits made. While a command
// runs, each node that an edit of a physical file's tree adds or puts in place of another (CompositeElement), and each
// node marked to reformat (CodeEditUtil.markToReformat), is kept for its file. When the outermost command ends, or the
// postponed formatting of the file is asked for (doPostponedFormatting, PsiDocumentManager's
// doPostponedOperationsAndUnblockDocument), the format command's formatter lays out the whitespace inside those nodes,
// with that at both edges of an added node and before a marked one (CodeStyleManager.formatWhitespace); the whitespace
// at the edges of a replacement (unless the node it replaced was added; a node added right before one that is then
// removed replaces it) and the code around stay as written, so a token put in place of another (a rename) moves
// nothing. A node that has left its file's tree since (a commit of the document builds a new tree) is passed over; the
// file's document shows the new text. A command that fails leaves what it generated as it is.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.tree.TreeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostprocessReformattingAspect {
  private static final PostprocessReformattingAspect INSTANCE = new PostprocessReformattingAspect();
  /** The generated nodes of each file, in the order of the edits. */
  private final Map<PsiFile, List<Generated>> myGenerated = new LinkedHashMap<>();

  /** A node to lay out, and whether the whitespace before and after it goes with it. */
  private record Generated(ASTNode node, boolean before, boolean after, boolean marked) {
  }

  public static PostprocessReformattingAspect getInstance(Project project) {
    // The project is ignored here and one instance serves every project; the platform keeps one
    // per project, as a service.
    return INSTANCE;
  }

  /**
   * A node that an edit added (laid out with the whitespace at its edges) or put in place of another (its inside, and
   * the edges that went with the node it replaced).
   */
  public synchronized void nodeGenerated(ASTNode node, ASTNode replaced) {
    List<Generated> generated = generatedIn(node);
    if (generated == null) return;
    boolean before = replaced == null, after = replaced == null;
    for (Generated g : generated) {
      if (g.node() != replaced) continue;
      before |= g.before();
      after |= g.after();
    }
    generated.add(new Generated(node, before, after, false));
  }

  /**
   * A node is taken out of its parent: an added node right before it (an edit adds the new node before the old one, then
   * removes the old one) has replaced it, and keeps only the edges that went with the node removed.
   */
  public synchronized void nodeRemoved(ASTNode node) {
    ASTNode prev = node.getTreePrev();
    List<Generated> generated = prev == null || CommandProcessor.getInstance().getCurrentCommandName() == null ? null
                                : myGenerated.get(SharedImplUtil.getContainingFile(node));
    if (generated == null) return;
    boolean before = false, after = false, added = false;
    for (Generated g : generated) {
      if (g.node() == node) {
        before |= g.before();
        after |= g.after();
      }
      added |= g.node() == prev && g.before() && g.after();
    }
    if (!added) return;
    generated.removeIf(g -> g.node() == prev && !g.marked());
    generated.add(new Generated(prev, before, after, false));
  }

  /** A node marked to reformat is laid out with the whitespace before it; unmarked, it is not. */
  public synchronized void markToReformat(ASTNode node, boolean value) {
    List<Generated> generated = generatedIn(node);
    if (generated == null) return;
    if (value) generated.add(new Generated(node, true, false, true));
    else generated.removeIf(g -> g.marked() && g.node() == node);
  }

  /** The generated nodes of the node's file, while a command runs and the file is physical. */
  private List<Generated> generatedIn(ASTNode node) {
    if (CommandProcessor.getInstance().getCurrentCommandName() == null) return null;
    PsiFile file = SharedImplUtil.getContainingFile(node);
    return file != null && file.isPhysical() ? myGenerated.computeIfAbsent(file, f -> new ArrayList<>()) : null;
  }

  /** Lays out what the edits generated in the files of the view provider. */
  public void doPostponedFormatting(FileViewProvider viewProvider) {
    for (PsiFile file : viewProvider.getAllFiles()) format(file);
  }

  /** The outermost command ended: what it generated is laid out, or, when it failed, forgotten. */
  public void commandFinished(boolean completed) {
    List<PsiFile> files;
    synchronized (this) {
      files = new ArrayList<>(myGenerated.keySet());
      if (!completed) myGenerated.clear();
    }
    if (completed) for (PsiFile file : files) format(file);
  }

  private void format(PsiFile file) {
    List<Generated> generated;
    synchronized (this) {
      generated = myGenerated.remove(file);
    }
    if (generated == null || !file.isValid()) return;
    List<TextRange> ranges = new ArrayList<>();
    for (Generated g : generated) {
      ASTNode node = g.node();
      if (!(node instanceof TreeElement tree) || tree.getFileElement() != file.getNode()) continue;
      // a replaced token has no whitespace inside
      if (!g.before() && !g.after() && TreeUtil.findFirstLeaf(node) == TreeUtil.findLastLeaf(node)) continue;
      // the formatter takes the whitespace that ends in a range or runs into it: from the node's start that before it,
      // to one past its end that after it
      TextRange range = node.getTextRange();
      int start = g.before() ? range.getStartOffset() : range.getStartOffset() + 1;
      int end = g.after() ? range.getEndOffset() + 1 : range.getEndOffset();
      if (start < end) ranges.add(new TextRange(start, end));
    }
    if (ranges.isEmpty()) return;
    CodeStyleManager.getInstance(file.getProject()).formatWhitespace(file, ranges);
    PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }
}
