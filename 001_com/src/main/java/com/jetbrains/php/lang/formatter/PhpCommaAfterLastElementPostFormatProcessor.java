/*
 * Adds trailing commas after the last element of PHP arrays, parameter lists, closure use lists,
 * call arguments, unset/isset arguments and match arms, as a post-format step driven by PHP code
 * style settings and the project's language level. Both entry points go through processRange,
 * which returns early for invalid sources or non-PHP files and otherwise runs ListingVisitor over
 * the requested range when at least one trailing-comma option is active. The visitor edits the
 * Document directly and keeps a running count of inserted characters, because PSI offsets stay
 * stale until the document is committed at the end. The returned range is grown by that count so
 * the caller sees the enlarged text.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.IndentInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.inspections.PhpUselessTrailingCommaInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Arrays;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.util.text.StringUtil.containsLineBreak;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACKET;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HASH_ARRAY_ELEMENT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HEREDOC;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

/**
 * Stateless post-format hook; all mutable state lives in a fresh ListingVisitor created per call.
 */
final class PhpCommaAfterLastElementPostFormatProcessor implements PostFormatProcessor {

  /**
   * Closing tokens that must directly follow the whitespace after the last item: ) for parameters,
   * use lists and call arguments, } for match arms, and ) or ] for arrays, since both array() and
   * [] syntax reach the array branch.
   */
  private static final TokenSet RPAREN = TokenSet.create(chRPAREN);
  private static final TokenSet RBRACE = TokenSet.create(chRBRACE);
  private static final TokenSet RPAREN_RBRACKET = TokenSet.create(chRPAREN, chRBRACKET);

