/*
 * Runs PHP extract-method: it finds an expression or a run of statements at the caret or
 * selection, checks it, and replaces it with a call to a newly generated function or method. The
 * editor entry point turns the selection into a code fragment. With no selection it offers a
 * chooser of suggested fragments. It then routes to the expression path or the block path, and
 * each path either starts an in-place extraction or shows a settings dialog. Control-flow analysis
 * of the enclosing scope holder decides which variables become parameters and which must be
 * returned. The same analysis rejects fragments whose break, continue or return points would
 * escape. The write step inserts the definition, puts the call in place, may add a return type and
 * PHPDoc, may replace duplicate code, and registers an undo action that restores the earlier
 * selection and caret.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.core.CoreBundle;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.command.undo.BasicUndoableAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.extractMethod.ExtractMethodHelper;
import com.intellij.refactoring.extractMethod.SimpleDuplicatesFinder;
import com.intellij.refactoring.extractMethod.SimpleMatch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.util.AbstractVariableData;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpMissingFieldTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.extractMethod.inplace.PhpExtractMethodPopupProvider;
import com.jetbrains.php.refactoring.extractMethod.inplace.PhpInplaceMethodExtractor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.validation.PhpFunctionInScopeConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpMethodConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class PhpExtractMethodHandler implements RefactoringActionHandler {
  /**
   * Shared, stateless generator used by generateFunctionText for every definition. Suppressing the
   * return type here lets addFunctionDefinition compute it from the inferred local type of the
   * function once that function is in the tree.
   */
  private static final PhpFunctionCodeGenerator IMPLEMENTATION =
    new PhpFunctionCodeGenerator.PhpFunctionImplementationGenerator() {

      @Override
      @SuppressWarnings("EmptyMethod")
      protected void appendReturnTypePart(StringBuilder text, String returnType) {
        // The return type is inserted separately after the definition is added.
      }
    };
  private static final Logger LOG = Logger.getInstance(PhpExtractMethodHandler.class);
  public static final String HELP_ID = "refactoring.extractMethod";
  /**
   * Caps the chooser list. collectSuggestedCodeFragments takes at most three expressions, so at
   * least three slots are always left for block fragments.
   */
  public static final int MAX_SELECTOR_ITEMS = 6;
  /**
   * Number of innermost expressions kept from the caret outward. The outermost expression is added
   * as one more item when more than this many exist.
   */
  private static final int MAX_CLOSEST_TO_CARET_EXPRESSIONS = 2;
  /**
   * Depth limit for isVariableNeededAt. Past it the analysis logs a warning and reports the
   * variable as not needed rather than recursing further.
   */
  private static final int MAX_DFS_RECURSION_DEPTH = 1000;

  /**
   * Passed to every dialog created by createSettings. The no-argument constructor sets it to
   * REFACTORING.
   */
  private final PhpExtractMethodDialogOptionsLogger.Context myContext;

  public PhpExtractMethodHandler() {
    this(PhpExtractMethodDialogOptionsLogger.Context.REFACTORING);
  }

  public PhpExtractMethodHandler(PhpExtractMethodDialogOptionsLogger.Context context) {
    myContext = context;
  }

  /**
   * The data context is ignored, and in-place extraction is allowed on this editor entry.
   */
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, editor, file, true);
  }

  /**
   * Invocation on bare PSI elements is a no-op; only the editor-based entry points extract
   * anything.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
  }

  /**
   * Converts any PhpRefactoringErrorException thrown while resolving the selection into an error
   * hint. Passing false for allowInplace forces the dialog path wherever a fragment is finally
   * extracted.
   */
  @VisibleForTesting
  public final void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, boolean allowInplace) {
    try {
      _invoke(editor, file, allowInplace);
    } catch (PhpRefactoringErrorException e) {
      showErrorMessage(project, editor, e);
    }
  }

  public static void showErrorMessage(@NotNull Project project, @NotNull Editor editor, PhpRefactoringErrorException e) {
    String errorMessage = e.getMessage();
    // In unit test mode the message is rethrown as a RefactoringErrorHintException, so tests see
    // the text as an exception instead of a popup hint.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new CommonRefactoringUtil.RefactoringErrorHintException(errorMessage);
    }
    String message = RefactoringBundle.getCannotRefactorMessage(errorMessage);
    CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), HELP_ID);
  }

  private void _invoke(@NotNull Editor editor, @NotNull PsiFile file, boolean allowInplace) throws PhpRefactoringErrorException {
    // A second invocation while an in-place extraction is active in this editor switches that
    // session to the dialog instead of starting a new extraction.
    PhpInplaceMethodExtractor activeInplaceExtractor = PhpInplaceMethodExtractor.getActiveExtractor(editor);
    if (activeInplaceExtractor != null) {
      activeInplaceExtractor.restartInDialog();
      return;
    }
    Project project = file.getProject();
    if (!CommonRefactoringUtil.checkReadOnlyStatus(project, file)) {
      CommonRefactoringUtil.showErrorHint(
        project, editor, CoreBundle.message("editing.read.only.file.hint"), getRefactoringName(), HELP_ID
      );
      return;
    }

    // The caret is scrolled into view first, because the chooser and error hints that follow are
    // shown at the caret.
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

    SelectionModel selectionModel = editor.getSelectionModel();
    if (!selectionModel.hasSelection()) {
      // With no selection the selection start is the caret offset, so suggestions are built around
      // the caret.
      List<PhpExtractMethodCodeFragment> codeFragments = collectSuggestedCodeFragments(file, selectionModel.getSelectionStart());
      // A single candidate is extracted at once, without a chooser.
      if (codeFragments.size() == 1) {
        extractFromValidatedCodeFragment(project, editor, codeFragments.get(0), allowInplace);
        return;
      } else if (codeFragments.size() > 1 && !ApplicationManager.getApplication().isUnitTestMode()) {
        PhpExtractMethodSelectorLogger.SELECTOR_SHOWN.log(project);
        IntroduceTargetChooser.showIntroduceTargetChooser(
          editor,
          codeFragments,
          codeFragment -> {
            // The chosen item's position in the list and whether it is a statement block are
            // logged before extracting.
            int selectedElementPosition = codeFragments.indexOf(codeFragment);
            boolean isStatement = codeFragment instanceof PhpExtractMethodBlockCodeFragment;
            PhpExtractMethodSelectorLogger.ELEMENT_SELECTED.log(project, selectedElementPosition, isStatement);
            extractFromValidatedCodeFragment(project, editor, codeFragment, allowInplace);
          },
          PhpBundle.message("extract.method.selector.title"),
          -1
        );
        return;
      } else {
        // Without usable suggestions the caret line is selected, and processing continues as
        // though the user had selected it.
        editor.getSelectionModel().selectLineAtCaret();
      }
    }

    int startOffset = selectionModel.getSelectionStart();
    int endOffset = selectionModel.getSelectionEnd();

    PsiElement startElement = file.findElementAt(startOffset);
    // The end element is looked up at endOffset - 1 because the selection end is exclusive; the
    // token at endOffset would lie after the selection.
    PsiElement endElement = file.findElementAt(endOffset - 1);

    // Whitespace at either edge is trimmed. A start inside leading whitespace moves to the first
    // token after it, and an end inside trailing whitespace moves back to the last token before
    // it.
    if (startElement instanceof PsiWhiteSpace) {
      startOffset = startElement.getTextRange().getEndOffset();
      startElement = file.findElementAt(startOffset);
    }
    if (endElement instanceof PsiWhiteSpace) {
      endOffset = endElement.getTextRange().getStartOffset();
      endElement = file.findElementAt(endOffset - 1);
    }

    // The trimmed selection must begin exactly at a token start; a selection beginning mid-token
    // is rejected.
    if (startElement == null || startElement.getTextRange().getStartOffset() != startOffset) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }
    // The end must also fall on a token boundary. A statement block is tried first, and the
    // expression path is the fallback when no block can be formed.
    if (endElement != null && endElement.getTextRange().getEndOffset() == endOffset) {
      PhpExtractMethodBlockCodeFragment codeFragment = tryToDetectBlockRangeElements(file, startElement, endElement);
      if (codeFragment != null) {
        tryExtractFromBlock(editor, codeFragment, allowInplace);
      }
      else {
        tryExtractFromExpression(editor, file, startOffset, endOffset, allowInplace);
      }
    }
    else {
      throw new PhpRefactoringErrorException(PhpBundle.message(
        "refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }
  }

  /**
   * Dispatches a fragment already checked when it was suggested. restoreSelection is false here
   * because these fragments come from the caret rather than from a user selection.
   */
  private void extractFromValidatedCodeFragment(
    Project project,
    @NotNull Editor editor,
    PhpExtractMethodCodeFragment validatedFragment,
    boolean allowInplace
  ) {
    if (validatedFragment instanceof PhpExtractMethodExpressionCodeFragment) {
      extractFromExpression(project, editor, (PhpExtractMethodExpressionCodeFragment)validatedFragment, false, allowInplace);
    }
    else {
      extractFromBlock(project, editor, (PhpExtractMethodBlockCodeFragment)validatedFragment, false, allowInplace);
    }
  }

  /**
   * Orders suggestions as the closest expressions, then the outermost expression, then enclosing
   * blocks. Example: expressions [$v, e1, e2, e3, e4], where $v is a bare variable, become
   * [e1..e4]; the first two, e1 and e2, are kept; e4 is added because four exceed two; that gives
   * 3 items, so up to 3 block fragments fill the remaining slots of 6.
   */
  public static List<PhpExtractMethodCodeFragment> collectSuggestedCodeFragments(@NotNull PsiFile file, int startOffset) {
    List<PhpExtractMethodCodeFragment> fragments = collectExtractableCodeFragments(file, startOffset);
    List<PhpExtractMethodExpressionCodeFragment> expressions = ContainerUtil.filterIsInstance(fragments, PhpExtractMethodExpressionCodeFragment.class);
    PhpExtractMethodExpressionCodeFragment target = ContainerUtil.getFirstItem(expressions);
    if (target != null && target.getStartStatement() instanceof Variable && expressions.size() > 1) {
      // Skip a bare variable closest to the caret when enclosing expressions are available.
      expressions = expressions.subList(1, expressions.size());
    }
    // Expressions run innermost first because collectExtractableCodeFragments lists parent
    // expressions from the caret outward before the assignment and return candidates.
    List<PhpExtractMethodCodeFragment> suggestedFragments = new ArrayList<>(ContainerUtil.getFirstItems(expressions, MAX_CLOSEST_TO_CARET_EXPRESSIONS));

    if (expressions.size() > MAX_CLOSEST_TO_CARET_EXPRESSIONS) {
      suggestedFragments.add(ContainerUtil.getLastItem(expressions));
    }

    List<PhpExtractMethodBlockCodeFragment> blocks = ContainerUtil.filterIsInstance(fragments, PhpExtractMethodBlockCodeFragment.class);

    // This is never below three, because at most three expressions were added above.
    int numBlocksToAdd = MAX_SELECTOR_ITEMS - suggestedFragments.size();

    suggestedFragments.addAll(ContainerUtil.getFirstItems(blocks, numBlocksToAdd));
    return suggestedFragments;
  }

  /**
   * Builds all candidates at the caret, in this order: enclosing expressions from innermost
   * outward; the right-hand side of an assignment when the caret is on its left variable; the
   * return argument when the caret is on the return's leading token; the body of the nearest
   * enclosing group; and each enclosing loop, if, try or switch statement up to the scope holder.
   * Block candidates that fail checkControlFlow are dropped.
   */
  public static List<PhpExtractMethodCodeFragment> collectExtractableCodeFragments(@NotNull PsiFile file, int startOffset) {
    PsiElement elementAtCaret = file.findElementAt(startOffset);

    List<PhpExtractMethodExpressionCodeFragment> expressionFragments = ContainerUtil.map(
      collectExtractableExpressions(file, startOffset),
      expression -> new PhpExtractMethodExpressionCodeFragment(file, getScopeHolder(expression), expression)
    );
    List<PhpExtractMethodCodeFragment> codeFragments = new ArrayList<>(expressionFragments);

    PhpExpression expression = getExtractableExpressionFromAssignmentRHS(startOffset, elementAtCaret);
    if (expression != null) {
      codeFragments.add(new PhpExtractMethodExpressionCodeFragment(file, getScopeHolder(expression), expression));
    }

    PhpExpression returnArgument = getExtractableExpressionFromReturnArgument(startOffset, elementAtCaret);
    if (returnArgument != null) {
      codeFragments.add(new PhpExtractMethodExpressionCodeFragment(file, getScopeHolder(returnArgument), returnArgument));
    }

    Statement statement = getSuitableParentStatement(elementAtCaret);
    addCodeBlockOfBodyStatements(elementAtCaret, statement, codeFragments);
    // The statement is advanced to its parent before the control-flow check, so a rejected block
    // still lets the loop move outward instead of repeating.
    while (statement != null) {
      PhpExtractMethodBlockCodeFragment blockFragment = new PhpExtractMethodBlockCodeFragment(statement, statement, getScopeHolder(statement));
      statement = getSuitableParentStatement(statement);
      if (checkControlFlow(blockFragment) != null) {
        continue;
      }
      codeFragments.add(blockFragment);
    }
    return codeFragments;
  }

  @Nullable
  private static PhpExpression getExtractableExpressionFromReturnArgument(int startOffset, PsiElement elementAtCaret) {
    // Offered only when the caret is inside the first child of the return statement and the
    // argument is itself an extractable expression.
    PhpReturn phpReturn = PhpPsiUtil.getParentOfClass(elementAtCaret, false, PhpReturn.class);
    if (phpReturn == null) return null;
    PsiElement argument = phpReturn.getArgument();
    if (argument == null) return null;
    PhpExpression argumentExpression = ObjectUtils.tryCast(argument, PhpExpression.class);
    if (phpReturn.getFirstChild().getTextRange().contains(startOffset)
        && argumentExpression != null
        && isExtractable(argumentExpression)) {
      return argumentExpression;
    } else {
      return null;
    }
  }

  /**
   * Offers the whole contents of the innermost group statement between the caret and the given
   * enclosing statement as one block. The search stops at that statement, so the group found lies
   * inside it. Nothing is added when there is no such statement or group.
   */
  private static void addCodeBlockOfBodyStatements(
    PsiElement elementAtCaret, @Nullable Statement statement, List<PhpExtractMethodCodeFragment> codeFragments
  ) {
    if (statement == null) return;
    GroupStatement groupStatement =
      PhpPsiUtil.getParentByCondition(elementAtCaret, GroupStatement.INSTANCEOF, statement::equals);
    if (groupStatement == null) return;
    // Statements whose first child is a semicolon token are left out, so stray empty statements do
    // not decide the block's first or last statement.
    PsiElement[] statements = groupStatement
      .statements()
      .filter(element -> !PhpPsiUtil.isOfType(element.getFirstChild(), PhpTokenTypes.opSEMICOLON))
      .toList()
      .toArray(PsiElement.EMPTY_ARRAY);
    if (statements.length == 0) {
      return;
    }
    // A lone expression statement or lone return is skipped as a block, because the expression
    // candidates already cover that code.
    if (statements.length == 1 && (statements[0].getFirstChild() instanceof PhpExpression || statements[0] instanceof PhpReturn)) {
      return;
    }
    // Every remaining child must be a Statement before the casts below can be applied to the first
    // and last ones.
    if (!ContainerUtil.and(statements, Statement.class::isInstance)) {
      return;
    }
    PhpScopeHolder scope = getScopeHolder(statements[0]);
    PhpExtractMethodBlockCodeFragment fragment = new PhpExtractMethodBlockCodeFragment((Statement)statements[0], (Statement)statements[statements.length - 1], scope);
    // Only bodies that pass the control-flow check are offered.
    if (checkControlFlow(fragment) == null) {
      codeFragments.add(fragment);
    }
  }

  @Nullable
  public static PhpExpression getExtractableExpressionFromAssignmentRHS(int startOffset, PsiElement elementAtCaret) {
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(elementAtCaret, false, AssignmentExpression.class);
    if (assignment == null) return null;
    PhpPsiElement variable = assignment.getVariable();
    if (variable == null) return null;
    PhpExpression rhsExpression = ObjectUtils.tryCast(assignment.getValue(), PhpExpression.class);
    if (variable.getTextRange().contains(startOffset)
        && rhsExpression != null
        && isExtractable(rhsExpression)) {
      return rhsExpression;
    } else {
      return null;
    }
  }

  @Nullable
  private static Statement getSuitableParentStatement(PsiElement elementAtCaret) {
    final Condition<PsiElement> supportedScopesCondition = element -> element instanceof ForeachStatement
                                                                      || element instanceof For || element instanceof While
                                                                      || element instanceof If || element instanceof DoWhile
                                                                      || element instanceof Try || element instanceof PhpSwitch;
    return PhpPsiUtil.getParentByCondition(elementAtCaret, supportedScopesCondition,
                                         PhpScopeHolder.INSTANCE_OF);
  }

  @Nullable
  public static PhpExtractMethodBlockCodeFragment tryToDetectBlockRangeElements(@NotNull PsiFile file, PsiElement startElement, PsiElement endElement) {
    Statement startStatement;
    PsiElement blockStartElement;
    PsiComment startComment = PhpPsiUtil.getParentOfClass(startElement, false, PsiComment.class);
    if (startComment != null) {
      blockStartElement = startComment;
      startStatement = findEndStatement(null, PhpPsiUtil.getNextSibling(blockStartElement, PhpPsiUtil.PSI_COMMENT_INSTANCEOF, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
    }
    else {
      startStatement = findStartStatement(startElement);
      blockStartElement = startStatement;
    }

    // A block starting with a declare that carries a strict-types directive yields no block
    // fragment, so the selection is then tried as an expression.
    if (startStatement instanceof Declare) {
      PsiElement directive = DeclareImpl.getStrictTypesDirective((Declare)startStatement);
      if (directive != null) {
        return null; // strict types declarations cannot be extracted to a different block
      }
    }

    Statement endStatement;
    PsiElement blockEndElement;
    PsiComment endComment = PhpPsiUtil.getParentOfClass(endElement, false, PsiComment.class);
    if (endComment != null) {
      blockEndElement = endComment;
      endStatement = findEndStatement(blockStartElement, PhpPsiUtil.getPrevSibling(blockEndElement, PhpPsiUtil.PSI_COMMENT_INSTANCEOF, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
    }
    else {
      endStatement = findEndStatement(blockStartElement, endElement);
      blockEndElement = endStatement;
    }

    PhpScopeHolder scopeHolder = PhpPsiUtil.getParentOfClass(startStatement, false, PhpScopeHolder.class);
    // The fragment also needs both edge elements and the end statement. With any of them missing,
    // the selection is not a statement block.
    if (scopeHolder != null && blockEndElement != null && endStatement != null) {
      return new PhpExtractMethodBlockCodeFragment(file, scopeHolder, blockStartElement, blockEndElement, startStatement, endStatement);
    }
    return null;
  }

  public static List<PhpExpression> collectExtractableExpressions(@NotNull PsiFile file, int offset) {
    // Climbs from the token at the caret through every enclosing PhpExpression, innermost first,
    // and keeps each one that passes validation. Parenthesized expressions, array index wrappers,
    // and $this in a member context are skipped. The contains check guards against adding the same
    // node twice.
    PsiElement elementAtCaret = file.findElementAt(offset);
    List<PhpExpression> expressions = new ArrayList<>();
    PhpExpression expression = PhpPsiUtil.getParentOfClass(elementAtCaret, PhpExpression.class);
    while (expression != null) {
      if (!expressions.contains(expression)
          && !(expression instanceof ParenthesizedExpression)
          && !(expression instanceof ArrayIndex)
          && !PhpIntroduceBaseHandler.isThisReferenceInMemberContext(expression, expression.getParent())
          && isExtractable(expression)) {
        expressions.add(expression);
      }
      expression = PhpPsiUtil.getParentOfClass(expression, PhpExpression.class);
    }
    return expressions;
  }

  public static boolean isExtractable(@NotNull PhpExpression expression) {
    // The scope search stops at a PhpClass, so expressions in a class body outside any method,
    // such as field defaults, get no scope holder and fail validation.
    PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);

    // Passing the expression's own end offset makes the range check in validateExpression always
    // match, so only the other rules apply.
    String error = validateExpression(expression.getContainingFile(), scopeHolder, expression, expression.getTextRange().getEndOffset());
    return error == null;
  }

  private void tryExtractFromExpression(@NotNull Editor editor, @NotNull PsiFile file, int startOffset, int endOffset, boolean allowInplace)
    throws PhpRefactoringErrorException {
    // Only an expression covering exactly the selected range is found. For anything else
    // expression is null, and validation reports the generic selection error.
    PhpExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, PhpExpression.class);
    PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);
    // A trailing semicolon is dropped from the range. Example: selecting foo($a); finds foo($a),
    // which ends one character before the selection, so endOffset is moved back by one to match
    // it.
    if (expression != null && PhpPsiUtil.isOfType(file.findElementAt(endOffset - 1), PhpTokenTypes.opSEMICOLON)) {
      endOffset--; // remove extra semicolon from the range
    }
    String error = validateExpression(file, scopeHolder, expression, endOffset);
    if (error != null) {
      throw new PhpRefactoringErrorException(error);
    }

    // This holds because validateExpression returns an error whenever scopeHolder is null.
    assert scopeHolder != null;
    PhpExtractMethodExpressionCodeFragment fragment = new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);
    extractFromExpression(fragment.getScopeHolder().getProject(), editor, fragment, true, allowInplace);
  }

  @Nullable
  private static String validateExpression(@NotNull PsiFile file, @Nullable PhpScopeHolder scopeHolder, @Nullable PhpExpression expression, int endOffset) {
    if (expression == null || expression.getTextRange().getEndOffset() != endOffset) {
      return PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression");
    }
    // Short arrow functions are rejected as a scope holder, even when the expression is otherwise
    // extractable.
    if (scopeHolder == null || scopeHolder instanceof Function && FunctionImpl.isShortArrowFunction((Function)scopeHolder)) {
      return PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName());
    }
    if (!PhpRefactoringUtil.isExtractableExpression(expression)) {
      return PhpBundle.message("refactoring.common.not.extractable.expression");
    }
    // An expression in a write position, such as an assignment target, cannot be replaced by a
    // call.
    if (expression instanceof RWAccess && ((RWAccess)expression).isWriteAccess()) {
      return PhpBundle.message("refactoring.common.not.extractable.expression");
    }
    if (PhpPsiUtil.getParentOfClass(expression, PhpAttribute.class) != null) {
      return PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName());
    }
    if (PhpPsiUtil.getParentOfClass(expression, PhpDocComment.class) != null) {
      return PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression");
    }
    if (PhpPsiUtil.getParentOfClass(expression, PhpUse.class) != null) {
      return PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName());
    }
    if (expression instanceof ClassReference) {
      return PhpBundle.message("refactoring.common.not.extractable.expression");
    }
    // Variables with an empty name and whole assignment expressions are both refused.
    if (expression instanceof Variable && StringUtil.isEmpty(expression.getName()) || expression instanceof AssignmentExpression) {
      return PhpBundle.message("refactoring.common.not.extractable.expression");
    }
    // Expressions inside a parameter, constant or field declaration are refused as contexts.
    if (PhpPsiUtil.getParentByCondition(expression, element -> element instanceof Parameter || element instanceof Constant || element instanceof Field) != null) {
      return PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName());
    }
    PhpExtractMethodExpressionCodeFragment fragment = new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);
    String error = fragment.validate();
    // A failure here is logged as an error through LOG.error, and the user gets only the generic
    // failure message.
    if (StringUtil.isNotEmpty(error)) {
      LOG.error(error);
      return PhpBundle.message("refactoring.common.fail.to.extract.expression");
    }
    return null;
  }

  @Nullable
  private static Statement findStartStatement(@Nullable PsiElement startElement) {
    if (startElement == null || startElement.getTextRange() == null) {
      return null;
    }
    int startOffset = startElement.getTextRange().getStartOffset();
    Statement curStatement = PhpPsiUtil.getParentOfClass(startElement, false, Statement.class);
    Statement prevStatement = null;
    // Group statements are passed over rather than returned, so a brace block starting at the
    // offset is never chosen as the block edge itself.
    while (curStatement != null && curStatement.getTextRange().getStartOffset() == startOffset) {
      if (!(curStatement instanceof GroupStatement)) {
        prevStatement = curStatement;
      }
      curStatement = PhpPsiUtil.getParentOfClass(curStatement, Statement.class);
    }
    return prevStatement;
  }

  @Nullable
  private static Statement findEndStatement(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
    if (endElement == null || endElement.getTextRange() == null) {
      return null;
    }
    int endOffset = endElement.getTextRange().getEndOffset();
    // When the end token's parent is directly followed by a semicolon, the semicolon counts as
    // part of the range. Example: selecting foo() in foo(); still matches the whole statement.
    PsiElement possiblySemicolon = endElement.getParent().getNextSibling();
    if (startElement != endElement && PhpPsiUtil.isOfType(possiblySemicolon, PhpTokenTypes.opSEMICOLON)) {
      endOffset = possiblySemicolon.getTextRange().getEndOffset();
    }
    Statement prevElement = null;
    Statement curStatement = PhpPsiUtil.getParentOfClass(endElement, false, Statement.class);

    TextRange startElementRange = startElement == null ? null : startElement.getTextRange();
    while (curStatement != null
           && curStatement.getTextRange().getEndOffset() == endOffset
           && !strictContains(curStatement, startElementRange)) {
      if (!(curStatement instanceof GroupStatement)) {
        prevElement = curStatement;
      }
      curStatement = PhpPsiUtil.getParentOfClass(curStatement, Statement.class);
    }
    return prevElement;
  }

  private static boolean strictContains(@NotNull PsiElement element, @Nullable TextRange textRange) {
    // True only when textRange lies inside the element and differs from the element's own range. A
    // null range gives false.
    TextRange elementTextRange = element.getTextRange();
    return textRange != null
           && !elementTextRange.equalsToRange(textRange.getStartOffset(), textRange.getEndOffset())
           && elementTextRange.contains(textRange);
  }

  public static PhpExtractMethodSettings getSettingsForInplace(PhpExtractMethodCodeFragment fragment, boolean handleDuplicates) {
    // Builds dialog-free settings for in-place mode. The function is static only when the
    // enclosing method is static. Name conflicts are checked against the containing class for
    // methods, or against functions in scope otherwise.
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Method method = ObjectUtils.tryCast(scopeHolder, Method.class);
    boolean isStatic = method != null && method.isStatic();

    PhpNameConflictDetector nameConflictDetector = method != null ? new PhpMethodConflictDetector(method.getContainingClass()) : new PhpFunctionInScopeConflictDetector(scopeHolder);

    Set<PhpPsiElement> outputVariables = getOutputVariables(fragment);
    Project project = scopeHolder.getProject();
    Set<String> names = PhpExtractMethodDialog.uniqueNameSuggestions(project, fragment, outputVariables, nameConflictDetector);
    return getSettingsForBatchMode(project, names, isStatic, fragment, getInputVariables(fragment), outputVariables, handleDuplicates);
  }

  public void extractFromExpression(
    @NotNull Project project,
    @NotNull Editor editor,
    @NotNull PhpExtractMethodExpressionCodeFragment fragment,
    boolean restoreSelection,
    boolean allowInplace
  ) {
    // In-place mode needs both the caller's permission and the editor's in-place rename setting;
    // failing either, the dialog is used.
    if (allowInplace && editor.getSettings().isVariableInplaceRenameEnabled()) {
      extractInplace(project, editor, fragment);
    }
    else {
      extractFromExpressionWithDialog(project, editor, fragment, restoreSelection);
    }

  }

  public void extractFromExpressionWithDialog(
    @NotNull Project project,
    @NotNull Editor editor,
    @NotNull PhpExtractMethodExpressionCodeFragment fragment,
    boolean restoreSelection
  ) {
    // The nearest statement around the expression is where the new definition is placed. It is
    // computed before any change to the tree.
    Statement anchorStatement = PhpPsiUtil.getParentOfClass(fragment.getStartStatement(), Statement.class);
    assert anchorStatement != null;
    // A selection is set when there is none, so the undo action registered below has a range to
    // record and restore.
    if (!editor.getSelectionModel().hasSelection()) {
      editor.getSelectionModel().setSelection(fragment.getStartOffset(), fragment.getEndOffset());
    }
    PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) {
      return;
    }
    // The dialog's pass-by-reference choice is copied to the fragment before any code is generated
    // from it.
    fragment.setPassOutputByRefParam(settings.isPassOutputByReference());
    WriteCommandAction.runWriteCommandAction(project, getRefactoringName(), HELP_ID, () -> {
      // Filled only after the call is inserted; redo reads it to put the caret back on the call.
      final Ref<Integer> callElementOffset = Ref.create();
      addRestoreSelectionAndCaretUndoableAction(project, editor, callElementOffset, restoreSelection);
      // The definition is inserted before the expression is replaced, so the anchor statement is
      // located while the original code is still intact.
      PhpExpression callExpression = createCallExpression(fragment, settings);
      PsiElement functionDefinition = addFunctionDefinition(fragment, settings, anchorStatement);
      PsiElement callElement = addCallElement(callExpression, fragment.getStartStatement());
      callElementOffset.set(callElement.getTextOffset());
      removeSelectionAndMoveCaretToElement(editor, callElement);

      if (settings.processDuplicates()) {
        processDuplicates(functionDefinition, callElement, fragment, settings, editor);
      }
    });
  }

  public static PsiElement addCallElement(PhpExpression callExpression, PsiElement expression) {
    // An ArrayIndex is replaced at its value child rather than as a whole.
    PsiElement elementToReplace = expression instanceof ArrayIndex ? ((ArrayIndex)expression).getValue() : expression;
    assert elementToReplace != null;
    return elementToReplace.replace(callExpression);
  }

  @NotNull
  public static PhpSimpleDuplicatesFinder createDuplicatesFinder(@NotNull PhpExtractMethodCodeFragment fragment) {
    return createDuplicatesFinder(fragment, getInputVariables(fragment), getOutputVariables(fragment));
  }

  @NotNull
  static PhpSimpleDuplicatesFinder createDuplicatesFinder(
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull Set<PhpPsiElement> inputVariables,
    @NotNull Set<PhpPsiElement> outputVariables
  ) {
    // Input variables are passed as parameter data; outputs are matched by their source text.
    return new PhpSimpleDuplicatesFinder(fragment, transform(inputVariables),
                                               ContainerUtil.map(outputVariables, PsiElement::getText));
  }

  private void tryExtractFromBlock(@NotNull Editor editor, @NotNull PhpExtractMethodBlockCodeFragment fragment, boolean allowInplace) throws PhpRefactoringErrorException {
    // Structural and control-flow problems become a PhpRefactoringErrorException, which invoke
    // shows as a hint.
    String validationWarning = validateBlockFragment(fragment);
    if (validationWarning != null) {
      throw new PhpRefactoringErrorException(validationWarning);
    }
    extractFromBlock(fragment.getScopeHolder().getProject(), editor, fragment, true, allowInplace);
  }

  @Nullable
  public static String validateBlockFragment(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    if (fragment.getStartElement().getParent() != fragment.getEndElement().getParent()
         || fragment.getStartStatement().getParent() != fragment.getEndStatement().getParent()) {
      return PhpBundle.message(
        "refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block");
    }
    String fragmentValidationError = fragment.validate();
    if (fragmentValidationError != null) {
      return fragmentValidationError;
    }
    return checkControlFlow(fragment);
  }

  public void extractFromBlock(
    @NotNull Project project,
    @NotNull Editor editor,
    @NotNull PhpExtractMethodBlockCodeFragment fragment,
    boolean restoreSelection,
    boolean allowInplace
  ) {
    // Uses the same in-place condition as the expression path.
    if (allowInplace && editor.getSettings().isVariableInplaceRenameEnabled()) {
      extractInplace(project, editor, fragment);
    }
    else {
      extractFromBlockWithDialog(project, editor, fragment, restoreSelection);
    }
  }

  public void extractFromBlockWithDialog(
    @NotNull Project project,
    @NotNull Editor editor,
    @NotNull PhpExtractMethodBlockCodeFragment fragment,
    boolean restoreSelection
  ) {
    if (!editor.getSelectionModel().hasSelection()) {
      editor.getSelectionModel().setSelection(fragment.getStartOffset(), fragment.getEndOffset());
    }
    PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) {
      return;
    }
    WriteCommandAction.runWriteCommandAction(project, getRefactoringName(), HELP_ID, () -> {
      final Ref<Integer> callElementOffset = Ref.create();
      addRestoreSelectionAndCaretUndoableAction(project, editor, callElementOffset, restoreSelection);

      Statement callStatement = createCallStatement(fragment, settings);
      // The definition is added before the call replaces the fragment, because replaceWithCall
      // deletes the start element that serves as the insertion anchor.
      PsiElement functionDefinition = addFunctionDefinition(fragment, settings, fragment.getStartElement());
      PsiElement callElement = replaceWithCall(callStatement, fragment.getStartElement(), fragment);
      callElementOffset.set(callElement.getTextOffset());
      removeSelectionAndMoveCaretToElement(editor, callElement);

      if (settings.processDuplicates()) {
        processDuplicates(functionDefinition, callElement, fragment, settings, editor);
      }
    });
  }

  private static void extractInplace(@NotNull Project project, @NotNull Editor editor, @NotNull PhpExtractMethodCodeFragment fragment) {
    extractInplace(project, editor, fragment, false);
  }

  public static void extractInplace(@NotNull Project project,
                             @NotNull Editor editor,
                             @NotNull PhpExtractMethodCodeFragment fragment,
                             boolean handleDuplicates) {
    PsiFile file = fragment.getFile();
    CommandProcessor.getInstance()
      .executeCommand(
        project,
        () -> {
          PhpExtractMethodSettings settings = getSettingsForInplace(fragment, handleDuplicates);
          PhpInplaceMethodExtractor inplaceMethodExtractor =
            new PhpInplaceMethodExtractor(project, file, editor, fragment, settings, new PhpExtractMethodPopupProvider());
          inplaceMethodExtractor.performInplaceRefactoring(settings.nameSuggestions());
        },
        PhpBundle.message("refactoring.inplace.extract.method.name"),
        null);
  }

  @Nullable
  private static String checkControlFlow(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    final PhpControlFlow controlFlow = fragment.getScopeHolder().getControlFlow();
    final PhpStatementInstruction startInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getStartStatement());
    final PhpStatementInstruction endInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getEndStatement());

    if (startInstruction == null || endInstruction == null) {
      return PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block");
    }
    if (breakContinueAreInconsistent(fragment, startInstruction)) {
      return PhpBundle.message("refactoring.extract.method.error.there.are.break.continue.operators.which.can.interrupt.execution");
    }
    if (returnPointsAreInconsistent(fragment, startInstruction)) {
      return PhpBundle.message("refactoring.extract.method.error.inconsistent.return.points.in.selected.code.fragment");
    }
    return null;
  }

  private static boolean breakContinueAreInconsistent(@NotNull PhpExtractMethodBlockCodeFragment fragment, PhpStatementInstruction startInstruction) {
    // Walks successors from the start instruction. A path stops at the first statement outside the
    // fragment, because processStatementInstruction returns false there. Any break or continue
    // targeting a statement outside the fragment makes the block inconsistent. Example: a break
    // inside the selection that exits a loop enclosing the selection is flagged, while a loop
    // wholly inside the selection is fine.
    final Ref<Boolean> isBreakContinueOutExistsRef = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(
      startInstruction,
      true,
      new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(PhpStatementInstruction instruction) {
          return fragment.contains(instruction.getStatement().getTextRange());
        }

        @Override
        public boolean processBreakContinueInstruction(PhpBreakContinueInstruction gotoInstruction) {
          Statement targetStatement = gotoInstruction.getTargetStatement();
          if (targetStatement != null && !fragment.contains(targetStatement.getTextRange())) {
            isBreakContinueOutExistsRef.set(true);
          }
          return true;
        }
      }
    );
    return isBreakContinueOutExistsRef.get();
  }

  private static boolean returnPointsAreInconsistent(@NotNull PhpExtractMethodBlockCodeFragment fragment, PhpStatementInstruction startInstruction) {
    // Inconsistent when, from the start, one path reaches a return and another reaches a statement
    // outside the fragment, so part of the flow would leave the enclosing function while the rest
    // falls through. Example: selecting only if ($x) return 1; flags it, because the false branch
    // continues to the next statement.
    final Ref<Boolean> isOutStatementReachableRef = new Ref<>(false);
    final Ref<Boolean> isReturnReachableRef = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(
      startInstruction,
      true,
      new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(PhpStatementInstruction instruction) {
          if (!fragment.contains(instruction.getStatement().getTextRange())) {
            isOutStatementReachableRef.set(true);
            return false;
          }
          return true;
        }

        // Paths ending in a throw stop there and count as neither a return nor a fall-through.
        @Override
        public boolean stopTraverseOnThrowInterruptingInstruction() {
          return true;
        }

        @Override
        public boolean processReturnInstruction(PhpReturnInstruction instruction) {
          isReturnReachableRef.set(true);
          return false;
        }
      }
    );
    return isOutStatementReachableRef.get() && isReturnReachableRef.get();
  }

  private static void addRestoreSelectionAndCaretUndoableAction(
    Project project,
    @NotNull Editor editor,
    @NotNull final Ref<Integer> redoOffset,
    final boolean restoreSelection
  ) {
    final int start = editor.getSelectionModel().getSelectionStart();
    final int end = editor.getSelectionModel().getSelectionEnd();
    // When the lead offset differs from the end, undo restores the range as (start, end);
    // otherwise it restores it with the arguments swapped.
    final boolean ltrSelection = editor.getSelectionModel().getLeadSelectionOffset() != end;
    final int caretOffset = editor.getCaretModel().getOffset();
    UndoManager.getInstance(project).undoableActionPerformed(
      new BasicUndoableAction() {
        @Override
        public void undo() {
          if (restoreSelection) {
            if (ltrSelection) {
              editor.getSelectionModel().setSelection(start, end);
            } else {
              editor.getSelectionModel().setSelection(end, start);
            }
          }
          editor.getCaretModel().moveToOffset(caretOffset);
        }

        @Override
        public void redo() {
          if (!redoOffset.isNull()) {
            editor.getCaretModel().moveToOffset(redoOffset.get());
          }
          editor.getSelectionModel().removeSelection();
        }
      }
    );
  }

  /**
   * Overridable hook for the duplicate search; by default it delegates without awaiting.
   */
  protected void processDuplicates(
    @NotNull PsiElement functionDefinition,
    @NotNull PsiElement callElement,
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings,
    @NotNull Editor editor
  ) {
    processDuplicatesImpl(functionDefinition, callElement, fragment, settings, editor);
  }

  public static void processDuplicatesImpl(
    @NotNull PsiElement functionDefinition,
    @Nullable PsiElement callElement,
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings,
    @NotNull Editor editor
  ) {
    processDuplicatesImpl(functionDefinition, callElement, fragment, settings, editor, false);
  }

  public static void processDuplicatesImpl(
    @NotNull PsiElement functionDefinition,
    @Nullable PsiElement callElement,
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings,
    @NotNull Editor editor,
    boolean awaitProcessing
  ) {
    SimpleDuplicatesFinder finder =
      createDuplicatesFinder(fragment, settings.getInputVariables(), settings.getOutputVariables());
    finder.setReplacement(callElement);

    // Postprocessing may reformat the call. The returned element is used from here on as the
    // anchor for the scope lookup.
    callElement = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(callElement);
    PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(callElement);
    List<PsiElement> elements = collectDuplicateScopes(holder, functionDefinition);
    if (awaitProcessing) {
      // The replacement is set again to the element returned by postprocessing before duplicates
      // are replaced.
      finder.setReplacement(callElement);
      // Each match gets its own copy of the call, so the original call stays in place.
      ExtractMethodHelper.replaceDuplicates(callElement, editor, pair -> replaceElements(pair.first, pair.second.copy()),
                                            finder.findDuplicates(elements, functionDefinition));
    }
    else {
      ExtractMethodHelper.processDuplicates(callElement, functionDefinition, elements, finder, editor,
                                            pair -> replaceElements(pair.first, pair.second.copy()));
    }
  }

  @NotNull
  static List<PsiElement> collectDuplicateScopes(@Nullable PhpScopeHolder holder, @NotNull PsiElement functionDefinition) {
    List<PsiElement> elements = new ArrayList<>();
    elements.add(holder);

    PhpClass phpClass = PhpPsiUtil.getParentOfClass(functionDefinition, PhpClass.class);
    if (phpClass != null) {
      for (Method it : phpClass.getMethods()) {
        if (!it.equals(functionDefinition) && !it.equals(holder)) {
          elements.add(it);
        }
      }
    }
    return elements;
  }

  public static void replaceElements(@NotNull SimpleMatch match, @NotNull PsiElement callElement) {
    // A match may span several sibling elements. The first is replaced by the call with its
    // arguments adapted, and the rest are deleted. Example: with the call $r = foo($a); and a
    // match that uses $b and writes $s, patchArguments turns $a into $b, and the assignment target
    // $r becomes $s.
    List<PsiElement> elementsRange = PsiTreeUtil.getElementsOfRange(match.getStartElement(), match.getEndElement());
    callElement = elementsRange.get(0).replace(patchArguments(match, callElement));
    String changedOutput = match.getChangedOutput();
    AssignmentExpression assignment = ObjectUtils.tryCast(callElement.getFirstChild(), AssignmentExpression.class);
    if (changedOutput != null && assignment != null) {
      PhpPsiElement variable = assignment.getVariable();
      if(variable instanceof Variable) {
        variable.replace(PhpPsiElementFactory.createPhpPsiFromText(callElement.getProject(), Variable.class, changedOutput));
      }
    }
    // The deletion uses the range's second through last elements, because the first has already
    // been replaced by the call.
    if (elementsRange.size() > 1) {
      callElement.getParent().deleteChildRange(elementsRange.get(1), elementsRange.get(elementsRange.size() - 1));
    }
  }

  @NotNull
  private static PsiElement patchArguments(@NotNull SimpleMatch match, @NotNull PsiElement callElement) {
    Map<String, String> changedParameters = match.getChangedParameters();
    if (changedParameters.isEmpty()) return callElement;

    FunctionReference functionCall = PsiTreeUtil.findChildOfType(callElement, FunctionReference.class, false);
    assert functionCall != null :"invalid call element generated";
    Project project = callElement.getProject();
    Map<Variable, PsiElement> variableToReplacement = new HashMap<>();
    functionCall.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        super.visitPhpVariable(variable);
        String text = variable.getText();
        if(changedParameters.containsKey(text)) {
          variableToReplacement.put(variable, PhpPsiElementFactory.createStatement(project, changedParameters.get(text)).getFirstChild());
        }
      }
    });
    variableToReplacement.forEach((variable, replacement) -> variable.replace(replacement));
    return callElement;
  }

  private static com.intellij.refactoring.util.AbstractVariableData[] transform(Set<PhpPsiElement> inputVars) {
    // Every input becomes a parameter. For a Variable, originalName is its text, which includes
    // the dollar sign, while name does not. Example: $count gives name count and originalName
    // $count. Other elements use the name for both.
    AbstractVariableData[] answer = new AbstractVariableData[inputVars.size()];
    int i = 0;

    for (PhpPsiElement it : inputVars) {
      answer[i] = new AbstractVariableData();
      answer[i].name = it.getName();
      if (it instanceof Variable) {
        answer[i].originalName = it.getText();
      }
      else {
        answer[i].originalName = it.getName();
      }
      answer[i].passAsParameter = true;
      i++;
    }
    return answer;
  }

  public static PsiElement replaceWithCall(Statement callStatement, PsiElement startElement, @NotNull PhpExtractMethodBlockCodeFragment fragment) {
    // The call is added before the start element first, and then the range up to the fragment's
    // end element is deleted. The start element must still exist to serve as the insertion point.
    PsiElement callElement = startElement.getParent().addBefore(callStatement, startElement);
    startElement.getParent().deleteChildRange(startElement, fragment.getEndElement());
    return callElement;
  }

  private static void removeSelectionAndMoveCaretToElement(@NotNull Editor editor, @NotNull PsiElement callElement) {
    editor.getSelectionModel().removeSelection();
    editor.getCaretModel().moveToOffset(callElement.getTextOffset());
  }

  public static PsiElement addFunctionDefinition(
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PsiElement anchorElement
  ) {
    PsiElement function = insertDefinition(fragment, settings, anchorElement);
    renameParametersInFunction(function, settings.getParameters());
    settings.getParameterFolder().foldParameterUsagesInBodyIfNeeded(function, settings.getInputVariables());
    if (settings.generatePhpDoc()) {
      PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(anchorElement.getProject(), function, false);
      PsiElement parent = function.getParent();
      // A PHPDoc is added only when it would hold a param or return tag.
      if (parent != null && !isEmptyComment(comment)) {
        parent.addBefore(comment, function);
      }
    }
    if (function instanceof Function) {
      PhpType localType = ((Function)function).getLocalType(true).global(function.getProject());
      // Any array-like inferred type is collapsed to plain array before it is shown as a
      // declaration.
      if (PhpType.isArray(localType)) {
        localType = PhpType.ARRAY;
      }
      String retType = getReturnTypePresentation(function.getProject(), localType, (Function) function);
      if (retType != null) {
        insertReturnType(function, retType);
      }
    }
    return function;
  }

  @Nullable
  public static String getReturnTypePresentation(Project project, @NotNull PhpType localType, Function function) {
    if (!PhpLanguageFeature.RETURN_TYPES.isSupported(project)) {
      return null;
    }
    PhpType composedType = PhpMissingFieldTypeInspection.composeType(project, localType, PhpType::isAnonymousClass);
    String retType = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, composedType, function);
    if (StringUtil.isEmpty(retType)) {
      return null;
    }

    if (retType.equals("$this") && function instanceof Method) {
      PhpClass containingClass = ((Method)function).getContainingClass();
      return containingClass != null ? containingClass.getName() : retType;
    }
    boolean isUnionType = retType.contains("|");
    if ((composedType.getTypes().contains("\\mixed") && !PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(project))
        || (composedType.getTypes().contains("\\void") && (!PhpLanguageFeature.RETURN_VOID.isSupported(project) || isUnionType))) {
      return null;
    }
    return retType;
  }

  private static void insertReturnType(PsiElement function, String retType) {
    // The colon and the type are inserted before the body only when the function ends with a group
    // statement; otherwise nothing is added.
    PsiElement lastChild = function.getLastChild();
    if (lastChild instanceof GroupStatement) {
      function.addBefore(PhpPsiElementFactory.createFromText(function.getProject(), PhpTokenTypes.opCOLON, ":"), lastChild);
      function.addBefore(PhpPsiElementFactory.createReturnType(function.getProject(), retType), lastChild);
    }
  }

  private static boolean isEmptyComment(@Nullable PhpDocComment comment) {
    return comment == null || comment.getParamTags().isEmpty() && comment.getReturnTag() == null;
  }

  private static PsiElement insertDefinition(
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PsiElement anchorElement
  ) {
    // The definition is built for the nearest non-closure scope, so code extracted from a closure
    // becomes a method or function beside that scope.
    PhpScopeHolder scopeHolder = getNearestNonClosureScopeHolder(fragment.getScopeHolder());
    Function definition = createDefinition(scopeHolder.getProject(), settings, scopeHolder instanceof Method);
    // Returns are patched on the detached definition before it is inserted.
    patchDefinition(settings, definition);
    return insertDefinition(scopeHolder, anchorElement, definition);
  }

  public static PsiElement insertDefinition(@NotNull PhpScopeHolder scopeHolder, @NotNull PsiElement anchorElement, Function definition) {
    // Chooses the placement: in a method scope it becomes a class member; in a named function it
    // goes right after that function; otherwise, such as file or namespace scope, it goes into the
    // first group statement found, before the top-level child that holds the anchor. Example: for
    // top-level script code, the function lands just before the statement containing the
    // selection.
    scopeHolder = getNearestNonClosureScopeHolder(scopeHolder);
    if (scopeHolder instanceof Method) {
      PhpClass clazz = ((Method)scopeHolder).getContainingClass();
      assert clazz != null;
      return PhpCodeEditUtil.insertClassMember(clazz, definition);
    }
    else if (scopeHolder instanceof Function && !((Function)scopeHolder).isClosure()) {
      return scopeHolder.getParent().addAfter(definition, scopeHolder);
    }
    else {
      GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
      assert groupStatement != null;

      PsiElement curChild = groupStatement.getFirstChild();
      // Scans the group's direct children for the one holding the anchor. The assertion below
      // requires the anchor to lie inside this group.
      while (curChild != null && !PsiTreeUtil.isAncestor(curChild, anchorElement, false)) {
        curChild = curChild.getNextSibling();
      }
      assert curChild != null;
      return groupStatement.addBefore(definition, curChild);
    }
  }

  @NotNull
  public static Function createDefinition(@NotNull Project project, @NotNull PhpExtractMethodSettings settings, boolean method) {
    // The flag picks method or plain function parsing for the same generated text.
    if (method) {
      return PhpPsiElementFactory.createMethod(project, generateFunctionText(settings));
    }
    else {
      return PhpPsiElementFactory.createFunction(project, generateFunctionText(settings));
    }
  }

  private static void patchDefinition(@NotNull PhpExtractMethodSettings settings, @NotNull PhpScopeHolder function) {
    // Without break-to-return replacement, a trailing return is added when there are outputs. With
    // it, the breaks that lead directly to the exit point are collected by walking predecessors,
    // and each is replaced by a return of the outputs. A trailing return is also added when some
    // exit paths do not end in such a break. Example: 3 exit predecessors, 2 of them breaks: both
    // breaks are replaced, and since 2 < 3 the trailing return is added too.
    String returnArgument = generateReturnArgument(settings);
    if (!settings.isReplaceBreakContinueWithReturn()) {
      addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
    }
    else {
      Collection<Statement> breakStatements = new HashSet<>();
      final PhpExitPointInstruction exitPoint = function.getControlFlow().getExitPoint();

      PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(
        exitPoint,
        false,
        new PhpInstructionProcessor() {
          @Override
          public boolean processStatementInstruction(PhpStatementInstruction instruction) {
            Statement statement = instruction.getStatement();
            if (statement instanceof PhpBreak) {
              breakStatements.add(statement);
            }
            // Returning false stops each backward path at its nearest statement, so only
            // statements directly before the exit are examined.
            return false;
          }
        }
      );
      PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);
      for (Statement breakStatement : breakStatements) {
        breakStatement.replace(returnStatement);
      }
      if (breakStatements.size() < exitPoint.getPredecessors().size()) {
        addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
      }
    }
  }

  @Nullable
  private static String generateReturnArgument(@NotNull PhpExtractMethodSettings settings) {
    if (settings.isPassOutputByReference()) {
      return null;
    }
    StringBuilder returnArgumentBuilder = new StringBuilder();
    Set<PhpPsiElement> outputVariables = settings.getOutputVariables();
    if (outputVariables.isEmpty()) {
      return null;
    }
    else if (outputVariables.size() == 1) {
      returnArgumentBuilder.append("$");
      returnArgumentBuilder.append(ContainerUtil.getFirstItem(outputVariables).getName());
    }
    else {
      returnArgumentBuilder.append("array(");
      Iterator<PhpPsiElement> iterator = outputVariables.iterator();
      while (iterator.hasNext()) {
        returnArgumentBuilder.append("$").append(iterator.next().getName());
        if (iterator.hasNext()) {
          returnArgumentBuilder.append(",");
        }
      }
      returnArgumentBuilder.append(")");
    }
    return returnArgumentBuilder.toString();
  }

  private static void addReturnStatementToEndOfFunctionIfNeeded(String returnArgument, @NotNull PhpScopeHolder function) {
    // Nothing is added for a null argument. Otherwise a return goes after the last non-doc PHP
    // element of the body, unless that element is already a return or the body has no such
    // element.
    if (returnArgument != null) {
      GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildOfType(function, PhpElementTypes.ANY_GROUP_STATEMENT);
      assert groupStatement != null;

      PsiElement child = PhpPsiUtil.getPrevSiblingByCondition(
        groupStatement.getLastChild(),
        element -> !(element instanceof PhpDocPsiElement)
                              && element instanceof PhpPsiElement
      );
      if (child != null && !(child instanceof PhpReturn)) {
        PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);
        groupStatement.addAfter(returnStatement, child);
      }
    }
  }

  public static Statement createCallStatement(@NotNull PhpExtractMethodBlockCodeFragment fragment, @NotNull PhpExtractMethodSettings settings) {
    // Builds the call statement: a method call in a method scope, or a function call otherwise,
    // each prefixed by a return or an assignment of the outputs.
    PhpScopeHolder scopeHolder = getNearestNonClosureScopeHolder(fragment.getScopeHolder());
    Project project = scopeHolder.getProject();
    Statement callStatement;
    if (scopeHolder instanceof Method) {
      String methodCallStatementText = generateMethodCallStatementText(settings, fragment);
      callStatement = PhpPsiElementFactory.createStatement(project, methodCallStatementText);
    }
    else {
      String functionCallStatementText = generateFunctionCallStatementText(settings, fragment);
      callStatement = PhpPsiElementFactory.createStatement(project, functionCallStatementText);
    }
    return callStatement;
  }

  public static PhpExpression createCallExpression(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpExtractMethodSettings settings) {
    // Builds the bare call used in place of an expression fragment. Closures are resolved to their
    // nearest non-closure scope, as for the definition.
    PsiElement scopeHolder = getNearestNonClosureScopeHolder(fragment.getScopeHolder());
    PhpExpression callExpression;
    if (scopeHolder instanceof Method) {
      callExpression = PhpPsiElementFactory.createMethodReference(scopeHolder.getProject(), generateMethodCallText(settings));
    }
    else {
      callExpression = PhpPsiElementFactory.createFunctionReference(scopeHolder.getProject(), generateCall(settings));
    }
    return callExpression;
  }

  @Nullable
  private PhpExtractMethodSettings _getSettings(@NotNull PhpExtractMethodCodeFragment fragment) {
    Set<PhpPsiElement> inputVariables = getInputVariables(fragment);
    Set<PhpPsiElement> outputVariables = getOutputVariables(fragment);
    return getSettings(fragment, inputVariables, outputVariables);
  }

  private static void renameParametersInFunction(@Nullable PsiElement element, @Nullable List<? extends PhpExtractMethodParameterInfo> newParameters) {
    // Inserted parameters line up by index with the new parameter infos, as the assertion
    // requires. Only names changed in the dialog and not empty are renamed, and every reference
    // except the declaration itself is passed as a usage.
    if (element != null && newParameters != null) {
      Parameter[] parameters = ((Function)element).getParameters();
      assert parameters.length == newParameters.size();
      for (int i = 0; i < parameters.length; i++) {
        PhpExtractMethodParameterInfo newParameter = newParameters.get(i);
        if (newParameter.nameWasChanged()) {
          Parameter parameter = parameters[i];
          CharSequence newName = newParameter.getNewName();
          if (!StringUtil.isEmpty(newName)) {
            List<UsageInfo> list = new ArrayList<>();
            for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
              if (reference.getElement() != parameter) {
                list.add(new UsageInfo(reference));
              }
            }
            renameParameter(parameter, newName.toString(), list.toArray(UsageInfo.EMPTY_ARRAY));
          }
        }
      }
    }
  }

  private static void renameParameter(Parameter parameter, String newName, UsageInfo[] infos) {
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
    processor.renameElement(parameter, newName, infos, null);
  }

  @NotNull
  public PhpExtractMethodDialog createSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                        @NotNull Set<PhpPsiElement> inputVariables,
                                        @NotNull Set<PhpPsiElement> outputVariables) {
    PhpScopeHolder scopeHolder = getNearestNonClosureScopeHolder(fragment.getScopeHolder());
    Project project = scopeHolder.getProject();
    String dummyFunctionText = generateDummyFunction(fragment);
    Function dummyFunction = PhpPsiElementFactory.createFunction(project, dummyFunctionText);

    final Ref<Statement> breakContinueTarget = new Ref<>();
    // Walks backwards from the exit point. Each path stops at the first statement or script
    // interrupt, and the target of a break or continue found first is recorded.
    PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(
      dummyFunction.getControlFlow().getExitPoint(),
      false,
      new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(PhpStatementInstruction instruction) {
          return false;
        }

        @Override
        public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
          return false;
        }

        @Override
        public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
          breakContinueTarget.set(instruction.getTargetStatement());
          return false;
        }
      }
    );
    boolean isReplacedBreakContinueWithReturnEnabled = breakContinueTarget.get() != null;
    PhpExtractMethodDialog dialog;
    if (scopeHolder instanceof Method) {
      Method method = (Method)scopeHolder;
      boolean isDeclareStaticEnabled;
      boolean isDeclareStatic;
      if (method.isStatic()) {
        isDeclareStaticEnabled = false;
        isDeclareStatic = true;
      }
      else {
        final Ref<Boolean> isDynamicContext = new Ref<>(false);
        // Any access to $this in the fragment marks it as needing an instance, and the scan stops
        // at that access.
        PhpControlFlowUtil.processFlow(
          dummyFunction.getControlFlow(),
          new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              if (PhpLangUtil.isThisReference(instruction.getVariableName())) {
                isDynamicContext.set(true);
                return false;
              }
              return true;
            }
          }
        );
        isDeclareStaticEnabled = !isDynamicContext.get();
        isDeclareStatic = false;
      }
      PhpClass containingClass = method.getContainingClass();
      assert containingClass != null;
      dialog = PhpExtractMethodDialog.createExtractMethodDialog(
        project,
        fragment,
        inputVariables,
        outputVariables,
        new PhpMethodConflictDetector(containingClass),
        isReplacedBreakContinueWithReturnEnabled,
        isDeclareStaticEnabled,
        isDeclareStatic,
        method.getAccess(),
        myContext
      );
    } else {
      PhpScopeHolder externalScope = getExternalScopeHolder(scopeHolder);
      dialog = PhpExtractMethodDialog.createExtractFunctionDialog(
        project,
        fragment,
        inputVariables,
        outputVariables,
        new PhpFunctionInScopeConflictDetector(externalScope),
        isReplacedBreakContinueWithReturnEnabled,
        myContext
      );
    }
    return dialog;
  }

  @Nullable
  protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                          @NotNull Set<PhpPsiElement> inputVariables,
                                          @NotNull Set<PhpPsiElement> outputVariables) {
    PhpExtractMethodDialog dialog = createSettings(fragment, inputVariables, outputVariables);
    PhpUiUtil.show(dialog);
    if (!dialog.isOK()) {
      return null;
    }
    return dialog;
  }

  @NotNull
  private static PhpScopeHolder getScopeHolder(PsiElement element) {
    return Objects.requireNonNull(PhpPsiUtil.getParentOfClass(element, false, PhpScopeHolder.class));
  }

  private static PhpScopeHolder getNearestNonClosureScopeHolder(PhpScopeHolder holder) {
    // Closures are climbed past, to the nearest scope holder that is not a closure, because
    // definitions are placed beside that scope.
    if (holder instanceof Function && ((Function)holder).isClosure()) {
      return PhpPsiUtil.getParentByCondition(
        holder, true,
        element -> element instanceof PhpScopeHolder
                                 && (!(element instanceof Function) || !((Function)element).isClosure())
      );
    }
    return holder;
  }

  @Nullable
  private static PhpScopeHolder getExternalScopeHolder(@NotNull PhpScopeHolder scopeHolder) {
    PhpNamespace namespace = PhpPsiUtil.getParentOfClass(scopeHolder, false, PhpNamespace.class);
    if (namespace != null) {
      return namespace;
    }
    PsiFile file = scopeHolder.getContainingFile();
    return file instanceof PhpFile ? (PhpFile)file : null;
  }

  @NotNull
  public static Set<PhpPsiElement> getInputVariables(@NotNull PhpExtractMethodCodeFragment fragment) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    PhpScopeHolder externalScopeHolder = getNearestNonClosureScopeHolder(scopeHolder);
    final Set<CharSequence> predefinedVariables = externalScopeHolder.getPredefinedVariables();
    final Set<CharSequence> scopeParameters = getFunctionParametersNames(scopeHolder);
    final Set<PhpPsiElement> inputVariables = new LinkedHashSet<>();
    final Set<String> names = new HashSet<>();
    PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    PhpControlFlowUtil.processFlow(
      controlFlow,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          PhpPsiElement anchor = instruction.getAnchor();
          if (fragment.contains(anchor.getTextRange())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            final CharSequence variableName = instruction.getVariableName();
            if (isIgnoredVariables(variableName, predefinedVariables)) {
              return true;
            }
            final Ref<Boolean> hasWriteAccessInsideFragment = new Ref<>(false);
            final Ref<Boolean> hasWriteAccessOutsideFragment = new Ref<>(false);
            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(
              instruction,
              false,
              new PhpInstructionProcessor() {
                @Override
                public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                  PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                  if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())
                      && (curAccess.isWrite()
                          || curAccess.isWriteRef()
                          || curAccess.isReadWrite()
                          || PhpWorkaroundUtil.getArrayAccess(curInstruction).isWrite())) {
                    if (fragment.contains(curInstruction.getAnchor().getTextRange())) {
                      hasWriteAccessInsideFragment.set(true);
                    }
                    else {
                      hasWriteAccessOutsideFragment.set(true);
                    }
                  }
                  return true;
                }
              }
            );
            // A read becomes an input when nothing inside the fragment writes it first, or when it
            // is a parameter of the enclosing function. A read through an array write such as $a[]
            // = 1 needs a write outside the fragment, or the parameter case, instead.
            if (access.isRead() || access.isLightRead() || access.isReadWrite() || access.isReadRef()) {
              if (PhpWorkaroundUtil.getArrayAccess(instruction).isWrite()) {
                if ((hasWriteAccessOutsideFragment.get() || scopeParameters.contains(variableName))
                    && names.add(variableName.toString())) {
                  inputVariables.add(anchor);
                }
              }
              else if ((!hasWriteAccessInsideFragment.get() || scopeParameters.contains(variableName))
                       && names.add(variableName.toString())) {
                inputVariables.add(anchor);
              }
            }
            else if (access.isWrite() || access.isWriteRef()) {
              // A write becomes an input only when the variable is a parameter or is written
              // outside, and its value is still read from the fragment start. Example: with $x =
              // 0; before, selecting if ($c) $x = 1; followed by echo $x makes $x an input,
              // because the false branch reaches the read first.
              PhpInstruction nearestInstruction = PhpUndefinedClassInspection.findNearestInstruction(fragment.getStartStatement());
              if (nearestInstruction != null && !names.contains(variableName.toString())
                  && (scopeParameters.contains(variableName) || hasWriteAccessOutsideFragment.get())
                  && isVariableNeededAt(variableName, nearestInstruction, new HashMap<>(), 0)) {
                names.add(variableName.toString());
                inputVariables.add(anchor);
              }
            }
          }
          return true;
        }
      }
    );
    return inputVariables;
  }

  @NotNull
  private static Set<CharSequence> getFunctionParametersNames(@NotNull PhpScopeHolder scopeHolder) {
    if (scopeHolder instanceof Function) {
      return StreamEx.of(((Function)scopeHolder).getParameters()).map(Parameter::getName).filter(Predicate.not(StringUtil::isEmptyOrSpaces)).collect(
        Collectors.<CharSequence>toSet());
    }
    return Collections.emptySet();
  }

  private static boolean isVariableNeededAt(CharSequence variableName, PhpInstruction instruction, Map<Integer, Boolean> result, int depth) {
    // Memoized depth-first search keyed by instruction number. On each path the first access to
    // the variable decides: a read kind gives true and a write gives false. Other instructions are
    // true when any successor is. Each entry is set to false before its successors are visited, so
    // loops end instead of recursing forever.
    if (depth > MAX_DFS_RECURSION_DEPTH) {
      LOG.warn("Control flow is too deep to analyze");
      return false;
    }
    int num = instruction.num();
    if (result.containsKey(num)) {
      return result.get(num);
    }
    result.put(num, false);
    if (instruction instanceof PhpAccessVariableInstruction && PhpLangUtil.equalsVariableNames(variableName, ((PhpAccessVariableInstruction)instruction).getVariableName())) {
      PhpAccessInstruction.Access access = ((PhpAccessVariableInstruction)instruction).getAccess();
      boolean isNeeded = access.isRead() || access.isReadRef() || access.isReadWrite() || access.isLightRead();
      result.put(num, isNeeded);
      return isNeeded;
    }
    else {
      boolean isNeeded = ContainerUtil.or(
        ((PhpInstructionImpl)instruction).getSuccessors(),
        successor -> isVariableNeededAt(variableName, successor, result, depth + 1)
      );
      result.put(num, isNeeded);
      return isNeeded;
    }
  }

  @NotNull
  public static Set<PhpPsiElement> getOutputVariables(@NotNull PhpExtractMethodCodeFragment fragment) {
    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    final Set<CharSequence> predefinedVariables = scopeHolder.getPredefinedVariables();
    final Set<PhpPsiElement> set = new LinkedHashSet<>();
    final Set<String> names = new HashSet<>();
    PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    PhpControlFlowUtil.processFlow(
      controlFlow,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          PhpPsiElement anchor = instruction.getAnchor();
          if (fragment.contains(anchor.getTextRange())) {
            PhpAccessInstruction.Access access = instruction.getAccess();
            final boolean refAccess = access.isWriteRef() || access.isReadRef();
            if (access.isWrite() || refAccess || access.isReadWrite() || access.isUnset() || !PhpWorkaroundUtil.getArrayAccess(instruction).isRead()) {
              final CharSequence variableName = instruction.getVariableName();
              if (!isIgnoredVariables(variableName, predefinedVariables) && !names.contains(variableName)) {
                if (PhpControlFlowUtil.isReferenced(scopeHolder, instruction) || refAccess || hasReadAccess(instruction, access, fragment)) {
                  names.add(variableName.toString());
                  set.add(anchor);
                }
              }
            }
          }
          return true;
        }
      }
    );
    return set;
  }

  public static boolean hasReadAccess(@NotNull final PhpAccessVariableInstruction instruction, @NotNull final PhpAccessInstruction.Access access, @NotNull final PhpExtractMethodCodeFragment fragment) {
    // Walks forward from the access, looking at accesses of the same name outside the fragment.
    // When the original access was a read-by-reference, any such access counts. Otherwise only
    // read kinds count, and other accesses are passed over while the walk goes on. It stops at the
    // first hit.
    final Ref<Boolean> hasReadAccess = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(
      instruction,
      false,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
          if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), curInstruction.getVariableName())
              && !fragment.contains(curInstruction.getAnchor().getTextRange())) {
            if (access.isReadRef()) {
              hasReadAccess.set(true);
              return false;
            }
            PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
            if (curAccess.isRead() || curAccess.isReadRef() || curAccess.isLightRead() || curAccess.isReadWrite()) {
              hasReadAccess.set(true);
              return false;
            }
          }
          return true;
        }
      }
    );
    return hasReadAccess.get();
  }

  public static boolean isIgnoredVariables(@NotNull CharSequence variableName, @NotNull Set<CharSequence> predefinedVariables) {
    // Superglobals and the scope's predefined variables are never parameters or outputs.
    return PhpLangUtil.isSuperGlobal(variableName) || predefinedVariables.contains(variableName);
  }

  private static String generateDummyFunction(@NotNull PhpExtractMethodCodeFragment fragment) {
    // The dummy text puts the fragment's code inside a method-like wrapper, so createSettings can
    // build control flow for it alone.
    return "public function dummyFunction() {" + fragment.generateCodeText() + "}";
  }

  @NotNull
  private static String generateFunctionText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    return IMPLEMENTATION.generate(extractMethodSettings);
  }

  private static void appendCallStatementPrefix(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment,
    @NotNull StringBuilder builder
  ) {
    if (isReturnValueInside(fragment)) {
      builder.append("return ");
    }
    else {
      Set<PhpPsiElement> outputVariables = settings.getOutputVariables();
      if (!outputVariables.isEmpty() && !settings.isPassOutputByReference()) {
        if (outputVariables.size() == 1) {
          builder.append("$").append(ContainerUtil.getFirstItem(outputVariables).getName());
        }
        else {
          builder.append("list(");
          Iterator<PhpPsiElement> iterator = outputVariables.iterator();
          while (iterator.hasNext()) {
            builder.append("$").append(iterator.next().getName());
            if (iterator.hasNext()) {
              builder.append(",");
            }
          }
          builder.append(")");
        }
        builder.append("=");
      }
    }
  }

  @NotNull
  private static String generateMethodCallStatementText(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment
  ) {
    StringBuilder methodCallStatementBuilder = new StringBuilder();
    appendCallStatementPrefix(settings, fragment, methodCallStatementBuilder);
    methodCallStatementBuilder.append(generateMethodCallText(settings)).append(";");
    return methodCallStatementBuilder.toString();
  }

  @NotNull
  private static String generateMethodCallText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    StringBuilder methodCallBuilder = new StringBuilder();
    if (extractMethodSettings.isDeclareStatic()) {
      methodCallBuilder.append("self::");
    }
    else {
      methodCallBuilder.append("$this->");
    }
    methodCallBuilder.append(generateCall(extractMethodSettings));
    return methodCallBuilder.toString();
  }

  private static String generateCall(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Arguments come from the parameter folder, which may fold several inputs into fewer call
    // arguments.
    PhpParametersFolder folder = extractMethodSettings.getParameterFolder();
    return extractMethodSettings.getName() + "(" + String.join(", ", folder.generateCallArguments(extractMethodSettings.getParameters())) + ");";
  }

  @NotNull
  private static String generateFunctionCallStatementText(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment
  ) {
    StringBuilder functionCallStatementBuilder = new StringBuilder();
    appendCallStatementPrefix(settings, fragment, functionCallStatementBuilder);
    functionCallStatementBuilder.append(generateCall(settings)).append(";");
    return functionCallStatementBuilder.toString();
  }

  private static boolean isReturnValueInside(@NotNull PhpExtractMethodCodeFragment fragment) {
    // Only returns lying inside the fragment are counted. Nested functions other than the scope
    // holder are not entered, so a return in an inner closure does not make the call a return.
    final Ref<Boolean> isReturn = new Ref<>(false);
    fragment.getScopeHolder().acceptChildren(
      new PhpExtractMethodCodeFragmentRecursiveElementVisitor(
        fragment,
        new PhpElementVisitor() {
          @Override
          public void visitPhpReturn(PhpReturn returnStatement) {
            if (returnStatement.getArgument() != null) {
              isReturn.set(true);
            }
          }
        }
      )
    );
    return isReturn.get();
  }

  @NlsContexts.Command
  @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.method.name");
  }

  public static PhpExtractMethodSettings getSettingsForBatchMode(
    Project project,
    Set<String> names,
    boolean isStatic,
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull Set<PhpPsiElement> inputVariables,
    @NotNull Set<PhpPsiElement> outputVariables
  ) {
    return getSettingsForBatchMode(project, names, isStatic, fragment, inputVariables, outputVariables, false);
  }

  public static PhpExtractMethodSettings getSettingsForBatchMode(
    Project project,
    Set<String> names,
    boolean isStatic,
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull Set<PhpPsiElement> inputVariables,
    @NotNull Set<PhpPsiElement> outputVariables,
    boolean handleDuplicatesForInline
  ) {
    PhpParametersFolder folder = new PhpParametersFolder();
    List<PhpExtractMethodParameterInfo> parameters = PhpExtractMethodDialog.getParameterItems(fragment, inputVariables, outputVariables, folder);
    PhpModifier.Access access = fragment.getScopeHolder() instanceof Method ? PhpRefactoringSettings.getInstance().EXTRACT_METHOD_DEFAULT_VISIBILITY : null;
    return new PhpExtractMethodSettings() {
      @Override
      @NotNull
      public Set<PhpPsiElement> getOutputVariables() {
        return outputVariables;
      }

      @Override
      @NotNull
      public Set<PhpPsiElement> getInputVariables() {
        return inputVariables;
      }

      @Override
      public boolean isPassOutputByReference() {
        return false;
      }

      @Override
      public boolean processDuplicatesForInline() {
        return handleDuplicatesForInline;
      }

      @Override
      public boolean isReplaceBreakContinueWithReturn() {
        return false;
      }

      @Override
      public boolean generatePhpDoc() {
        return PhpRefactoringSettings.getInstance().EXTRACT_METHOD_GENERATE_PHPDOC;
      }

      @Override
      @NotNull
      public PhpParametersFolder getParameterFolder() {
        return folder;
      }

      @Override
      @NotNull
      public String getName() {
        return ContainerUtil.getFirstItem(nameSuggestions());
      }

      @Override
      public LinkedHashSet<String> nameSuggestions() {
        // A fresh copy each call, so callers cannot change the captured names.
        return new LinkedHashSet<>(names);
      }

      @Override
      @NotNull
      public List<PhpExtractMethodParameterInfo> getParameters() {
        // Parameters are refiltered for return-by-value mode on every call, and each kept
        // parameter is switched to that mode before it is returned.
        List<PhpExtractMethodParameterInfo> parameterForCurrentMode = PhpExtractMethodDialog.filterParametersByReturnType(parameters, isPassOutputByReference());
        for (PhpExtractMethodParameterInfo parameter : parameterForCurrentMode) {
          parameter.setIsReturnByRefMode(project, isPassOutputByReference());
        }
        return parameterForCurrentMode;
      }

      @Override
      public PhpModifier.@Nullable Access getVisibility() {
        return access;
      }

      @Override
      public boolean isDeclareStatic() {
        return isStatic;
      }

      @Override
      public boolean useTrailingCommaInParametersList() {
        return false;
      }

      @Override
      @NotNull
      public String getFunctionBody() {
        return fragment.generateCodeText();
      }

      @Override
      @NotNull
      public String getReturnType() {
        return "";
      }
    };
  }

  /**
   * Hands the wrapped visitor only elements lying inside the fragment's range while recursing
   * through the whole scope. Function and method bodies are entered only when they are the
   * fragment's own scope holder.
   */
  private static final class PhpExtractMethodCodeFragmentRecursiveElementVisitor extends PhpRecursiveElementVisitor {
    private final PhpExtractMethodCodeFragment myFragment;
    private final PhpElementVisitor myVisitor;

    private PhpExtractMethodCodeFragmentRecursiveElementVisitor(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpElementVisitor visitor) {
      myFragment = fragment;
      myVisitor = visitor;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      if (myFragment.contains(element.getTextRange())) {
        element.accept(myVisitor);
      }
      // Recursion continues after forwarding, so nested elements inside the fragment are also seen
      // by the wrapped visitor.
      super.visitElement(element);
    }

    @Override
    public void visitPhpFunction(Function function) {
      checkIsInTheSameScope(function);
    }

    @Override
    public void visitPhpMethod(Method method) {
      checkIsInTheSameScope(method);
    }

    private void checkIsInTheSameScope(PhpScopeHolder holder) {
      // Other functions and methods are skipped entirely, including their children.
      if (holder == myFragment.getScopeHolder()) {
        super.visitElement(holder);
      }
    }
  }
}
