/*
 * Runs PHP extract-method in place in the editor. Before the rename template starts, it adds the
 * new function and swaps the selected code for a call inside a write action, then lets the user
 * type the new name as a template variable. The document text, caret and selection are captured at
 * construction, so each cleanup restores the whole document. Greedy range markers track the method
 * name, the call name and the call element across edits, and PSI is found again from them when
 * needed. When the template finishes, the name is validated: an error reruns extraction with that
 * name, and success processes duplicates.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.hint.EditorCodePreview;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diff.DiffColors;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.inplace.InplaceRefactoring;
import com.intellij.refactoring.rename.inplace.SelectableInlayPresentation;
import com.intellij.refactoring.rename.inplace.TemplateInlayUtil;
import com.intellij.refactoring.suggested.SuggestedRefactoringProvider;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodExpressionCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodSettings;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.ranges.IntRange;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceMethodExtractor extends InplaceRefactoring {
  /**
   * Property key under which afterTemplateStart stores the running extractor in the template
   * state, so getActiveExtractor can find it from just an editor.
   */
  private static final Key<PhpInplaceMethodExtractor> PHP_INPLACE_METHOD_EXTRACTOR = Key.create("PhpInplaceMethodExtractor");

  private final PsiFile myFile;
  private final PhpExtractMethodCodeFragment myFragment;
  private final PhpExtractMethodSettings mySettings;
  private final PhpExtractMethodPopupProvider myPopupProvider;
  private final int myCaretOffsetToRevert;
  /**
   * Null when the editor had no selection at construction; revertState then leaves the selection
   * alone.
   */
  private final TextRange mySelectionToRevert;
  private final String myTextToRevert;
  /**
   * Parent of the inserted-code highlighting and the code preview. It is disposed directly if
   * template startup fails, and otherwise it is registered to the template state.
   */
  private final Disposable myDisposable;

  /**
   * These markers stay null until prepareCodeForTemplate runs, so getMethod and getCall return
   * null before extraction.
   */
  private RangeMarker myMethodIdentifierRange = null;
  private RangeMarker myCallIdentifierRange = null;
  private RangeMarker myCallElementRange;
  /**
   * Kept so afterTemplateFinished can find the call element again, by class, at the call element
   * marker.
   */
  private Class<? extends PsiElement> myCallElementClass;

  public PhpInplaceMethodExtractor(@NotNull Project project, @NotNull PsiFile containingFile, @NotNull Editor editor,
                                   @NotNull PhpExtractMethodCodeFragment fragment,
                                   @NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodPopupProvider popupProvider) {
    super(editor, null, project);
    myFile = containingFile;
    myFragment = fragment;
    mySettings = settings;
    myPopupProvider = popupProvider;
    // Captured before any change; revertState restores the editor to exactly these values.
    myCaretOffsetToRevert = editor.getCaretModel().getCurrentCaret().getOffset();
    mySelectionToRevert = findEditorSelection(editor);
    myTextToRevert = editor.getDocument().getText();
    myDisposable = Disposer.newDisposable();
  }

  @Override
  public boolean performInplaceRefactoring(@Nullable LinkedHashSet<String> nameSuggestions) {
    try {
      // Extraction must happen before super.performInplaceRefactoring, because that call starts
      // the template on the element set by setElementToRename.
      ApplicationManager.getApplication().runWriteAction(() -> prepareCodeForTemplate());
      boolean succeed = super.performInplaceRefactoring(nameSuggestions);
      if (!succeed) {
        // On failure afterTemplateStart never registers myDisposable with a template state, so
        // highlighting and preview must be released here.
        Disposer.dispose(myDisposable);
      }
      return succeed;
    }
    catch (Throwable e) {
      // Same release on an exception, and the exception is then rethrown unchanged.
      Disposer.dispose(myDisposable);
      throw e;
    }
  }

  private void prepareCodeForTemplate() {
    Document document = myEditor.getDocument();
    // Marker taken before extraction so it follows the region that the call replaces. Greedy ends
    // let text inserted at the boundaries widen it.
    RangeMarker extractedRange = createGreedyRangeMarker(document, myFragment.getTextRange());

    Pair<Function, PsiElement> methodToCallStatement = extractMethod();

    Function method = methodToCallStatement.first;
    PsiElement callStatement = methodToCallStatement.second;
    PsiElement methodIdentifier = method.getNameIdentifier();
    assert methodIdentifier != null;
    // Non-strict search, so callStatement itself counts when it is already a FunctionReference, as
    // for expression fragments.
    FunctionReference functionReference = PsiTreeUtil.findChildOfType(callStatement, FunctionReference.class, false);
    PsiElement callIdentifier = getNameIdentifier(functionReference);
    assert callIdentifier != null;
    myMethodIdentifierRange = createGreedyRangeMarker(document, methodIdentifier.getTextRange());
    myCallIdentifierRange = createGreedyRangeMarker(document, callIdentifier.getTextRange());
    myCallElementRange = createGreedyRangeMarker(document, callStatement.getTextRange());
    myCallElementClass = callStatement.getClass();

    if (mySettings.processDuplicatesForInline()) {
      // Duplicates are processed here only when the settings ask for it. afterTemplateFinished
      // processes them again once a valid name is confirmed.
      PhpExtractMethodHandler.processDuplicatesImpl(method, callStatement, myFragment, mySettings, myEditor, true);
    }

    // Caret goes onto the call name, where the template will start editing; shouldSelectAll
    // returning false leaves the name unselected.
    myEditor.getCaretModel().moveToOffset(callIdentifier.getTextRange().getStartOffset());
    setElementToRename(method);

    PhpDocComment docComment = method.getDocComment();
    // With a doc comment the highlight spans both. For example, a doc comment at 100–140 and a
    // method at 141–200 give a highlight of 100–200.
    TextRange textRangeToHighlight = docComment != null
                                     ? docComment.getTextRange().union(method.getTextRange())
                                     : method.getTextRange();
    Disposable highlighting = createInsertedHighlighting(myProject, myEditor, textRangeToHighlight);
    Disposer.register(myDisposable, highlighting);

    // toTextRange yields null if the marker became invalid; createCodePreview then shows only the
    // method preview.
    EditorCodePreview codePreview = createCodePreview(myProject, myEditor, toTextRange(extractedRange));
    Disposer.register(myDisposable, codePreview);
  }

  private EditorCodePreview createCodePreview(@NotNull Project project, @NotNull Editor editor, @Nullable TextRange extractedRange) {
    EditorCodePreview preview = EditorCodePreview.Companion.create(editor);
    Document document = editor.getDocument();
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    if (file == null) return preview;
    if (extractedRange != null) {
      // The extracted range now holds the call, so these lines preview the call site.
      IntRange callLines = findLines(document, extractedRange);
      // The call is looked up again on each navigation because the PSI changes while the user
      // edits.
      preview.addPreview(callLines, () -> navigateToElement(project, file, getNameIdentifier(getCall())));
    }
    // The method preview is skipped when the method cannot be found at the marker.
    Function method = getMethod();
    if (method != null) {
      preview.addPreview(getPreviewLines(document, method), () -> navigateToElement(project, file, method.getNameIdentifier()));
    }
    return preview;
  }

  @NotNull
  private static Unit navigateToElement(@NotNull Project project, VirtualFile file, PsiElement element) {
    if (element != null) {
      // Navigation puts the caret at the end of the name identifier.
      OpenFileDescriptor descriptor = new OpenFileDescriptor(project, file, element.getTextRange().getEndOffset());
      descriptor.navigate(true);
      descriptor.dispose();
    }
    return Unit.INSTANCE;
  }

  @NotNull
  private static IntRange getPreviewLines(@NotNull Document document, @NotNull Function method) {
    PhpDocComment docComment = method.getDocComment();
    IntRange methodLines = findLines(document, method.getTextRange());
    if (docComment == null) {
      return trimToLength(methodLines, 4);
    }
    IntRange docLines = findLines(document, docComment.getTextRange());
    return trimToLength(new IntRange(docLines.getEndInclusive() - 2, methodLines.getEndInclusive()), 6);
  }

  @Override
  @Nullable
  protected PsiNamedElement getVariable() {
    // After a restart or edits the original element may be invalid, so the method is found again
    // through its name marker.
    if (!myElementToRename.isValid()) {
      return getMethod();
    }
    return super.getVariable();
  }

  @Nullable
  private static TextRange toTextRange(@NotNull RangeMarker rangeMarker) {
    if (!rangeMarker.isValid()) return null;
    int start = rangeMarker.getStartOffset();
    int end = rangeMarker.getEndOffset();
    // Guards against negative or inverted offsets, which would otherwise throw in the TextRange
    // constructor.
    return 0 <= start && start <= end ? new TextRange(start, end) : null;
  }

  private static IntRange trimToLength(IntRange lines, int maxLength) {
    int first = lines.getFirst();
    // Keeps the first line and at most maxLength lines. For example, 13..30 with max 4 gives
    // 13..16, while 13..14 stays 13..14.
    return new IntRange(first, first + Math.min(maxLength, lines.getLast() - first + 1) - 1);
  }

  private static IntRange findLines(Document document, TextRange range) {
    // Both ends are converted to line numbers, so a range ending on a line's first character still
    // includes that line.
    return new IntRange(document.getLineNumber(range.getStartOffset()), document.getLineNumber(range.getEndOffset()));
  }

  @Nullable
  private Function getMethod() {
    return findElementAt(myFile, myMethodIdentifierRange, Function.class);
  }

  @Nullable
  private FunctionReference getCall() {
    return findElementAt(myFile, myCallIdentifierRange, FunctionReference.class);
  }

  @Nullable
  private static <T extends PsiElement> T findElementAt(@NotNull PsiFile file, @Nullable RangeMarker range, @NotNull Class<T> clazz) {
    if (range == null) return null;
    TextRange textRange = toTextRange(range);
    if (textRange == null) return null;
    int offset = textRange.getStartOffset();
    // With strictStart false the search climbs from the leaf at the marker start to an enclosing
    // element of the class, e.g. from a name identifier to its Function.
    return PsiTreeUtil.findElementOfClassAtOffset(file, offset, clazz, false);
  }

  private static Disposable createInsertedHighlighting(Project project, Editor editor, TextRange range) {
    SmartList<RangeHighlighter> highlighters = new SmartList<>();
    HighlightManager manager = HighlightManager.getInstance(project);
    manager.addOccurrenceHighlight(editor, range.getStartOffset(), range.getEndOffset(), DiffColors.DIFF_INSERTED, 0, highlighters);
    // The returned disposable removes exactly the highlighters collected into the list by
    // addOccurrenceHighlight.
    return () -> highlighters.forEach(highlighter -> manager.removeSegmentHighlighter(editor, highlighter));
  }

  @Nullable
  private static PsiElement getNameIdentifier(@Nullable FunctionReference call) {
    if (call == null) return null;
    ASTNode nameNode = call.getNameNode();
    return nameNode != null ? nameNode.getPsi() : null;
  }

  @NotNull
  private static RangeMarker createGreedyRangeMarker(Document document, TextRange range) {
    RangeMarker rangeMarker = document.createRangeMarker(range);
    // Greedy on both sides, so replacing an identifier in full, as the template and setMethodName
    // do, keeps the new text inside the marker.
    rangeMarker.setGreedyToRight(true);
    rangeMarker.setGreedyToLeft(true);
    return rangeMarker;
  }

  @NotNull
  private Pair<@NotNull Function, @NotNull PsiElement> extractMethod() {
    Document document = PsiDocumentManager.getInstance(myProject).getDocument(myFile);
    assert document != null;
    Pair<Function, PsiElement> functionToCallElement = extractMethod(mySettings);
    // Smart pointers survive the following commit, which can invalidate the raw PSI elements just
    // created.
    SmartPsiElementPointer<Function> methodPointer = SmartPointerManager.createPointer(functionToCallElement.first);
    SmartPsiElementPointer<PsiElement> callPointer = SmartPointerManager.createPointer(functionToCallElement.second);
    PsiDocumentManager manager = PsiDocumentManager.getInstance(myProject);
    // Pending PSI-driven changes must be applied and the document unblocked before it can be
    // committed and edited by the template.
    manager.doPostponedOperationsAndUnblockDocument(document);
    manager.commitDocument(document);
    assert methodPointer.getElement() != null;
    assert callPointer.getElement() != null;
    return new Pair<>(methodPointer.getElement(), callPointer.getElement());
  }

  @NotNull
  private Pair<@NotNull Function, @NotNull PsiElement> extractMethod(@NotNull PhpExtractMethodSettings settings) {
    if (myFragment instanceof PhpExtractMethodBlockCodeFragment) {
      // For blocks the call statement is built first. The definition is then added relative to the
      // start element, and the fragment is replaced by the call, whose returned statement is the
      // one kept.
      Statement callStatement = PhpExtractMethodHandler
        .createCallStatement((PhpExtractMethodBlockCodeFragment)myFragment, settings);
      PsiElement startElement = ((PhpExtractMethodBlockCodeFragment)myFragment).getStartElement();
      Function functionDefinition = (Function)PhpExtractMethodHandler.addFunctionDefinition(myFragment, settings, startElement);
      callStatement = (Statement)PhpExtractMethodHandler.replaceWithCall(callStatement, startElement,
                                                                         (PhpExtractMethodBlockCodeFragment)myFragment);
      return new Pair<>(Objects.requireNonNull(functionDefinition), Objects.requireNonNull(callStatement));
    }
    else if (myFragment instanceof PhpExtractMethodExpressionCodeFragment) {
      // For expressions the call expression is built and then inserted relative to the fragment's
      // start statement.
      PhpExpression callExpression = PhpExtractMethodHandler.createCallExpression(myFragment, settings);
      Function functionDefinition = (Function)PhpExtractMethodHandler.addFunctionDefinition(myFragment, settings, myFragment.getStartStatement());
      callExpression = (PhpExpression)PhpExtractMethodHandler.addCallElement(callExpression, myFragment.getStartStatement());
      return new Pair<>(Objects.requireNonNull(functionDefinition), Objects.requireNonNull(callExpression));
    }
    return Pair.empty();
  }

  @Nullable
  @Override
  protected PsiElement checkLocalScope() {
    // Limits the in-place rename to the file holding the element.
    return myElementToRename.getContainingFile();
  }

  @Override
  protected void revertState() {
    super.revertState();
    // The whole text is reset in one write command and committed, so PSI matches the document
    // before the caret and selection are restored.
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      myEditor.getDocument().setText(myTextToRevert);
      PsiDocumentManager.getInstance(myProject).commitDocument(myEditor.getDocument());
    });
    myEditor.getCaretModel().moveToOffset(myCaretOffsetToRevert);
    if (mySelectionToRevert != null) {
      myEditor.getSelectionModel().setSelection(mySelectionToRevert.getStartOffset(), mySelectionToRevert.getEndOffset());
    }
  }

  @Override
  protected void performCleanup() {
    // Cleanup always reverts to the captured snapshot, undoing the extraction.
    revertState();
  }

  @Override
  protected String getCommandName() {
    return PhpExtractMethodHandler.getRefactoringName();
  }

  @Override
  protected boolean performRefactoring() {
    return false; //all refactoring is done when the template is created
  }

  @Override
  protected boolean shouldSelectAll() {
    return false;
  }

  @Override
  protected void afterTemplateStart() {
    TemplateState templateState = TemplateManagerImpl.getTemplateState(myEditor);
    if (templateState == null) return;

    // Lets getActiveExtractor find this instance while the template is active.
    templateState.getProperties().put(PHP_INPLACE_METHOD_EXTRACTOR, this);
    // Disposing the template state resets suggested refactoring and releases highlighting and
    // preview together.
    Disposer.register(templateState, () -> SuggestedRefactoringProvider.getInstance(myProject).reset());
    Disposer.register(templateState, myDisposable);
    super.afterTemplateStart();

    addTemplateFinishedListener(templateState, this::afterTemplateFinished);
    // The popup's dialog action switches to dialog-based extraction.
    myPopupProvider.setShowDialogAction(actionEvent -> {
      restartInDialog();
      return Unit.INSTANCE;
    });
    myPopupProvider.setChangeListener(() -> {
      // Saves the doc-generation choice, then reruns extraction with the name typed so far so the
      // user's edit is kept.
      PhpRefactoringSettings.getInstance().EXTRACT_METHOD_GENERATE_PHPDOC = myPopupProvider.getGeneratePhpDoc();
      restartInplace(getEditedTemplateText(templateState));
      return Unit.INSTANCE;
    });
    addInlaySettingsElement(templateState, myPopupProvider);
  }

  private void afterTemplateFinished(@Nullable String templateEditedText) {
    // Null when the template variable range was unavailable at finish; nothing is validated then.
    if (templateEditedText == null) {
      return;
    }
    Function method = getMethod();
    String errorMessage = getIdentifierError(templateEditedText, getCall(), method);
    if (errorMessage != null) {
      // Deferred out of the finishing template. The restart reverts and re-extracts with the
      // rejected name so the user can correct it, and the error hint is then shown.
      ApplicationManager.getApplication().invokeLater(() -> {
        restartInplace(templateEditedText);
        CommonRefactoringUtil.showErrorHint(myProject, myEditor, errorMessage, getCommandName(), null);
      });
    }
    else {
      if (method != null) {
        // The call element is found by the class recorded at extraction and passed to duplicate
        // processing.
        PsiElement callElement = findElementAt(myFile, myCallElementRange, myCallElementClass);
        PhpExtractMethodHandler.processDuplicatesImpl(method, callElement, myFragment, mySettings, myEditor);
      }
    }
  }

  @Nls
  private static String getIdentifierError(String methodName, @Nullable FunctionReference methodCall, @Nullable Function introducedMethod) {
    // Syntax is checked first; conflicts are checked only when both call and method could be
    // found.
    if (!PhpNameUtil.isValidMethodName(methodName)) {
      return PhpBundle.message("validation.invalid.identifier", methodName);
    }
    if (methodCall != null && introducedMethod != null) {
      if (introducedMethod instanceof Method) {
        PhpClass clazz = ((Method)introducedMethod).getContainingClass();
        // getOnlyItem gives null for zero or several matches, so two methods with this name in the
        // class report a conflict.
        if (clazz != null && ContainerUtil.getOnlyItem(clazz.findOwnMethodsByName(methodName).getMethods()) != introducedMethod) {
          return PhpBundle.message("conflict.method.with.same.name.already.exists");
        }
      }
      else {
        // The same rule for functions: the call must resolve locally to exactly the introduced
        // function.
        if (ContainerUtil.getOnlyItem(methodCall.resolveLocal()) != introducedMethod) {
          return PhpBundle.message("validation.function.already.exists");
        }
      }
    }
    return null;
  }

  private static void addInlaySettingsElement(@NotNull TemplateState templateState, PhpExtractMethodPopupProvider settingsPopup) {
    EditorImpl editor = ObjectUtils.tryCast(templateState.getEditor(), EditorImpl.class);
    if (editor == null) return;
    TextRange range = templateState.getCurrentVariableRange();
    if (range == null) return;

    // The settings button is placed right after the name being edited.
    int offset = range.getEndOffset();

    SelectableInlayPresentation presentation = TemplateInlayUtil.createSettingsPresentation(editor);
    TemplateInlayUtil.SelectableTemplateElement templateElement = new TemplateInlayUtil.SelectableTemplateElement(presentation);
    TemplateInlayUtil.createNavigatableButtonWithPopup(templateState, offset, presentation, settingsPopup.getPanel(),
                                                       templateElement,
                                                       false, () -> Unit.INSTANCE);
  }

  private static void addTemplateFinishedListener(@NotNull TemplateState templateState, Consumer<@Nullable String> listener) {
    templateState.addTemplateStateListener(new TemplateEditingAdapter() {
      // Captured in beforeTemplateFinished, while the variable range can still be read.
      String editedTemplateText = null;

      @Override
      public void beforeTemplateFinished(@NotNull TemplateState state, Template template) {
        editedTemplateText = getEditedTemplateText(state);
      }

      @Override
      public void templateFinished(@NotNull Template template, boolean brokenOff) {
        // A broken-off template (cancelled) reports nothing, so no validation or duplicate
        // processing runs.
        if (!brokenOff) {
          listener.accept(editedTemplateText);
        }
      }
    });
  }

  @Nullable
  private static String getEditedTemplateText(@NotNull TemplateState state) {
    TextRange range = state.getCurrentVariableRange();
    if (range == null) return null;
    return state.getEditor().getDocument().getText(range);
  }

  private void restartInplace(@Nullable String methodName) {
    // Reverting first restores the original text, which restoreFragment needs to find the fragment
    // again.
    performCleanup();
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      PhpExtractMethodCodeFragment newFragment = myFragment.restoreFragment(myFile);
      assert newFragment != null;
      // Fresh settings come from the restored fragment, keeping the current inline duplicate
      // choice.
      PhpExtractMethodSettings newSettings =
        PhpExtractMethodHandler.getSettingsForInplace(newFragment, mySettings.processDuplicatesForInline());
      PhpInplaceMethodExtractor extractor =
        new PhpInplaceMethodExtractor(myProject, myFile, myEditor, newFragment, newSettings, myPopupProvider);
      // Empty suggestions, so the generated name is used unless methodName replaces it below.
      extractor.performInplaceRefactoring(new LinkedHashSet<>());
      if (methodName != null) {
        extractor.setMethodName(methodName);
      }
    });
  }

  private void setMethodName(@NotNull String methodName) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(myProject); // call + method
    // The call is renamed first and committed, then the method is found again through its marker,
    // whose greedy ends absorb the replaced text.
    PsiElement identifier = getNameIdentifier(getCall());
    if (identifier == null) return;
    TextRange callNameRange = identifier.getTextRange();
    myEditor.getDocument().replaceString(callNameRange.getStartOffset(), callNameRange.getEndOffset(), methodName);
    manager.commitDocument(myEditor.getDocument());
    Function method = getMethod();
    if (method == null) return;
    PsiElement methodNameIdentifier = method.getNameIdentifier();
    if (methodNameIdentifier == null) return;
    TextRange methodNameRange = methodNameIdentifier.getTextRange();
    myEditor.getDocument().replaceString(methodNameRange.getStartOffset(), methodNameRange.getEndOffset(), methodName);
    manager.commitDocument(myEditor.getDocument());
  }

  public void restartInDialog() {
    // The in-place state is reverted before the dialog flow reuses the restored fragment.
    performCleanup();
    PhpExtractMethodCodeFragment newFragment = myFragment.restoreFragment(myFile);
    assert newFragment != null;
    if (newFragment instanceof PhpExtractMethodExpressionCodeFragment) {
      new PhpExtractMethodHandler().extractFromExpressionWithDialog(myProject, myEditor, (PhpExtractMethodExpressionCodeFragment)newFragment,
                                                                    false);
    }
    else {
      // Any fragment that is not an expression fragment is treated as a block fragment.
      new PhpExtractMethodHandler()
        .extractFromBlockWithDialog(myProject, myEditor, (PhpExtractMethodBlockCodeFragment)newFragment, false);
    }
  }


  @Nullable
  private static TextRange findEditorSelection(@NotNull Editor editor) {
    SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.hasSelection() ? new TextRange(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd()) : null;
  }

  @Nullable
  public static PhpInplaceMethodExtractor getActiveExtractor(@NotNull Editor editor) {
    TemplateState templateState = TemplateManagerImpl.getTemplateState(editor);
    if (templateState == null) return null;
    // Null when no extractor was stored in the current template's properties.
    return (PhpInplaceMethodExtractor)templateState.getProperties().get(PHP_INPLACE_METHOD_EXTRACTOR);
  }
}
