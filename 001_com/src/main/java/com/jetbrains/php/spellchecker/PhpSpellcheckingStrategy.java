/*
 * Chooses how the spellchecker tokenizes each PHP PSI element, and does the tokenizing itself for
 * string literals and PHPDoc comments. getTokenizer picks a tokenizer by element kind. PHPDoc name
 * owners, variable uses and literals with injected code get no tokenizer. Plain comments use the
 * inherited comment tokenizer, and other name owners use the identifier-owner tokenizer. String
 * leaves go through StringLiteralTokenizer, which sends text containing backslashes to
 * processTextWithEscapedChars so escape sequences are left out of word splitting.
 * DocCommentTokenizer walks a PHPDoc tree, skips punctuation, types, variables and some tags, and
 * splits what remains as identifiers or plain text.
 */
package com.jetbrains.php.spellchecker;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.spellchecker.inspections.IdentifierSplitter;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.tokenizer.PsiIdentifierOwnerTokenizer;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Set;
import java.util.function.BinaryOperator;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.intellij.openapi.util.text.StringUtil.startsWith;
import static com.intellij.psi.StringEscapesTokenTypes.STRING_LITERAL_ESCAPES;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMA;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_END;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_START;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_DOT;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_HTML_TAG;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_IDENTIFIER;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_IGNORED;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LBRACE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LBRACKET;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LEADING_ASTERISK;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LPAREN;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_MAIL;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_PIPE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_RBRACE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_RBRACKET;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_RPAREN;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_STRING;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_TAG_NAME;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_TEXT;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_URL;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocAttributeList;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocTagValue;
import static com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention.isNowdoc;

public final class PhpSpellcheckingStrategy extends SpellcheckingStrategy implements DumbAware {
  private static final StringLiteralTokenizer STRING_LITERAL_TOKENIZER = new StringLiteralTokenizer();
  private static final DocCommentTokenizer DOC_COMMENT_TOKENIZER = new DocCommentTokenizer();

  @Override
  public @NotNull Tokenizer getTokenizer(final PsiElement element) {
    // This check must come before the generic PsiNameIdentifierOwner branch below. Otherwise
    // PHPDoc elements that own a name would be checked as identifiers.
    if (element instanceof PsiNameIdentifierOwner && element instanceof PhpDocPsiElement) {
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof PhpDocComment) {
      return DOC_COMMENT_TOKENIZER;
    }
    else if (element instanceof PsiComment) {
      return myCommentTokenizer;
    }
    else if (element instanceof LeafPsiElement && PhpTokenTypes.tsSTRINGS.contains(element.getNode().getElementType())) {
      final PsiElement parent = element.getParent();
      if (parent instanceof StringLiteralExpression) {
        // skip string literals with injections
        final Tokenizer tokenizer = InjectedLanguageManager.getInstance(parent.getProject()).getInjectedPsiFiles(parent) != null
                                    ? EMPTY_TOKENIZER
                                    : STRING_LITERAL_TOKENIZER;
        return tokenizer;
      }
    }
    // Only a variable's declaring occurrence can reach the identifier tokenizer. Plain uses of a
    // variable are skipped.
    if (element instanceof Variable && !((Variable)element).isDeclaration()) {
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof PsiNameIdentifierOwner) {
      return PsiIdentifierOwnerTokenizer.INSTANCE;
    }
    return EMPTY_TOKENIZER;
  }

  /**
   * With singleQuoted set, the whole element is split as plain text with no escape handling.
   * Otherwise the PHP string spliterator cuts the text into ranges, each tagged either as an
   * escape token or as regular text.
   */
  private static void processTextWithEscapedChars(@NotNull String text,
                                                  @NotNull PsiElement element,
                                                  boolean singleQuoted,
                                                  TokenConsumer consumer) {
    if (singleQuoted) {
      consumer.consumeToken(element, PlainTextSplitter.getInstance());
    }
    else {
      // The merger unions two adjacent ranges and keeps the first pair's type. collapse only
      // merges pairs that collapsible accepts, and both of those are non-escape pairs, so the kept
      // type is never an escape type.
      final BinaryOperator<Pair<TextRange, IElementType>> merger = (pair1, pair2) ->
        Pair.create(pair1.first.union(pair2.first), pair1.second);
      StreamEx.of(new PhpStringUtil.StringLiteralSpliterator(text, false))
      // Merge "regular" string literal tokens to avoid treating as a token substring starting with a letter right after '\' as a part of
      // escape sequence
        .collapse((pair1, pair2) -> collapsible(pair1, pair2, text), merger)
        .filter(pair -> !STRING_LITERAL_ESCAPES.contains(pair.getSecond()))
        .forEach(pair -> {
          // Offsets in the range are relative to text, which is the element's own text. So the
          // start offset places the token inside the element.
          final TextRange textRange = pair.first;
          final String tokenText = textRange.substring(text);

          // Passing the start offset lets reported typos map back to their position in the
          // element. TextRange.allOf means the whole token text is checked.
          consumer.consumeToken(element, tokenText, false, textRange.getStartOffset(), TextRange.allOf(tokenText),
                                PlainTextSplitter.getInstance());
        });
    }
  }

