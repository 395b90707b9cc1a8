/*
 * Runs in-editor renaming of PHP variables, and can limit the rename to the references inside the
 * nearest foreach, catch or for that defines the variable. The constructors record the names of
 * declarations returned by VariableImpl.collectDeclarations, and performRefactoring later checks
 * the new name against them. buildTemplateAndStart decides which references join the rename
 * template: interactively through a popup that previews each choice with highlights, or in unit
 * test mode through a refactoring setting. The offset helpers find the reference, name identifier
 * or string usage under the caret, converting offsets inside injected fragments to offsets in the
 * host file.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.impl.StartMarkAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableInplaceRenamer extends VariableInplaceRenamer {

  /**
   * Popup entry for renaming only inside the nearest defining scope; the chosen callback compares
   * items to this value with equals, so the two entries must be different strings.
   */
  @Nls private static final String CLOSEST_SCOPE = PhpBundle.message("closest.scope");
  /**
   * Popup entry for renaming every reference.
   */
  @Nls private static final String VALUES = PhpBundle.message("all.values");

  /**
   * Filled once per instance by collectVariables and read by performRefactoring.
   */
  private Set<CharSequence> myUsedVariableNames;

  public PhpVariableInplaceRenamer(final PsiNamedElement elementToRename, final Editor editor) {
    super(elementToRename, editor);
    // Names are gathered before any template starts, so the conflict check has them ready.
    collectVariables(elementToRename);
  }

  public PhpVariableInplaceRenamer(final PsiNamedElement elementToRename, final Editor editor, Project project,
                                   final String initialName, final String oldName) {
    super(elementToRename, editor, project, initialName, oldName);
    collectVariables(elementToRename);
  }

  @Override
  protected boolean buildTemplateAndStart(@NotNull Collection<PsiReference> refs,
                                          @NotNull Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          @NotNull PsiElement scope,
                                          @NotNull PsiFile containingFile) {
    PsiReference referenceAtCaret = PhpRefactoringUtil.getReferenceAtCaret(scope, myEditor);
    if (referenceAtCaret != null) {
      final PsiElement element = referenceAtCaret.getElement();
      // Puts the caret inside the identifier range of the reference under it before the template
      // is built.
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor, element, referenceAtCaret.getRangeInElement());
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        // The scope popup is offered only when StartMarkAction.canStart returns null and the
        // element under the caret is a Variable.
        if (StartMarkAction.canStart(myEditor) == null && element instanceof Variable) {
          final Collection<PsiReference> refsInClosestScope = filterRefsInNearestScope((Variable)element, refs);
          // The choice matters only when the nearest scope holds some but not all references. For
          // example, with 5 references of which 2 lie inside a foreach, the popup appears; with 0
          // or 5 inside, the code falls through to a full rename. Returning true here means the
          // template is started later by the popup callback.
          if (!refsInClosestScope.isEmpty() && refsInClosestScope.size() != refs.size()) {
            chooseScope(refs, stringUsages, scope, containingFile, refsInClosestScope);
            return true;
          }
        }
      }
      else if (PhpRefactoringSettings.getInstance().RENAME_SEARCH_VARIABLE_IN_CLOSEST_SCOPE) {
        final Collection<PsiReference> refsInClosestScope = filterRefsInNearestScope((Variable)element, refs);
        return super.buildTemplateAndStart(refsInClosestScope, stringUsages, scope, containingFile);
      }
    }
    return super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
  }

  @Override
  protected boolean appendAdditionalElement(Collection<PsiReference> refs, Collection<Pair<PsiElement, TextRange>> stringUsages) {
    // Template parameters skip the superclass's extra element and report success.
    if (myElementToRename instanceof PhpDocTemplateParameter) {
      return true;
    }
    return super.appendAdditionalElement(refs, stringUsages);
  }

  private void chooseScope(Collection<PsiReference> refs,
                           Collection<Pair<PsiElement, TextRange>> stringUsages,
                           PsiElement scope,
                           PsiFile containingFile,
                           Collection<PsiReference> refsInNearestScope) {
    // Shared between the selection preview and the close listener, so highlights from the last
    // preview can always be removed.
    final Set<RangeHighlighter> rangeHighlighters = new HashSet<>();
    JBPopupFactory.getInstance().createPopupChooserBuilder(Arrays.asList(CLOSEST_SCOPE, VALUES))
      .setItemSelectedCallback(selectedValue -> {
        // Each selection change removes the previous preview and highlights the references of the
        // newly selected option; a null selection leaves things as they are.
        if (selectedValue == null) return;
        dropHighlighters(rangeHighlighters);
        for (PsiReference reference : (selectedValue.equals(CLOSEST_SCOPE) ? refsInNearestScope : refs)) {
          TextRange textRange = reference.getAbsoluteRange();
          // Highlights the absolute range of each reference with search-result colors on layer
          // 5999.
          final RangeHighlighter rangeHighlighter =
            myEditor.getMarkupModel().addRangeHighlighter(EditorColors.SEARCH_RESULT_ATTRIBUTES,
                                                          textRange.getStartOffset(),
                                                          textRange.getEndOffset(),
                                                          5999,
                                                          HighlighterTargetArea.EXACT_RANGE);
          rangeHighlighters.add(rangeHighlighter);
        }
      })
      .setTitle(PhpBundle.message("popup.title.multiple.write.scopes.found"))
      .setRenderer(SimpleListCellRenderer.create("", value -> value))
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback(selectedValue -> {
        // For the closest scope, the element to rename is reset to the first reference in that
        // scope, and the template is built from those references only.
        if (selectedValue.equals(CLOSEST_SCOPE)) {
          setElementToRename((Variable)ContainerUtil.getFirstItem(refsInNearestScope));
          super.buildTemplateAndStart(refsInNearestScope, stringUsages, scope, containingFile);
        } else {
          super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
        }
      })
      .addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          // Runs on any close, whether an item was chosen or the popup was cancelled, so preview
          // highlights never stay behind.
          dropHighlighters(rangeHighlighters);
        }
      })
      .createPopup().showInBestPositionFor(myEditor);
  }

  @NotNull
  public static Collection<PsiReference> filterRefsInNearestScope(Variable variableAtCaret, Collection<PsiReference> references) {
    // When no defining scope is found, the input collection is returned as it is.
    final PsiElement nearestScope = findNearestScopeWithDefiningVariable(variableAtCaret);
    if (nearestScope != null) {
      // isAncestor is called with strict false, so a reference that is the scope element itself
      // would also be kept.
      return ContainerUtil.filter(references, reference -> PsiTreeUtil.isAncestor(nearestScope, reference.getElement(), false));
    }
    return references;
  }

  @Nullable
  public static PsiElement findNearestScopeWithDefiningVariable(Variable variable) {
    // Checks run in the order foreach, catch, for, and the first match wins. Each check looks only
    // at the innermost enclosing statement of that kind, so a variable bound by an outer foreach
    // is not found by the first step. Example: in foreach ($a as $k => $v) { echo $v; }, the $v
    // inside the body returns the foreach.
    final ForeachStatement foreachStatement = PhpPsiUtil.getParentOfClass(variable, true, ForeachStatement.class);
    if (foreachStatement != null && (isSameVariable(foreachStatement.getKey(), variable) || isSameVariable(foreachStatement.getValue(), variable))) {
      return foreachStatement;
    }
    final Catch aCatch = PhpPsiUtil.getParentOfClass(variable, true, Catch.class);
    if (aCatch != null && isSameVariable(aCatch.getException(), variable)) {
      return aCatch;
    }
    final For aFor = PhpPsiUtil.getParentOfClass(variable, true, For.class);
    if (aFor != null) {
      // A for loop counts only when one of its initial expressions assigns to the same-named
      // variable, as in for ($i = 0; $i < 3; $i++).
      if (ContainerUtil.exists(aFor.getInitialExpressions(), expression -> (expression instanceof AssignmentExpression) && isSameVariable(((AssignmentExpression)expression).getVariable(), variable))) {
        return aFor;
      }
    }
    return null;
  }

  private static boolean isSameVariable(@Nullable PsiElement element, @NotNull Variable variable) {
    // A null element or a non-Variable element gives false; names are compared with
    // PhpLangUtil.equalsVariableNames.
    return element instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)element).getName(), variable.getName());
  }

  private static void dropHighlighters(Collection<RangeHighlighter> rangeHighlighters) {
    // Used both before each re-highlight and when the popup closes.
    for (RangeHighlighter highlight : rangeHighlighters) {
      highlight.dispose();
    }
  }

  private void collectVariables(PsiNamedElement elementToRename) {
    final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(elementToRename, true, null);
    myUsedVariableNames = new HashSet<>();
    for (PhpNamedElement declaration : declarations) {
      // Stores the names from getNameCS, one set entry per distinct name.
      myUsedVariableNames.add(declaration.getNameCS());
    }
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    // Starts from the whole element, range 0 to its text length, and narrows it to the variable
    // identifier.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    final PsiElement element = reference.getElement();
    // Narrows the reference's in-element range to the identifier.
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), element);
  }

  @Override
  protected boolean performRefactoring() {
    // The conflict only produces an error hint; the rename still goes ahead through the superclass
    // call. No hint appears when the name is unchanged.
    if (!PhpLangUtil.equalsVariableNames(myOldName, myInsertedName) && myUsedVariableNames.contains(myInsertedName)) {
      CommonRefactoringUtil.showErrorHint(myProject, myEditor, PhpBundle.message("conflict.variable.with.same.name.already.exists"), "", null);
    }
    return super.performRefactoring();
  }

  @NotNull
  @Override
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    // Passes the current old name along, so a restarted renamer still compares against the name
    // before any edits.
    return new PhpVariableInplaceRenamer(variable, editor, myProject, initialName, myOldName);
  }

  @Override
  @Nullable
  protected PsiElement checkLocalScope() {
    // A parameter outside any class is scoped to its file; inside a class, null is returned
    // instead of deferring to the superclass.
    if (myElementToRename instanceof Parameter) {
      final PsiElement clazz = PhpPsiUtil.getParentOfClass(myElementToRename, PhpClass.class);
      return clazz == null ? myElementToRename.getContainingFile() : null;
    }
    else if (myElementToRename instanceof PhpGotoLabel) {
      // A goto label is scoped to its enclosing function, or to the file when there is none.
      final PsiElement function = PhpPsiUtil.getParentOfClass(myElementToRename, Function.class);
      if (function != null) {
        return function;
      }
      return myElementToRename.getContainingFile();
    }

    return super.checkLocalScope();
  }

  @Override
  protected PsiElement getSelectedInEditorElement(@Nullable PsiElement nameIdentifier,
                                                  @NotNull Collection<? extends PsiReference> refs,
                                                  @NotNull Collection<? extends Pair<PsiElement, TextRange>> stringUsages, int offset) {
    final PsiElement element = getSelectedInEditorElementInternal(nameIdentifier, refs, stringUsages, offset);
    if (element == null) {
      // Logs an error when nothing under the caret matches, but still returns null to the caller.
      LOG.error(nameIdentifier + " by " + getClass().getName());
    }
    return element;
  }

  @Nullable
  static PsiElement getSelectedInEditorElementInternal(@Nullable PsiElement nameIdentifier,
                                                       Collection<? extends PsiReference> refs,
                                                       Collection<? extends Pair<PsiElement, TextRange>> stringUsages, int offset) {
    // Searched in a fixed order, references first, then the name identifier, then string usages;
    // the first range containing the offset wins.
    for (final PsiReference ref : refs) {
      final PsiElement element = ref.getElement();
      if (checkRangeContainsOffset(offset, ref.getRangeInElement(), element, element.getTextOffset(), nameIdentifier)) {
        return element;
      }
    }

    if (nameIdentifier != null) {
      // The range covers the whole identifier, relative to its own start.
      final TextRange range = new TextRange(0, nameIdentifier.getTextLength());
      if (checkRangeContainsOffset(offset, range, nameIdentifier, nameIdentifier.getTextOffset(), nameIdentifier)) {
        return nameIdentifier;
      }
    }

    for (Pair<PsiElement, TextRange> pair : stringUsages) {
      if (checkRangeContainsOffset(offset, pair.second, pair.first, pair.first.getTextOffset(), nameIdentifier)) {
        return pair.first;
      }
    }

    return null;
  }

  protected boolean checkRangeContainsOffset(int offset, TextRange textRange, PsiElement element, int shiftOffset) {
    // Supplies the renamer's current name identifier to the static check.
    return checkRangeContainsOffset(offset, textRange, element, shiftOffset, getNameIdentifier());
  }

  static boolean checkRangeContainsOffset(int offset, TextRange textRange, PsiElement element, int shiftOffset, PsiElement nameIdentifier) {
    final InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
    final PsiLanguageInjectionHost injectionHost = injectedLanguageManager.getInjectionHost(element);
    // Without an injection host, the in-element range is shifted by the element's file offset. For
    // example, range (0,3) at offset 120 matches caret offsets 120 through 123, because
    // containsOffset includes the end.
    if (injectionHost == null) {
      return textRange.shiftRight(shiftOffset).containsOffset(offset);
    }
    final PsiLanguageInjectionHost initialInjectedHost = nameIdentifier != null ? injectedLanguageManager.getInjectionHost(nameIdentifier) : null;
    // An element injected into a different host than the name identifier never matches.
    if (initialInjectedHost != null && initialInjectedHost != injectionHost) {
      return false;
    }
    // Converts the injected-fragment offset into a host-file offset, so the range is compared in
    // the same coordinates as the editor caret.
    int hostOffset = injectedLanguageManager.injectedToHost(element, shiftOffset);
    return textRange.shiftRight(hostOffset).containsOffset(offset);
  }
}
