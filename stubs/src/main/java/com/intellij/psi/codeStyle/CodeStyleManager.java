// Stand-in for the platform's CodeStyleManager: the entry to the code formatter. Reformatting an element or a range runs
// what the format command runs over the range's lines: the registered pre-format steps, the formatting model that the
// builder registered for the file's language makes, applied by FormatterImpl with the project's code style (leaving the
// disabled indent ranges as they are), then the registered post-format steps. The whitespace it changes is changed in
// the file's tree, so the elements around stay valid; the document shows it when it is next asked for. The postponed
// formatting of PSI edits (PostprocessReformattingAspect) has only the whitespace of its ranges laid out, with no steps.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.FormatterImpl;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageFormatting;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.DisabledIndentRangesProvider;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.TreeElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  /**
   * One instance serves every project here; the platform keeps one per project.
   */
  public static CodeStyleManager getInstance(Project project) {
    return INSTANCE;
  }

  /**
   * The element given is always handed back; the platform may return an element that replaced it.
   */
  public PsiElement reformat(PsiElement element) {
    return reformatRange(element, element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset());
  }

  /**
   * The flag is ignored here; the platform, given true, keeps the formatter to whitespace changes.
   */
  public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
    return reformat(element);
  }

  public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset) {
    PsiFile file = element.getContainingFile();
    if (file != null) format(file, startOffset, endOffset);
    return element;
  }

  /**
   * The flag is ignored here, as in reformat above.
   */
  public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) {
    return reformatRange(element, startOffset, endOffset);
  }

  public void reformatText(PsiFile file, int startOffset, int endOffset) {
    format(file, startOffset, endOffset);
  }

  public void reformatText(PsiFile file, Collection<? extends TextRange> ranges) {
    List<TextRange> sorted = new ArrayList<>(ranges);
    sorted.sort((a, b) -> b.getStartOffset() - a.getStartOffset());
    for (TextRange range : sorted) format(file, range.getStartOffset(), range.getEndOffset());
  }

  public void reformatNewlyAddedElement(ASTNode block, ASTNode addedElement) {
    reformat(addedElement.getPsi());
  }

  /** Formats the line holding the offset; returns the offset of its first non-blank character then. */
  public int adjustLineIndent(PsiFile file, int offset) {
    String text = file.getText();
    int first = firstNonBlank(text, text.lastIndexOf('\n', Math.max(0, Math.min(offset, text.length()) - 1)) + 1);
    if (first >= text.length() || text.charAt(first) == '\n' || text.charAt(first) == '\r') return firstNonBlank(text, offset);
    int before = nonBlankCount(text, first);
    format(file, first, first);
    String formatted = file.getText();
    int i = 0;
    for (int count = 0; i < formatted.length(); i++) {
      if (!Character.isWhitespace(formatted.charAt(i)) && count++ == before) break;
    }
    return offset > first ? i + (offset - first) : i;
  }

  public void adjustLineIndent(PsiFile file, TextRange range) {
    format(file, range.getStartOffset(), range.getEndOffset());
  }

  /** The same on the file of the document (committed first); a document of no open project's file keeps its indent. */
  public int adjustLineIndent(Document document, int offset) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      PsiDocumentManager documents = PsiDocumentManager.getInstance(project);
      PsiFile file = documents.getPsiFile(document);
      if (file == null || documents.getDocument(file) != document) continue;
      documents.commitDocument(document);
      int result = adjustLineIndent(file, offset);
      documents.getDocument(file);
      return result;
    }
    return firstNonBlank(document.getText(), offset);
  }

  /** The blank characters that start the line holding the offset. */
  public String getLineIndent(PsiFile file, int offset) {
    String text = file.getText();
    int lineStart = text.lastIndexOf('\n', Math.max(0, Math.min(offset, text.length()) - 1)) + 1;
    return text.substring(lineStart, firstNonBlank(text, lineStart));
  }

  /**
   * Lays out the whitespace that ends in one of the ranges or runs into it with the formatter of the format command,
   * leaving the rest of the file as written and running no pre- or post-format step: the host's postponed formatting
   * of what PSI edits inserted.
   */
  public void formatWhitespace(PsiFile file, List<TextRange> ranges) {
    layOut(file, ranges);
  }

  /** Formats the lines the range touches as the format command formats a file. */
  private static void format(PsiFile file, int startOffset, int endOffset) {
    if (LanguageFormatting.INSTANCE.forContext(file) == null) return;
    TextRange range = new TextRange(startOffset, Math.max(startOffset, endOffset));
    for (PreFormatProcessor processor : PreFormatProcessor.EP_NAME.getExtensionList()) range = processor.process(file.getNode(), range);
    String text = file.getText();
    int start = Math.min(range.getStartOffset(), text.length());
    int lineStart = text.lastIndexOf('\n', start - 1) + 1;
    int lineEnd = text.indexOf('\n', Math.max(lineStart, Math.min(range.getEndOffset(), text.length()) - 1));
    if (lineEnd < 0) lineEnd = text.length();
    if (!layOut(file, List.of(new TextRange(lineStart, lineEnd)))) return;
    int newEnd = Math.max(lineStart, lineEnd + file.getTextLength() - text.length());
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    for (PostFormatProcessor processor : PostFormatProcessor.EP_NAME.getExtensionList()) {
      processor.processText(file, new TextRange(lineStart, Math.min(newEnd, file.getTextLength())), settings);
    }
  }

  /**
   * Applies the formatting model of the file's language to the whitespace that ends in the ranges or runs into them,
   * with the project's code style and the disabled indent ranges left as they are; whether the text changed.
   */
  private static boolean layOut(PsiFile file, List<TextRange> ranges) {
    FormattingModelBuilder builder = LanguageFormatting.INSTANCE.forContext(file);
    if (builder == null) return false;
    String text = file.getText();
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    List<TextRange> disabled = new ArrayList<>();
    for (DisabledIndentRangesProvider provider : DisabledIndentRangesProvider.EP_NAME.getExtensionList()) {
      Collection<TextRange> found = provider.getDisabledIndentRanges(file);
      if (found != null) disabled.addAll(found);
    }
    CommonCodeStyleSettings.IndentOptions options = settings.getIndentOptionsByFile(file.getProject(), file.getVirtualFile(), null, false, null);
    String formatted = FormatterImpl.format(builder.createModel(FormattingContext.create(file)), text, options, disabled, ranges);
    if (formatted.equals(text)) return false;
    applyWhitespace(file, text, formatted);
    return true;
  }

  /**
   * Puts the whitespace of the formatted text (which differs from the text only in whitespace between tokens) into the
   * file's tree: each changed run between two non-blank characters goes into the whitespace leaves it stands in, or a new
   * one before the outermost node that starts with the token following it.
   */
  private static void applyWhitespace(PsiFile file, String text, String formatted) {
    List<int[]> runs = new ArrayList<>();
    List<String> replacements = new ArrayList<>();
    int i = 0, j = 0;
    while (i <= text.length() && j <= formatted.length()) {
      int runStart = i, newStart = j;
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
      while (j < formatted.length() && Character.isWhitespace(formatted.charAt(j))) j++;
      if (!text.substring(runStart, i).equals(formatted.substring(newStart, j))) {
        runs.add(new int[]{runStart, i});
        replacements.add(formatted.substring(newStart, j));
      }
      if (i >= text.length() || j >= formatted.length()) break;
      i++;
      j++;
    }
    for (int k = runs.size() - 1; k >= 0; k--) replace(file, runs.get(k)[0], runs.get(k)[1], replacements.get(k));
  }

  private static void replace(PsiFile file, int start, int end, String whitespace) {
    List<ASTNode> leaves = new ArrayList<>();
    for (PsiElement leaf = start < file.getTextLength() ? file.findElementAt(start) : null;
         leaf != null && leaf.getTextRange().getStartOffset() < end; leaf = file.findElementAt(leaf.getTextRange().getEndOffset())) {
      if (!(leaf instanceof PsiWhiteSpace) || leaf.getTextRange().getStartOffset() < start || leaf.getTextRange().getEndOffset() > end) return;
      leaves.add(leaf.getNode());
    }
    if (leaves.isEmpty()) {
      PsiElement next = end < file.getTextLength() ? file.findElementAt(end) : null;
      if (next == null || whitespace.isEmpty() || next.getTextRange().getStartOffset() != end) return;
      // the whitespace goes before the outermost node that starts there, between the statements or members it parts
      ASTNode anchor = next.getNode();
      while (anchor.getTreePrev() == null && anchor.getTreeParent() != null && anchor.getTreeParent().getTreeParent() != null) {
        anchor = anchor.getTreeParent();
      }
      ((TreeElement)anchor).rawInsertBeforeMe(ASTFactory.leaf(TokenType.WHITE_SPACE, whitespace));
      return;
    }
    int covered = 0;
    for (ASTNode leaf : leaves) covered += leaf.getTextLength();
    if (covered != end - start) return;
    for (int k = 1; k < leaves.size(); k++) leaves.get(k).getTreeParent().removeChild(leaves.get(k));
    if (whitespace.isEmpty()) leaves.get(0).getTreeParent().removeChild(leaves.get(0));
    else ((LeafElement)leaves.get(0)).rawReplaceWithText(whitespace);
  }

  private static int nonBlankCount(String text, int end) {
    int count = 0;
    for (int i = 0; i < end; i++) if (!Character.isWhitespace(text.charAt(i))) count++;
    return count;
  }

  private static int firstNonBlank(String text, int offset) {
    int i = Math.max(0, Math.min(offset, text.length()));
    while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
    return i;
  }
}
