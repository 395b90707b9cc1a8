/*
 * Resolves an unqualified PHP reference, which getKeyword classes as a function, constant or class
 * reference, by importing a matching definition or by switching to an aliased import that already
 * exists. Subclasses supply the candidates; this class sorts them and puts matching aliased
 * imports first. With one candidate it applies at once; with several it shows a chooser popup.
 * Both paths end in applyFix(project, reference, definition), run inside a write action that this
 * class starts itself, because startInWriteAction returns false.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInsight.navigation.impl.PsiTargetPresentationRenderer;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpStormAttributesDeclarationFilter;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseImportQuickFix<E extends PhpNamedElement> extends PhpQuickFixBase {
  /**
   * Vendor-directory elements map to 1 and all others to -1, so an ascending sort puts project
   * code before vendor code.
   */
  private static final Comparator<PhpNamedElement> VENDOR_COMPARATOR = Comparator.comparingInt(c -> PhpStormAttributesDeclarationFilter
    .isInsideVendorDir(c) ? 1 : -1);
  /**
   * Elements outside the stub roots score 0, global-namespace stubs score -1 and namespaced stubs
   * score 1. As the last tie breaker, this puts a global stub before a plain element and a
   * namespaced stub after it.
   */
  private static final Comparator<PhpNamedElement> GLOBAL_STUB_ELEMENTS_COMPARATOR = Comparator.comparingInt(c -> {
    VirtualFile file = c.getContainingFile().getVirtualFile();
    if (!PhpRuntimeLibraryRootsProvider.isInStubRoots(c.getProject(), file)) return 0;
    return PhpLangUtil.isGlobalNamespaceName(PhpLangUtil.getParentQualifiedName(c.getFQN())) ? -1 : 1;
  });

  /**
   * Also false when the reference has no scope that can hold a use statement, because
   * getAllCandidates then returns an empty list.
   */
  public boolean isApplicable(PsiElement element) {
    PhpReference classReference = getReference(element);
    if (classReference == null) return false;

    List<PhpNamedElement> allCandidates = getAllCandidates(element.getProject(), classReference);
    return !allCandidates.isEmpty();
  }

  /**
   * Counts the aliased imports together with the candidates, so a single definition that also has
   * an alias gives two entries and is not automatic.
   */
  public boolean isAutomaticallyApplicable(PsiElement element) {
    PhpReference classReference = getReference(element);
    if (classReference == null) return false;

    List<PhpNamedElement> allCandidates = getAllCandidates(element.getProject(), classReference);
    return allCandidates.size() == 1;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();

    PhpReference classReference = getReference(element);
    if (classReference == null) return;

    // While indexes are not ready, the fix shows a message instead of searching.
    if (DumbService.getInstance(project).isDumb()) {
      showIsInDumpModeMessage(project, element);
      return;
    }

    List<PhpNamedElement> allCandidates = getAllCandidates(project, classReference);

    if (allCandidates.isEmpty()) return;

    // Preview keeps only the first, best-ranked candidate, so the preview never opens a popup.
    if (IntentionPreviewUtils.isPreviewElement(element)) {
      allCandidates = Collections.singletonList(ContainerUtil.getFirstItem(allCandidates));
    }

    if (allCandidates.size() > 1) {
      Editor editor = PsiEditorUtil.findEditor(classReference);
      // Several candidates need an editor for the popup; without one the fix does nothing.
      if (editor == null) {
        return;
      }

      // Tests cannot answer a popup, so they take the first candidate in sort order.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyDirectly(project, classReference, allCandidates.iterator().next());
        return;
      }

      showPopup(project, classReference, allCandidates, editor);
    }
    else {
      applyDirectly(project, classReference, allCandidates.iterator().next());
    }
  }

  /**
   * Needs its own write action because startInWriteAction returns false.
   */
  protected void applyDirectly(@NotNull Project project, PhpReference classReference, PhpNamedElement candidate) {
    WriteAction.run(() -> applyFix(project, classReference, candidate));
  }

  @SuppressWarnings("rawtypes")
  protected void showPopup(@NotNull Project project, final PhpReference classReference, final List<PhpNamedElement> allCandidates, Editor editor) {
    PsiTargetNavigator<PhpNamedElement> navigator =
      new PsiTargetNavigator<>(allCandidates).presentationProvider(new PsiTargetPresentationRenderer<>() {
        @Override
        public @Nls @NotNull String getElementText(@NotNull PhpNamedElement element) {
          String fqn = element.getFQN();
          String presentableFQN = PhpLangUtil.toPresentableFQN(fqn);

          // imported aliases also show the alias name
          return (element instanceof PhpUse) ? presentableFQN + " (" + element.getName() + ")" : presentableFQN;
        }

        @Override
        public @Nullable @Nls String getContainerText(@NotNull PhpNamedElement element) {
          return null;
        }
      }).builderConsumer(builder -> {
        builder.setFont(EditorUtil.getEditorFont()).withHintUpdateSupply();

        builder.setItemChosenCallback(item -> {
          // Items whose target is gone, or is not a named PHP element, are ignored.
          PhpNamedElement element = ObjectUtils.tryCast(item.dereference(), PhpNamedElement.class);
          if (element == null) return;

          chooseElement(project, element, classReference, allCandidates);
        });

        // The raw cast reaches the scroll pane so that its borders can be removed; the step is
        // skipped if there is no pane.
        JScrollPane scrollPane = ((PopupChooserBuilder)builder).getScrollPane();
        if (scrollPane == null) return;
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
      });

    JBPopup popup = navigator.createPopup(project, getImportPopupTitle());
    // Closes the popup if indexing starts, since candidates could then go stale.
    NavigationUtil.hidePopupIfDumbModeStarts(popup, project);
    popup.showInBestPositionFor(editor);
  }

  /**
   * Hook called with the chosen item; subclasses can override it before the fix is applied.
   */
  protected void chooseElement(@NotNull Project project,
                               @NotNull PhpNamedElement element,
                               PhpReference classReference,
                               List<PhpNamedElement> allCandidates) {
    applyFixFromPopup(project, classReference, element, allCandidates);
  }

  @Override
  public boolean startInWriteAction() {
    // False, so the popup can be shown outside a write action; each apply path opens its own.
    return false;
  }

  protected void applyFixFromPopup(@NotNull Project project,
                                   final PhpReference classReference,
                                   @NotNull final PhpNamedElement element,
                                   final List<PhpNamedElement> allCandidates) {
    // Runs as a named command so the edit is one undoable step.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      ApplicationManager.getApplication().runWriteAction(() -> {
        applyFix(project, classReference, element);
      });
    }, getCommandName(), this);
  }

  private @NotNull List<PhpNamedElement> getAllCandidates(@NotNull Project project, final PhpReference classReference) {
    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return Collections.emptyList();
    }

    List<E> candidates = new ArrayList<>(getCandidates(project, classReference));

    // Sorting needs at least two items; the comparators read files and namespaces.
    if (candidates.size() > 1) {
      ContainerUtil.sort(candidates, getCandidatesComparator(scopeForUseOperator));
    }

    // Looks up the use scope a second time; if it is null, no aliases are added.
    Collection<PhpUse> aliasesCandidates = getImportedAliasesCandidates(PhpCodeInsightUtil.findScopeForUseOperator(classReference), candidates);

    // imported aliases come first, then the sorted candidates
    List<PhpNamedElement> allCandidates = new SmartList<>();
    allCandidates.addAll(aliasesCandidates);
    allCandidates.addAll(candidates);

    return allCandidates;
  }

  private static Comparator<PhpNamedElement> getCandidatesComparator(PhpPsiElement scopeForUseOperator) {
    // Order: project before vendor, then more shared namespace segments with the scope, then the
    // stub rule.
    return VENDOR_COMPARATOR
              .thenComparing(getCommonNamespaceComparator(scopeForUseOperator))
              .thenComparing(GLOBAL_STUB_ELEMENTS_COMPARATOR);
  }

  private static Comparator<PhpNamedElement> getCommonNamespaceComparator(PhpPsiElement scopeForUseOperator) {
    // Reversed so that more shared segments come first. With scope App\Http, an element in
    // App\Http scores 2, one in App\Models scores 1 and one in Lib scores 0, giving that order.
    return Comparator.comparingInt((ToIntFunction<PhpNamedElement>)c -> countCommonNamespaceParts(c, scopeForUseOperator)).reversed();
  }

  /**
   * Counts leading segments that are equal, stopping at the first mismatch or at the end of the
   * shorter list; the comparison uses equals and is case-sensitive.
   */
  private static <E extends PhpNamedElement> int countCommonNamespaceParts(E element, PhpPsiElement scope) {
    List<String> currentNamespaceParts = getNamespaceParts(scope);
    List<String> elementNamespaceParts = getNamespaceParts(element);
    int i = 0;
    while (i < Math.min(currentNamespaceParts.size(), elementNamespaceParts.size())
           && currentNamespaceParts.get(i).equals(elementNamespaceParts.get(i))) {
      i++;
    }
    return i;
  }

  private static @NotNull List<String> getNamespaceParts(PhpPsiElement scope) {
    // Splits the presentable namespace name on backslashes into its segments.
    return StringUtil.split(PhpLangUtil.toPresentableFQN(PhpNamedElementImpl.getNamespace(scope)), "\\");
  }

  protected abstract @NlsContexts.Command @NotNull String getCommandName();

  public static @Nullable PhpReference getReference(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();

    // The element is expected to be a direct child of the reference, such as its name; any other
    // parent gives null.
    if (!(parent instanceof PhpReference)) return null;

    return (PhpReference)parent;
  }

  protected abstract @NlsContexts.PopupTitle @NotNull String getImportPopupTitle();

  public void applyFix(@NotNull Project project, @NotNull PhpReference referenceToImport, @NotNull PhpNamedElement definition) {
    // Read-only files are skipped, but preview copies are not checked.
    if (!IntentionPreviewUtils.isPreviewElement(referenceToImport) &&
        !CommonRefactoringUtil.checkReadOnlyStatus(referenceToImport)) {
      return;
    }

    if (definition instanceof PhpUse) {
      // an aliased import: refer to it by its alias instead of adding a new use
      PhpReplaceWithAliasIntention.replaceReference(project, referenceToImport, definition.getName());
      return;
    }

    final String fqn = definition.getFQN();
    // Definitions without a fully qualified name are ignored.
    if (!PhpLangUtil.isFqn(fqn)) return;

    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(referenceToImport);
    if (scopeForUseOperator == null) return;

    final PhpGroupUseElement.PhpUseKeyword useKeyword = getKeyword(referenceToImport);

    final PhpUseList useList = PhpUseImpl.getUseList(referenceToImport);
    // If the reference is outside a use list, or inside a trait use list, only an import statement
    // is added.
    if (useList == null || useList.isTraitImport()) {
      importIfNeeded(scopeForUseOperator, fqn, useKeyword);
      return;
    }

    final PhpNamespaceReference nsRef = useList.getNamespaceReference();
    // A use list without a namespace prefix has its reference rewritten to the full name by the
    // subclass.
    if (nsRef == null) {
      replaceReference(project, referenceToImport, fqn);
      return;
    }

    // In a grouped use, a name under the group prefix is rewritten relative to it: for fqn
    // \App\Models\Foo and prefix \App, the reference becomes \Models\Foo.
    String globalName = PhpLangUtil.toFQN(nsRef.getFullName());

    if (fqn.startsWith(globalName)) {
      replaceReference(project, referenceToImport, fqn.substring(globalName.length()));
    }
    else {
      // Otherwise the name is imported at scope level, and the use declaration that holds the
      // reference is deleted, or its whole list.
      importIfNeeded(scopeForUseOperator, fqn, useKeyword);

      final PhpUse use = PhpPsiUtil.getParentByCondition(referenceToImport, PhpUse.INSTANCEOF, Statement.INSTANCEOF);

      PhpCodeEditUtil.deleteUseOrUseList(use, useList);
    }
  }

  /**
   * Adds a use only when fqn is outside the scope's namespace and is not already imported under
   * its short name: if \App\Foo is already imported as Foo, nothing is inserted.
   */
  private void importIfNeeded(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, PhpGroupUseElement.PhpUseKeyword keyword) {
    String alias = PhpCodeInsightUtil.findImportedName(scopeForUseOperator, fqn, keyword);

    if (!PhpCodeInsightUtil.isSameNamespace(scopeForUseOperator, fqn) &&
        !PhpLangUtil.equalsClassNames(alias, PhpLangUtil.toShortName(fqn))) {
      // The null alias gives a plain use with the subclass's keyword.
      PhpAliasImporter.insertUseStatementWithKeyword(getImportKeyword(), fqn, null, scopeForUseOperator);
    }
  }

  protected abstract @Nullable String getImportKeyword();

  protected abstract void replaceReference(@NotNull Project project, @NotNull PhpReference referenceToImport, @NotNull String fqn);

  public abstract @NotNull Collection<E> getCandidates(@NotNull Project project, @NotNull PhpReference classReference);

  /**
   * Collects aliased imports in the scope that point to one of the candidates and use the same import keyword
   */
  private @NotNull Collection<PhpUse> getImportedAliasesCandidates(@Nullable PhpPsiElement scope, @NotNull Collection<E> candidates) {
    if (scope == null) return Collections.emptyList();

    // Candidate names are matched without regard to case.
    Set<String> candidatesFqns = CollectionFactory.createCaseInsensitiveStringSet(
      ContainerUtil.map(candidates, PhpNamedElement::getFQN));
    Collection<PhpUse> result = new SmartList<>();
    for (PhpUseList anImport : PhpCodeInsightUtil.collectImports(scope)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        // nullize makes an empty keyword null, so a plain use can match a subclass whose
        // getImportKeyword returns null.
        String importKeyword = StringUtil.nullize(PhpGroupUseElement.getKeyword(declaration, anImport));

        // Only aliased declarations count; plain imports of a candidate are not added.
        if (declaration.getAliasName() != null &&
            candidatesFqns.contains(declaration.getFQN()) &&
            StringUtil.equalsIgnoreCase(importKeyword, getImportKeyword())) {
          result.add(declaration);
        }
      }
    }

    return result;
  }

  public static PhpGroupUseElement.PhpUseKeyword getKeyword(PhpReference element) {
    // Function and constant references need their own use keyword; every other reference is
    // treated as a class.
    if (element instanceof FunctionReference) return PhpGroupUseElement.PhpUseKeyword.FUNCTION;
    else if (element instanceof ConstantReference) return PhpGroupUseElement.PhpUseKeyword.CONSTANT;

    return PhpGroupUseElement.PhpUseKeyword.CLASS;
  }
}
