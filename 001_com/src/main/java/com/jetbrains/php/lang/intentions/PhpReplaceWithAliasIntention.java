/*
 * Gives a PHP class, function or constant reference, or the `use` import under the caret, an alias
 * name. The caller finds the enclosing reference, the scope where `use` statements apply, and the
 * imports in that scope that bring in the same target. If aliased imports already exist,
 * references are rewritten to one of those aliases; a popup asks which one when there are several.
 * Otherwise the code builds a unique alias name and rewrites the references. It then either adds
 * the alias to the unaliased import or inserts a new `use` statement, and can start the rename
 * handler so the user can edit the generated name.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenameHandler;
import com.intellij.refactoring.rename.RenameHandlerRegistry;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceWithAliasIntention extends BaseElementAtCaretIntentionAction {

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // The search starts at the caret element itself and climbs parents, stopping at the enclosing
    // statement, so a caret on any part of a name finds the reference that contains it.
    PhpReference reference = getReference(element);
    if (reference != null) {
      replaceWithAlias(project, editor, reference, true);
    }
  }

  /**
   * @param runRename will also run alias field rename if a new {@code Use} statement was created in the new code
   */
  public static void replaceWithAlias(Project project, Editor editor, PhpReference reference, boolean runRename) {
    // Without a scope that accepts `use` statements there is nowhere to declare an alias, so
    // nothing is changed.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);
    if (scope == null) return;
    PsiFile file = reference.getContainingFile();
    // Holds the imports in this scope whose resolved FQN matches the reference's target and whose
    // keyword (class, function or const) matches the reference's kind.
    Collection<PhpUse> uses = resolveUses(reference);
    PhpUse useDirectly = getUseDirectly(reference);
    // A caret inside an import makes that import the target. For a relative reference, the first
    // matching import without an alias is the target. A fully qualified reference gets null, which
    // later leads to inserting a brand new `use` statement.
    PhpUse targetUseWithoutAlias = useDirectly != null
                                   ? useDirectly
                                   : !PhpCodeInsightUtil.isFullyQualified(reference)
                                     ? ContainerUtil.find(uses, use -> use.getAliasName() == null)
                                     : null;
    Collection<PsiReference> references = getReferences(scope, reference, targetUseWithoutAlias);
    List<PhpUse> existingAliases = ContainerUtil.filter(uses, use -> use.getAliasName() != null);
    // When an aliased import already exists, no new alias is created and no rename is offered;
    // only the references are rewritten.
    if (!existingAliases.isEmpty()) {
      if (existingAliases.size() > 1) {
        chooseFromExistingAliasesAndReplaceReferences(project, editor, scope, references, existingAliases);
      }
      else {
        replaceReferences(project, scope, references, existingAliases.get(0).getName());
      }
    }
    else {
      // May return null, either when the file cannot be made writable or when a new `use`
      // statement was inserted rather than an existing one replaced.
      PhpUse use = updateUseAndReplaceReferences(project, scope, reference, targetUseWithoutAlias, references);
      if (runRename) {
        // Commits the PSI changes to the document before the rename handler reads the editor, so
        // it sees the rewritten text.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
        runRename(project, editor, useDirectly, file, use);
      }
    }
  }

  @Nullable
  private static PhpUse updateUseAndReplaceReferences(@NotNull Project project,
                                                      PhpPsiElement scope,
                                                      PhpReference targetReference,
                                                      PhpUse targetUseWithoutAlias,
                                                      Collection<PsiReference> references) {
    // The keyword comes from the existing import's statement when there is one, otherwise from the
    // reference's PSI type. Keyword text that matches no known keyword throws
    // IllegalArgumentException in getUseKeyword.
    PhpGroupUseElement.PhpUseKeyword keyword = targetUseWithoutAlias != null
                                               ? getUseKeyword(PhpGroupUseElement.getKeyword(targetUseWithoutAlias,
                                                                                             PhpUseImpl.getUseList(targetUseWithoutAlias)))
                                               : getUseKeyword(targetReference);
    // The name is computed outside the write action, from the aliases already used in the scope
    // for this keyword.
    String newAliasName = createUniqueClassAliasName(scope, targetReference.getName(), keyword);
    if (PhpQuickFixBase.ensureFileWritableInQuickFix(project, scope.getContainingFile().getVirtualFile())) {
      return ApplicationManager.getApplication().runWriteAction((Computable<PhpUse>)() -> {
        // The FQN is read before any replacement, because the target reference can itself be among
        // the references that are replaced.
        String referenceFQN = targetReference.getFQN();
        replaceReferences(references, newAliasName, project);
        return updateImport(project, targetUseWithoutAlias, scope, keyword, newAliasName, referenceFQN);
      });
    }
    return null;
  }

  private static void chooseFromExistingAliasesAndReplaceReferences(@NotNull Project project,
                                                                    Editor editor,
                                                                    PhpPsiElement scope,
                                                                    Collection<PsiReference> references,
                                                                    List<PhpUse> existingAliases) {
    // Lets the selection callback find the import that belongs to a highlighted alias name.
    Map<String, PhpUse> usesByName = ContainerUtil.map2Map(existingAliases, use -> Pair.create(use.getName(), use));
    // Shared by the callbacks below: each new selection drops the previous highlight, and closing
    // the popup drops whatever is left, whether an item was chosen or not.
    List<RangeHighlighter> highlighters = new SmartList<>();
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(ContainerUtil.map(existingAliases, use -> use.getName()))
      .setTitle(PhpBundle.message("choose.an.alias.to.use"))
      .setMovable(true)
      .setResizable(false)
      .setRequestFocus(true)
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
      .setItemSelectedCallback(item -> {
        String name = item;
        // A null item means no selection, and the current highlight is left as it is.
        if (name == null) return;
        PhpChangeVisibilityIntentionBase.dropHighlighters(highlighters);
        PhpUse use = usesByName.get(name);
        if (use != null) {
          highlighters.add(PhpChangeVisibilityIntentionBase.addRangeHighlighter(editor, use));
        }
      })
      .setItemChosenCallback((item) -> {
        String name = item;
        // Wrapping the change in a command gives it an undoable entry with the import intention's
        // name. The inner call checks writability and opens its own write action.
        CommandProcessor.getInstance()
          .executeCommand(project, () -> replaceReferences(project, scope, references, name),
                          PhpImportClassIntention.getNameText(), null);
      })
      .addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          PhpChangeVisibilityIntentionBase.dropHighlighters(highlighters);
        }
      })
      .createPopup()
      .showInBestPositionFor(editor);
  }

  private static void replaceReferences(@NotNull Project project, PhpPsiElement scope, Collection<PsiReference> references, String name) {
    // The file is only modified if it can be made writable; otherwise the references are left
    // unchanged.
    if (PhpQuickFixBase.ensureFileWritableInQuickFix(project, scope.getContainingFile().getVirtualFile())) {
      ApplicationManager.getApplication().runWriteAction(() -> replaceReferences(references, name, project));
    }
  }

  @NotNull
  private static List<PsiReference> getReferences(PhpPsiElement scope, PhpReference reference, PhpUse useWithoutAlias) {
    // With an unaliased import, the references are the ones that go through that import.
    // References for which getElementByReference returns non-null are dropped, the same test
    // isAvailable uses to refuse a caret reference. Without an import, the target is searched in
    // the scope, and only references qualified the same way as the caret reference are kept, so a
    // fully qualified caret affects only fully qualified spellings.
    return useWithoutAlias != null
           ? ContainerUtil.filter(PhpCodeInsightUtil.collectReferencesToAlias(useWithoutAlias),
                                  ref -> PhpTargetElementEvaluator.getElementByReference(ref) == null)
           : ContainerUtil.filter(getReferences(reference, scope),
                                  ref -> ref instanceof PhpReference &&
                                         PhpCodeInsightUtil.isFullyQualified(reference) ==
                                         PhpCodeInsightUtil.isFullyQualified((PhpReference)ref));
  }

  private static void runRename(@NotNull Project project,
                                @NotNull Editor editor,
                                @Nullable PsiElement useDirectly,
                                PsiFile file,
                                @SuppressWarnings("SameParameterValue") @Nullable PhpUse replacedUseWithAlias) {
    // Only when an existing import under the caret was replaced is the caret moved to the end of
    // that import's name node, so the rename handler works on the new alias. After an insert the
    // replaced use is null and the caret stays where it was.
    if (replacedUseWithAlias != null && useDirectly != null) {
      ASTNode node = replacedUseWithAlias.getNameNode();
      if (node == null) {
        return;
      }
      editor.getCaretModel().moveToOffset(node.getStartOffset() + node.getTextLength());
    }
    DataContext dataContext = DataManager.getInstance().getDataContext(editor.getComponent());
    // The handler is looked up from the editor's data context; if none applies, the method
    // silently does nothing.
    RenameHandler handler = RenameHandlerRegistry.getInstance().getRenameHandler(dataContext);
    if (handler == null) {
      return;
    }
    handler.invoke(project, editor, file, dataContext);
  }

  @Nullable
  private static PhpUse updateImport(Project project,
                                     @Nullable PhpUse use,
                                     @NotNull PhpPsiElement scope,
                                     PhpGroupUseElement.PhpUseKeyword keyword,
                                     String newAliasName,
                                     String referenceFQN) {
    if (use != null) {
      // PSI replace returns the element now in the tree, which is the one handed back for the
      // rename step.
      return (PhpUse)use.replace(createUseWithAlias(project, use, newAliasName));
    }
    else {
      // A null FQN becomes an empty string. Null is returned because the inserted statement is not
      // tracked here.
      PhpAliasImporter.insertUseStatementWithKeyword(keyword.getValue(), StringUtil.notNullize(referenceFQN), newAliasName, scope);
      return null;
    }
  }

  private static void replaceReferences(Collection<? extends PsiReference> references, String uniqueAliasName, Project project) {
    for (PsiReference ref : references) {
      // References that fail canBeReferenceToUse are skipped and keep their current text.
      if (PhpCodeInsightUtil.canBeReferenceToUse(ref.getElement())) {
        replaceReference(project, ref, uniqueAliasName);
      }
    }
  }

  @NotNull
  private static Collection<PhpReference> getReferences(@NotNull PhpReference reference, @NotNull PhpPsiElement scope) {
    // Only the first global resolve target is searched; an unresolved reference yields an empty
    // list, so nothing is rewritten.
    PsiElement resolve = ContainerUtil.getFirstItem(reference.resolveGlobal(false));
    return resolve != null
           ? ContainerUtil.filterIsInstance(ReferencesSearch.search(resolve, new LocalSearchScope(scope)).findAll(),
                                            PhpReference.class)
           : Collections.emptyList();
  }

  @NotNull
  private static PhpGroupUseElement.PhpUseKeyword getUseKeyword(PhpReference reference) {
    // Any reference that is neither a constant nor a function reference is treated as a class
    // reference.
    if (reference instanceof ConstantReference) return PhpGroupUseElement.PhpUseKeyword.CONSTANT;
    if (reference instanceof FunctionReference) return PhpGroupUseElement.PhpUseKeyword.FUNCTION;
    return PhpGroupUseElement.PhpUseKeyword.CLASS;
  }

  public static void replaceReference(Project project, PsiReference reference, String name) {
    // Dispatches on the reference's PSI type. Namespace references go through the fallback branch
    // and only have their leading segment swapped for the alias.
    if (reference instanceof FunctionReference) {
      replaceFunctionReference((FunctionReference)reference, name);
    }
    else if (reference instanceof ConstantReference) {
      ((ConstantReference)reference).replace(PhpPsiElementFactory.createConstantReference(project, name));
    }
    else if (reference instanceof PhpPsiElement) {
      PhpImportClassIntention.replaceClassReference((PhpPsiElement)reference, name);
    }
    else {
      PhpNamespaceReference namespaceReference = ObjectUtils.tryCast(reference.getElement(), PhpNamespaceReference.class);
      if (namespaceReference != null) {
        replaceFirstPartOfNamespaceReference(project, namespaceReference, name);
      }
    }
  }

  private static void replaceFirstPartOfNamespaceReference(Project project, PhpNamespaceReference namespaceReference, String name) {
    // Example: the text "Foo\Bar\" trims to "Foo\Bar", firstDelimiter is 3, and with the name
    // "FooAlias" the result is "FooAlias\Bar". Text without a backslash becomes just the name.
    String fullName = StringUtil.trimEnd(namespaceReference.getText(), "\\");
    int firstDelimiter = fullName.indexOf("\\");
    String namespaceName = firstDelimiter >= 0 ? name + fullName.substring(firstDelimiter) : name;
    // A namespace reference inside a PhpDoc comment (found before any enclosing statement) is
    // rebuilt in doc form.
    boolean inDoc = PhpPsiUtil.getParentByCondition(namespaceReference, false, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) != null;
    namespaceReference.replace(PhpPsiElementFactory.createNamespaceReference(project, namespaceName, inDoc));
  }

  private static void replaceFunctionReference(FunctionReference reference, String aliasName) {
    ParameterList list = reference.getParameterList();
    // The argument text is kept verbatim. For example, `foo(1, 2)` with the alias "fooAlias"
    // becomes "fooAlias(1, 2)", and a missing list gives "fooAlias()".
    String parameterListText = list != null ? list.getText() : "";
    reference.replace(PhpPsiElementFactory.createFunctionReference(reference.getProject(), aliasName + "(" + parameterListText + ")"));
  }

  @NotNull
  static PhpUse createUseWithAlias(@NotNull Project project, @NotNull PhpUse originalUse, @Nullable String aliasName) {
    PhpUseList useList = PhpUseImpl.getUseList(originalUse);
    PhpNamespaceReference useListNamespaceReference = useList != null ? useList.getNamespaceReference() : null;

    // An import inside a group statement cannot be rebuilt on its own, so the whole group is
    // recreated and the matching declaration is taken from it.
    if (useListNamespaceReference != null) {
      return createUseInGroupStatement(project, aliasName, useList, originalUse, useListNamespaceReference);
    }

    final String keyword = PhpGroupUseElement.getKeyword(originalUse, useList);
    // A plain import becomes a single-declaration statement with the same keyword and FQN, and its
    // first declaration is returned.
    return PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, originalUse.getFQN(), aliasName).getDeclarations()[0];
  }

  @NotNull
  public static String createUniqueClassAliasName(@NotNull PhpPsiElement scope, String name, PhpGroupUseElement.PhpUseKeyword keyword) {
    // Existing aliases are compared case-insensitively. For a name "Foo\Bar" the candidate is
    // "BarAlias", and PhpNameUtil.unique is asked for another name when "baralias" in any case is
    // already taken.
    Set<String> aliases = CollectionFactory.createCaseInsensitiveStringSet(PhpImportClassIntention.collectUsedAliases(scope, keyword));
    String aliasCandidate = PhpLangUtil.toShortName(name) + "Alias";

    return PhpNameUtil.unique(aliasCandidate, "", "", aliases::contains);
  }

  @NotNull
  private static PhpUse createUseInGroupStatement(@NotNull Project project,
                                                  String aliasName,
                                                  PhpUseList useList,
                                                  PhpUse originalUse,
                                                  PhpNamespaceReference namespaceReference) {
    // Every declaration of the group is copied, with only the original receiving the alias. The
    // trailing comma is kept so the rebuilt group keeps the same layout.
    PhpUse[] declarations = useList.getDeclarations();
    final List<PhpGroupUseElement> uses = new ArrayList<>(declarations.length);
    int replacedUseWithAliasIndex = collectDeclarationsAndReplaceOriginalWithAlias(declarations, originalUse, aliasName, uses);
    boolean trailingComma = PhpUseListImpl.getTrailingComma(useList) != null;

    // The declaration at the recorded index is the aliased counterpart of the original use.
    return PhpPsiElementFactory.createGroupUseStatement(project, null, PhpLangUtil.toFQN(namespaceReference.getFullName()), uses,
                                                 trailingComma).getDeclarations()[replacedUseWithAliasIndex];
  }

  private static int collectDeclarationsAndReplaceOriginalWithAlias(PhpUse[] declarations,
                                                             PhpUse originalUse,
                                                             String aliasName,
                                                             Collection<PhpGroupUseElement> uses) {
    // Declarations are matched by their target reference; replacedIndex records the position of a
    // match, and the assertion fails if there is none.
    int replacedIndex = -1;
    PhpReference originalUseTargetReference = originalUse.getTargetReference();

    for (int i = 0, length = declarations.length; i < length; i++) {
      PhpUse declaration = declarations[i];
      PhpReference declarationReference = declaration.getTargetReference();

      if (declarationReference != null && declarationReference.equals(originalUseTargetReference)) {
        replacedIndex = i;
        uses.add(new PhpGroupUseElement(declaration, aliasName));
      }
      else {
        uses.add(new PhpGroupUseElement(declaration));
      }
    }
    assert replacedIndex >= 0 : "Can't find replaced use. Original use fqn: "
                                + originalUse.getFQN()
                                + ". Result declarations:\n"
                                + uses.stream().map(PhpGroupUseElement::toString).collect(Collectors.joining());

    return replacedIndex;
  }

  @NotNull
  private static PhpGroupUseElement.PhpUseKeyword getUseKeyword(String value) {
    // Maps a keyword's text back to the enum by a linear search over all its values.
    for (PhpGroupUseElement.PhpUseKeyword keyword : PhpGroupUseElement.PhpUseKeyword.values()) {
      if (StringUtil.equals(keyword.getValue(), value)) return keyword;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    // Availability mirrors invoke: it needs a `use` scope and a reference at the caret.
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return false;

    PhpReference reference = getReference(element);
    if (reference == null) return false;

    PhpUse useDirectly = getUseDirectly(reference);
    // A caret inside an import is offered only when that import can still take an alias.
    if (useDirectly != null) {
      return importCanBeAliased(useDirectly);
    }
    else if (PhpTargetElementEvaluator.getElementByReference(reference) != null) {
      return false;
    }
    else {
      // A fully qualified reference only needs to resolve to something. A relative one needs at
      // least one matching import that has no alias and is not a trait import.
      return PhpCodeInsightUtil.isFullyQualified(reference)
             ? reference.multiResolve(false).length > 0
             : ContainerUtil.exists(resolveUses(reference), PhpReplaceWithAliasIntention::importCanBeAliased);
    }
  }

  @Nullable
  private static PhpReference getReference(@Nullable PsiElement element) {
    // The cast holds because the climb only stops early on an element that passes
    // PhpReference.INSTANCEOF; otherwise the result is null.
    return (PhpReference)PhpPsiUtil.getParentByCondition(element, false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);
  }

  @NotNull
  private static Collection<PhpUse> resolveUses(@Nullable PhpReference reference) {
    // A reference inside an import resolves to that import alone, without a search.
    PhpUse use = getUseDirectly(reference);
    if (use != null) {
      return Collections.singleton(use);
    }
    if (reference == null) return Collections.emptyList();

    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);
    if (scope == null) return Collections.emptyList();

    // The reference must resolve to a named element with an FQN; otherwise no imports are
    // reported.
    PhpNamedElement resolve = ObjectUtils.tryCast(reference.resolve(), PhpNamedElement.class);
    String fqn = resolve != null ? resolve.getFQN() : null;
    if (fqn == null) return Collections.emptyList();
    // Imports are kept only when their statement keyword matches the reference kind, so a function
    // import never matches a class reference with the same FQN.
    List<PhpUse> list = ContainerUtil.filter(PhpCodeInsightUtil.findDeclarations(scope, fqn),
                                             it -> StringUtil.equals(getKeyword(it), getUseKeyword(reference).getValue()));

    return list;
  }

  @NotNull
  private static String getKeyword(@NotNull PhpUse first) {
    return PhpGroupUseElement.getKeyword(first, PhpUseImpl.getUseList(first));
  }

  public static boolean importCanBeAliased(@NotNull PhpUse phpUse) {
    // Trait `use` clauses inside classes also appear as PhpUse, but cannot take an alias.
    return phpUse.getAliasName() == null && !phpUse.isTraitImport();
  }

  @Nullable
  private static PhpUse getUseDirectly(@Nullable PsiElement element) {
    // This also climbs only as far as the enclosing statement, so a reference merely located after
    // an import is not treated as part of it.
    return (PhpUse)PhpPsiUtil.getParentByCondition(element, false, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    // The family name and the displayed text are the same bundle message.
    return getTitle();
  }

  @NotNull
  @Override
  public String getText() {
    return getTitle();
  }

  @IntentionName
  @Nls
  public static String getTitle() {
    return PhpBundle.message("intention.replace.class.with.alias");
  }

  @Override
  public boolean startInWriteAction() {
    // The intention shows a popup and may start a rename, so it opens its own write actions only
    // around the PSI edits instead of running entirely inside one.
    return false;
  }
}
