/*
 * Renders the code sections found inside a PHPDoc comment into a documentation buffer.
 * getNextSiblingAfterCodeSection checks whether an element opens a section, either with a backtick
 * marker or with a <code> or <pre> HTML tag. It then collects the text of the following siblings
 * until a closer is reached, and passes that text to appendCodeSnippet. appendCodeSnippet strips
 * the common indentation and writes the code one of two ways: as a fenced php block indented to
 * match the buffer's last line, or as inline highlighted code.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.text.CharSequenceSubSequence;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;
import java.util.stream.Collectors;

import kotlin.text.StringsKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocCodeUtil {
  private static final String HTML_CODE_START = "<code>";
  private static final String HTML_CODE_END = "</code>";
  private static final String HTML_PRE_START = "<pre>";
  private static final String HTML_PRE_END = "</pre>";
  private static final String FENCED_CODE_BLOCK = "```";
  private static final String INLINE_CODE_BLOCK = "``";

  /**
   * @return if {@code element} could be start of code section
   */
  private static boolean codeStarted(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    final String text = element.getText();
    // Backtick markers count whatever their token type, but the HTML openers count only when the
    // element is a DOC_HTML_TAG token; a null element never starts a section.
    if (text.equals(INLINE_CODE_BLOCK) || text.equals(FENCED_CODE_BLOCK)) {
      return true;
    }
    else if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG)) {
      return text.equals(HTML_CODE_START) || text.equals(HTML_PRE_START);
    }
    return false;
  }

  /**
   * @return if {@code element} could be end of code section
   */
  private static boolean codeEnded(@Nullable PsiElement element) {
    // A null element (siblings ran out) and any PhpDocTag both close a section, so an unterminated
    // section stops at the next tag or at the end of the comment; either backtick marker closes
    // it, whichever marker opened it.
    if (element == null || element instanceof PhpDocTag) {
      return true;
    }
    final String text = element.getText();
    if (text.equals(INLINE_CODE_BLOCK) || text.equals(FENCED_CODE_BLOCK)) {
      return true;
    }
    else if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG)) {
      return text.equals(HTML_CODE_END) || text.equals(HTML_PRE_END);
    }
    return false;
  }

  /**
   *
   * @return next element after code block or same element in case when no code block started
   */
  @Nullable
  public static PsiElement getNextSiblingAfterCodeSection(@NotNull PsiElement element, @NotNull StringBuilder buffer) {
    // Not at a section start, so nothing is written to buffer and the caller gets the same element
    // back to process normally.
    if (!codeStarted(element)) {
      return element;
    }
    final StringBuilder codeSection = new StringBuilder();
    final Project project = element.getProject();
    // Leading asterisk tokens are dropped so the '*' margin of each comment line is not taken as
    // code; whitespace and newlines are kept and trimmed later by appendCodeSnippet.
    while((element = element.getNextSibling()) != null && !codeEnded(element)) {
      if (!PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
        codeSection.append(element.getText());
      }
    }
    final String codeText = codeSection.toString();
    appendCodeSnippet(codeText, buffer, project, false);
    // The element that stopped the loop is skipped rather than rendered; null tells the caller
    // that the siblings ran out before any closer.
    return element == null ? null : element.getNextSibling();
  }

  public static void appendCodeSnippet(
      @NotNull String codeSnippet,
      @NotNull StringBuilder buffer,
      @NotNull Project project,
      boolean forceBlock
  ) {
    if (StringUtil.isEmpty(codeSnippet)) return;

    // This is decided before trimming, because trimCommonIndent drops empty lines and with them
    // the leading newline; for example, "\n  $a = 1;\n" is a block, while "$a" is inline unless
    // forceBlock is set.
    final boolean isCodeBlock = codeSnippet.startsWith("\n") || forceBlock;
    codeSnippet = trimCommonIndent(codeSnippet);
    // A snippet of only spaces, such as "   ", keeps one line with indent 3, so substring(3)
    // leaves it empty and nothing is written.
    if (StringUtil.isEmpty(codeSnippet)) return;

    if (isCodeBlock) {
      // Each fence line gets the whitespace that starts the buffer's last line, so the block lines
      // up with the text already written; the newline puts the opening fence on its own line.
      final String indentation = getIndentation(buffer);
      final String fencedCode = FENCED_CODE_BLOCK + "php\n" +
                                codeSnippet + "\n" +
                                FENCED_CODE_BLOCK + "\n";
      // align snippet with other text
      buffer
        .append("\n")
        .append(StringsKt.prependIndent(fencedCode, indentation));
    }
    else {
      final String highlightedCode = QuickDocHighlightingHelper
        .getStyledInlineCode(project, PhpLanguage.INSTANCE, codeSnippet);

      buffer.append(highlightedCode);
    }
  }

  private static String trimCommonIndent(@NotNull String text) {
    // Empty lines are removed here and are not restored in the joined result.
    final List<String> lines = StreamEx.of(text.split("\n"))
      .filter(StringUtil::isNotEmpty)
      .collect(Collectors.toList());

    // The indent is the smallest offset of the first non-whitespace character; for lines "    $a;"
    // and "      $b;" it is 4, giving "$a;\n  $b;".
    int indentSize = StreamEx.of(lines).map(line -> StringUtil.skipWhitespaceForward(line, 0))
      .sorted()
      .findFirst().orElse(-1);
    // -1 means there were no non-empty lines, and then the text is returned unchanged.
    if (indentSize == -1) return text;

    return StreamEx.of(lines)
      .map(it -> it.substring(indentSize))
      .collect(Collectors.joining("\n"));
  }

  @NotNull
  public static String getIndentation(@NotNull StringBuilder builder) {
    // leading whitespace of the last line in the builder
    final CharSequence lastLine = new CharSequenceSubSequence(builder, StringsKt.lastIndexOf(builder, '\n', builder.length()-1, false) + 1, builder.length());
    return StringsKt.takeWhile(lastLine, ch -> Character.isWhitespace(ch)).toString();
  }
}
