// Stand-in for the platform's VariableInplaceRenamer: renames an element with a local scope in the editor. The name at
// the declaration and at each reference in the scope (in the editor's file) become one template whose variable is the
// name at the caret; when the template ends with a valid identifier the new name stands everywhere (an invalid one is
// put back and reported).
package com.intellij.refactoring.rename.inplace;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class VariableInplaceRenamer extends InplaceRefactoring {
  protected static final Logger LOG = Logger.getInstance(VariableInplaceRenamer.class);
  protected String myOldName;
  /** Where the element's name stood when the rename started. */
  protected RangeMarker myRenameOffset;
  private final List<RangeMarker> myRanges = new ArrayList<>();

  public VariableInplaceRenamer(PsiNamedElement elementToRename, Editor editor) {
    this(elementToRename, editor, elementToRename.getProject(), elementToRename.getName(), elementToRename.getName());
  }

  public VariableInplaceRenamer(PsiNamedElement elementToRename, Editor editor, Project project, String initialName, String oldName) {
    super(editor, elementToRename, project);
    myInitialName = initialName;
    myOldName = oldName;
    PsiElement named = elementToRename instanceof PsiNameIdentifierOwner owner && owner.getNameIdentifier() != null
                       ? owner.getNameIdentifier() : elementToRename;
    TextRange range = named.getTextRange();
    myRenameOffset = editor.getDocument().createRangeMarker(range.getStartOffset(), range.getEndOffset());
  }

  public boolean performInplaceRename() {
    return performInplaceRefactoring(null);
  }

  /** The scope the references are edited in: the common parent of the element's local use scope; null: none (no in-place rename). */
  @Override
  protected PsiElement checkLocalScope() {
    SearchScope useScope = myElementToRename.getUseScope();
    if (useScope instanceof LocalSearchScope local && local.getScope().length > 0) {
      return PsiTreeUtil.findCommonParent(local.getScope());
    }
    return null;
  }

  @Override
  public boolean performInplaceRefactoring(LinkedHashSet<String> nameSuggestions) {
    PsiNamedElement variable = getVariable();
    if (variable == null) return false;
    PsiElement scope = checkLocalScope();
    if (scope == null) return false;
    PsiFile file = PsiDocumentManager.getInstance(myProject).getPsiFile(myEditor.getDocument());
    if (file == null) return false;
    Collection<PsiReference> refs = collectRefs(new LocalSearchScope(scope));
    addReferenceAtCaret(refs);
    List<Pair<PsiElement, TextRange>> stringUsages = new ArrayList<>();
    collectAdditionalElementsToRename(stringUsages);
    return buildTemplateAndStart(refs, stringUsages, scope, file);
  }

  /** The references to the element in the scope that the rename edits. */
  protected Collection<PsiReference> collectRefs(SearchScope referencesSearchScope) {
    List<PsiReference> refs = new ArrayList<>();
    for (PsiReference reference : ReferencesSearch.search(myElementToRename, referencesSearchScope, false).findAll()) {
      if (acceptReference(reference)) refs.add(reference);
    }
    return refs;
  }

  protected boolean acceptReference(PsiReference reference) {
    return true;
  }

  /** Whether the declaration's own name is edited with the references: where it lies in the edited file. */
  protected boolean appendAdditionalElement(Collection<PsiReference> refs, Collection<Pair<PsiElement, TextRange>> stringUsages) {
    PsiNamedElement variable = getVariable();
    return variable != null && variable.getContainingFile() == PsiDocumentManager.getInstance(myProject).getPsiFile(myEditor.getDocument());
  }

  /** Starts the template over the names in the file; the one at the caret is its variable. */
  protected boolean buildTemplateAndStart(Collection<PsiReference> refs, Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope, PsiFile containingFile) {
    int caret = myEditor.getCaretModel().getOffset();
    PsiElement identifier = getNameIdentifier();
    PsiElement selected = getSelectedInEditorElement(identifier, refs, stringUsages, caret);
    List<TextRange> ranges = new ArrayList<>();
    PsiNamedElement variable = getVariable();
    if (variable != null && appendAdditionalElement(refs, stringUsages)) {
      addRange(ranges, getRangeToRename(variable).shiftRight(variable.getTextRange().getStartOffset()),
               selected == null || selected == identifier || selected == variable);
    }
    for (PsiReference ref : refs) {
      PsiElement element = ref.getElement();
      if (element.getContainingFile() != containingFile) continue;
      addRange(ranges, getRangeToRename(ref).shiftRight(element.getTextRange().getStartOffset()), element == selected);
    }
    for (Pair<PsiElement, TextRange> usage : stringUsages) {
      if (usage.first.getContainingFile() != containingFile) continue;
      addRange(ranges, usage.second.shiftRight(usage.first.getTextRange().getStartOffset()), usage.first == selected);
    }
    if (ranges.isEmpty()) return false;
    Document document = myEditor.getDocument();
    for (TextRange range : ranges) {
      RangeMarker marker = document.createRangeMarker(range.getStartOffset(), range.getEndOffset());
      marker.setGreedyToLeft(true);
      marker.setGreedyToRight(true);
      myRanges.add(marker);
    }
    TemplateState state = new TemplateState(myProject, myEditor);
    state.startInPlace(new TemplateImpl("", "", ""), PRIMARY_VARIABLE_NAME, ranges, new TemplateEditingAdapter() {
      @Override
      public void templateFinished(Template template, boolean brokenOff) {
        if (brokenOff) {
          performCleanup();
          moveOffsetAfter(false);
          return;
        }
        TextRange inserted = state.getVariableRange(PRIMARY_VARIABLE_NAME);
        myInsertedName = inserted == null ? null : myEditor.getDocument().getText(inserted);
        moveOffsetAfter(performRefactoring());
      }

      @Override
      public void templateCancelled(Template template) {
        performCleanup();
        moveOffsetAfter(false);
      }
    });
    afterTemplateStart();
    return true;
  }

  private static void addRange(List<TextRange> ranges, TextRange range, boolean primary) {
    if (ranges.contains(range)) {
      if (!primary) return;
      ranges.remove(range);
    }
    if (primary) ranges.add(0, range);
    else ranges.add(range);
  }

  /** Keeps the new name where it is a valid identifier; otherwise puts the old one back and reports it. */
  @Override
  protected boolean performRefactoring() {
    String newName = myInsertedName;
    if (newName == null || newName.equals(myOldName)) return false;
    if (!isIdentifier(newName, myElementToRename.getLanguage())) {
      restoreOldName();
      performOnInvalidIdentifier(newName, new LinkedHashSet<>());
      return false;
    }
    // This stub only commits the document with the typed name; the platform's renamer then also
    // runs a rename of the element, which this does not.
    PsiDocumentManager.getInstance(myProject).commitDocument(myEditor.getDocument());
    return true;
  }

  /** Writes the old name back over every edited range. */
  protected void restoreOldName() {
    Document document = myEditor.getDocument();
    List<RangeMarker> ranges = new ArrayList<>(myRanges);
    ranges.sort((a, b) -> b.getStartOffset() - a.getStartOffset());
    for (RangeMarker range : ranges) {
      if (range.isValid()) document.replaceString(range.getStartOffset(), range.getEndOffset(), myOldName);
    }
    PsiDocumentManager.getInstance(myProject).commitDocument(document);
  }

  protected boolean isIdentifier(String newName, Language language) {
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(language);
    return validator == null ? !newName.isEmpty() : validator.isIdentifier(newName, myProject);
  }

  protected void performOnInvalidIdentifier(String newName, LinkedHashSet<String> nameSuggestions) {
    CommonRefactoringUtil.showErrorHint(myProject, myEditor, "'" + newName + "' is not a valid identifier", getCommandName(), null);
  }

  /** A renamer that starts over with the name given (after an invalid one). */
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    return new VariableInplaceRenamer(variable, editor, myProject, initialName, myOldName);
  }

  protected PsiElement getNameIdentifier() {
    return myElementToRename instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : null;
  }

  /** The part of the element (the declaration's name) that the rename edits, within the element. */
  protected TextRange getRangeToRename(PsiElement element) {
    PsiElement identifier = element instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : null;
    return identifier == null ? new TextRange(0, element.getTextLength())
                              : identifier.getTextRange().shiftLeft(element.getTextRange().getStartOffset());
  }

  /** The part of the reference's element that the rename edits. */
  protected TextRange getRangeToRename(PsiReference reference) {
    return reference.getRangeInElement();
  }

  /** The occurrence at the caret: a reference, the declaration's name or a text usage. */
  protected PsiElement getSelectedInEditorElement(PsiElement nameIdentifier, Collection<? extends PsiReference> refs,
                                                  Collection<? extends Pair<PsiElement, TextRange>> stringUsages, int offset) {
    for (PsiReference ref : refs) {
      PsiElement element = ref.getElement();
      if (checkRangeContainsOffset(offset, ref.getRangeInElement(), element, element.getTextRange().getStartOffset())) return element;
    }
    if (nameIdentifier != null &&
        checkRangeContainsOffset(offset, new TextRange(0, nameIdentifier.getTextLength()), nameIdentifier, nameIdentifier.getTextRange().getStartOffset())) {
      return nameIdentifier;
    }
    for (Pair<PsiElement, TextRange> usage : stringUsages) {
      if (checkRangeContainsOffset(offset, usage.second, usage.first, usage.first.getTextRange().getStartOffset())) return usage.first;
    }
    return null;
  }

  protected boolean checkRangeContainsOffset(int offset, TextRange textRange, PsiElement element, int shiftOffset) {
    return textRange.shiftRight(shiftOffset).containsOffset(offset);
  }
}
