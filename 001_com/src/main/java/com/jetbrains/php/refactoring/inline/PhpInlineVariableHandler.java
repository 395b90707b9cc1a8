/*
 * Implements the PHP inline-local-variable refactoring. From the variable at the caret it walks
 * control-flow predecessors to find the single dominating write, takes the assigned value, and
 * walks successors to collect the reads up to the next write. It then filters out reads that
 * cannot accept that value and may ask the user whether to inline only the current occurrence.
 * Inside one command it replaces the reads and can delete the initializer statement. Reads inside
 * double-quoted strings or heredocs are grouped per literal and the literal text is rebuilt as
 * plain text, curly syntax or concatenation.
 */
package com.jetbrains.php.refactoring.inline;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.controlFlow.PhpUnusedLocalVariableInspection;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every failure is reported as a PhpRefactoringErrorException carrying a bundle message;
 * inlineElement turns it into an editor error hint.
 */
public final class PhpInlineVariableHandler extends PhpInlineActionHandler {

  public static final String REFACTORING_HELP_ID = "refactoring.inlineVariable";

  public static final String FEATURE_ID = "refactoring.inlineVariable";

  /**
   * Returns true only when the literal ends with its closing double-quote token, so an
   * unterminated literal is rejected for inlining into.
   */
  private static boolean isClosedDoubleQuotedString(final @NotNull StringLiteralExpression stringLiteralExpression) {
    final PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRDOUBLE_QUOTE);
  }

  /**
   * Same test for heredocs: the last child must be the heredoc end token.
   */
  private static boolean isClosedHeredoc(final @NotNull StringLiteralExpression stringLiteralExpression) {
    final PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.HEREDOC_END);
  }

  @Override
  public boolean canInlineElement(final PsiElement element) {
    // Variables qualify only when canReadName is true; parameters are accepted unconditionally
    // here.
    return (element instanceof Variable && ((Variable)element).canReadName()) || element instanceof Parameter;
  }

  /**
   * The element argument is not used: invoke re-resolves the reference at the caret. Feature usage
   * is recorded before the attempt, so failed attempts are counted too.
   */
  @Override
  public void inlineElement(final @NotNull Project project, final @NotNull Editor editor, final @NotNull PsiElement element) {
    try {
      FeatureUsageTracker.getInstance().triggerFeatureUsed(FEATURE_ID);
      invoke(project, editor);
    }
    catch (PhpRefactoringErrorException e) {
      CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(e.getMessage()),
                                          PhpBundle.message("dialog.title.inline.variable"),
                                          REFACTORING_HELP_ID);
    }
  }

  /**
   * Entry point from the editor; the reference under the caret must itself be a Variable PSI
   * element, otherwise the refactoring is refused.
   */
  public static void invoke(final @NotNull Project project, final @NotNull Editor editor) throws PhpRefactoringErrorException {
    final PsiReference psiReference = TargetElementUtil.findReference(editor);
    if (!(psiReference instanceof Variable)) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.cannot.find.variable.to.inline"));
    }

    // Scrolling is skipped under unit tests, where there is no visible editor.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }
    invoke(project, editor, (Variable)psiReference);
  }

  /**
   * Core of the refactoring. The editor may be null; without one, or under unit tests, no
   * highlighting or dialog is shown.
   */
  public static void invoke(final @NotNull Project project,
                            final @Nullable Editor editor,
                            final @NotNull Variable variable) throws PhpRefactoringErrorException {
    final CharSequence variableName = variable.getNameCS();
    // A variable with an empty name is silently ignored rather than reported.
    if (variableName.isEmpty()) {
      return;
    }

    // resolve the selected variable to its access instruction
    final PhpAccessVariableInstruction accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    // Without a control-flow access instruction there is nothing to analyse, so the call returns
    // with no error.
    if (accessVariableInstruction == null) {
      return;
    }

    // Zero results means some path reaches the entry point without a write. Several results means
    // different branches define the value, e.g. "if ($c) $a = 1; else $a = 2; echo $a;" yields two
    // writes. Both cases are refused.
    final List<PhpAccessVariableInstruction> latestWriteAccesses = getLatestVariableWriteAccess(accessVariableInstruction);
    if (latestWriteAccesses.size() != 1) {
      throw new PhpRefactoringErrorException(RefactoringBundle.message("variable.has.no.dominating.definition"));
    }

    final PhpAccessVariableInstruction latestWriteAccess = latestWriteAccesses.get(0);
    final Ref<AssignmentExpression> initializerRef = new Ref<>();
    final Ref<PsiElement> valueRef = new Ref<>();

    final PhpPsiElement writeVariable = latestWriteAccess.getAnchor();
    final PsiElement parent = writeVariable.getParent();
    final PhpAccessInstruction.Access access = latestWriteAccess.getAccess();
    // A write that goes through a reference or also reads the variable has no standalone value to
    // copy into the reads.
    if (access.isReadRef() || access.isReadWrite() || access.isWriteRef()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    if (parent instanceof AssignmentExpression) {
      // A list/destructuring assignment assigns several values at once, so no single value can be
      // extracted.
      if (PhpElementTypes.MULTIASSIGNMENT_EXPRESSION == parent.getNode().getElementType()) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
      }

      // For a compound assignment the inlined value is a binary expression built from it by the
      // inspection helper. The self-assignment is also kept as the initializer, in case it is
      // deleted later.
      if (parent instanceof SelfAssignmentExpression) {
        valueRef.set(PhpUnusedLocalVariableInspection.createBinaryOperationFromSelfAssignment((SelfAssignmentExpression)parent));
        initializerRef.set((SelfAssignmentExpression)parent);
      }
      else {
        // Plain assignment: the right-hand side is the value, and the whole assignment is the
        // initializer that may be deleted.
        valueRef.set(((AssignmentExpression)parent).getValue_2());
        initializerRef.set((AssignmentExpression)parent);
      }
    }

    // Reached when the write is not an assignment at all, for example a foreach variable or a
    // parameter.
    if (valueRef.isNull()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    // Reads reachable from the write before the next write, write-ref or read-ref of the same
    // name.
    final List<PhpAccessVariableInstruction> followingReadAccesses = getFollowingVariableReadAccess(latestWriteAccess);
    // The count before filtering is kept so the initializer is deleted only if no read was
    // dropped; a dropped read still needs the variable.
    final int readAccessSizeBeforeFiltering = followingReadAccesses.size();
    // The loop runs backwards so that remove(i) never shifts entries that are still to be visited.
    for (int i = followingReadAccesses.size() - 1; i >= 0; i--) {
      final PhpAccessVariableInstruction readAccess = followingReadAccesses.get(i);
      if (!isPossibleToInline(readAccess, PhpPsiUtil.unparenthesize(valueRef.get()))) {
        followingReadAccesses.remove(i);
      }
      else {
        // remove invalid read access from to replace accesses
        final List<PhpAccessVariableInstruction> writeAccesses = getLatestVariableWriteAccess(readAccess);
        // A read that another write can also reach, e.g. through a second branch, cannot get this
        // value alone, so it is dropped.
        if (writeAccesses.size() != 1) {
          followingReadAccesses.remove(i);
        }

        // This check aborts the whole refactoring, not just this read. For example "$a = 5; $a++;"
        // would become "5++", which is invalid.
        if (isInvalidInliningToUnaryOperation(latestWriteAccess, readAccess)) {
          throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.unary.operation"));
        }
      }
    }

    // check found read accesses
    if (accessVariableInstruction == latestWriteAccess) {
      if (followingReadAccesses.isEmpty()) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences"));
      }
    }
    else if (!followingReadAccesses.contains(accessVariableInstruction)) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences", variableName));
    }

    HighlightManager highlightManager = HighlightManager.getInstance(project);
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
    // The initializer is removed only when the variable is inside a scope holder, is not tied to a
    // reference, and every collected read is being replaced.
    boolean deleteInitializer = scopeHolder != null &&
                                !isReferenced(scopeHolder, latestWriteAccess) &&
                                readAccessSizeBeforeFiltering == followingReadAccesses.size();

    if (editorIsAvailable(editor)) {
      // highlight occurrences
      highlightManager.addOccurrenceHighlights(editor, new PsiElement[]{latestWriteAccess.getAnchor()},
                                               EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES, true, null);

      // Each anchor is a Variable because isPossibleToInline rejects every other anchor, so
      // storing into this Variable[] array cannot fail.
      final PsiElement[] occurrences = new Variable[followingReadAccesses.size()];
      for (int i = 0; i < followingReadAccesses.size(); i++) {
        occurrences[i] = followingReadAccesses.get(i).getAnchor();
      }

      highlightManager.addOccurrenceHighlights(editor, occurrences, EditorColors.SEARCH_RESULT_ATTRIBUTES, true, null);

      // The choice of "this occurrence only" makes sense only when the caret is on a read and more
      // would change than that read: either the initializer would be deleted or there are at least
      // two occurrences.
      final boolean invokedOnReference = followingReadAccesses.contains(accessVariableInstruction);
      final boolean hasOccurrencesToReplace = deleteInitializer || occurrences.length > 1;
      if (invokedOnReference && hasOccurrencesToReplace) {
        // Cancelling the dialog leaves the highlights in place and points the user to Escape.
        // Choosing "inline this" narrows the work to the caret's read and keeps the initializer.
        if (EditorSettingsExternalizable.getInstance().isShowInlineLocalDialog()) {
          final PhpInlineVariableDialog dialog = new PhpInlineVariableDialog(project, variable, occurrences.length);
          if (!dialog.showAndGet()) {
            showAdviseToRemoveHighlighting(project);
            return;
          }
          if (dialog.isInlineThis()) {
            replaceInstructionsWithOnlyCurrent(accessVariableInstruction, followingReadAccesses);
            deleteInitializer = false;
          }
        }
        else if (PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS) {
          replaceInstructionsWithOnlyCurrent(accessVariableInstruction, followingReadAccesses);
          deleteInitializer = false;
        }
      }
    }
    else if (ApplicationManager.getApplication().isUnitTestMode()) {
      if (PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS) {
        replaceInstructionsWithOnlyCurrent(accessVariableInstruction, followingReadAccesses);
        deleteInitializer = false;
      }
    }

    // Reads inside string literals are moved into a map keyed by literal, because all variables in
    // one literal are rewritten in a single text rebuild. The loop runs backwards so that removals
    // are safe.
    final MultiMap<StringLiteralExpression, Variable> variablesInString = new MultiMap<>();
    for (int i = followingReadAccesses.size() - 1; i >= 0; i--) {
      final PhpAccessVariableInstruction readAccess = followingReadAccesses.get(i);
      final PhpPsiElement anchor = readAccess.getAnchor();

      final StringLiteralExpression stringParent = PhpPsiUtil.getParentOfClass(anchor, StringLiteralExpression.class);
      if (stringParent != null) {
        followingReadAccesses.remove(i);
        variablesInString.putValue(stringParent, (Variable)anchor);
      }
    }

    // Slots are filled one per plain read and then one per string literal key, in the same order
    // as the runnable below.
    final SmartPsiElementPointer<?>[] replacedOccurrences = new SmartPsiElementPointer[followingReadAccesses.size() + variablesInString.size()];
    final boolean finalDeleteInitializer = deleteInitializer;
    // Plain reads are replaced first, then the string literals, then the initializer is deleted.
    // Smart pointers keep the replaced elements findable after later PSI edits so they can be
    // highlighted.
    final Runnable runnable = () -> {
      int i = 0;
      final SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(project);
      for (; i < followingReadAccesses.size(); i++) {
        final PhpAccessVariableInstruction readAccess = followingReadAccesses.get(i);
        final PhpPsiElement anchor = readAccess.getAnchor();
        // The value is wrapped in parentheses only when PhpCodeEditUtil reports that the
        // surrounding context of this read requires it.
        final PsiElement expression = parenthesizedIfNeeded(valueRef.get(), anchor);

        // A read that is the target of a compound assignment cannot simply be substituted. The
        // statement is rewritten as a plain assignment instead, so "$x = 2; $x .= 'a';" yields "$x
        // = 2 . 'a';".
        if (anchor.getParent() instanceof SelfAssignmentExpression &&
            ((SelfAssignmentExpression)anchor.getParent()).getVariable() == anchor) {
          final PsiElement replaced = replaceSelfAssigment(expression, (SelfAssignmentExpression)anchor.getParent());
          replacedOccurrences[i] = smartPointerManager.createSmartPsiElementPointer(replaced);
        }
        else {
          final PsiElement replace = PhpCodeEditUtil.replace(anchor, expression);
          replacedOccurrences[i] = smartPointerManager.createSmartPsiElementPointer(replace);
        }
      }

      // The index i continues after the plain reads, so literal results fill the remaining slots.
      for (StringLiteralExpression literalExpression : variablesInString.keySet()) {
        final PsiElement replace = replaceVariableInString(literalExpression, variablesInString.get(literalExpression), valueRef.get());
        replacedOccurrences[i++] = smartPointerManager.createSmartPsiElementPointer(replace);
      }

      // The lambda needs an effectively final copy, which is why finalDeleteInitializer exists;
      // the initializer is removed last, after every read has been replaced.
      if (finalDeleteInitializer) {
        deleteExpression(initializerRef.get());
      }
    };

    // In an intention preview the edit runs directly on the preview copy, without a command or
    // write action.
    if (IntentionPreviewUtils.isPreviewElement(variable)) {
      runnable.run();
    }
    else {
      // Otherwise the edit runs as one undoable command inside a write action. Afterwards, only
      // pointers that still resolve are highlighted, because mapNotNull drops the rest.
      CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(runnable),
                                                    RefactoringBundle.message("inline.command", new Object[]{variableName}), null);
      if (editorIsAvailable(editor)) {
        final PsiElement[] elementsToHighlight = ContainerUtil.mapNotNull(replacedOccurrences, given -> given.getElement(), PsiElement.EMPTY_ARRAY);
        highlightManager.addOccurrenceHighlights(editor, elementsToHighlight, EditorColors.SEARCH_RESULT_ATTRIBUTES, true, null);
        showAdviseToRemoveHighlighting(project);
      }
    }
  }

  /**
   * Instead of substituting the variable, rewrites the self-assignment as a plain assignment:
   * 'var @= Expression;' is translated as 'var = <inlined value> @ Expression;'
   */
  private static PsiElement replaceSelfAssigment(final @NotNull PsiElement expression, final @NotNull SelfAssignmentExpression selfAssigment) {
    final PhpPsiElement variable = selfAssigment.getVariable();
    final PsiElement operation = selfAssigment.getOperation();
    PsiElement value = selfAssigment.getValue_2();
    if (variable == null || operation == null || value == null) {
      return selfAssigment;
    }

    value = parenthesizedIfNeeded(selfAssigment.getValue_2(), variable);
    // Only one trailing '=' is trimmed, so "**=" becomes "**" and ".=" becomes ".".
    final String operationText = StringUtil.trimEnd(operation.getText(), '=');
    // With variable "$x", value "2", operator "." and operand "'a'", the text becomes "$x = 2 .
    // 'a';", which is parsed into a fresh AssignmentExpression.
    final String newExpressionText = String.format("%s = %s %s %s;", variable.getText(), expression.getText(), operationText, value.getText());
    final AssignmentExpression newExpression =
      PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), AssignmentExpression.class, newExpressionText);
    return selfAssigment.replace(newExpression);
  }

  /**
   * Returns either the expression itself or a parenthesized copy, depending on how it would sit in
   * place of the anchor.
   */
  public static PsiElement parenthesizedIfNeeded(final @NotNull PsiElement expression, final @NotNull PhpPsiElement anchor) {
    if (PhpCodeEditUtil.needToParenthesizeWhenReplace(anchor, expression)) {
      return PhpCodeEditUtil.parenthesize(expression);
    }
    return expression;
  }

  /**
   * Returns true when deleting the initializer could break reference semantics. This is the case
   * when the write is itself by reference, when the variable appears in a closure's use list, or
   * when it is a by-reference parameter. It is also true when some earlier access was a reference
   * and the scope contains any by-reference write. Scope holders that are not functions only count
   * the write-ref case.
   */
  private static boolean isReferenced(final @NotNull PhpScopeHolder scopeHolder,
                                      final @NotNull PhpAccessVariableInstruction accessInstruction) {
    if (accessInstruction.getAccess().isWriteRef()) {
      return true;
    }

    final Function function = ObjectUtils.tryCast(scopeHolder, Function.class);
    final Variable variable = ObjectUtils.tryCast(accessInstruction.getAnchor(), Variable.class);
    if (function == null || variable == null) {
      return false;
    }

    if (!variable.canReadName()) {
      return false;
    }

    if (PhpControlFlowUtil.isReferencedInUseList(function, variable) ||
        PhpControlFlowUtil.isPassByRefParameter(variable)) {
      return true;
    }

    if (!PhpControlFlowUtil.hasPredecessorWithRefAccess(accessInstruction, variable)) {
      return false;
    }

    return hasWriteRefInScope(scopeHolder);
  }

  /**
   * Scans the whole control flow of the scope, not just this variable, for any by-reference write.
   */
  private static boolean hasWriteRefInScope(final @NotNull PhpScopeHolder scopeHolder) {
    return StreamEx.of(scopeHolder.getControlFlow().getInstructions())
      .select(PhpAccessInstruction.class)
      .anyMatch(instruction -> instruction.getAccess().isWriteRef());
  }

  /**
   * The list is mutated in place because the caller keeps using the same list for replacement.
   */
  private static void replaceInstructionsWithOnlyCurrent(final PhpAccessVariableInstruction accessVariableInstruction,
                                                         final List<PhpAccessVariableInstruction> followingReadAccesses) {
    followingReadAccesses.clear();
    followingReadAccesses.add(accessVariableInstruction);
  }

  /**
   * Tells the user in the status bar that Escape removes the occurrence highlights left in the
   * editor.
   */
  private static void showAdviseToRemoveHighlighting(final @NotNull Project project) {
    final StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
    statusBar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
  }

  /**
   * False under unit tests even when an editor is passed, so tests skip highlighting and dialogs.
   */
  private static boolean editorIsAvailable(final @Nullable Editor editor) {
    return editor != null && !ApplicationManager.getApplication().isUnitTestMode();
  }

  /**
   * Decides whether this particular read can receive the given value; the value arrives with its
   * parentheses removed.
   */
  private static boolean isPossibleToInline(final @NotNull PhpAccessVariableInstruction instruction, final @NotNull PsiElement value) {
    final PhpPsiElement anchor = instruction.getAnchor();
    if (!(anchor instanceof Variable)) {
      return false;
    }

    // Reads the control flow marks as light are never inlined.
    if (instruction.getAccess().isLightRead()) {
      return false;
    }

    final PsiElement variableParent = anchor.getParent();
    // A variable nested in another variable, or listed in a closure use list, must stay a
    // variable.
    if (variableParent instanceof Variable || variableParent instanceof PhpUseList) {
      return false;
    }

    // The string search starts at the parent itself, so a read directly inside a literal is found.
    final StringLiteralExpression parentString = PhpPsiUtil.getParentOfClass(variableParent, false, StringLiteralExpression.class);
    if (variableParent instanceof MemberReference) {
      // the variable can only be inlined as the qualifier of a member reference
      if (((MemberReference)variableParent).getClassReference() != anchor || value instanceof StringLiteralExpression) {
        return false;
      }
    }
    else if (variableParent instanceof FunctionReference || variableParent instanceof ClassReference) {
      return false;
    }
    else if (variableParent instanceof AssignmentExpression) {
      // An assignment parent returns here and skips the string checks; only assign-by-reference is
      // refused.
      return !PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
    }

    final IElementType variableParentType = variableParent.getNode().getElementType();
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(variableParentType)) {
      // a function call result can only be dereferenced when array dereferencing is supported
      return PhpLanguageFeature.ARRAY_DEREFERENCING.isSupported(value.getProject()) || !(value instanceof FunctionReference);
    }

    if (parentString != null) {
      final IElementType parentType = parentString.getNode().getElementType();
      if (PhpElementTypes.HEREDOC.equals(parentType) && isClosedHeredoc(parentString) ||
          PhpElementTypes.STRING.equals(parentType) && isClosedDoubleQuotedString(parentString)) {
        // A string value is allowed only when it has no child elements, meaning no interpolation
        // of its own. Other values are allowed unless they are function calls, new expressions or
        // closures.
        if (value instanceof StringLiteralExpression) {
          return value.getChildren().length == 0;
        }
        else {
          return !PhpPsiUtil.isOfType(value, PhpElementTypes.FUNCTION_CALL, PhpElementTypes.NEW_EXPRESSION, PhpElementTypes.CLOSURE);
        }
      }
      else {
        // Single-quoted literals, unterminated strings and other literal kinds cannot host the
        // value.
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Replaces all given variables inside the string literal with the value, e.g. both variables in
   * {@code "hi, $first $first"}.
   */
  private static PsiElement replaceVariableInString(final @NotNull StringLiteralExpression stringLiteral,
                                                    final @NotNull Collection<Variable> variables,
                                                    final @NotNull PsiElement value) {
    // Works on text offsets relative to the literal's start so that they index directly into its
    // text. Variables are sorted left to right, and the text between them is copied unchanged. For
    // each variable, copying stops at its topmost enclosing element, the direct child of the
    // literal such as "{$n}" or "$n[0]", and resumes where processVariableInString says. The
    // result is reparsed as a general expression because it may have become a concatenation.
    final String parentText = stringLiteral.getText();
    final TextRange stringLiteralRange = stringLiteral.getTextRange();

    final int parentStartOffset = stringLiteralRange.getStartOffset();

    int lastEnd = 0;
    final StringBuilder builder = new StringBuilder();
    final List<Variable> sortedVariables = new ArrayList<>(variables);
    ContainerUtil.sort(sortedVariables, Comparator.comparing(v -> getVariableRange(parentStartOffset, v), Comparator.comparingInt(TextRange::getStartOffset)));
    for (Variable variable : sortedVariables) {
      final TextRange topmostVariableRange = getVariableRange(parentStartOffset, findTopmostVariable(variable));
      builder.append(parentText, lastEnd, topmostVariableRange.getStartOffset());

      lastEnd = processVariableInString(variable, value, stringLiteral, builder);
    }
    builder.append(parentText, lastEnd, parentText.length());

    final PhpExpression newStringLiteral =
      PhpPsiElementFactory.createPhpPsiFromText(stringLiteral.getProject(), PhpExpression.class, builder.toString());
    return stringLiteral.replace(newStringLiteral);
  }

  /**
   * Appends the replacement for one variable and returns the offset in the literal text where
   * copying resumes. Constant-like values are inlined as text, variables, fields and method calls
   * use curly syntax, concatenations are handled operand by operand, and anything else is
   * concatenated around the string.
   */
  private static int processVariableInString(final @NotNull Variable variable,
                                             final @NotNull PsiElement value,
                                             final @NotNull StringLiteralExpression sourceExpression,
                                             final @NotNull StringBuilder builder) {
    final int sourceStartOffset = sourceExpression.getTextRange().getStartOffset();
    final TextRange innerVariableRange = getVariableRange(sourceStartOffset, variable);
    final String sourceText = sourceExpression.getText();

    String stringValue = PhpCodeInsightUtil.toString(value);
    if (stringValue != null) {
      // Text taken from a single-quoted literal is re-escaped for the double-quoted context it is
      // moved into.
      if (value instanceof StringLiteralExpression && ((StringLiteralExpression)value).isSingleQuote()) {
        stringValue = PhpReplaceQuotesIntention.escapeString(stringValue, '"', '\'');
      }
      builder.append(stringValue);
      return innerVariableRange.getEndOffset();
    }

    if (isPossibleToUseCurlySyntax(value)) {
      return addValueUsingCurlySyntax(value, sourceText, builder, variable, sourceStartOffset, innerVariableRange);
    }

    final ConcatenationExpression concat = ObjectUtils.tryCast(value, ConcatenationExpression.class);
    // Each operand is appended through the same rules, e.g. constant text for one side and curly
    // syntax for the other. The offsets the recursive calls return are not used; copying resumes
    // after the inner variable.
    if (concat != null) {
      // for concat expression we replace each part of concatenation individually
      if (concat.getLeftOperand() != null) {
        processVariableInString(variable, concat.getLeftOperand(), sourceExpression, builder);
      }
      if (concat.getRightOperand() != null) {
        processVariableInString(variable, concat.getRightOperand(), sourceExpression, builder);
      }
      return innerVariableRange.getEndOffset();
    }

    return addValueUsingConcatenation(builder, value, innerVariableRange);
  }

  /**
   * Only these three kinds of expression are written inside {...} in an interpolated string.
   */
  private static boolean isPossibleToUseCurlySyntax(final @NotNull PsiElement value) {
    return value instanceof Variable || value instanceof FieldReference || value instanceof MethodReference;
  }

  /**
   * Closes the string, concatenates the value and reopens the string. A value V turns "hi $n!"
   * into "hi " . (V) ."!". PHP expressions are parenthesized unless they are already parenthesized
   * or are string literals.
   */
  private static int addValueUsingConcatenation(final @NotNull StringBuilder builder,
                                                final @NotNull PsiElement value,
                                                final @NotNull TextRange innerVariableRange) {
    final boolean isNeedToParenthesize = value instanceof PhpExpression &&
                                         !(value instanceof ParenthesizedExpression) &&
                                         !(value instanceof StringLiteralExpression);
    builder.append("\" . ");
    if (isNeedToParenthesize) {
      builder.append("(");
    }
    builder.append(value.getText());
    if (isNeedToParenthesize) {
      builder.append(")");
    }
    builder.append(" .\"");
    return innerVariableRange.getEndOffset();
  }

  /**
   * Wraps the value in braces and carries over whatever followed the inner variable inside its
   * topmost element. For "{$n[0]}" with inner "$n", the tail "[0]}" loses its final brace and the
   * output is "{" + value + "[0]}". The original opening brace is never copied, because copying
   * stopped at the topmost start. Returning the topmost end skips the original closing brace.
   */
  private static int addValueUsingCurlySyntax(final @NotNull PsiElement value,
                                              final @NotNull String parentText,
                                              final @NotNull StringBuilder builder,
                                              final @NotNull Variable variable,
                                              final int parentStartOffset,
                                              final @NotNull TextRange innerVariableRange) {
    final PsiElement topmostVariable = findTopmostVariable(variable);
    final TextRange topmostVariableRange = getVariableRange(parentStartOffset, topmostVariable);
    builder.append("{");
    builder.append(value.getText());

    final TextRange tailRange = TextRange.create(innerVariableRange.getEndOffset(), topmostVariableRange.getEndOffset());
    if (!tailRange.isEmpty()) {
      final int endOffsetOfTopmostVariableContent = PhpPsiUtil.isOfType(topmostVariable.getLastChild(), PhpTokenTypes.chRBRACE) ?
                                                    tailRange.getEndOffset() - 1 :
                                                    tailRange.getEndOffset();

      builder.append(parentText, tailRange.getStartOffset(), endOffsetOfTopmostVariableContent);
    }
    builder.append("}");
    return tailRange.getEndOffset();
  }

  /**
   * Climbs to the ancestor that is a direct child of the string literal. The argument must lie
   * inside a StringLiteralExpression, or the walk would run past the top of the tree.
   */
  private static @NotNull PsiElement findTopmostVariable(final @NotNull PsiElement variable) {
    PsiElement element = variable;
    while (!(element.getParent() instanceof StringLiteralExpression)) {
      element = element.getParent();
    }

    return element;
  }

  /**
   * Shifts the element's absolute range so that it indexes into the literal's own text.
   */
  private static @NotNull TextRange getVariableRange(final int parentStartOffset, final PsiElement variable) {
    return variable.getTextRange().shiftLeft(parentStartOffset);
  }

  /**
   * Search for dominating write-access before current instruction,
   * there may be several write-accesses from different branches
   */
  private static List<PhpAccessVariableInstruction> getLatestVariableWriteAccess(final @NotNull PhpAccessVariableInstruction instruction) {
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> latestWriteAccess = new ArrayList<>();
    final Ref<Boolean> isEntryPointReached = new Ref<>(false);

    PhpControlFlowUtil.processPredecessors(
      instruction, true,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName()) ||
              (!access.isWrite() && !access.isWriteRef() && !access.isReadWrite() && !access.isReadRef())) {
            return true;
          }

          // stops after first write/readwrite access
          latestWriteAccess.add(instruction);
          return false;
        }

        @Override
        public boolean processEntryPointInstruction(final PhpEntryPointInstruction instruction) {
          isEntryPointReached.set(true);
          return false;
        }
      }
    );

    if (latestWriteAccess.isEmpty() || isEntryPointReached.get()) {
      return Collections.emptyList();
    }

    return latestWriteAccess;
  }

  /**
   * Search for the read accesses of the variable following the instruction, up to the next write
   */
  private static List<PhpAccessVariableInstruction> getFollowingVariableReadAccess(final @NotNull PhpAccessVariableInstruction instruction) {
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> followingReadAccess = new ArrayList<>();

    PhpControlFlowUtil.processSuccessors(
      instruction,
      false,
      new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
            if (instruction.getAccess().isWrite() ||
                instruction.getAccess().isWriteRef() ||
                instruction.getAccess().isReadRef()) {
              return false;
            }
            followingReadAccess.add(instruction);
          }
          return true;
        }
      }
    );

    if (followingReadAccess.isEmpty()) {
      return Collections.emptyList();
    }
    return followingReadAccess;
  }

  /**
   * Only an initializer that forms a whole statement, such as "$a = 5;", is removed, together with
   * the whitespace after it. An assignment nested in a larger expression, as in "$b = $a = 5;", is
   * left in place.
   */
  private static void deleteExpression(final @NotNull PhpExpression expression) {
    final PsiElement parent = expression.getParent();
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.STATEMENT, PhpElementTypes.STATIC_STATEMENT)) {
      final PsiElement nextSibling = parent.getNextSibling();
      if (nextSibling instanceof PsiWhiteSpace) {
        nextSibling.delete();
      }
      parent.getParent().deleteChildRange(parent, parent);
    }
  }

  /**
   * Increment and decrement need a writable operand. If the assigned value is itself assignable,
   * e.g. another variable, "$a = $b; $a++;" can become "$b++". Otherwise a read under ++ or --
   * makes the refactoring invalid.
   */
  private static boolean isInvalidInliningToUnaryOperation(final @NotNull PhpAccessVariableInstruction latestWriteAccess,
                                                           final @NotNull PhpAccessVariableInstruction readAccess) {

    final PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)latestWriteAccess).getAssignedValue();
    if (isAssignable(assignedValue)) return false;
    final PsiElement parent = readAccess.getAnchor().getParent();
    final UnaryExpression expression = ObjectUtils.tryCast(parent, UnaryExpression.class);
    if (expression == null) return false;
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT);
  }

  /**
   * Defers to the annotator's notion of an assignable expression. For field references, an
   * unresolved field counts as assignable, while any readonly candidate among the resolved fields
   * makes it non-assignable.
   */
  private static boolean isAssignable(final PsiElement element) {
    if (!PhpAnnotatorVisitor.isAssignable(element)) {
      return false;
    }

    if (element instanceof FieldReference) {
      Collection<Field> fields = ((FieldReference)element).multiResolveStrict(Field.class);
      if (fields.isEmpty()) {
        return true;
      }
      return !ContainerUtil.exists(fields, (given) -> given.isReadonly());
    }

    return true;
  }
}
