/*
 * Implements the common flow of PHP introduce refactorings on top of subclass hooks for scope,
 * context, occurrence search, presenter and inplace introducer. The editor entry point turns the
 * caret or selection into a PhpIntroduceContext, either directly from a selection or by offering
 * each enclosing introducible expression in a chooser. The context records the physical element in
 * the file, the logical element to extract (possibly parsed from a piece of a string or binary
 * expression), the scope, the enclosing context, all equivalent occurrences, and the subset whose
 * dependencies see the same writes. doInvoke then either starts an inplace template or shows a
 * dialog whose settings feed doRefactoring inside a write command. Failures travel as
 * RefactoringErrorException and end as editor error hints.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.core.CoreBundle;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldNamesAssignedByTheConstructorIndex;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpIntroduceBaseHandler<S extends PhpIntroduceBaseSettings, P extends PhpIntroduceBasePresenter<?, S, ?>>
  implements RefactoringActionHandler, PhpIntroduceRefactoringHandler<S> {

  protected static final Logger LOG = Logger.getInstance(PhpIntroduceBaseHandler.class);

  /**
   * Shared instance that getOccurrencesMap adds as a third map key; the class does not override
   * equals, so code that compares a received choice must compare it with this very instance.
   */
  public static PhpWithoutSideEffectsReplaceChoice WITHOUT_SIDE_EFFECTS_REPLACE_CHOICE = new PhpWithoutSideEffectsReplaceChoice();

  /**
   * Climbs from the element's parent to the nearest context element as defined by isContext. A
   * Constant of the DEFINE stub type is not used as the context; the search goes on to the next
   * context above it, so an expression inside such a constant gets the surrounding function,
   * field, parameter or file. The loops require some ancestor to be a context; for elements inside
   * a PhpFile the file itself ends the walk.
   */
  protected static @NotNull PsiElement findContext(PsiElement element) {
    PsiElement parent = element.getParent();
    while (!isContext(parent)) {
      parent = parent.getParent();
    }
    if (parent instanceof Constant && PhpPsiUtil.isOfType(parent, PhpStubElementTypes.DEFINE)) {
      // Stops one level below the next context so the following line can take that context as the
      // result.
      while (!isContext(parent.getParent())) {
        parent = parent.getParent();
      }
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * Defines the boundaries used both by findContext and by OccurrencesCollector when it pushes
   * nested contexts onto its stack.
   */
  private static boolean isContext(@Nullable PsiElement element) {
    if (element instanceof Constant) {
      return true;
    }
    return element instanceof Parameter || element instanceof Function || element instanceof PhpFile || element instanceof Field;
  }

  /**
   * Either end of the selection may sit on a quote character token or on the single-quoted literal
   * body token; both ends must match for the selection to count as inside one single-quoted
   * string.
   */
  private static boolean isSingleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType) {
    return (PhpTokenTypes.chLSINGLE_QUOTE.equals(startElementType) || PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE.equals(startElementType))
           && (PhpTokenTypes.chRSINGLE_QUOTE.equals(endElementType) || PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE.equals(endElementType));
  }

  /**
   * Same test for double-quoted strings, using the double quote tokens and the STRING_LITERAL body
   * token.
   */
  private static boolean isDoubleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType) {
    return (PhpTokenTypes.chLDOUBLE_QUOTE.equals(startElementType) || PhpTokenTypes.STRING_LITERAL.equals(startElementType))
           && (PhpTokenTypes.chRDOUBLE_QUOTE.equals(endElementType) || PhpTokenTypes.STRING_LITERAL.equals(endElementType));
  }

  /**
   * Only a whitespace token is dropped from the start of a selection.
   */
  private static boolean isSkipStartElement(@Nullable PsiElement startElement) {
    return startElement instanceof PsiWhiteSpace;
  }

  /**
   * A trailing whitespace or semicolon token is dropped, so selecting "$a + $b;" still matches the
   * expression without the semicolon.
   */
  private static boolean isSkipEndElement(@Nullable PsiElement endElement) {
    return endElement instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(endElement, PhpTokenTypes.opSEMICOLON);
  }

  /**
   * Looks first for an expression covering the range and then for a function, so a selected
   * closure is found when no expression is. The result is rejected unless it ends exactly at
   * endOffset and can stand as the right side of an assignment.
   */
  private static @Nullable PhpPsiElement findIntroducibleElementAtRange(PsiFile file, int startOffset, int endOffset) {
    PhpPsiElement element = PhpPsiUtil.findElementOfClassAtRange(file,
                                                                 startOffset,
                                                                 endOffset,
                                                                 PhpExpression.class,
                                                                 true,
                                                                 true);

    if (element == null) {
      element = PhpPsiUtil.findElementOfClassAtRange(file,
                                                     startOffset,
                                                     endOffset,
                                                     Function.class,
                                                     true,
                                                     true);
    }

    if (element != null && (element.getTextRange().getEndOffset() != endOffset || !PhpRefactoringUtil.canBeAssignmentValue(element))) {
      element = null;
    }
    return element;
  }

  /**
   * Parses the selected text on its own as a binary expression, for a selection that covers only
   * part of a larger one. Example: in "$a + $b * $c", selecting "$b * $c" parses into a
   * 7-character binary expression equal to the selection length, so it is accepted. The result
   * lives outside the file, which is why the context keeps a logical element apart from the
   * physical one.
   */
  private static @Nullable PhpPsiElement extractFromBinaryExpression(PsiFile file, int startOffset, int endOffset) {
    String selectedText = file.getText().substring(startOffset, endOffset);
    BinaryExpression selectedExpression = (BinaryExpression)PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                                                                                                      PhpElementTypes.BINARY_EXPRESSIONS,
                                                                                                      selectedText);
    if (selectedExpression == null) return null;
    // A parse that covers less than the selected text means the text is not one binary expression.
    if (selectedExpression.getTextLength() != endOffset - startOffset) {
      return null;
    }
    if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
      return null;
    }

    return selectedExpression;
  }

  /**
   * Builds a standalone double-quoted literal from a part of a string: a quote is added on each
   * side where the selection does not reach the literal's own boundary. Example: in "Hello $name",
   * selecting Hello gives the text Hello, which gets a quote on both sides; selecting from the
   * opening quote through Hello only gets a closing quote. Parse errors reject the selection.
   */
  private static @Nullable PhpPsiElement extractFromDoubleQuotedString(PsiFile file,
                                                                       StringLiteralExpression context,
                                                                       int startOffset,
                                                                       int endOffset) {
    TextRange fullRange = context.getTextRange();
    String selectedText = file.getText().substring(startOffset, endOffset);
    if (fullRange.getStartOffset() != startOffset) {
      selectedText = "\"" + selectedText;
    }
    if (fullRange.getEndOffset() != endOffset) {
      selectedText = selectedText + "\"";
    }

    PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.STRING, selectedText);
    if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
      return null;
    }

    return selectedExpression;
  }

  /**
   * Same as the double-quoted case, adding single quotes where the selection stops short of the
   * literal's ends.
   */
  private static @Nullable PhpPsiElement extractFromSingleQuotedString(PsiFile file,
                                                                       StringLiteralExpression context,
                                                                       int startOffset,
                                                                       int endOffset) {
    TextRange fullRange = context.getTextRange();
    String selectedText = file.getText().substring(startOffset, endOffset);
    if (fullRange.getStartOffset() != startOffset) {
      selectedText = "'" + selectedText;
    }
    if (fullRange.getEndOffset() != endOffset) {
      selectedText = selectedText + "'";
    }

    StringLiteralExpression selectedExpression = (StringLiteralExpression)PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                                                                                                                    PhpElementTypes.STRING,
                                                                                                                    selectedText);
    if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
      return null;
    }

    return selectedExpression;
  }

  /**
   * Turns selected heredoc content into a double-quoted literal, escaping quotes first so that
   * quote characters in the content do not end the new literal.
   */
  private static @Nullable PhpPsiElement extractFromHeredoc(PsiFile file,
                                                            int startOffset,
                                                            int endOffset) {
    String selectedText = file.getText().substring(startOffset, endOffset);
    PhpPsiElement selectedExpression = PhpPsiElementFactory
      .createPhpPsiFromText(file.getProject(), PhpElementTypes.STRING, "\"" + StringUtil.escapeQuotes(selectedText) + "\"");
    if (PsiTreeUtil.hasErrorElements(selectedExpression)) return null;
    return selectedExpression;
  }

  /**
   * Highlights the extracted piece and every occurrence while a dialog is open. A physical element
   * is highlighted as a PSI element; a logical element parsed from text exists only as a range, so
   * that range is highlighted instead. The returned highlighters are what the caller must remove
   * afterwards.
   */
  protected static @NotNull ArrayList<RangeHighlighter> highlightOccurrences(PhpIntroduceContext introduceContext) {
    Project project = introduceContext.getProject();
    HighlightManager highlightManager = HighlightManager.getInstance(project);
    ArrayList<RangeHighlighter> result = new ArrayList<>();

    if (introduceContext.isPhysical()) {
      highlightManager.addOccurrenceHighlights(introduceContext.getEditor(),
                                               new PsiElement[]{introduceContext.getPhysicalElement()},
                                               EditorColors.SEARCH_RESULT_ATTRIBUTES, true, result);
    }
    else {
      TextRange range = introduceContext.getLogicalElementRange();
      highlightManager.addRangeHighlight(introduceContext.getEditor(), range.getStartOffset(), range.getEndOffset(),
                                         EditorColors.SEARCH_RESULT_ATTRIBUTES, true, result);
    }

    if (!introduceContext.getOccurrences(OccurrencesChooser.ReplaceChoice.ALL).isEmpty()) {
      highlightManager.addOccurrenceHighlights(introduceContext.getEditor(),
                                               PsiUtilCore.toPsiElementArray(introduceContext.getOccurrences(OccurrencesChooser.ReplaceChoice.ALL)),
                                               EditorColors.SEARCH_RESULT_ATTRIBUTES, true, result);
    }

    // The status bar may be absent, for example when no frame shows the project, so the hint is
    // only set when one exists.
    StatusBar bar = WindowManager.getInstance().getStatusBar(project);
    if (bar != null) {
      bar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
    }
    return result;
  }

  /**
   * Replaces the part of the binary expression text covered by insertionRange, given in file
   * offsets, and reparses the result. Example: "$a + $b * $c" starting at offset 100 with range
   * 105 to 112 gives relative 5 to 12, so the text becomes "$a + " plus the inserted "$x", that is
   * "$a + $x". The range must lie inside the expression's range or substring throws.
   */
  protected static PhpPsiElement insertIntoBinaryExpression(BinaryExpression binaryExpression, TextRange insertionRange, String insertionText) {
    TextRange referencePointRange = binaryExpression.getTextRange();
    String referencePointText = binaryExpression.getText();
    int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
    int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();
    String expression = referencePointText.substring(0, expressionRelativeStart) +
                        insertionText +
                        referencePointText.substring(expressionRelativeEnd);

    return PhpPsiElementFactory.createPhpPsiFromText(binaryExpression.getProject(), PhpElementTypes.BINARY_EXPRESSIONS, expression);
  }

  /**
   * Splices the inserted text into the heredoc wrapped in braces, so it is parsed as a complex
   * interpolation such as {$x} rather than as plain text.
   */
  protected static PhpPsiElement insertIntoHeredoc(StringLiteralExpression heredocExpression,
                                                   TextRange embeddingRange,
                                                   String embeddingText
  ) {
    TextRange referencePointRange = heredocExpression.getTextRange();
    String referencePointText = heredocExpression.getText();
    int expressionRelativeStart = embeddingRange.getStartOffset() - referencePointRange.getStartOffset();
    int expressionRelativeEnd = embeddingRange.getEndOffset() - referencePointRange.getStartOffset();
    String expression = referencePointText.substring(0, expressionRelativeStart) +
                        "{" + embeddingText + "}" +
                        referencePointText.substring(expressionRelativeEnd);

    return (PhpPsiElement)PhpPsiElementFactory.createFromText(heredocExpression.getProject(), PhpElementTypes.HEREDOC, expression);
  }

  /**
   * Splits the literal at insertionRange and joins the parts with concatenation, closing the quote
   * before the inserted text and reopening it after. Example: 'Hello world' at offset 0 with range
   * 7 to 12 and text $x gives prefix 'Hello plus a quote and a dot, then $x, then the remaining
   * closing quote reopened, 'Hello '.$x.''. The quote character is taken from the literal's first
   * character.
   */
  protected static PhpPsiElement insertIntoStringByConcatenation(StringLiteralExpression stringExpression,
                                                                 TextRange insertionRange,
                                                                 String insertionText
  ) {
    TextRange referencePointRange = stringExpression.getTextRange();
    String referencePointText = stringExpression.getText();
    int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
    int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();

    StringBuilder expressionBuilder = new StringBuilder();
    char quote = stringExpression.getText().charAt(0);
    if (expressionRelativeStart > 0) {
      String expressionTextStart = referencePointText.substring(0, expressionRelativeStart);
      // A single trailing backslash would escape the added closing quote, so a second backslash is
      // added to pair with it; an already doubled backslash needs nothing.
      if (expressionTextStart.endsWith("\\") && !expressionTextStart.endsWith("\\\\")) {
        expressionBuilder.append(expressionTextStart).append("\\").append(quote).append(".");
      }
      else {
        expressionBuilder.append(expressionTextStart).append(quote).append(".");
      }
    }

    expressionBuilder.append(insertionText);

    // With nothing left after the range, such as a selection that runs to the end of the text, no
    // trailing concatenation is added.
    if (referencePointText.length() - expressionRelativeEnd > 0) {
      expressionBuilder.append(".").append(quote).append(referencePointText.substring(expressionRelativeEnd));
    }

    return PhpPsiElementFactory.createPhpPsiFromText(stringExpression.getProject(),
                                                     PhpElementTypes.CONCATENATION_EXPRESSION,
                                                     expressionBuilder.toString());
  }

  /**
   * Rebuilds a double-quoted literal with the inserted text embedded as {text}. Example: "Hello
   * world" at offset 0 with range 7 to 12 gives the prefix "Hello , then {$x}, then only the
   * closing quote remains, which is not longer than one character, so a fresh quote is added:
   * "Hello {$x}".
   */
  protected static PhpPsiElement insertIntoStringByEmbeding(StringLiteralExpression stringExpression,
                                                            TextRange embeddingRange,
                                                            String embeddingText
  ) {
    TextRange referencePointRange = stringExpression.getTextRange();
    String referencePointText = stringExpression.getText();
    int expressionRelativeStart = embeddingRange.getStartOffset() - referencePointRange.getStartOffset();
    int expressionRelativeEnd = embeddingRange.getEndOffset() - referencePointRange.getStartOffset();

    StringBuilder expressionBuilder = new StringBuilder();

    // A start offset of 0 or 1 leaves no real content before the range, so the prefix is replaced
    // by a single opening quote; the same holds for the suffix below.
    if (expressionRelativeStart > 1) {
      expressionBuilder.append(referencePointText, 0, expressionRelativeStart);
    }
    else {
      expressionBuilder.append("\"");
    }
    expressionBuilder.append("{");
    expressionBuilder.append(embeddingText);
    expressionBuilder.append("}");
    if (referencePointText.length() - expressionRelativeEnd > 1) {
      expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
    }
    else {
      expressionBuilder.append("\"");
    }

    return PhpPsiElementFactory.createPhpPsiFromText(stringExpression.getProject(), PhpElementTypes.STRING, expressionBuilder.toString());
  }

  /**
   * Only the editor-based entry point is supported; this overload always throws.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Every RefactoringErrorException thrown while building the context ends here as an error hint
   * in the editor.
   */
  @Override
  public void invoke(final @NotNull Project project,
                     final @NotNull Editor editor,
                     final @NotNull PsiFile file,
                     DataContext dataContext) {
    try {
      invoke(project, editor, file);
    }
    catch (RefactoringErrorException e) {
      showErrorHint(project, editor, e.getMessage());
    }
  }

  /**
   * The read-only check comes first, so nothing is searched in a file that cannot be changed.
   * findIntroduceContext may itself select the current line when the caret finds nothing, which
   * sends that case into the selection branch below.
   */
  private void invoke(@NotNull Project project,
                      @NotNull Editor editor,
                      @NotNull PsiFile file) throws RefactoringErrorException {
    if (!CommonRefactoringUtil.checkReadOnlyStatus(project, file)) {
      showErrorHint(project, editor, CoreBundle.message("editing.read.only.file.hint"));
      return;
    }

    final PhpIntroduceContext introduceContext = findIntroduceContext(editor, file);
    if (introduceContext == null) {
      throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.no.expression.selected"));
    }
    // A selection names exactly one element, so it is checked and used without offering enclosing
    // expressions.
    if (editor.getSelectionModel().hasSelection()) {
      if (!isSupported(introduceContext.getPhysicalElement())) {
        throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.not.supported.expression",
                                                              getRefactoringName()));
      }
      invoke(introduceContext);
      return;
    }

    // With only a caret, the found element and each enclosing introducible expression are
    // candidates; one candidate is used directly and several go to a chooser.
    final List<PsiElement> collectedExpressions = collectIntroducibleElements(introduceContext);

    if (collectedExpressions.size() == 1) {
      invoke(getIntroduceContext(editor, collectedExpressions.get(0)));
    }
    else if (collectedExpressions.isEmpty()) {
      throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.not.supported.expression",
                                                            getRefactoringName()));
    }
    else {
      // The chooser calls back later, outside the try of the public invoke, so the callback
      // catches its own errors and shows them.
      showChooser(editor, collectedExpressions, new Pass<>() {
        @Override
        public void pass(PsiElement phpExpression) {
          try {
            invoke(getIntroduceContext(editor, phpExpression));
          }
          catch (RefactoringErrorException e) {
            showErrorHint(project, editor, e.getMessage());
          }
        }
      });
    }
  }

  /**
   * Tries the caret first; when that finds nothing, the caret line is selected and the selection
   * path runs. When a context is found, the editor selection is reset to the physical element or,
   * for a piece parsed from text, to the logical range, so the user sees exactly what will be
   * extracted.
   */
  public @Nullable PhpIntroduceContext findIntroduceContext(@NotNull Editor editor, @NotNull PsiFile file) throws RefactoringErrorException {
    PhpIntroduceContext introduceContext = null;
    if (!editor.getSelectionModel().hasSelection()) {
      final int offset = editor.getCaretModel().getOffset();
      introduceContext = findIntroduceContextByCaret(editor, file, offset);
      if (introduceContext == null) {
        editor.getSelectionModel().selectLineAtCaret();
      }
    }
    if (editor.getSelectionModel().hasSelection()) {
      introduceContext = findIntroduceContextBySelection(editor,
                                                         file,
                                                         editor.getSelectionModel().getSelectionStart(),
                                                         editor.getSelectionModel().getSelectionEnd());
      if (introduceContext != null) {
        TextRange selectionRange;
        if (introduceContext.isPhysical()) {
          selectionRange = introduceContext.getPhysicalElementRange();
        }
        else {
          selectionRange = introduceContext.getLogicalElementRange();
        }
        editor.getSelectionModel().setSelection(selectionRange.getStartOffset(), selectionRange.getEndOffset());
      }
    }
    return introduceContext;
  }

  /**
   * In unit test mode the inplace path is always taken, without a chooser, and no other occurrence
   * is replaced.
   */
  public void invoke(final @NotNull PhpIntroduceContext introduceContext) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      assert canPerformInplaceIntroduce(introduceContext);
      performInplaceIntroduce(introduceContext, OccurrencesChooser.ReplaceChoice.NO);
      return;
    }
    doInvoke(introduceContext);
  }

  /**
   * Documents are committed before any PSI work so the tree matches the editor text. The inplace
   * path needs all of: not a test run, inplace rename enabled in the editor settings, the subclass
   * allowing it, and an element that is not an intention preview copy; otherwise the dialog path
   * runs.
   */
  protected void doInvoke(final @NotNull PhpIntroduceContext introduceContext) {
    final String featureId = getFeatureId();
    if (featureId != null) {
      FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId);
    }

    PsiDocumentManager.getInstance(introduceContext.getProject()).commitAllDocuments();
    if (!ApplicationManager.getApplication().isUnitTestMode() &&
        introduceContext.getEditor().getSettings().isVariableInplaceRenameEnabled() &&
        canPerformInplaceIntroduce(introduceContext) && !IntentionPreviewUtils.isPreviewElement(introduceContext.getPhysicalElement())) {
      performInplaceIntroduce(introduceContext);
    }
    else {
      chooseTargetBlockAndPerformIntroduce(introduceContext, (updatedContext) -> performIntroduceWithDialog(updatedContext));
    }
  }

  /**
   * Highlighting stays only while the modal dialog is shown and is removed whether the user
   * confirms or cancels. Nothing is changed unless the dialog exited with OK and produced
   * settings; the change runs as one named write command.
   */
  public void performIntroduceWithDialog(final @NotNull PhpIntroduceContext introduceContext) {
    final ArrayList<RangeHighlighter> highlighters = highlightOccurrences(introduceContext);

    final P presenter = getPresenter(introduceContext);
    presenter.show();

    for (RangeHighlighter highlighter : highlighters) {
      HighlightManager.getInstance(introduceContext.getProject()).removeSegmentHighlighter(introduceContext.getEditor(), highlighter);
    }

    if (!presenter.isOkExit()) {
      return;
    }

    final S settings = presenter.getSettings();
    if (settings == null) {
      return;
    }

    WriteCommandAction.writeCommandAction(introduceContext.getProject()).withName(getRefactoringName()).run(
      () -> {
        doRefactoring(introduceContext, settings);
      });
  }

  /**
   * The replace chooser is shown only when there is more than one occurrence and the source
   * element is not itself to be replaced. Otherwise no question is asked: ALL when the source
   * element is replaced, NO when it is not.
   */
  private void performInplaceIntroduce(final @NotNull PhpIntroduceContext context) {
    if (!context.isToReplaceSourceElement() && context.getOccurrencesCount() > 1) {
      OccurrencesChooser
        .simpleChooser(context.getEditor())
        .showChooser(getOccurrencesMap(context),
                     RefactoringBundle.message("replace.multiple.occurrences.found"),
                     choice -> chooseTargetBlockAndPerformIntroduce(context, (updatedContext) -> performInplaceIntroduce(updatedContext, choice)));
    }
    else {
      chooseTargetBlockAndPerformIntroduce(context, (updatedContext) ->
        performInplaceIntroduce(updatedContext, updatedContext.isToReplaceSourceElement() ? OccurrencesChooser.ReplaceChoice.ALL : OccurrencesChooser.ReplaceChoice.NO)
      );
    }
  }

  /**
   * Builds the entries of the replace chooser. LinkedHashMap keeps them in the order NO, ALL, then
   * the optional entry for occurrences without side effects, which is added only when that list
   * has a different size from the full list, so identical choices are not offered twice.
   */
  private static @NotNull Map<OccurrencesChooser.BaseReplaceChoice, List<PsiElement>> getOccurrencesMap(@NotNull PhpIntroduceContext context) {
    final Map<OccurrencesChooser.BaseReplaceChoice, List<PsiElement>> occurrencesMap = new LinkedHashMap<>();
    occurrencesMap.put(OccurrencesChooser.ReplaceChoice.NO, Collections.singletonList(context.getLogicalElement()));
    final SmartList<PsiElement> allOccurrences = new SmartList<>(context.getOccurrencesWithLogicalElement());
    occurrencesMap.put(OccurrencesChooser.ReplaceChoice.ALL, allOccurrences);
    final Collection<PsiElement> nonModifyingElementOccurrences = context.getNonModifyingElementOccurrences();
    if (nonModifyingElementOccurrences.size() != allOccurrences.size()) {
      occurrencesMap.put(WITHOUT_SIDE_EFFECTS_REPLACE_CHOICE, new SmartList<>(nonModifyingElementOccurrences));
    }

    return occurrencesMap;
  }

  /**
   * The default passes the context straight through; an override can pick another target block and
   * hand an updated context to the callback.
   */
  protected void chooseTargetBlockAndPerformIntroduce(final PhpIntroduceContext introduceContext,
                                                      Consumer<PhpIntroduceContext> performIntroduceCallback) {
    performIntroduceCallback.accept(introduceContext);
  }

  /**
   * Settings are derived from the chosen replace option before the introducer is created, since
   * the introducer is built from them.
   */
  public void performInplaceIntroduce(final PhpIntroduceContext context,
                                      final OccurrencesChooser.BaseReplaceChoice choice) {
    final S settings = getInplaceIntroduceSettings(context, choice);
    final PhpBaseInplaceIntroducer<? extends PhpNamedElement, S> introducer = getInplaceIntroducer(context, settings);

    introducer.startInplaceIntroduceTemplate();
  }

  protected abstract @NotNull PhpBaseInplaceIntroducer<? extends PhpNamedElement, S> getInplaceIntroducer(@NotNull PhpIntroduceContext context, @NotNull S settings);

  protected abstract @NotNull S getInplaceIntroduceSettings(@NotNull PhpIntroduceContext context, OccurrencesChooser.BaseReplaceChoice choice);

  protected abstract boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext introduceContext);

  /**
   * Null means no feature usage is recorded.
   */
  protected @Nullable String getFeatureId() {
    return null;
  }

  @Override
  public abstract @Nls String getRefactoringName();

  protected abstract @NotNull P getPresenter(PhpIntroduceContext introduceContext);

  private boolean isSupported(@NotNull PsiElement expression) {
    // expression does not intersect with its own return type
    final PsiElement parent = expression.getParent().getParent();
    if (parent instanceof Function) {
      final PhpReturnType returnType = ((Function)parent).getTypeDeclaration();
      if (returnType != null && returnType.getClassReferences().stream().anyMatch(r -> r == expression)) {
        return false;
      }
    }

    // An array access written to by an assignment is rejected, for example $a['k'] in $a['k'] = 1,
    // because its range lies inside the assigned variable.
    if (expression instanceof ArrayAccessExpression) {
      final AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(expression, false, AssignmentExpression.class);

      if (assignmentExpression != null) {
        final PhpPsiElement variable = assignmentExpression.getVariable();
        if (variable != null && variable.getTextRange().contains(expression.getTextRange())) {
          return false;
        }
      }
    }

    // A wrapper whose only child is an expression with the same range is rejected, so only the
    // inner expression is offered and not both.
    if (expression.getChildren().length == 1 && expression.getFirstChild() instanceof PhpExpression &&
        expression.getTextRange().equals(expression.getFirstChild().getTextRange())) {
      return false;
    }

    final MultiassignmentExpression multiassignment =
      PhpPsiUtil.getParentOfClass(expression, false, MultiassignmentExpression.class);

    // Inside a destructuring assignment only the value side is allowed; in [$a, $b] = foo(),
    // selecting $a starts outside foo() and is rejected.
    if (multiassignment != null) {
      final PhpPsiElement assignedValue = multiassignment.getValue();

      if (assignedValue != null && !assignedValue.getTextRange().contains(expression.getTextRange().getStartOffset())) {
        return false;
      }
    }

    if (expression instanceof AssignmentExpression) {
      return false;
    }

    if (expression instanceof Function && ((Function)expression).isClosure()) {
      return false;
    }
    // PHPDoc types and method types in PHPDoc are never extracted.
    if (expression instanceof PhpDocType || PhpPsiUtil.isOfType(expression.getParent(), PhpDocElementTypes.phpDocMethodType)) {
      return false;
    }

    return isSupportedExpression(expression);
  }

  protected abstract boolean isSupportedExpression(@NotNull PsiElement expression);

  protected abstract boolean isSupportedScope(@Nullable PsiElement scope, @NotNull PsiElement element);

  protected abstract boolean isSupportedContext(@NotNull PsiElement element, @NotNull PsiElement logicalExpr, PsiElement physicalExpr);

  /**
   * Clears any editor selection and returns null; an override gets this clearing only by calling
   * this method.
   */
  public @Nullable PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext, @NotNull S settings) {
    final Editor editor = introduceContext.getEditor();
    if (editor != null) {
      if (editor.getSelectionModel().hasSelection()) {
        editor.getSelectionModel().removeSelection();
      }
    }

    return null;
  }

  protected abstract @Nullable PsiElement findScope(@NotNull PsiElement element);

  /**
   * For a parenthesized expression the parentheses stay the physical element while the inner
   * expression becomes the logical element and gives the range. Empty parentheses have nothing to
   * extract and fail.
   */
  public @NotNull PhpIntroduceContext getIntroduceContext(Editor editor, PsiElement element) throws RefactoringErrorException {
    if (element instanceof ParenthesizedExpression) {
      final PhpPsiElement unparenthesized = ((ParenthesizedExpression)element).extract();

      if (unparenthesized == null) {
        throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
      }
      return getIntroduceContext(editor, element, unparenthesized, unparenthesized.getTextRange());
    }

    return getIntroduceContext(editor, element, element, element.getTextRange());
  }

  /**
   * Checks run in this order: a scope must exist, the subclass must accept it, then the context
   * found by findContext must be accepted. Occurrences must be stored before the filter runs,
   * since the filter reads them back from the context.
   */
  private @NotNull PhpIntroduceContext getIntroduceContext(Editor editor,
                                                           @NotNull PsiElement physicalElement,
                                                           @NotNull PsiElement logicalElement,
                                                           @NotNull TextRange elementRange) throws RefactoringErrorException {
    final PsiElement scope = findScope(physicalElement);
    if (scope == null) {
      throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.not.supported.scope", getRefactoringName()));
    }
    if (!isSupportedScope(scope, logicalElement)) {
      throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
    }
    final PsiElement context = findContext(physicalElement);
    if (!isSupportedContext(context, logicalElement, physicalElement)) {
      throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
    }
    final PhpIntroduceContext introduceContext = new PhpIntroduceContext(editor, physicalElement, logicalElement, elementRange, scope, context,
                                                                         physicalElement.getContainingFile(),
                                                                         replaceSourceElementIfPossible());
    final Collection<PsiElement> occurrences = getOccurrences(scope, logicalElement, introduceContext.isPhysical(), context, elementRange,
                                                              introduceContext);
    introduceContext.setOccurrences(occurrences);
    introduceContext.setNonModifyingElementOccurrences(filterOccurrencesWithDifferentDependencies(introduceContext));
    return introduceContext;
  }

  /**
   * Keeps only the occurrences that see the same writes to their dependencies as the extracted
   * element. With no occurrences, or an element without dependencies such as a literal, every
   * occurrence is kept. Any dependency call that may have side effects keeps none. Otherwise each
   * occurrence needs the same number of dependencies and the same set of change instructions among
   * its control flow predecessors. Example: in $a + 1; $a = 5; $a + 1; the second occurrence also
   * sees the write $a = 5, so the sets differ and it is dropped.
   */
  private @NotNull Collection<PsiElement> filterOccurrencesWithDifferentDependencies(@NotNull PhpIntroduceContext introduceContext) {
    final PsiElement logicalElement = introduceContext.getLogicalElement();
    final Collection<PsiElement> occurrences = introduceContext.getOccurrences(OccurrencesChooser.ReplaceChoice.ALL);
    final Collection<PhpPsiElement> dependencies = findDependencies(logicalElement);
    if (occurrences.isEmpty() || dependencies.isEmpty()) {
      return occurrences;
    }

    boolean hasDependencyWithSideEffects = StreamEx.of(dependencies)
      .select(FunctionReference.class)
      .anyMatch(call -> PhpSideEffectDetector.canContainSideEffect(call));
    if (hasDependencyWithSideEffects) {
      return Collections.emptyList();
    }

    final Collection<PhpInstruction> dependenciesChanges = getDependenciesChanges(dependencies, false);
    final Collection<PsiElement> filteredOccurrences = new ArrayList<>();
    for (final PsiElement occurrence : occurrences) {
      final Collection<PhpPsiElement> occurrenceDependencies = findDependencies(occurrence);
      if (dependencies.size() != occurrenceDependencies.size()) {
        continue;
      }

      // The occurrence walk includes the occurrence's own access, and instructions that cover the
      // logical element are removed, so the logical element's own accesses do not count as a
      // difference.
      final Collection<PhpInstruction> occurrencesDependenciesChanges = getDependenciesChanges(occurrenceDependencies, true)
        .stream()
        .filter(accessVariableInstruction -> !accessRangeContainsElement(accessVariableInstruction, logicalElement))
        .collect(Collectors.toSet());
      if (!dependenciesChanges.equals(occurrencesDependenciesChanges)) {
        continue;
      }
      //occurrence intersects with instruction that we want to move out of gap
      if (ContainerUtil.exists(occurrencesDependenciesChanges, dependencyChange -> accessRangeContainsElement(dependencyChange, occurrence))) {
        continue;
      }

      filteredOccurrences.add(occurrence);
    }

    return filteredOccurrences;
  }

  /**
   * Passing false makes the element itself count when it is a variable, field reference, call or
   * array access.
   */
  private static @NotNull Collection<PhpPsiElement> findDependencies(@NotNull PsiElement logicalElement) {
    return PsiTreeUtil.findChildrenOfAnyType(logicalElement,
                                             false,
                                             Variable.class,
                                             FieldReference.class,
                                             FunctionReference.class,
                                             ArrayAccessExpression.class);
  }

  /**
   * Compares only the element's start offset with the anchor's range; an instruction without an
   * anchor throws here.
   */
  private static boolean accessRangeContainsElement(@NotNull PhpInstruction accessInstruction, @NotNull PsiElement element) {
    final TextRange instructionRange = Objects.requireNonNull(accessInstruction.getAnchor()).getTextRange();

    return instructionRange.contains(element.getTextRange().getStartOffset());
  }

  /**
   * Collects, for each dependency, the instructions among its control flow predecessors that can
   * change it: non-read accesses to the same variable, field reference or array element, calls
   * that may change the instance a field is read through, and uses of that instance inside a
   * closure. Dependencies with no access instruction add nothing. visitSelf is passed on to decide
   * whether the dependency's own access is visited as well.
   */
  private Collection<PhpInstruction> getDependenciesChanges(final Collection<PhpPsiElement> dependencies,
                                                            boolean visitSelf) {
    final Set<PhpInstruction> changeInstructions = new HashSet<>();

    for (final PhpPsiElement dependency : dependencies) {
      final PhpAccessInstruction dependencyAccess = PhpControlFlowUtil.getAccessInstruction(dependency, PhpAccessInstruction.class);
      if (dependencyAccess == null) {
        continue;
      }

      final PhpAccessVariableInstruction variableDependencyAccess =
        ObjectUtils.tryCast(dependencyAccess, PhpAccessVariableInstruction.class);
      PhpControlFlowUtil.processPredecessors(dependencyAccess, visitSelf, new PhpInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          final FunctionReference reference = instruction.getFunctionReference();
          // A call counts as a change to a field dependency only when it can affect the instance
          // state through the field's variable name and may have side effects.
          if (dependencyAccess instanceof PhpAccessFieldByVariableInstruction) {
            final FieldReference fieldReference = ((PhpAccessFieldByVariableInstruction)dependencyAccess).getFieldReference();

            if (fieldReference != null) {
              final CharSequence variableName = ((PhpAccessFieldByVariableInstruction)dependencyAccess).getVariableName();

              if (variableName != null &&
                  PhpFieldNamesAssignedByTheConstructorIndex.canAffectTheInstanceStateByVariableName(instruction, variableName) &&
                  PhpSideEffectDetector.canContainSideEffect(reference)) {
                changeInstructions.add(instruction);
                return true;
              }
            }
          }

          return super.processPhpCallInstruction(instruction);
        }

        @Override
        public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
          // Only an access to the very same field reference is checked for being a write.
          if (dependencyAccess instanceof PhpAccessFieldByVariableInstruction &&
              instruction.isSameFieldReference((PhpAccessFieldByVariableInstruction)dependencyAccess)) {
            return processDependencyAccess(instruction);
          }
          return super.processAccessFieldByVariableInstruction(instruction);
        }

        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Variable names are compared with PhpLangUtil rather than plain equality, and only a
          // non-read access of that variable is recorded.
          if (variableDependencyAccess != null &&
              PhpLangUtil.equalsVariableNames(variableDependencyAccess.getVariableName(), instruction.getVariableName())) {
            return processDependencyAccess(instruction);
          }

          // For a field dependency, a use of the same instance variable inside a closure is
          // recorded, since the closure may change the instance.
          if (dependencyAccess instanceof PhpAccessFieldByVariableInstruction) {
            final CharSequence name = ((PhpAccessFieldByVariableInstruction)dependencyAccess).getVariableName();

            if (name != null &&
                PhpFieldNamesAssignedByTheConstructorIndex.isSameInstanceReference(instruction.getAnchor(), name) &&
                PhpPsiUtil.getParentByCondition(instruction.getAnchor(), true, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLOSURE)) !=
                null) {
              changeInstructions.add(instruction);
              return true;
            }
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
          if (dependencyAccess instanceof PhpArrayAccessInstruction) {
            if (sameArrayAccesses((PhpArrayAccessInstruction)dependencyAccess, instruction)) {
              return processDependencyAccess(instruction);
            }
          }
          return super.processArrayAccessInstruction(instruction);
        }

        // Two array accesses match only when both the variable name and the key are the same, so
        // $a['x'] and $a['y'] are separate dependencies.
        private static boolean sameArrayAccesses(PhpArrayAccessInstruction dependencyAccess, PhpArrayAccessInstruction instruction) {
          return PhpLangUtil.equalsVariableNames(dependencyAccess.getVariableName(), instruction.getVariableName()) &&
                 PhpArrayAccessTypeAnalyzer.sameArrayKeys(dependencyAccess.getKey(), instruction.getKey());
        }

        // Every access that is neither a read nor a light read is recorded as a change; both
        // branches return true, so they differ only in recording.
        private boolean processDependencyAccess(PhpAccessInstruction instruction) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          if (!access.isRead() && !access.isLightRead()) {
            changeInstructions.add(instruction);
            return true;
          }
          return true;
        }
      });
    }

    return changeInstructions;
  }

  /**
   * Default false; the value is stored in the context and decides whether the inplace path
   * replaces the source element.
   */
  protected boolean replaceSourceElementIfPossible() {
    return false;
  }

  protected abstract Collection<PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                           @NotNull PsiElement logicalElement,
                                                           boolean isPhysical,
                                                           @NotNull PsiElement sampleContext,
                                                           @NotNull TextRange elementRange,
                                                           @NotNull PhpIntroduceContext introduceContext);

  /**
   * Candidates are ordered innermost first: the caret element, unless it is $this directly under a
   * member reference, then each enclosing introducible expression inside the scope. Example: caret
   * on $b in foo($a + $b) can give $b, then $a + $b, then foo($a + $b), each subject to
   * isSupported. Only the enclosing candidates are checked against the scope.
   */
  protected @NotNull List<PsiElement> collectIntroducibleElements(PhpIntroduceContext introduceContext) {
    final List<PsiElement> collectedElements = new ArrayList<>();
    final PsiElement physicalElement = introduceContext.getPhysicalElement();
    PhpPsiElement outerElement = getParentIntroducibleElement(physicalElement, true);

    if (isSupported(physicalElement) && !isThisReferenceInMemberContext(physicalElement, outerElement)) {
      collectedElements.add(physicalElement);
    }

    while (outerElement != null) {
      if (isSupportedScope(introduceContext.getScope(), outerElement) && isSupported(outerElement)) {
        collectedElements.add(outerElement);
      }
      outerElement = getParentIntroducibleElement(outerElement, true);
    }
    return collectedElements;
  }

  /**
   * True for $this whose nearest introducible parent is a member reference such as $this->x, so
   * the member reference is offered and bare $this is not.
   */
  public static boolean isThisReferenceInMemberContext(PsiElement physicalElement, PsiElement outerElement) {
    return PhpLangUtil.isThisReference(physicalElement) && outerElement instanceof MemberReference;
  }

  /**
   * Walks up from the element (strict) or from the element itself (non-strict). Expressions count
   * only until a Statement has been passed, so the search never leaves the current statement;
   * functions that can be assigned, such as closures, are returned even after that. In strict mode
   * a parenthesized expression is replaced by the result of getOuterParentOfType.
   */
  protected @Nullable PhpPsiElement getParentIntroducibleElement(@NotNull PsiElement element, boolean strict) {
    PsiElement curElement;

    if (strict) {
      curElement = element.getParent();
    }
    else {
      curElement = element;
    }

    boolean statementPassed = false;

    while (curElement != null) {
      if (curElement instanceof Statement) {
        statementPassed = true;
      }
      else if (!statementPassed && curElement instanceof PhpExpression && PhpRefactoringUtil.canBeAssignmentValue(curElement)) {
        if (strict) {
          if (curElement instanceof ParenthesizedExpression) {
            return PhpPsiUtil.getOuterParentOfType((ParenthesizedExpression)curElement, ParenthesizedExpression.class);
          }
        }
        return (PhpPsiElement)curElement;
      }

      if (curElement instanceof Function && PhpRefactoringUtil.canBeAssignmentValue(curElement)) {
        return (PhpPsiElement)curElement;
      }

      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * Moves the lookup off whitespace and semicolons so a caret just after an expression still finds
   * it. Example: with the caret after foo(); at a line end, the element at the caret is
   * whitespace, so the previous character, the semicolon, is taken; being a semicolon it is
   * replaced by the element two characters back, the closing parenthesis.
   */
  private @Nullable PhpIntroduceContext findIntroduceContextByCaret(@NotNull Editor editor,
                                                                    @NotNull PsiFile file,
                                                                    int offset) throws RefactoringErrorException {
    PsiElement elementAtOffset = file.findElementAt(offset);

    if (elementAtOffset == null || elementAtOffset instanceof PsiWhiteSpace) {
      elementAtOffset = file.findElementAt(offset - 1);
    }

    if (elementAtOffset == null || PhpPsiUtil.isOfType(elementAtOffset, PhpTokenTypes.opSEMICOLON)) {
      elementAtOffset = file.findElementAt(offset - 1);

      if (PhpPsiUtil.isOfType(elementAtOffset, PhpTokenTypes.opSEMICOLON)) {
        elementAtOffset = file.findElementAt(offset - 2);
      }
    }

    if (elementAtOffset == null) {
      return null;
    }

    PhpPsiElement element = getParentIntroducibleElement(elementAtOffset, false);

    if (element == null) {
      return null;
    }
    return getIntroduceContext(editor, element);
  }

  /**
   * Trims at most one whitespace token at the start and one whitespace or semicolon token at the
   * end, then tries an element covering the whole range. Failing that, a piece of a string
   * literal, heredoc or binary expression is parsed into a logical element.
   */
  private @Nullable PhpIntroduceContext findIntroduceContextBySelection(@NotNull Editor editor,
                                                                        @NotNull PsiFile file,
                                                                        int selectionSelectionStart,
                                                                        int selectionSelectionEnd) throws RefactoringErrorException {
    int startOffset = selectionSelectionStart;
    int endOffset = selectionSelectionEnd;

    PsiElement startElement = file.findElementAt(startOffset);
    PsiElement endElement = file.findElementAt(endOffset - 1);

    if (isSkipStartElement(startElement)) {
      startOffset = startElement.getTextRange().getEndOffset();
      startElement = file.findElementAt(startOffset);
    }

    if (isSkipEndElement(endElement)) {
      // isSkipEndElement is only true for a non-null element, so the assertion holds.
      assert endElement != null;
      endOffset = endElement.getTextRange().getStartOffset();
      endElement = file.findElementAt(endOffset - 1);
    }

    PhpPsiElement element = findIntroducibleElementAtRange(file, startOffset, endOffset);
    if (element != null) {
      return getIntroduceContext(editor, element);
    }

    //selection covers only a part of an expression or string
    if (startElement != null && endElement != null) {
      final int startElementStartOffset = startElement.getTextRange().getStartOffset();
      final IElementType startElementType = startElement.getNode().getElementType();
      final int endElementEndOffset = endElement.getTextRange().getEndOffset();
      final IElementType endElementType = endElement.getNode().getElementType();

      // Both ends lie in one token, so the selection is inside one literal body; the literal is
      // the token's parent and its first character decides between double and single quoting.
      if (startElement == endElement) {
        PsiElement context = startElement.getParent();
        final IElementType contextType = context.getNode().getElementType();

        PhpPsiElement extractedExpression = null;

        if (PhpElementTypes.HEREDOC.equals(contextType)) {
          extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
        }
        else if (PhpElementTypes.STRING.equals(contextType)) {
          if (context.getText().charAt(0) == '"') {
            extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression)context, startOffset, endOffset);
          }
          else {
            extractedExpression = extractFromSingleQuotedString(file, (StringLiteralExpression)context, startOffset, endOffset);
          }
        }
        if (extractedExpression != null) {
          // The physical element is the whole literal while the logical element is the parsed
          // piece and the range is the trimmed selection.
          return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
        }
      }
      else {
        // A selection across several tokens needs an expression as their common parent.
        final PsiElement context = PsiTreeUtil.findCommonParent(startElement, endElement);
        if (!(context instanceof PhpExpression)) {
          return null;
        }
        final IElementType contextType = context.getNode().getElementType();

        PhpPsiElement extractedExpression = null;

        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(contextType)) {
          // A partial binary selection must start and end exactly on token boundaries and neither
          // end may be an operator, so "+ $b" or "$a +" is rejected.
          if (startElementStartOffset == startOffset && endElementEndOffset == endOffset
              && !PhpTokenTypes.tsBINARY_OPS.contains(startElementType)
              && !PhpTokenTypes.tsBINARY_OPS.contains(endElementType)) {
            extractedExpression = extractFromBinaryExpression(file, startOffset, endOffset);
          }
        }
        else if (PhpElementTypes.HEREDOC.equals(contextType)) {
          // Both ends must be heredoc text or escape sequences, keeping interpolated variables out
          // of the ends of the selection.
          if ((PhpTokenTypes.HEREDOC_CONTENTS.equals(startElementType) || PhpTokenTypes.ESCAPE_SEQUENCE.equals(startElementType))
              && (PhpTokenTypes.HEREDOC_CONTENTS.equals(endElementType) || PhpTokenTypes.ESCAPE_SEQUENCE.equals(endElementType))) {
            extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
          }
        }
        else if (PhpElementTypes.STRING.equals(contextType)) {
          if (isDoubleQuotedString(startElementType, endElementType)) {
            extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression)context, startOffset, endOffset);
          }
          else if (isSingleQuotedString(startElementType, endElementType)) {
            extractedExpression = extractFromSingleQuotedString(file, (StringLiteralExpression)context, startOffset, endOffset);
          }
        }
        if (extractedExpression != null) {
          return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
        }
      }
    }
    return null;
  }

  /**
   * Each candidate is listed by its trimmed text.
   */
  protected void showChooser(@NotNull final Editor editor,
                             @NotNull List<PsiElement> expressions,
                             @NotNull final Pass<PsiElement> callback) {
    IntroduceTargetChooser.showChooser(editor,
                                       expressions,
                                       callback,
                                       element -> getTrimmedText(element));
  }

  public static @NotNull String getTrimmedText(@NotNull PsiElement element) {
    return PhpTrimRendererVisitor.getTrimmedText(element, 80, 4);
  }

  protected void showErrorHint(Project project, Editor editor, @Nls String errorHint) {
    CommonRefactoringUtil.showErrorHint(project, editor, errorHint, getRefactoringName(), null);
  }

  /**
   * Otherwise the dialog's own exit code is returned.
   */
  @Override
  public int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project) {
    final ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts);
    conflictsDialog.show();
    if (conflictsDialog.isShowConflicts()) {
      // the user chose to view the conflicts instead of proceeding
      return 4;
    }
    return conflictsDialog.getExitCode();
  }


  /**
   * isAll returns true, so code that asks the choice whether to replace all occurrences treats it
   * as replacing the whole filtered list; the description ignores the count.
   */
  @ApiStatus.Internal
  public static final class PhpWithoutSideEffectsReplaceChoice implements OccurrencesChooser.BaseReplaceChoice {
    @Override
    public boolean isAll() {
      return true;
    }

    @Override
    public @Nls String formatDescription(int occurrencesCount) {
      return PhpBundle.message("replace.all.occurrences.without.side.effects");
    }
  }

  /**
   * Holds the outcome of a refactoring through smart pointers so the elements can still be found
   * after later PSI changes; a getter returns null once its element no longer exists.
   */
  public static class PhpIntroduceResult {
    private final @NotNull SmartPsiElementPointer<PsiElement> myIntroducedElement;
    private final @Nullable SmartPsiElementPointer<PsiElement> myInitStatement;
    private final @Nullable SmartPsiElementPointer<PsiElement> myExpressionForOriginalElement;
    private final @NotNull PhpIntroduceContext myContext;

    public PhpIntroduceResult(@NotNull PhpIntroduceContext context,
                              @NotNull PsiElement introducedElement,
                              @Nullable PsiElement expressionForOriginalElement,
                              @Nullable PsiElement initStatement) {
      myContext = context;
      myIntroducedElement = SmartPointerManager.createPointer(introducedElement);
      myExpressionForOriginalElement = expressionForOriginalElement != null ? SmartPointerManager.createPointer(
        expressionForOriginalElement) : null;
      myInitStatement = initStatement != null ? SmartPointerManager.createPointer(initStatement) : null;
    }

    public @NotNull PhpIntroduceContext getContext() {
      return myContext;
    }

    public @Nullable PsiElement getIntroducedElement() {
      return myIntroducedElement.getElement();
    }

    public @Nullable PsiElement getExpressionForOriginalElement() {
      if (myExpressionForOriginalElement == null) return null;
      return myExpressionForOriginalElement.getElement();
    }

    public @Nullable PsiElement getInitStatement() {
      if (myInitStatement == null) return null;
      return myInitStatement.getElement();
    }
  }

  /**
   * The message is shown to the user as an error hint by showErrorHint.
   */
  public static class RefactoringErrorException extends Exception {
    RefactoringErrorException(String errorHint) {
      super(errorHint);
    }
  }

  /**
   * Inner, not static, so it can call the handler's isSupportedContext. The constructor runs the
   * whole traversal of the scope, calling init and processContext before a subclass constructor
   * body or its field initializers have run, so those hooks must not depend on subclass fields set
   * there.
   */
  public abstract class OccurrencesCollector extends PhpRecursiveElementVisitor {
    protected PsiElement myScope;
    protected PsiElement mySample;
    protected PsiElement mySampleContext;
    /**
     * False when the sample was parsed from text and is not in the file; such a sample is matched
     * only outside myRange.
     */
    protected boolean isPhysical;
    protected TextRange myRange;
    /**
     * Starts with the scope; each nested context is pushed on entry and popped on exit, so peek
     * always gives the innermost context of the visited element.
     */
    protected Stack<PsiElement> contextStack;
    private final List<PsiElement> myOccurrences;
    /**
     * While set, elements are not compared with the sample but the visit still descends into their
     * children.
     */
    protected boolean skip = false;

    protected OccurrencesCollector(@NotNull PsiElement scope,
                                   @NotNull PsiElement sample,
                                   boolean isPhysical,
                                   @NotNull PsiElement sampleContext,
                                   @NotNull TextRange elementRange) {
      myScope = scope;
      mySample = sample;
      mySampleContext = sampleContext;
      this.isPhysical = isPhysical;
      myRange = elementRange;
      myOccurrences = new SmartList<>();
      contextStack = new Stack<>();
      contextStack.push(myScope);
      init();
      myScope.acceptChildren(this);
    }

    protected void init() {
    }

    protected abstract boolean processContext(final PsiElement context);

    /**
     * A matching element is recorded only if the subclass accepts it in the current context, and
     * its children are never visited, so a match nested inside another match is not counted. After
     * a nested context is left, processContext runs again for the outer context; a false from
     * processContext on entry skips that context's whole subtree.
     */
    @Override
    public final void visitPhpElement(@NotNull PhpPsiElement element) {
      boolean added = false;

      if (isContext(element)) {
        contextStack.push(element);
        added = true;
        if (!processContext(element)) {
          contextStack.pop();
          return;
        }
      }
      else if (!skip && isEquivalent(element)) {
        if (isSupportedContext(contextStack.peek(), element, element)) {
          myOccurrences.add(element);
        }
        return;
      }

      element.acceptChildren(this);
      if (added) {
        contextStack.pop();
        processContext(contextStack.peek());
      }
    }

    /**
     * The sample itself is never an occurrence. For a sample parsed from text, anything
     * overlapping the selection range is excluded, such as the literal the sample was taken from.
     */
    private boolean isEquivalent(@NotNull PsiElement element) {
      return element != mySample
             && PhpRefactoringUtil.isExpression(element)
             && PhpCodeEditUtil.isEquivalent(mySample, element)
             && (isPhysical || !myRange.intersects(element.getTextRange()));
    }

    public final Collection<PsiElement> getOccurrences() {
      return myOccurrences;
    }
  }

}
