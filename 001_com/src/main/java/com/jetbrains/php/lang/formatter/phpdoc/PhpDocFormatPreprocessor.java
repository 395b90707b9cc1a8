/*
 * Rewrites PHPDoc comments inside the range about to be formatted, before PHP formatting runs. It
 * can reorder block tags by weights from the code style settings, then normalize blank lines
 * around tags and parameter runs, collapse multi-line gaps and add asterisks to bare text lines. A
 * visitor walks the PSI tree and builds each comment's new text from its children without editing
 * the tree, recording one change per comment in an offset-ordered map. Only after the walk are the
 * changes written into the document from the lowest offset up. The document is then committed and
 * the returned range grows by the total length change.
 */
package com.jetbrains.php.lang.formatter.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.ui.PhpDocCodeStylePanel;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocFormatPreprocessor implements PreFormatProcessor {
  private static final Logger LOG = Logger.getInstance(PhpDocFormatPreprocessor.class);

  /**
   * Invalid or non-PHP elements get their range back unchanged; otherwise a fresh formatter is
   * created for each call, so collected changes never carry over between calls.
   */
  @Override
  public @NotNull TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    if (psiElement == null || !psiElement.isValid()) {
      return range;
    }
    if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) {
      return range;
    }

    return new PhpDocFormatter(psiElement).process(psiElement, range);
  }

  /**
   * Keeps two ranges: myOrigRange picks which comments to visit and stays fixed, while myRange is
   * the one adjusted and returned.
   */
  private static class PhpDocFormatter extends PhpElementVisitor {
    private final PhpCodeStyleSettings myPhpSettings;
    private final Project myProject;
    private TextRange myOrigRange;
    private TextRange myRange;
    /**
     * Keyed by each comment's start offset so iteration runs in document order, which
     * doReplacements needs to shift later ranges correctly; a second change at the same offset
     * would replace the first.
     */
    private final Map<Integer, MyChangeInfo> myCollectedChanges = new TreeMap<>();
    private final PhpDocComparator myComparator;

    PhpDocFormatter(@NotNull PsiElement element) {
      myProject = element.getProject();
      // Settings come from the element's own file, so per-file code style overrides apply.
      myPhpSettings = CodeStyle.getCustomSettings(element.getContainingFile(), PhpCodeStyleSettings.class);
      myComparator = new PhpDocComparator(myPhpSettings);
    }

    public TextRange process(PsiElement element, TextRange range) {
      final PsiFile file = element.getContainingFile();
      myOrigRange = myRange = range;
      element.accept(this);
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      // A physical file's document comes from the document manager; a non-physical one is taken
      // from its view provider.
      final Document doc = file.isPhysical() ? documentManager.getDocument(file) : file.getViewProvider().getDocument();
      if (doc != null) {
        final int delta = doReplacements(doc);
        // Committing makes the PSI match the rewritten text before the formatter continues with
        // the returned range.
        documentManager.commitDocument(doc);
        myRange = grown(delta);
      }

      return myRange;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // A doc comment is handled when it lies inside the requested range or encloses it, as when
      // formatting a selection within one comment; its children are not visited further.
      if (element instanceof PhpDocComment &&
          (myOrigRange.contains(element.getTextRange()) || element.getTextRange().contains(myOrigRange))) {
        int originalLength = element.getTextRange().getLength();
        final PhpDocComment sortedElement = myPhpSettings.SORT_PHPDOC_ELEMENTS ? sortDocComment((PhpDocComment)element) : null;
        processDocComment(sortedElement, (PhpDocComment)element);
        int delta = element.getTextRange().getLength() - originalLength;
        myRange = grown(delta);
      }
      else {
        element.acceptChildren(this);
      }
    }

    /**
     * Splits the comment into blocks that each start at a sortable tag and run up to the next one,
     * sorts the blocks by weight and reparses the joined text as a new comment.
     */
    @Nullable
    private PhpDocComment sortDocComment(@NotNull PhpDocComment element) {
      final List<Pair<String, String>> blocks = new ArrayList<>();
      String type = null;
      StringBuilder builder = new StringBuilder();
      PsiElement child = element.getFirstChild();
      String startTag = child.getText();

      for (; child != null; child = child.getNextSibling()) {
        if (isSortedBlockStart(child)) {
          if (type != null) {
            String second = builder.toString();
            blocks.add(Pair.create(type, second));
          }
          else {
            // Text before the first sortable tag stays unsorted. This includes the opening token
            // (collected by the builder) and the free description, and all of it becomes the
            // fixed prefix.
            startTag = builder.toString();
          }
          type = getTagName(child);
          builder = new StringBuilder(child.getText());
        }
        else {
          builder.append(child.getText());
        }

      }
      // The closing slash is cut from the final block and added once after the joined, sorted
      // blocks, so the rebuilt comment ends with a single slash.
      blocks.add(Pair.create(type, StringUtil.trimTrailing(builder.toString(), '/')));
      ContainerUtil.sort(blocks, myComparator);
      String sortedCommentText = startTag + StringUtil.trimTrailing(StringUtil.join(ContainerUtil.map(blocks, block -> block.second), "")) +
                                 "/";
      return PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, sortedCommentText);
    }

    private static String getTagName(@NotNull PsiElement child) {
      return child instanceof PhpDocTag ? ((PhpDocTag)child).getName() : "UNKNOWN_TAG";
    }

    /**
     * Only block tags listed in the member order table start a block; inline tags and unlisted
     * tags stay inside the preceding block.
     */
    private static boolean isSortedBlockStart(@NotNull PsiElement child) {
      return child instanceof PhpDocTag && !isInLineTag((PhpDocTag)child) &&
             PhpDocCodeStylePanel.PhpDocMemberOrderList.PROPERTIES.containsKey(((PhpDocTag)child).getName());
    }

    /**
     * Grows or shrinks the end of myRange, but never below zero length: for [10,20), a delta of -4
     * gives [10,16) while -15 gives the empty range at 10.
     */
    @NotNull
    private TextRange grown(int delta) {
      return myRange.getLength() + delta > 0 ?
             myRange.grown(delta) : TextRange.from(myRange.getStartOffset(), 0);
    }

    private void processDocComment(@Nullable PhpDocComment sortedDocComment, @NotNull PhpDocComment docComment) {
      final StringBuilder newCommentBuf = new StringBuilder();
      PsiElement child = sortedDocComment != null && !docComment.getText().equals(sortedDocComment.getText())
                         ? sortedDocComment.getFirstChild()
                         : docComment.getFirstChild();
      boolean beforeFirstTag = true;
      boolean isInParamTags = false;
      boolean blankLineExists = false;
      boolean isAtStart = false;
      while (child != null) {
        String childText = child.getText();

        if (PhpDocUtil.isSimpleTag(child)) {
          if (!isInLineTag((PhpDocTag)child)) {
            boolean isBlankLineNeeded = false;
            if (myPhpSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS && beforeFirstTag) {
              isBlankLineNeeded = true;
            }

            if (childText.startsWith("@param")) {
              if (myPhpSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS && !isInParamTags) {
                isBlankLineNeeded = true;
              }
              isInParamTags = true;
            }
            else {
              if (myPhpSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS && isInParamTags) {
                isBlankLineNeeded = true;
              }
              isInParamTags = false;
            }

            // No line is added right after the opening token or where a kept blank line already
            // separates the tags.
            if (isBlankLineNeeded && !blankLineExists && !isAtStart) {
              Condition<PsiElement> whiteSpaceBeforeAsteriskCondition = element -> element instanceof PsiWhiteSpace &&
                                                        PhpPsiUtil.isOfType(element.getNextSibling(), PhpDocTokenTypes.DOC_LEADING_ASTERISK);
              PsiElement prevSiblingByCondition = PhpPsiUtil.getPrevSiblingByCondition(child, whiteSpaceBeforeAsteriskCondition);
              String whiteSpaceAlligned = prevSiblingByCondition != null ?
                                          prevSiblingByCondition.getText() : "\n";
              // The new asterisk and the reused indentation go in before the tag line's leading
              // asterisk, producing an empty asterisk line: "Desc\n * @param" becomes "Desc\n *\n
              // * @param".
              final int lastIndexOf = newCommentBuf.lastIndexOf("*");
              if (lastIndexOf == -1) {
                newCommentBuf.append(whiteSpaceAlligned).append("*");
              }
              else {
                newCommentBuf.insert(lastIndexOf, "*");
                newCommentBuf.insert(lastIndexOf + 1, whiteSpaceAlligned);
              }
            }
            beforeFirstTag = false;
            blankLineExists = false;
          }
          // Inline tags also end the at-start state even though they never trigger blank lines.
          isAtStart = false;
          newCommentBuf.append(childText);
        }
        else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
          PsiElement next = child.getNextSibling();
          if (next instanceof PsiWhiteSpace && next.getNode().textContains('\n')) {
            PsiElement afterWhitespace = next.getNextSibling();
            if (afterWhitespace instanceof PsiWhiteSpace) {
              afterWhitespace = afterWhitespace.getNextSibling();
            }
            final boolean isAtEnd = PhpPsiUtil.isOfType(afterWhitespace, PhpDocTokenTypes.DOC_COMMENT_END);
            if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES || (isAtStart && isAtEnd)) {
              newCommentBuf.append(childText).append(next.getText());
              child = next;
              blankLineExists = true;
            }
            else {
              // Dropping the line skips both the asterisk and its whitespace, hence the continue
              // past the normal advance.
              child = next.getNextSibling();
              continue;
            }
          }
          else {
            newCommentBuf.append(childText);
          }
        }
        else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IGNORED)) {
          prefixWithStar(newCommentBuf, child);
        }
        else {
          if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_COMMENT_START)) {
            isAtStart = true;
          }
          else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) {
            isAtStart = false;
            blankLineExists = false;
          }
          if (child instanceof PsiWhiteSpace && childText.contains("\n")) {
            final int lineBreaks = StringUtil.getLineBreakCount(childText);
            // Any whitespace spanning several line breaks shrinks to one line break plus a single
            // space.
            if (lineBreaks > 1) {
              childText = "\n ";
            }
          }
          newCommentBuf.append(childText);
        }

        child = child.getNextSibling();
      }
      final String newCommentText = newCommentBuf.toString();
      final PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, newCommentText);
      // Rebuilt text must still parse as a doc comment; only comments whose text actually changed
      // are recorded.
      assert newDocComment != null : "Invalid doc comment: " + newCommentText;
      if (!newDocComment.getText().equals(docComment.getText())) {
        myCollectedChanges.put(docComment.getTextOffset(), new MyChangeInfo(docComment.getTextRange(), newCommentText));
      }
    }


    private static boolean isInLineTag(PhpDocTag tag) {
      PsiElement prev = tag.getPrevSibling();
      if (PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_TEXT)) {
        prev = prev.getPrevSibling();
      }
      if (PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_LBRACE)) {
        return true;
      }
      return false;
    }

    /**
     * Each original range is shifted by the length change of all earlier replacements: if [10,30)
     * gets 25 characters, delta becomes +5 and a later [50,60) is replaced at [55,65). Returns the
     * total change.
     */
    private int doReplacements(Document doc) {
      int delta = 0;
      for (MyChangeInfo info : myCollectedChanges.values()) {
        final int newDelta = delta + (info.getNewComment().length() - info.getOriginalRange().getLength());
        final TextRange replaceRange = info.getOriginalRange().shiftRight(delta);
        doc.replaceString(replaceRange.getStartOffset(), replaceRange.getEndOffset(), info.getNewComment());
        delta = newDelta;
      }
      return delta;
    }

    private static int lineFeedCount(@NotNull PsiElement element) {
      return StringUtil.countChars(element.getNode().getChars(), '\n');
    }

    /**
     * Text on a line without a leading asterisk gets "* " in front. When blank lines are kept, an
     * asterisk line is added for each extra line feed: three line feeds give "*\n*\n* " before the
     * text.
     */
    private void prefixWithStar(StringBuilder builder, PsiElement currElement) {
      PsiElement prev = currElement.getPrevSibling();
      if (prev instanceof PsiWhiteSpace) {
        int lineFeeds = lineFeedCount(prev);
        if (lineFeeds > 0) {
          if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES) {
            builder.append("*\n".repeat(lineFeeds - 1));
          }
          builder.append("* ");
        }
      }
      builder.append(currElement.getNode().getChars());
    }
  }

  private final static class MyChangeInfo {
    private final TextRange myOriginalRange;
    private final String myNewComment;


    private MyChangeInfo(TextRange originalRange, String newComment) {
      myOriginalRange = originalRange;
      myNewComment = newComment;
    }

    public TextRange getOriginalRange() {
      return myOriginalRange;
    }

    public String getNewComment() {
      return myNewComment;
    }
  }

  /**
   * Orders blocks by the integer weight each tag name maps to in the settings. Names missing from
   * the member order table use the unknown-tag weight, so a lower weight sorts first.
   */
  static final class PhpDocComparator implements Comparator<Pair<String, String>> {
    private final PhpCodeStyleSettings mySettings;

    private PhpDocComparator(PhpCodeStyleSettings settings) {
      mySettings = settings;
    }

    @Override
    public int compare(Pair<String, String> p1, Pair<String, String> p2) {
      return getWeight(p1.first) - getWeight(p2.first);
    }

    private int getWeight(String e) {
      Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>> pair = PhpDocCodeStylePanel.PhpDocMemberOrderList.PROPERTIES.get(e);
      return pair != null ? pair.getFirst().applyAsInt(mySettings) : mySettings.UNKNOWN_TAG_WEIGHT;
    }
  }
}