  @Override
  public @NotNull PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    // The whole element's own range is the scope; the grown range is discarded because the element
    // itself is returned.
    processRange(source, source.getContainingFile(), source::getTextRange, settings);
    return source;
  }

  @Override
  public @NotNull TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
    // Null means nothing ran (invalid source, non-PHP file, or no option enabled), so the caller's
    // range is handed back unchanged.
    TextRange processedRange = processRange(source, source, () -> rangeToReformat, settings);
    return processedRange != null ? processedRange : rangeToReformat;
  }

  private static @Nullable TextRange processRange(@NotNull PsiElement source,
                                                  @NotNull PsiFile sourceFile,
                                                  Supplier<TextRange> rangeToReformat,
                                                  @NotNull CodeStyleSettings settings) {
    if (!source.isValid() || sourceFile.getFileType() != PhpFileType.INSTANCE) {
      return null;
    }
    final PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    final boolean COMMA_BETWEEN_ALL_ARRAY_ELEMENTS = phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT;
    // Array commas are checked without a language-level gate, while each other list kind also
    // needs a minimum PHP level. Any one enabled kind starts the visitor, which then re-checks
    // each kind per element.
    if (COMMA_BETWEEN_ALL_ARRAY_ELEMENTS ||
        isTrailingCommaAllowedInParameterList(source, phpSettings) ||
        isTrailingCommaAllowedInUseList(source, phpSettings) ||
        isTrailingCommaAllowedInFunctionCall(source, phpSettings) ||
        isTrailingCommaAllowedInMatchArm(source, phpSettings)) {
      // The Supplier defers computing the range until a visitor is actually needed.
      return new ListingVisitor(source, rangeToReformat.get(), settings).processTree();
    }
    return null;
  }

  private static boolean isTrailingCommaAllowedInParameterList(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return PhpLanguageLevel.current(source.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
           phpSettings.COMMA_AFTER_LAST_PARAMETER;
  }

  private static boolean isTrailingCommaAllowedInUseList(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return PhpLanguageLevel.current(source.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
           phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR;
  }

  private static boolean isTrailingCommaAllowedInFunctionCall(PsiElement source, PhpCodeStyleSettings phpSettings) {
    // Trailing commas in call arguments are gated at PHP 7.3, one level lower than parameters, use
    // lists and match arms, which require 8.0.
    return PhpLanguageLevel.current(source.getProject()).isAtLeast(PhpLanguageLevel.PHP730) &&
           phpSettings.COMMA_AFTER_LAST_ARGUMENT;
  }

  private static boolean isTrailingCommaAllowedInMatchArm(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return PhpLanguageLevel.current(source.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
           phpSettings.COMMA_AFTER_LAST_MATCH_ARM;
  }

  /**
   * The ALWAYS style means a comma is wanted even when the list fits on one line; otherwise only
   * multi-line lists get one.
   */
  public static boolean isTrailingCommaAllowedInOneLineParameterList(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return isTrailingCommaAllowedInParameterList(source, phpSettings) &&
           phpSettings.COMMA_AFTER_LAST_PARAMETER_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS;
  }

  public static boolean isTrailingCommaAllowedInOneLineUseList(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return isTrailingCommaAllowedInUseList(source, phpSettings) &&
           phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS;
  }

  public static boolean isTrailingCommaAllowedInOneLineFunctionCall(PsiElement source, PhpCodeStyleSettings phpSettings) {
    return isTrailingCommaAllowedInFunctionCall(source, phpSettings) &&
           phpSettings.COMMA_AFTER_LAST_ARGUMENT_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS;
  }

  private static class ListingVisitor extends PsiRecursiveElementVisitor {

    private final @NotNull TextRange myRange;
    private final @NotNull PsiElement myElement;
    /**
     * Stays null when the element is invalid, which makes processTree a no-op that returns the
     * range unchanged.
     */
    private final @Nullable Document myDocument;
    /**
     * Number of characters inserted so far. Each insertion lands at or after the previous one, so
     * adding this delta to a stale PSI end offset gives the true document offset.
     */
    private int myDelta;
    private Project myProject;
    private final CodeStyleSettings mySettings;

    ListingVisitor(@NotNull PsiElement element, @NotNull TextRange range, @NotNull CodeStyleSettings settings) {
      myRange = range;
      myElement = element;
      Document document = null;
      if (myElement.isValid()) {
        myProject = myElement.getProject();
        PsiFile file = myElement.getContainingFile();
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
        // Non-physical files are not tracked by the document manager, so their document is taken
        // from the view provider instead.
        document = file.isPhysical() ? documentManager.getDocument(file) : file.getViewProvider().getDocument();
      }
      myDocument = document;
      mySettings = settings;
    }

    public TextRange processTree() {
      if (myDocument != null) {
        // The PSI tree is walked as it was before any insertion; the document is only committed
        // afterwards, and only when something was inserted.
        myElement.accept(this);
        if (myDelta > 0) {
          PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
          documentManager.commitDocument(myDocument);
        }
      }
      // grown extends the end offset, e.g. a range of 10 to 50 with two commas inserted becomes 10
      // to 52.
      return myRange.grown(myDelta);
    }


    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Recursing first gives a post-order walk: children, left to right, come before their
      // parent, so end offsets of visited elements never decrease and a single running delta stays
      // correct.
      super.visitElement(element);
      // Containment is tested against the original PSI ranges, which match the coordinates of
      // myRange because the PSI is not updated during the walk.
      if (!myRange.contains(element.getTextRange())) {
        return;
      }
      PhpCodeStyleSettings phpSettings = mySettings.getCustomSettings(PhpCodeStyleSettings.class);
      PsiElement parent = element.getParent();
      // Branches are exclusive and the first match wins. In the array branch every element is
      // tried, but insertion only happens where the whitespace is followed by the closing bracket,
      // which in practice limits it to the last one.
      if (phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT &&
          isOfType(element, HASH_ARRAY_ELEMENT, ARRAY_VALUE) &&
          parent instanceof ArrayCreationExpression) {
        insertCommaBetweenElementAndLineBreak(element,
                                              PhpUselessTrailingCommaInspection.getWhiteSpace(element),
                                              RPAREN_RBRACKET,
                                              PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE);
      }
      else if (isTrailingCommaAllowedInParameterList(element, phpSettings) &&
               element instanceof Parameter parameter && !parameter.isVariadic() &&
               parent instanceof ParameterList &&
               parent.getLastChild().equals(element)) {
        insertCommaBetweenElementAndLineBreak(element,
                                              PhpUselessTrailingCommaInspection.getWhiteSpace(parent),
                                              RPAREN,
                                              phpSettings.COMMA_AFTER_LAST_PARAMETER_STYLE);
      }
      else if (isTrailingCommaAllowedInUseList(element, phpSettings) &&
               element instanceof Variable &&
               parent instanceof PhpUseList) {
        insertCommaBetweenElementAndLineBreak(element,
                                              PhpUselessTrailingCommaInspection.getWhiteSpace(element),
                                              RPAREN,
                                              phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE);
      }
      else if (isTrailingCommaAllowedInFunctionCall(element, phpSettings) && element instanceof PhpExpression) {
        // Arguments of function calls and new expressions get a comma only when the expression is
        // the list's last child.
        if (parent instanceof ParameterList && (parent.getParent() instanceof FunctionReference || parent.getParent() instanceof NewExpression) &&
            parent.getLastChild().equals(element)) {
          insertCommaBetweenElementAndLineBreak(element,
                                                PhpUselessTrailingCommaInspection.getWhiteSpace(parent),
                                                RPAREN,
                                                phpSettings.COMMA_AFTER_LAST_ARGUMENT_STYLE);
        }

        // unset and isset keep their operands directly rather than in a ParameterList, so their
        // last operand is looked up from the construct itself.
        final PsiElement lastArgument = parent instanceof PhpUnset
                                        ? ContainerUtil.getLastItem(Arrays.asList(((PhpUnset)parent).getArguments()))
                                        : parent instanceof PhpIsset
                                          ? ContainerUtil.getLastItem(Arrays.asList(((PhpIsset)parent).getVariables()))
                                          : null;
        // An operand already followed by a comma, ignoring whitespace, is left alone so no
        // duplicate is written.
        if (lastArgument != null &&
            !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastArgument, true), opCOMMA) &&
            element.equals(lastArgument)) {
          insertCommaBetweenElementAndLineBreak(element,
                                                PhpUselessTrailingCommaInspection.getWhiteSpace(element),
                                                RPAREN,
                                                phpSettings.COMMA_AFTER_LAST_ARGUMENT_STYLE);
        }
      }
      else if (isTrailingCommaAllowedInMatchArm(element, phpSettings) &&
               element instanceof PhpMatchArm) {
        insertCommaBetweenElementAndLineBreak(element,
                                              PhpUselessTrailingCommaInspection.getWhiteSpace(element),
                                              RBRACE,
                                              PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE);
      }
    }

    /**
     * Example with a multi-line style: for "foo(\n  $a\n)" the whitespace "\n" contains a line
     * break and its next sibling is ), so a comma goes after $a, giving "foo(\n  $a,\n)". A
     * one-line call gets a comma only with ALWAYS.
     */
    private void insertCommaBetweenElementAndLineBreak(PsiElement element,
                                                       PsiElement whiteSpace,
                                                       TokenSet parentheses,
                                                       PhpCodeStyleSettings.PhpAddTrailingCommaStyle style) {
      if (style == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS) {
        // ALWAYS skips the line-break test; the closing-token check is still done in
        // insertCommaAfterElement.
        insertCommaAfterElement(element, parentheses, whiteSpace.getNextSibling());
      }
      else if (whiteSpace instanceof PsiWhiteSpace && containsLineBreak(whiteSpace.getText())) {
        final PsiElement next = whiteSpace.getNextSibling();
        if (myDocument != null && next != null && parentheses.contains(next.getNode().getElementType())) {
          insertCommaAfterElement(element, parentheses, next);
        }
      }
    }

    private void insertCommaAfterElement(PsiElement element, TokenSet parentheses, PsiElement next) {
      // This closing-token check repeats the caller's so that the ALWAYS path is also limited to a
      // position directly before the closer.
      if (myDocument != null && next != null && parentheses.contains(next.getNode().getElementType())) {
        // After a heredoc the comma is placed on a new line, indented one level, instead of right
        // after the element's text.
        final String toInsert = endsWithHeredoc(element)
                                ? "\n" + getIndentString() + ","
                                : ",";
        // The stale PSI end offset is shifted by the characters already inserted earlier in the
        // walk.
        myDocument.insertString(element.getTextRange().getEndOffset() + myDelta, toInsert);
        myDelta += toInsert.length();
      }
    }

    /**
     * For a key => value element the value is examined; for any other element its last child must
     * itself be the heredoc.
     */
    private static boolean endsWithHeredoc(final @NotNull PsiElement element) {
      if (element.getNode().getElementType() == HASH_ARRAY_ELEMENT) {
        final PhpPsiElement value = ((ArrayHashElement)element).getValue();
        return value != null && value.getNode().getElementType() == HEREDOC;
      }

      final PsiElement lastChild = element.getLastChild();
      return lastChild != null && lastChild.getNode().getElementType() == HEREDOC;
    }

    private String getIndentString() {
      CommonCodeStyleSettings.IndentOptions options = mySettings.getCommonSettings(PhpLanguage.INSTANCE).getIndentOptions();
      // Without indent options the heredoc comma is written at column zero.
      if (options == null) return "";
      // Zero blank lines, INDENT_SIZE columns and no extra spaces, rendered through the options,
      // so tabs or spaces follow the code style, e.g. size 4 with spaces gives four spaces.
      return new IndentInfo(0, options.INDENT_SIZE, 0).generateNewWhiteSpace(options);
    }
  }
}
