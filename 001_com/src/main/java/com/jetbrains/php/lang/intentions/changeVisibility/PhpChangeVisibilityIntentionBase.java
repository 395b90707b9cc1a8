/*
 * Changes the visibility of the PHP method, promoted constructor property, field or class constant
 * at the caret to getTargetAccess(), or changes its set-visibility when isChangingSetVisibility()
 * is true. invoke resolves the caret element with getTargetElement and dispatches by member kind.
 * Methods go through the change-signature processor, optionally after a popup that picks the
 * deepest super method instead. Promoted properties get their visibility token replaced. Fields
 * that share a declaration get a popup that picks one field or all of them. When the current
 * access is weaker than the target, conflicts from super fields and references are gathered under
 * a progress dialog and shown in a ConflictsDialog before the change callback runs. Because
 * startInWriteAction is false, real edits are wrapped in write command actions, while preview
 * copies are edited directly.
 */
package com.jetbrains.php.lang.intentions.changeVisibility;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public abstract class PhpChangeVisibilityIntentionBase extends BaseElementAtCaretIntentionAction {
  /**
   * Popup item for changing every field in the declaration; both handleHighlighting and the
   * chosen-item callback compare against this exact string.
   */
  private static final String ALL_FIELDS_IN_LIST = "All fields";
  /**
   * Popup item meaning the caret method itself; any other choice in the method popup selects the
   * super method.
   */
  private static final String CURRENT_METHOD_TEXT = "Current Method only";
  /**
   * Static and shared by all instances; read only in unit-test mode in place of the field popup,
   * where true means all fields and false means only the caret field.
   */
  private static boolean ourChangeAllFields = false;

  /**
   * Access the member is moved to; it also feeds the family name, the conflict messages and the
   * access comparisons in availability and conflict checks.
   */
  @NotNull
  @NlsSafe
  protected abstract PhpModifier.Access getTargetAccess();

  /**
   * When true, the set-side visibility token is targeted: tokens are matched by
   * isSetOperationModifier, and changeFieldListAccess replaces the set access instead of the main
   * access.
   */
  protected boolean isChangingSetVisibility() {
    return false;
  }

  @TestOnly
  public static void setChangeAllFields(boolean changeAllFields) {
    ourChangeAllFields = changeAllFields;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull final Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    PhpClassMember targetElement = getTargetElement(element);
    if (targetElement == null) return;
    // The promoted-parameter branch must come before the Field branch, since a promoted parameter
    // is also a Field, as the preview code treats it.
    if (targetElement instanceof Method) {
      changeAccess(project, editor, (Method)targetElement);
    }
    else if (targetElement instanceof PhpPromotedFieldParameterImpl) {
      changeAccess(project, (PhpPromotedFieldParameterImpl)targetElement);
    }
    else if (targetElement instanceof Field) {
      final PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(targetElement, PhpClassFieldsList.class);
      // A field that is not inside a field list is left unchanged.
      if (fieldsList == null) return;
      final Collection<Field> allFieldsInList = fieldsList.getFields();
      // Several fields share one modifier list, so the user must choose whether to split out one
      // field or change the whole declaration.
      if (allFieldsInList.size() > 1) {
        changeAccessViaPopup(editor, (Field)targetElement, fieldsList, allFieldsInList);
      }
      else {
        changeAccess((Field)targetElement);
      }
    }
  }

  public void changeAccess(@NotNull Project project, @NotNull PhpPromotedFieldParameterImpl promotedProperty) {
    // The callback is built first so it can run either directly or after the conflicts check
    // accepts the change.
    Runnable callback = () -> {
      List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType(promotedProperty, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
      // Picks the main or the set visibility token, whichever matches isChangingSetVisibility();
      // with no explicit matching token, nothing changes.
      PsiElement visibilityToken = ContainerUtil
        .find(tokens, element -> isChangingSetVisibility() == PhpModifierListImpl.isSetOperationModifier(element));
      if (visibilityToken == null) return;
      if (!PhpQuickFixBase.ensureFileWritableInQuickFix(project, visibilityToken.getContainingFile().getVirtualFile())) return;
      // Preview copies are edited in place; only the real file goes through a write command that
      // can be undone.
      if (IntentionPreviewUtils.isPreviewElement(promotedProperty)) {
        visibilityToken.replace(
          PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS, String.format("function a(%s $a){}", getTargetAccess())));
      }
      else {
        WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
          visibilityToken.replace(
            PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS, String.format("function a(%s $a){}", getTargetAccess())));
        });
      }
    };
    PhpModifier.Access promotedFieldAccess = promotedProperty.getPromotedFieldAccess();
    // checkConflicts returns true when the search or the dialog was cancelled or rejected; in
    // every other case the callback runs here.
    if (!checkConflicts(project, promotedFieldAccess, Collections.singleton(promotedProperty), callback)) {
      callback.run();
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // Works on the preview copy of the file; it repeats the caret lookup because the intention's
    // element is not passed in.
    PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
    PsiElement targetElement = getTargetElement(element);
    // An ordinary field's visibility lives on its enclosing field list, so the preview edits the
    // list, and every field in a multi-field declaration shows as changed.
    if (targetElement instanceof Field field && !(targetElement instanceof PhpPromotedFieldParameterImpl)) targetElement = field.getParent();
    PsiElement modifierList = PhpPsiUtil.getChildByCondition(targetElement, PhpModifierList.class::isInstance);
    if (modifierList != null) {
      targetElement = modifierList;
    }
    List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType(targetElement, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    PsiElement visibilityModifier = ContainerUtil
      .find(tokens, elementToFind -> isChangingSetVisibility() == PhpModifierListImpl.isSetOperationModifier(elementToFind));

    // Members without an explicit matching visibility token produce no diff.
    if (visibilityModifier == null) return IntentionPreviewInfo.EMPTY;
    visibilityModifier.replace(
      PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS, "class a {" + getTargetAccess() + " $a}"));

    return IntentionPreviewInfo.DIFF;
  }

  /**
   * Passes the field itself, so in a multi-field declaration only this field is split out; a lone
   * field has its list modifier changed.
   */
  public void changeAccess(@NotNull Field element) {
    final PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(element, PhpClassFieldsList.class);
    if (fieldsList == null) return;
    final Collection<Field> allFieldsInList = fieldsList.getFields();
    changeAccess(element, fieldsList, allFieldsInList);
  }

  /**
   * Moves a field or constant to the target access with no popup, conflict search, writability
   * check or write command of its own, and edits the PSI directly.
   */
  public void weakenAccess(@NotNull Field field) {
    final PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(field, PhpClassFieldsList.class);
    if (fieldsList == null) return;
    final Collection<Field> allFieldsInList = fieldsList.getFields();
    // The first field's modifier stands for the whole list; requireNonNull throws if the list has
    // no fields.
    final PhpModifier modifier = Objects.requireNonNull(ContainerUtil.getFirstItem(allFieldsInList)).getModifier();
    Project project = fieldsList.getProject();
    // Rejects targets that the current access is weaker than, so this method only ever moves the
    // access in one direction.
    if (modifier.getAccess().isWeakerThan(getTargetAccess())) {
      throw new IllegalArgumentException("New access must be weaker");
    }

    if (allFieldsInList.size() > 1) {
      // The new single-field declaration is built before the original field is removed, while its
      // name, default value and type are still readable.
      PhpPsiElement changedFieldsList = copyFieldAndChangeAccess(field, field.getName(), getDefaultValueText(field));
      // Removing the field also removes its separating comma, so the remaining list stays valid,
      // and the copy is inserted right after it.
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
      fieldsList.getParent().addAfter(changedFieldsList, fieldsList);
      return;
    }
    // Constants get a modifier list with state DYNAMIC, so no static keyword is produced; it
    // replaces an existing list or goes before the const keyword, and if neither exists nothing
    // changes.
    if (PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_CONSTANTS)) {
      PhpModifierList modifierList = PhpPsiElementFactory
        .createModifierList(project, PhpModifier.instance(getTargetAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC));
      PsiElement modifierListChild = PhpPsiUtil.getChildOfType(fieldsList, PhpElementTypes.MODIFIER_LIST);
      PsiElement firstChild = PhpPsiUtil.getChildOfType(fieldsList, PhpTokenTypes.kwCONST);
      if (modifierListChild != null) {
        modifierListChild.replace(modifierList);
      }
      else if (firstChild != null) {
        fieldsList.addBefore(modifierList, firstChild);
      }
      return;
    }
    // Only a property list that already has a modifier-list child is rewritten; without one the
    // method does nothing.
    final PhpModifierList list = PhpPsiUtil.getChildOfType(fieldsList, PhpElementTypes.MODIFIER_LIST) instanceof PhpModifierList modifiers
                                ? modifiers : null;
    if (list != null) {
      PhpModifierList changedModifierList = PhpPsiElementFactory.createModifierList(fieldsList.getProject(),
                                                                                    PhpModifier.instance(getTargetAccess(),
                                                                                                   modifier.getAbstractness(),
                                                                                                   modifier.getState()));
      // createModifierList receives only a PhpModifier, so readonly has to be appended separately
      // to survive the replacement.
      if (list.hasReadonly()) {
        changedModifierList.add(PhpPsiElementFactory.createFromText(fieldsList.getProject(), PhpTokenTypes.IDENTIFIER, "readonly"));
      }
      list.replace(changedModifierList);
    }
  }

  public void changeAccess(@NotNull Project project, @NotNull final Editor editor, @NotNull Method currentMethod) {
    // The constructor flag tells the search whether it is climbing constructors; the result is the
    // top of the method's override chain.
    final Method superMethod =
      PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(currentMethod, currentMethod.getMethodType(false) == Method.MethodType.CONSTRUCTOR);
    // A super method whose access could also be changed lets the user pick between the current
    // method and the parent plus its descendants.
    if (isAvailable(superMethod)) {
      String containingName =
        superMethod.getContainingClass() != null ? superMethod.getContainingClass().getName() : superMethod.getContainingFile().getName();
      JBPopupFactory.getInstance()
        .createPopupChooserBuilder(Arrays.asList(CURRENT_METHOD_TEXT, "Method in parent " + containingName + " and its descendants"))
        .setTitle(PhpBundle.message("target"))
        .setMovable(true)
        .setResizable(false)
        .setRequestFocus(true)
        .setItemChosenCallback((option) -> doChangeAccess(project, editor, StringUtil.equals(CURRENT_METHOD_TEXT, option)
                                                                            ? currentMethod
                                                                            : superMethod))
        .createPopup()
        .showInBestPositionFor(editor);
    }
    else {
      doChangeAccess(project, editor, currentMethod);
    }
  }

  /**
   * Shows the handler's error hint and stops if refactorStatus reports a problem, which can happen
   * with a null editor; otherwise it runs the change-signature processor.
   */
  public void doChangeAccess(@NotNull Project project, @Nullable Editor editor, @NotNull Method method) {
    String errorMessage = PhpChangeSignatureHandler.refactorStatus(project, method);
    if (StringUtil.isNotEmpty(errorMessage)) {
      CommonRefactoringUtil.showErrorHint(project, editor, errorMessage, getFamilyName(), null);
      return;
    }

    // Name, return type text and parameter infos are read from the method unchanged, so the
    // signature passed differs only in the visibility string.
    new PhpChangeSignatureProcessor(
      project,
      new PhpMethodDescriptor(method),
      getTargetAccess().toString(),
      method.getName(),
      getReturnType(method),
      getParametersInfo(method),
      Collections.emptySet(),
      false,
      false
    ).run();
  }

  /**
   * Wraps each parameter with its position; a method without parameters yields an empty array.
   */
  private static PhpParameterInfo @NotNull [] getParametersInfo(@NotNull Method method) {
    Parameter[] parameters = method.getParameters();
    PhpParameterInfo[] infos = new PhpParameterInfo[parameters.length];

    for (int i = 0; i < parameters.length; i++) {
      infos[i] = new PhpParameterInfo(i, parameters[i]);
    }

    return infos;
  }

  private void changeAccessViaPopup(@NotNull Editor editor,
                                    @NotNull final Field selectedField,
                                    @NotNull PhpPsiElement fieldsList,
                                    @NotNull Collection<Field> allFieldsInList) {

    // Tests cannot answer a popup, so the static flag decides: true passes null, which means all
    // fields.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      changeAccess(!ourChangeAllFields ? selectedField : null, fieldsList, allFieldsInList);
      return;
    }

    // Shared by the selection callback, which replaces the highlight, and the close listener,
    // which disposes it, so no highlight outlives the popup however it closes.
    final List<RangeHighlighter> highlighters = new SmartList<>();
    JBPopupFactory.getInstance().createPopupChooserBuilder(Arrays.asList("Only '" + selectedField.getName() + "'", ALL_FIELDS_IN_LIST))
      .setItemSelectedCallback((option) -> handleHighlighting(option, editor, selectedField, fieldsList, highlighters))
      .setTitle(PhpBundle.message("expressions"))
      .setMovable(true)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback((option) -> changeAccess(!StringUtil.equals(ALL_FIELDS_IN_LIST, option) ? selectedField : null, fieldsList,
                                                      allFieldsInList))
      .addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          dropHighlighters(highlighters);
        }
      }).createPopup().showInBestPositionFor(editor);
  }

  private static void handleHighlighting(String option, Editor editor,
                                         PhpClassMember targetElement,
                                         PhpPsiElement classFieldsList,
                                         List<RangeHighlighter> highlighters) {
    // A null option means the list selection was cleared; the current highlight stays.
    if (option == null) {
      return;
    }
    // The previous highlight is dropped first, so at most one highlight is shown at a time.
    dropHighlighters(highlighters);

    if (StringUtil.equals(ALL_FIELDS_IN_LIST, option)) {
      highlighters.add(addRangeHighlighter(editor, classFieldsList));
    }
    else {
      highlighters.add(addRangeHighlighter(editor, targetElement));
    }
  }

  /**
   * Disposes each highlighter and then empties the list so it can be reused by later selections.
   */
  public static void dropHighlighters(@NotNull List<RangeHighlighter> highlighters) {
    highlighters.forEach(RangeMarker::dispose);
    highlighters.clear();
  }

  public static @NotNull RangeHighlighter addRangeHighlighter(Editor editor, PsiElement element) {
    TextRange range = element.getTextRange();
    // Search-result colours one layer below the selection keep the caret selection visible on top
    // of the highlighted range.
    return editor.getMarkupModel().addRangeHighlighter(
      EditorColors.SEARCH_RESULT_ATTRIBUTES,
      range.getStartOffset(),
      range.getEndOffset(),
      HighlighterLayer.SELECTION - 1,
      HighlighterTargetArea.EXACT_RANGE
    );
  }

  private void changeFieldListAccess(@NotNull PhpPsiElement fieldsList, @NotNull PhpModifier modifier) {
    // Class constant lists carry no set access or readonly, so they take a separate path.
    if (PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_CONSTANTS)) {
      changeConstantListAccess(fieldsList, modifier);
      return;
    }
    PsiElement list = PhpPsiUtil.getChildOfType(fieldsList, PhpElementTypes.MODIFIER_LIST);
    if (list instanceof PhpModifierList modifierList) {
      PhpModifier newModifier;
      // Only one side of the modifier changes: with set-visibility the main access is kept and the
      // set access becomes the target, otherwise the reverse.
      if (isChangingSetVisibility()) {
        newModifier = PhpModifier.instance(modifier.getAccess(), getTargetAccess(), modifier.getAbstractness(), modifier.getState());
      }
      else {
        newModifier = PhpModifier.instance(getTargetAccess(), modifier.getSetAccess(), modifier.getAbstractness(), modifier.getState());
      }

      PhpModifierList changedModifierList = PhpPsiElementFactory.createModifierList(fieldsList.getProject(), newModifier);
      // If the list has no explicit public, protected or private, changing set-visibility rebuilds
      // it from the target access alone rather than from the combined modifier.
      if (isChangingSetVisibility() && !modifierList.hasPublic() && !modifierList.hasProtected() && !modifierList.hasPrivate()) {
        changedModifierList = PhpPsiElementFactory.createModifierList(fieldsList.getProject(), getTargetAccess());
      }
      // readonly is not part of PhpModifier, so it is re-added to the new list.
      if (modifierList.hasReadonly()) {
        changedModifierList.add(PhpPsiElementFactory.createFromText(fieldsList.getProject(), PhpTokenTypes.IDENTIFIER, "readonly"));
      }

      // Preview copies are edited directly; the real file is first checked for writability and
      // then edited in an undoable write command.
      if (IntentionPreviewUtils.isPreviewElement(modifierList.getContainingFile())) {
        modifierList.replace(changedModifierList);
      }
      else {
        if (!PhpQuickFixBase
          .ensureFileWritableInQuickFix(modifierList.getProject(), modifierList.getContainingFile().getVirtualFile())) {
          return;
        }

        // changedModifierList is reassigned above, so the lambda needs this final copy.
        final PhpModifierList finalChangedModifierList = changedModifierList;
        WriteCommandAction.runWriteCommandAction(fieldsList.getProject(), getFamilyName(), null, () -> {
          modifierList.replace(finalChangedModifierList);
        });
      }
    }
  }

  private void changeConstantListAccess(@NotNull PhpPsiElement constantsList, @NotNull PhpModifier modifier) {
    Project project = constantsList.getProject();
    // State is forced to DYNAMIC, so a constant never receives a static modifier.
    PhpModifierList modifierList = PhpPsiElementFactory
      .createModifierList(project, PhpModifier.instance(getTargetAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC));
    PsiElement modifierListChild = PhpPsiUtil.getChildOfType(constantsList, PhpElementTypes.MODIFIER_LIST);
    PsiElement firstChild = PhpPsiUtil.getChildOfType(constantsList, PhpTokenTypes.kwCONST);
    // The modifier list and const keyword are located before the writability check; only the
    // mutation runs inside the write command.
    if (!PhpQuickFixBase
      .ensureFileWritableInQuickFix(project, constantsList.getContainingFile().getVirtualFile())) {
      return;
    }
    WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
      if (modifierListChild != null) {
        modifierListChild.replace(modifierList);
      }
      else if (firstChild != null) {
        constantsList.addBefore(modifierList, firstChild);
      }
    });
  }

  /**
   * A null field, or a field that is alone in its list, changes the list modifier; a field with
   * siblings is split into its own declaration.
   */
  private void changeAccess(@Nullable final Field field, @NotNull PhpPsiElement fieldsList, @NotNull Collection<Field> allFieldsInList) {
    Project project = fieldsList.getProject();
    // The first field's modifier is taken as the list's access; requireNonNull throws for an empty
    // collection.
    PhpModifier modifier = Objects.requireNonNull(ContainerUtil.getFirstItem(allFieldsInList)).getModifier();
    Runnable callback = field != null && allFieldsInList.size() > 1
                        ? () -> changeModifierAccess(field, fieldsList)
                        : () -> changeFieldListAccess(fieldsList, modifier);

    // Only the field being changed, or every field in the list, is searched for conflicts.
    if (checkConflicts(project, modifier.getAccess(), field != null ? Collections.singleton(field) : allFieldsInList, callback)) {
      return;
    }
    callback.run();
  }

  /**
   * Conflicts are searched only when the current access is weaker than the target; in every other
   * case false is returned and the change goes ahead.
   */
  private boolean checkConflicts(Project project, PhpModifier.Access access, Collection<Field> fields, Runnable changeCurrentFieldAccessCallback) {
    if (access.isWeakerThan(getTargetAccess())) {
      MultiMap<PsiElement, String> conflicts = findConflicts(project, fields);
      if (checkConflicts(project, conflicts, changeCurrentFieldAccessCallback)) return true;
    }
    return false;
  }

  private static boolean checkConflicts(@NotNull Project project, MultiMap<PsiElement, String> conflicts, Runnable callback) {
    // A null map means the progress search was cancelled, which aborts the change.
    if (conflicts == null) return true;
    if (!conflicts.isEmpty()) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // In tests any conflict throws a hint exception with an empty message instead of opening a
        // dialog.
        throw new CommonRefactoringUtil.RefactoringErrorHintException("");
      }

      final ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts, callback);
      // A cancelled dialog aborts; an accepted dialog or an empty map returns false, and the
      // caller then runs its callback.
      if (!conflictsDialog.showAndGet()) {
        return true;
      }
    }
    return false;
  }

  private void changeModifierAccess(@NotNull Field field, @NotNull PhpPsiElement fieldsList) {
    // The replacement declaration is built outside the write command from the field's current name
    // and default value.
    PhpPsiElement changedFieldsList = copyFieldAndChangeAccess(field, field.getName(), getDefaultValueText(field));

    if (PhpQuickFixBase.ensureFileWritableInQuickFix(field.getProject(), fieldsList.getContainingFile().getVirtualFile())) {
      WriteCommandAction.runWriteCommandAction(field.getProject(), getFamilyName(), null, () -> {
        PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
        // The split-out field is inserted as a new sibling right after the original list.
        fieldsList.getParent().addAfter(changedFieldsList, fieldsList);
      });
    }
  }

  public static @Nullable String getDefaultValueText(@NotNull Field field) {
    // Returns null when the field has no initializer, and the text otherwise; for "$a = 5" the
    // result is "5".
    PsiElement defaultValue = hasDefaultValue(field) ? field.getDefaultValue() : null;
    return defaultValue != null ? defaultValue.getText() : null;
  }

  private static boolean hasDefaultValue(@NotNull Field field) {
    // A field has a default value when the sibling before its last child, skipping whitespace, is
    // the "=" token; in "$a = 5" that is "=" before "5".
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(field.getLastChild(), true), PhpTokenTypes.opASGN);
  }

  private @NotNull PhpPsiElement copyFieldAndChangeAccess(Field field, String fieldName, @Nullable String defaultValueText) {
    PhpModifier changedModifier =
      PhpModifier.instance(getTargetAccess(), field.getModifier().getAbstractness(), field.getModifier().getState());
    // Constants get DYNAMIC state and an empty default when none exists; properties keep readonly,
    // their default value, which may be null, and their declared type text.
    return field.isConstant() ? PhpPsiElementFactory
      .createClassConstant(field.getProject(), changedModifier.copy(PhpModifier.State.DYNAMIC), fieldName, StringUtil.notNullize(defaultValueText)) :
                          PhpPsiElementFactory
                            .createClassField(field.getProject(), changedModifier, field.isReadonly(), fieldName, defaultValueText,
                                              PhpChangeFieldTypeToMatchSuperQuickFix
                                                .getDeclaredTypeString(field.getProject(), field.getDeclaredType(), field));
  }

  @Nullable
  private MultiMap<PsiElement, String> findConflicts(Project project, Collection<Field> accessChangeCandidates) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // Runs under a cancellable modal progress and a read action; a false result from the progress
    // run, meaning it was cancelled, becomes null.
    if (ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> ReadAction.run(() -> {
        for (Field field : accessChangeCandidates) {
          PhpClass containingClass = field.getContainingClass();
          // Fields outside a class have no super members or scope to check and are skipped.
          if (containingClass == null) continue;
          collectConflictsFromSuperMembers(conflicts, field);
          collectConflictsFromReferences(conflicts, field, containingClass);
        }
      }),
      RefactoringBundle.message("detecting.possible.conflicts"),
      true,
      project
    )) {
      return conflicts;
    }
    else {
      return null;
    }
  }

  private void collectConflictsFromReferences(MultiMap<PsiElement, String> conflicts, Field field, PhpClass containingClass) {
    // Searches usages within the field's use scope; non-member references are ignored, and
    // returning true keeps the search going.
    ReferencesSearch.search(field, field.getUseScope()).forEach(ref -> {
      if (ref instanceof MemberReference) {
        Collection<PhpClass> current = PhpAnnotatorVisitor.resolveCurrentScope((MemberReference)ref, getTargetAccess());
        PhpModifier.Access strictestAccess =
          PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess((MemberReference)ref, containingClass, current);
        if (strictestAccess.isWeakerThan(getTargetAccess())) {
          // The conflict is keyed by the reference element and names the first surrounding class,
          // or the file when there is none.
          putConflict(conflicts, field, ref.getElement(), ContainerUtil.getFirstItem(current));
        }
      }
      return true;
    });
  }

  private void collectConflictsFromSuperMembers(MultiMap<PsiElement, String> conflicts, Field field) {
    PhpClassHierarchyUtils.processSuperFields(field, (superField, subClass, baseClass) -> {
      // Records the first super field whose access is weaker than the target and stops the
      // hierarchy walk by returning false.
      if (superField.getModifier().getAccess().isWeakerThan(getTargetAccess())) {
        putConflict(conflicts, field, superField, baseClass);
        return false;
      }
      return true;
    });
  }

  /**
   * The MultiMap lets one usage hold several messages; each message names the field, the target
   * access and the class or file.
   */
  private void putConflict(MultiMap<PsiElement, String> conflicts, Field field, PsiElement usage, @Nullable PhpClass current) {
    String currentName = current != null ? current.getName() : usage.getContainingFile().getName();
    String conflictMessage = PhpBundle.message("change.signature.visibility.not.accessible",
                                               RefactoringUIUtil.getDescription(field, true), getTargetAccess(), currentName);
    conflicts.putValue(usage, conflictMessage);
  }

  /**
   * Returns the declared return type text as written, or null when the function has no declared
   * return type.
   */
  private static @Nullable String getReturnType(@NotNull Function function) {
    PsiElement returnType = function.getTypeDeclaration();
    if (returnType != null) {
      return returnType.getText();
    }
    return null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    PhpClassMember targetElement = getTargetElement(element);
    return isAvailable(targetElement);
  }

  @Contract("null->false")
  protected boolean isAvailable(@Nullable PhpClassMember targetElement) {
    final PhpClass containingClass = targetElement != null ? targetElement.getContainingClass() : null;
    // Members outside a class, and members of interfaces, are never offered.
    if (containingClass == null || containingClass.isInterface()) {
      return false;
    }
    // Constants are offered only when the project's language level supports constant visibility.
    if (!PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(targetElement.getProject()) && targetElement instanceof Field &&
        ((Field)targetElement).isConstant()) {
      return false;
    }

    final PhpModifier modifier = targetElement.getModifier();
    PhpModifier.Access access = getAccess(targetElement);
    if (targetElement instanceof Field) {
      // A field is offered only when it is not already at the target and its set access, if any,
      // is not weaker than the target.
      if (access == getTargetAccess()) return false;

      final PhpModifier.Access setAccess = modifier.getSetAccess();
      return setAccess == null || !setAccess.isWeakerThan(getTargetAccess());
    }

    // A null access, meaning no explicit visibility token, always differs from the target, so such
    // members are offered.
    return access != getTargetAccess();
  }

  private static PhpModifier.@Nullable Access getAccess(PhpClassMember targetElement) {
    // Methods hold their modifier list directly, while fields share it through their parent list;
    // the access is returned only when an explicit visibility token exists, and null otherwise.
    PhpModifierList modifierList = (PhpModifierList)PhpPsiUtil
      .getChildByCondition(targetElement instanceof Method ? targetElement : targetElement.getParent(), PhpModifierList.INSTANCEOF);

    return modifierList != null && PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.tsVISIBILITY_MODIFIERS) != null
           ? targetElement.getModifier().getAccess() : null;
  }

  private static @Nullable PhpClassMember getTargetElement(@Nullable PsiElement element) {
    if (element == null) return null;

    PsiElement parent = element.getParent();
    // A caret on a modifier keyword sits inside the modifier list, so the member is one level
    // further up.
    if (parent instanceof PhpModifierList) {
      parent = parent.getParent();
    }

    // members declared in phpdoc are skipped
    if (parent instanceof PhpDocMethod || parent instanceof PhpDocProperty) {
      return null;
    }

    if (parent instanceof PhpClassFieldsList) {
      // Yields the field only when the list holds exactly one; a list with several fields yields
      // null here.
      return ContainerUtil.getOnlyItem(((PhpClassFieldsList)parent).getFields());
    }

    // Any other parent is not a supported member and yields null.
    return parent instanceof Method || parent instanceof Field ? ObjectUtils.tryCast(parent, PhpClassMember.class) : null;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // For set-visibility the label adds a suffix, for example "private(set)", before it is
    // formatted into the "make.01" message.
    String access = isChangingSetVisibility() ? getTargetAccess() + "(set)" : getTargetAccess().toString();
    return PhpBundle.message("make.01", access);
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps popups, dialogs and the progress search outside any write action; the
    // edits then open their own write commands.
    return false;
  }
}