  /**
   * Returns true only when both pairs are non-escape tokens, the first starts with a backslash and
   * the second does not. For example, a non-escape range "\" at offset 1 followed by a non-escape
   * range "zoo" at offset 2 would merge into one range, 1 to 5.
   */
  private static boolean collapsible(@NotNull Pair<TextRange, IElementType> pair1,
                                     @NotNull Pair<TextRange, IElementType> pair2,
                                     @NotNull String text) {
    return !STRING_LITERAL_ESCAPES.contains(pair1.second) &&
           startsWith(text, pair1.first.getStartOffset(), "\\") &&
           !STRING_LITERAL_ESCAPES.contains(pair2.second) &&
           !startsWith(text, pair2.first.getStartOffset(), "\\");
  }

  /**
   * Handles single string leaves that getTokenizer has already matched to a
   * StringLiteralExpression parent without injections.
   */
  private static class StringLiteralTokenizer extends Tokenizer<PsiElement> {
    @Override
    public void tokenize(@NotNull PsiElement element, @NotNull TokenConsumer consumer) {
      final String text = element.getText();
      // An element with no node or with empty text yields no tokens.
      if (element.getNode() != null && !text.isEmpty()) {
        final StringLiteralExpression literal = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
        // Without an enclosing literal, the quoting style cannot be known, so nothing is consumed.
        if (literal == null) {
          return;
        }
        // Text without a backslash cannot hold escape sequences. It goes straight to the
        // plain-text splitter.
        if (StringUtil.contains(text, "\\")) {
          // Nowdoc bodies, like single-quoted strings, are not escape-processed by PHP. Both
          // therefore take the whole-element plain-text path.
          processTextWithEscapedChars(element.getText(),
                                      element,
                                      literal.isSingleQuote() || isNowdoc(literal),
                                      consumer);
        }
        else {
          consumer.consumeToken(element, PlainTextSplitter.getInstance());
        }
      }
    }
  }

  /**
   * Tokenizes a PHPDoc comment by walking its PSI tree. It decides, element by element, whether to
   * skip the element, descend into it or consume it as one token.
   */
  public static class DocCommentTokenizer extends Tokenizer<PhpDocComment> {
    /**
     * Compared against PhpDocTag.getName with an exact, case-sensitive match that includes the
     * "@". A matching tag is skipped together with everything inside it.
     */
    private static final Set<String> excludedTags = Set.of(
      "@author", "@see", "@link", "@file", "@package", "@subpackage", "@filesource"
    );
    /**
     * Elements of these types are dropped along with their children, because visitElement returns
     * before recursing into them.
     */
    final TokenSet excludedTypes = TokenSet.create(
      TokenType.WHITE_SPACE,
      DOC_URL,
      DOC_MAIL,
      DOC_LEADING_ASTERISK,
      DOC_COMMENT_START,
      DOC_COMMENT_END,
      DOC_LPAREN,
      DOC_RPAREN,
      DOC_LBRACE,
      DOC_RBRACE,
      DOC_LBRACKET,
      DOC_RBRACKET,
      DOC_DOT,
      DOC_COMMA,
      DOC_PIPE,
      DOC_TAG_NAME,
      DOC_HTML_TAG,
      phpDocAttributeList
      );
    @Override
    public void tokenize(@NotNull PhpDocComment comment, @NotNull TokenConsumer consumer) {
      // The identifier splitter handles DOC_IDENTIFIER tokens and every element type not named
      // below.
      final Splitter splitter = IdentifierSplitter.getInstance();

      comment.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement el) {
          IElementType type = el.getNode().getElementType();

          // Exclusion is checked first. So an excluded type is never recursed into or consumed,
          // even if a later branch would match it.
          if (excludedTypes.contains(type) || el instanceof PhpDocType || el instanceof PhpDocVariable) {
            return;
          }
          // Only the comment itself and tag values are descended into unconditionally. Other
          // composite elements are not recursed.
          if (el instanceof PhpDocComment || type == phpDocTagValue) {
            super.visitElement(el);
            return;
          }
          // Tags are descended into unless excluded. The tag's own name is a DOC_TAG_NAME token,
          // which is already in excludedTypes.
          if (el instanceof PhpDocTag) {
            if (!excludedTags.contains(((PhpDocTag)el).getName())) {
              super.visitElement(el);
            }
            return;
          }
          if (type == DOC_IDENTIFIER) {
            consumer.consumeToken(el, splitter);
            return;
          }
          // Free text, strings and ignored text are split as prose. Identifiers go through the
          // identifier splitter instead, which can break up compound names.
          if (type == DOC_TEXT || type == DOC_STRING || type == DOC_IGNORED) {
            consumer.consumeToken(el, PlainTextSplitter.getInstance());
          } else {
            // Any element not matched above, including a composite one, is consumed whole by the
            // identifier splitter without visiting its children.
            consumer.consumeToken(el, splitter);
          }
        }
      });
    }
  }
}
