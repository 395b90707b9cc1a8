/*
 * Carries PHP references from copied text to the paste site, where they are turned into use
 * statements or rewritten names. On copy, collectTransferableData resolves each unqualified
 * reference in every selected range to a class, function or constant. It records the target's FQN,
 * import keyword, any use alias, and the reference's offset from the start of its range, and wraps
 * them under a private DataFlavor. On paste, extractTransferableData reads that data back.
 * processTransferableData then keeps the references that need an import at the paste point and may
 * show a dialog. In one write action it inserts use statements and replaces references that cannot
 * be imported or were mapped to another name.
 */
package com.jetbrains.php.actions.copyPaste.importReferences;

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.codeInsight.editorActions.ReferenceCopyPasteProcessor;
import com.intellij.codeInsight.editorActions.TextBlockTransferableData;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration.ImportOnPaste;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseImportQuickFix;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReferencesToImportCopyPasteProcessor extends CopyPastePostProcessor<PhpReferencesToImportCopyPasteProcessor.PhpReferencesTransferableData> implements ReferenceCopyPasteProcessor {

  /**
   * Key that links the data built at copy time to the lookup in extractTransferableData.
   */
  private static final DataFlavor PHP_REFERENCES_FLAVOR = new DataFlavor(PhpReferencesToImportCopyPasteProcessor.class, "php references");
  private static final Logger LOG = Logger.getInstance(PhpReferencesToImportCopyPasteProcessor.class);

  @NotNull
  @Override
  public List<PhpReferencesTransferableData> collectTransferableData(@NotNull PsiFile file,
                                                                     @NotNull Editor editor,
                                                                     final int @NotNull [] startOffsets,
                                                                     final int @NotNull [] endOffsets) {
    // Resolving needs indexes, so dumb mode and non-PHP files yield no data at all rather than an
    // empty block.
    if (DumbService.isDumb(file.getProject()) || !(file instanceof PhpFile)) {
      return Collections.emptyList();
    }
    List<PhpReferenceInfo> references = new SmartList<>();
    for (int i = 0; i < startOffsets.length; i++) {
      // Each stored offset is relative to the start of its own range. For example, a reference at
      // 130 in a range starting at 100 is stored as 30, and after a paste starting at 500 it is
      // looked up at 530.
      for (PsiElement element : CollectHighlightsUtil.getElementsInRange(file, startOffsets[i], endOffsets[i])) {
        if (element instanceof PhpReference && canBeTransferred((PhpReference)element)) {
          PhpNamedElement target = resolveElementToSuitableTarget((PhpReference)element);
          if (target != null && PhpReferenceInsertHandler.shouldInsertImport(element, target, target.getFQN())) {
            // The use statement the reference goes through, if any, gives the alias so the paste
            // can recreate the same import.
            final PhpUse useWithAlias = PhpTargetElementEvaluator.getElementByReference((PhpReference)element);
            String alias = useWithAlias != null ? useWithAlias.getAliasName() : null;
            references.add(new PhpReferenceInfo(target.getFQN(), PhpBaseImportQuickFix.getKeyword((PhpReference)element), alias,
                                                element.getTextOffset() - startOffsets[i]));
          }
        }
      }
    }
    // One data object is returned even when no reference qualified.
    return Collections.singletonList(new PhpReferencesTransferableData(references));
  }

  @Nullable
  private static PhpNamedElement resolveElementToSuitableTarget(@NotNull PhpReference element) {
    PhpNamedElement elem = null;
    if (element instanceof ClassReference) {
      // getOnlyItem gives null unless exactly one class matches globally, so ambiguous class names
      // are never transferred.
      elem = (PhpNamedElement)ContainerUtil.getOnlyItem(ClassReferenceImpl.resolveGlobal(element, element.getName(), element.getNamespaceName(), true));
    }
    else if (element instanceof FunctionReference && !(element instanceof MethodReference) ||
             element instanceof ConstantReference || element instanceof PhpDocType) {
      // Method references are excluded here; PHPDoc types resolve like ordinary references.
      elem = ObjectUtils.tryCast(element.resolve(), PhpNamedElement.class);
    }
    if (elem instanceof Method) {
      // A method counts only when it is a constructor, and then its containing class is the import
      // target; any other method yields null.
      return ((Method)elem).getMethodType(false) == Method.MethodType.CONSTRUCTOR ? ((Method)elem).getContainingClass() : null;
    }
    else if (elem instanceof Function || elem instanceof Constant || elem instanceof PhpClass) {
      return elem;
    }
    return null;
  }

  private static boolean canBeTransferred(PhpReference element) {
    // Accepted only if the reference has no leading backslash, its immediate namespace name has no
    // backslash, it is not inside an import, and, for class or doc types, its name is not special
    // per isClassNameSpecial.
    return !element.isAbsolute() && !element.getImmediateNamespaceName().contains("\\") && PhpCodeInsightUtil.isNotInImport(element) &&
           !((element instanceof ClassReference || element instanceof PhpDocType) && PhpLangUtil.isClassNameSpecial(element.getName()));
  }

  @NotNull
  @Override
  public List<PhpReferencesTransferableData> extractTransferableData(@NotNull Transferable content) {
    // Without our flavor there is nothing to read.
    if (!content.isDataFlavorSupported(PHP_REFERENCES_FLAVOR)) {
      return Collections.emptyList();
    }
    try {
      Object data = content.getTransferData(PHP_REFERENCES_FLAVOR);
      if (data instanceof PhpReferencesTransferableData) {
        return Collections.singletonList((PhpReferencesTransferableData)data);
      }
      else if (data instanceof List) {
        return (List<PhpReferencesTransferableData>)data;
      }
    }
    catch (Exception e) {
      // A failed read is only logged, and the superclass result is returned instead.
      LOG.warn("Can't extract references before pasting: " + e.getMessage());
    }
    return super.extractTransferableData(content);
  }

  @Override
  public void processTransferableData(@NotNull Project project,
                                      @NotNull Editor editor,
                                      @NotNull RangeMarker bounds,
                                      int caretOffset,
                                      @NotNull Ref<? super Boolean> indented,
                                      @NotNull List<? extends PhpReferencesTransferableData> values) {
    // NONE turns the feature off; ALL later skips the confirmation dialog.
    ImportOnPaste importOnPaste = PhpAutoImportConfiguration.getInstance().getState().getImportOnPaste();
    if (importOnPaste == ImportOnPaste.NONE || DumbService.isDumb(project)) {
      return;
    }
    PhpFile file = ObjectUtils.tryCast(PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()), PhpFile.class);
    if (file == null) {
      return;
    }
    // Committing makes the PSI match the pasted text before any offset lookup with findElementAt.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    int offset = bounds.getStartOffset();
    // Filled by the dialog with FQN to replacement name; references with such an entry are
    // rewritten instead of imported.
    Map<String, String> aliasesFromTargetScopeReplacements = new HashMap<>();
    final Collection<PhpReferenceInfo> references = getReferencesAndCollectAliasReplacements(values, aliasesFromTargetScopeReplacements,
                                                                                             file, importOnPaste, offset);
    WriteAction.run(() -> {
      // Collected before any use statement is inserted. The PSI references are kept and checked
      // with isValid before replacing, because the insertions may change the tree.
      Collection<Pair<PhpReference, String>> referencesToBeReplacedWithFqns =
        getReferencesToBeReplacedWithFqns(file, aliasesFromTargetScopeReplacements, offset, references);

      for (PhpReferenceInfo reference : references) {
        // Aliased by the dialog, so this reference is handled in the replacement loop below.
        if (aliasesFromTargetScopeReplacements.containsKey(reference.getFqn())) {
          continue;
        }
        // The start is read from the range marker here rather than from offset, so it follows the
        // pasted text if earlier inserts shifted it.
        PhpPsiElement scope = getScope(file, reference, bounds.getStartOffset());
        // A reference that needs an import but cannot get one is not dropped;
        // getReferencesToBeReplacedWithFqns put it in the replacement list.
        if (scope != null && shouldImport(reference, scope) && canImport(reference, scope)) {
          PhpAliasImporter
            .insertUseStatementWithKeyword(reference.getKeyword().getValue(), reference.getFqn(), reference.getAliasName(), scope);
        }
      }

      for (Pair<PhpReference, String> pair : referencesToBeReplacedWithFqns) {
        // Skips references that the inserted use statements may have invalidated.
        if (pair.getFirst().isValid()) {
          PhpReplaceWithAliasIntention.replaceReference(project, pair.getFirst(), pair.getSecond());
        }
      }
    });
  }

  @NotNull
  private static Collection<Pair<PhpReference, String>> getReferencesToBeReplacedWithFqns(PhpFile file,
                                                                                          Map<String, String> aliasReplacements,
                                                                                          int offset,
                                                                                          Collection<? extends PhpReferenceInfo> references) {
    Collection<Pair<PhpReference, String>> referencesToBeReplacesWithFqns = new SmartList<>();
    for (PhpReferenceInfo reference : references) {
      PhpPsiElement scope = getScope(file, reference, offset);
      // The nearest enclosing PhpReference at the pasted position of the stored offset.
      PhpReference r = PhpPsiUtil.getParentOfClass(file.findElementAt(reference.getOffset() + offset), false, PhpReference.class);
      if (r != null) {
        // A name chosen in the dialog takes priority over the import checks.
        if (aliasReplacements.containsKey(reference.getFqn())) {
          referencesToBeReplacesWithFqns.add(Pair.create(r, aliasReplacements.get(reference.getFqn())));
        }
        else if (scope != null && shouldImport(reference, scope) && !canImport(reference, scope)) {
          referencesToBeReplacesWithFqns.add(Pair.create(r, reference.getFqn()));
        }
      }
    }
    return referencesToBeReplacesWithFqns;
  }

  @NotNull
  private static Collection<PhpReferenceInfo> getReferencesAndCollectAliasReplacements(
    @NotNull List<? extends PhpReferencesTransferableData> values,
    Map<String, String> aliasesFromTargetScopeReplacements,
    @NotNull PhpFile file, @NotNull ImportOnPaste paste, int caretOffset) {
    // Merges the references from all pasted blocks, keeps those needing an import at their pasted
    // position, and drops duplicates.
    Collection<PhpReferenceInfo> result = values.stream().flatMap(v -> v.getReferences().stream())
      .filter(r -> shouldImport(file, r, caretOffset)).distinct().collect(Collectors.toList());
    // Built before the early return although only the dialog reads it.
    Map<PhpReferenceInfo, Collection<String>> possibleAliases = collectPossibleAliases(result, file, caretOffset);
    if (result.isEmpty() || paste == ImportOnPaste.ALL) {
      return result;
    }
    PhpImportReferencesDialog dialog = new PhpImportReferencesDialog(file.getProject(), result, possibleAliases, aliasesFromTargetScopeReplacements);
    // Cancelling the dialog returns an empty collection, so nothing is imported or replaced.
    return dialog.showAndGet() ? dialog.getSelectedElements() : Collections.emptyList();
  }

  private static Map<PhpReferenceInfo, Collection<String>> collectPossibleAliases(Collection<? extends PhpReferenceInfo> result, PhpFile file, int caretOffset) {
    Map<PhpReferenceInfo, Collection<String>> map = new HashMap<>();

    for (PhpReferenceInfo info : result) {
      PhpPsiElement scope = getScope(file, info, caretOffset);

      if (scope != null) {
        // If the scope already imports this FQN under a name that differs, ignoring case, from the
        // copied alias, that name is offered as an alternative.
        String alreadyImportedName = PhpCodeInsightUtil.findImportedName(scope, info.getFqn(), info.getKeyword());

        if (alreadyImportedName != null && !StringUtil.equalsIgnoreCase(info.getAliasName(), alreadyImportedName)) {
          map.put(info, Collections.singletonList(alreadyImportedName));
        }
      }
    }

    return map;
  }

  private static boolean shouldImport(PhpFile file, PhpReferenceInfo reference, int caretOffset) {
    return shouldImport(reference, getScope(file, reference, caretOffset));
  }

  private static boolean shouldImport(@NotNull PhpReferenceInfo reference, @Nullable PhpPsiElement scope) {
    if (scope == null) {
      return false;
    }
    String aliasName = reference.getAliasName();
    if (aliasName != null) {
      // With an alias, an import is needed unless the scope already imports the FQN under that
      // same alias, ignoring case.
      return !StringUtil.equalsIgnoreCase(PhpCodeInsightUtil.findImportedName(scope, reference.getFqn(), reference.getKeyword()), aliasName);
    }
    // Compares how the FQN would be written in this scope with its short name. If
    // createQualifiedName gives "Foo" for \App\Foo, the two match and no import is needed.
    String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, reference.getFqn());
    return !StringUtil.equalsIgnoreCase(qualifiedName, PhpLangUtil.toShortName(reference.getFqn()));
  }

  private static boolean canImport(@NotNull PhpReferenceInfo reference, @NotNull PhpPsiElement scope) {
    String aliasName = reference.getAliasName();
    if (aliasName != null) {
      // The alias form also checks that the alias name is free in the scope.
      return PhpCodeInsightUtil.canImport(scope, reference.getFqn(), aliasName, reference.getKeyword());
    }
    return PhpCodeInsightUtil.canImport(scope, reference.getFqn(), reference.getKeyword());
  }

  @Nullable
  private static PhpPsiElement getScope(PhpFile file, PhpReferenceInfo reference, int caretOffset) {
    // The stored relative offset plus the paste start gives the reference's position in the target
    // file.
    PsiElement at = file.findElementAt(reference.getOffset() + caretOffset);
    return at != null ? PhpCodeInsightUtil.findScopeForUseOperator(at) : null;
  }

  /**
   * The list of references captured at copy time, attached to the clipboard under
   * PHP_REFERENCES_FLAVOR.
   */
  public static class PhpReferencesTransferableData implements TextBlockTransferableData {

    /**
     * Stores the collection that was passed in as is.
     */
    @NotNull private final Collection<PhpReferenceInfo> myReferences;

    public PhpReferencesTransferableData(@NotNull Collection<PhpReferenceInfo> references) {
      myReferences = references;
    }

    @NotNull
    public Collection<PhpReferenceInfo> getReferences() {
      return myReferences;
    }

    @Override
    public @Nullable DataFlavor getFlavor() {
      return PHP_REFERENCES_FLAVOR;
    }
  }
}
