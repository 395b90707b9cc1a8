/*
 * Highlights PHP declarations in the current file that have no references within the reference
 * search scope. doCollectInformation takes the file's cached candidate set and drops candidates
 * the dead-code tool suppresses, hides by visibility or excludes by pattern. UnusedElementsData
 * then decides each remaining candidate in stages: PhpUnusedSymbolsCache and implicit-usage
 * checks, then a word-index search for files that mention the name (plus Twig templates for
 * getter-style names), then a reference search inside those files. Elements still undecided are
 * reported and stored in myUnusedSymbols. doApplyInformationToEditor must run after collection; it
 * turns that list into highlights with quick fixes over the whole file.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorBase;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ex.QuickFixWrapper;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedGlobalSymbolsPass extends TextEditorHighlightingPass {
  /**
   * Default fix array, returned by getFixes when the declaration has no custom doc tags.
   */
  private static final LocalQuickFix[] FIXES = {PhpUnusedSymbolsInspection.QUICK_FIX};

  @NotNull private final PsiFile myFile;
  /**
   * Filled by doCollectInformation and read by doApplyInformationToEditor. Holds the report
   * elements, which registerProblem expects to be VARIABLE or IDENTIFIER tokens.
   */
  @NotNull private final List<PsiElement> myUnusedSymbols;

  PhpUnusedGlobalSymbolsPass(@NotNull PsiFile file, @NotNull Document document) {
    super(file.getProject(), document);
    myUnusedSymbols = new SmartList<>();
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // When the file should not be inspected, the list stays empty and the apply step installs no
    // highlights.
    if (!HighlightingLevelManager.getInstance(myProject).shouldInspect(myFile)) {
      return;
    }

    // Candidates are computed once per file state and cached under DEFINITIONS_TO_PROCESS_KEY, so
    // repeated passes on an unchanged file reuse the set.
    Set<PsiElement> candidates = CachedValuesManager.getCachedValue(myFile,
                                                                    PhpUnusedSymbolsInspection.DEFINITIONS_TO_PROCESS_KEY,
                                                                    PhpUnusedSymbolsInspection.getCachedSet(myFile));
    Collection<PsiElement> unusedSymbols = collectUnusedSymbols(myProject, myFile, candidates);
    myUnusedSymbols.addAll(unusedSymbols);
  }

  /**
   * Runs the same filtering and search for one symbol and returns true when it would be reported.
   * The search also writes its results to PhpUnusedSymbolsCache.
   */
  public static boolean isSymbolUnused(@NotNull PhpNamedElement symbol) {
    return !collectUnusedSymbols(symbol.getProject(), symbol.getContainingFile(), Collections.singleton(symbol)).isEmpty();
  }

  @NotNull
  private static Collection<PsiElement> collectUnusedSymbols(@NotNull final Project project,
                                                             @NotNull final PsiFile file,
                                                             @NotNull final Collection<? extends PsiElement> candidates) {
    // Without the global dead-code tool, or with dead code disabled for the file, nothing is
    // reported and an empty list is returned.
    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(project, file);

    if (globalInspectionTool != null && PhpUnusedSymbolsInspection.isDeadCodeEnabled(project, file)) {
      final Collection<PsiElement> filteredCandidates = ContainerUtil.filter(candidates, candidate -> !isCandidateSuppressed(
        candidate,
        globalInspectionTool));

      return searchForUnusedSymbols(file, filteredCandidates);
    }

    return Collections.emptyList();
  }

  /**
   * A candidate is skipped when it is suppressed for its element, when its visibility is not
   * selected in the tool's members-to-report panel, or when it matches the tool's patterns.
   */
  private static boolean isCandidateSuppressed(@NotNull PsiElement candidate, @NotNull PhpUnusedDeclarationInspection inspectionTool) {
    return inspectionTool.isSuppressedFor(candidate) ||
           !PhpUnusedDeclarationPresentation.compareVisibilities(candidate, inspectionTool.getMembersToReportPanel()) ||
           PhpUnusedDeclarationPresentation.acceptedByPatterns(candidate, inspectionTool);
  }

  @Override
  public void doApplyInformationToEditor() {
    // The whole file is the dirty range, so this pass's highlighters for the full file are
    // replaced on each run.
    TextRange dirtyScope = myFile.getTextRange();
    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(myProject, myFile);

    if (globalInspectionTool == null || dirtyScope == null) {
      return;
    }

    List<HighlightInfo> infos = new ArrayList<>(myUnusedSymbols.size());
    HighlightSeverity severity = PhpUnusedSymbolsInspection.getPhpDeadCodeSeverity(myProject, myFile);
    // At INFORMATION severity no infos are built, but setHighlightersToEditor still runs with the
    // empty list.
    final boolean needToHighlight = severity != HighlightSeverity.INFORMATION;

    if (needToHighlight) {
      convertUnusedSymbolsToHighlightInfo(severity, infos);
    }
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, dirtyScope.getStartOffset(), dirtyScope.getEndOffset(), infos,
                                                   getColorsScheme(), getId());
  }

  private void convertUnusedSymbolsToHighlightInfo(@NotNull HighlightSeverity severity, @NotNull List<? super HighlightInfo> infos) {
    for (final PsiElement unusedSymbol : myUnusedSymbols) {
      // Null when the element is not a variable or identifier token, or has no named parent. Such
      // elements get no highlight.
      PhpUnusedSymbolProblemDescriptor unused = registerProblem(unusedSymbol);
      if (unused == null) continue;

      HighlightInfo.Builder info = HighlightInfo.newHighlightInfo(HighlightInfoType.UNUSED_SYMBOL)
        .range(unused.myIdentifier)
        .descriptionAndTooltip(unused.myMessage)
        .severity(severity);
      // The identifier serves as both start and end element. The descriptor exists only so that
      // each LocalQuickFix can be wrapped as an intention on the highlight.
      ProblemDescriptor problemDescriptor =
        new ProblemDescriptorBase(unused.myIdentifier, unused.myIdentifier, unused.myMessage, null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false,
                                  null, false, false);
      // If no "PhpUnused" display key is registered, the symbol is skipped entirely, not just left
      // without fixes.
      final HighlightDisplayKey shortName = HighlightDisplayKey.find("PhpUnused");
      if (shortName == null) continue;
      for (final LocalQuickFix fix : unused.myFixes) {
        info.registerFix(QuickFixWrapper.wrap(problemDescriptor, fix), null, HighlightDisplayKey.getDisplayNameByKey(shortName), null, shortName);
      }

      final HighlightInfo highlightInfo = info.create();
      if (highlightInfo != null) {
        infos.add(highlightInfo);
      }
    }
  }

  @NotNull
  private static Collection<PsiElement> searchForUnusedSymbols(@NotNull PsiFile file,
                                                               @NotNull Collection<? extends PsiElement> candidates) {

    // Holds all search state for one run. The three stages below must run in this order: the cheap
    // checks prune the map, the file search decides what remains, and the nullize step records the
    // misses.
    UnusedElementsData unusedElementsData = new UnusedElementsData(file);

    // For each candidate the visitor reports a pair (element to search, element to report). The
    // callback ignores pairs whose report element is null.
    PhpUnusedSymbolsFilterVisitor inspectionVisitor = new PhpUnusedSymbolsFilterVisitor(unusedElementsData::addProcessedCandidate);

    for (PsiElement candidate : candidates) {
      candidate.accept(inspectionVisitor);
    }

    unusedElementsData.searchForCandidateReferencingFiles();
    unusedElementsData.searchInCandidateFiles();
    unusedElementsData.nullizeReferencesForRemainingCandidates();

    return unusedElementsData.getUnusedElementsToReport();
  }

  /**
   * Only PhpNamedElement is supported. Any other element is logged as an error, and the null
   * result makes the caller treat the candidate as used.
   */
  private static @Nullable String getNameToSearch(@NotNull PsiElement elementToSearch) {
    if (elementToSearch instanceof PhpNamedElement) {
      return ((PhpNamedElement)elementToSearch).getName();
    }
    else {
      Logger.getInstance(PhpUnusedSymbolsFilterVisitor.class).error("Unknown element passed: " + elementToSearch.getClass().getSimpleName());
      return null;
    }
  }

  @Nullable
  private static GlobalSearchScope getScopeForSearch(@NotNull PsiElement elementToSearch) {
    Project project = elementToSearch.getProject();
    VirtualFile virtualFile = elementToSearch.getContainingFile().getVirtualFile();

    // Declarations without a virtual file, in libraries or in built-in stubs are never searched.
    // The null scope makes them count as used.
    if (virtualFile == null ||
        ProjectRootManager.getInstance(project).getFileIndex().isInLibrary(virtualFile) ||
        PhpRefScopeUtil.isByBuiltInLibrary(virtualFile)) {
      return null;
    }

    GlobalSearchScope scope = GlobalSearchScope.allScope(project);

    return PhpRefScopeUtil.getReferencesSearchScope(scope);
  }

  @Nullable
  private static PhpUnusedSymbolProblemDescriptor registerProblem(@NotNull PsiElement element) {
    // Only the name token is highlighted, so any other element passed in is dropped here.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER)) {
      return null;
    }

    PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(element, PhpNamedElement.class);
    if (namedElement == null) {
      return null;
    }

    return new PhpUnusedSymbolProblemDescriptor(element, PhpBundle.message("inspection.group.unused.quickfix.message", namedElement.getName()), getFixes(namedElement));
  }

  private static @NotNull LocalQuickFix @NotNull [] getFixes(PhpNamedElement namedElement) {
    Collection<String> tags = PhpUnusedDeclarationPresentation.getCustomDocTags(namedElement);
    if (tags.isEmpty()) {
      return FIXES;
    }
    // At most ten tag fixes are offered, and the generic fix is appended last. For example, tags
    // {a, b} give [suppress a, suppress b, QUICK_FIX].
    List<LocalQuickFix> fixes = tags.stream().map(PhpSuppressDocTagQuickFix::new).limit(10).collect(Collectors.toList());
    fixes.add(PhpUnusedSymbolsInspection.QUICK_FIX);
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @Nullable
  public static String extractTwigShortName(PsiElement element) {
    Method method = ObjectUtils.tryCast(element, Method.class);
    if (method == null) return null;
    String methodName = method.getName();
    // Maps getter-style method names to the short form used in templates. "isActive" gives
    // decapitalized "Active", and "getName" gives decapitalized "Name". Bare "is", "get" or "has"
    // fail the length check and yield null, as does any non-method.
    if (methodName.length() > 2 && methodName.startsWith("is")) {
      return StringUtil.decapitalize(methodName.substring(2));
    }
    if (methodName.length() > 3 && (methodName.startsWith("get") || methodName.startsWith("has"))) {
      return StringUtil.decapitalize(methodName.substring(3));
    }
    return null;
  }

  /**
   * Holds what one highlight needs: the token to mark, the tooltip message and the quick fixes.
   */
  private static class PhpUnusedSymbolProblemDescriptor {
    @NotNull public final PsiElement myIdentifier;
    @NotNull public final @NlsContexts.DetailedDescription String myMessage;
    public final @NotNull LocalQuickFix @NotNull [] myFixes;

    PhpUnusedSymbolProblemDescriptor(@NotNull PsiElement nameIdentifier,
                                     @NotNull @NlsContexts.DetailedDescription String message,
                                     @NotNull LocalQuickFix @NotNull ... fixes) {
      myIdentifier = nameIdentifier;
      myMessage = message;
      myFixes = fixes;
    }
  }

  private static class UnusedElementsData {

    /**
     * Maps each report element to its search element. The bidirectional map lets a found reference
     * remove every report key that shares one search element. Whatever remains after both stages
     * is reported as unused.
     */
    @NotNull private final BidirectionalMap<PsiElement, PsiElement> processedCandidates;
    /**
     * For each file whose text contains a candidate's name, the search elements that may be
     * referenced there.
     */
    @NotNull private final MultiMap<VirtualFile, PsiElement> candidateReferencingFiles;
    /**
     * Elements that the cache already marks unused. They are removed from processedCandidates but
     * still returned by getUnusedElementsToReport.
     */
    @NotNull private final Set<PsiElement> definitelyUnusedElementsToReport;
    @NotNull private final PsiFile myFile;

    UnusedElementsData(@NotNull PsiFile baseFile) {
      processedCandidates = new BidirectionalMap<>();
      candidateReferencingFiles = MultiMap.create();
      definitelyUnusedElementsToReport = new HashSet<>();
      myFile = baseFile;
    }

    private void addProcessedCandidate(@NotNull PsiElement elementToSearch, @Nullable PsiElement elementToReport) {
      if (elementToReport != null) {
        // Keyed by the report element, so a second pair with the same report element replaces the
        // first.
        processedCandidates.put(elementToReport, elementToSearch);
      }
    }

    private void searchForCandidateReferencingFiles() {
      final Set<PsiElement> definitelyUsedElementsToReport = new HashSet<>();

      for (Map.Entry<PsiElement, PsiElement> elementEntry : processedCandidates.entrySet()) {
        PsiElement elementToReport = elementEntry.getKey();
        PsiElement elementToSearch = elementEntry.getValue();

        // YES or NO settle the candidate without searching. Any other state falls through to the
        // text search.
        ThreeState isUsed = PhpUnusedSymbolsCache.isUsedImplicitlyOrFromCache(elementToSearch);
        if (isUsed == ThreeState.YES || isUsed == ThreeState.NO) {
          if (isUsed == ThreeState.YES) {
            definitelyUsedElementsToReport.add(elementToReport);
          }
          else {
            definitelyUnusedElementsToReport.add(elementToReport);
          }
          continue;
        }

        GlobalSearchScope scope = getScopeForSearch(elementToSearch);
        String name = getNameToSearch(elementToSearch);
        // Without a search scope or a name the candidate cannot be checked, so it is treated as
        // used and never reported.
        if (scope == null || name == null) {
          definitelyUsedElementsToReport.add(elementToReport);
          continue;
        }

        processCandidatesFilesForText(name, elementToSearch, elementToReport, scope, definitelyUsedElementsToReport);
        // Also search Twig templates for the getter-style short name
        String twigShortName = extractTwigShortName(elementToSearch);
        if (StringUtil.isNotEmpty(twigShortName)) {
          TwigScope twigScope = new TwigScope(scope);
          processCandidatesFilesForText(twigShortName, elementToSearch, elementToReport, twigScope, definitelyUsedElementsToReport);
        }
      }

      // Removal is deferred until after the loop because it iterates over processedCandidates'
      // entry set.
      removeCandidateElementsToProcess(definitelyUnusedElementsToReport);
      removeCandidateElementsToProcess(definitelyUsedElementsToReport);
    }

    private void processCandidatesFilesForText(String text,
                                               PsiElement elementToSearch,
                                               PsiElement elementToReport,
                                               GlobalSearchScope scope, Set<PsiElement> definitelyUsedElementsToReport) {
      PsiSearchHelper helper = PsiSearchHelper.getInstance(myFile.getProject());

      // When the name has too many occurrences the search is skipped and the element is assumed
      // used, so very common names are not reported.
      if (helper.isCheapEnoughToSearch(text, scope, myFile) == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
        definitelyUsedElementsToReport.add(elementToReport);
      }
      else {
        // Collects only candidate files from the word index, with no resolving yet. Returning true
        // keeps the enumeration going. The Twig pass adds its files to the same map.
        helper.processCandidateFilesForText(scope, UsageSearchContext.ANY, true, text,
                                            virtualFile -> {
                                              candidateReferencingFiles.putValue(virtualFile, elementToSearch);
                                              return true;
                                            });
      }
    }

    private void removeCandidateElementsToProcess(@Nullable Collection<PsiElement> elementsToReport) {
      if (elementsToReport != null) {
        // Removes by report key. A null collection, as getKeysByValue can return, is ignored.
        elementsToReport.forEach(processedCandidates::remove);
      }
    }

    private void searchInCandidateFiles() {
      PsiManager manager = myFile.getManager();

      for (Map.Entry<VirtualFile, Collection<PsiElement>> entry : candidateReferencingFiles.entrySet()) {
        Collection<PsiElement> elementsToSearch = entry.getValue();
        // Drops search elements that were already settled, either in the first stage or by a
        // reference found in an earlier file. This edits the MultiMap's own collection.
        elementsToSearch.retainAll(processedCandidates.values());

        if (elementsToSearch.isEmpty()) {
          continue;
        }

        // A file that has no PSI file is skipped, leaving its candidates undecided.
        PsiFile candidateReferencingFile = manager.findFile(entry.getKey());
        if (candidateReferencingFile != null) {
          searchAndCacheReferences(elementsToSearch, candidateReferencingFile);
        }
      }
    }

    private void searchAndCacheReferences(@NotNull Collection<? extends PsiElement> elementsToSearch,
                                          @NotNull PsiFile psiFile) {
      GlobalSearchScope fileScope = GlobalSearchScope.fileScope(psiFile);
      for (PsiElement elementToSearch : elementsToSearch) {
        // One reference is enough. It is cached, and every report element tied to this search
        // element is removed, so later files skip it through the retainAll above.
        PsiReference reference = PhpUnusedSymbolsCache.findAnyReference(elementToSearch, fileScope);

        if (reference != null) {
          PhpUnusedSymbolsCache.saveFoundReference(reference, elementToSearch);
          removeCandidateElementsToProcess(processedCandidates.getKeysByValue(elementToSearch));
        }
      }
    }

    @NotNull
    private Collection<PsiElement> getUnusedElementsToReport() {
      // The two sources do not overlap, because definitely unused elements were removed from
      // processedCandidates before this point.
      Collection<PsiElement> unusedElements = new ArrayList<>();

      unusedElements.addAll(definitelyUnusedElementsToReport);
      unusedElements.addAll(processedCandidates.keySet());

      return unusedElements;
    }

    private void nullizeReferencesForRemainingCandidates() {
      // Every search element still left had no reference in any candidate file. A null reference
      // is cached for it, which a later run can read from PhpUnusedSymbolsCache.
      for (PsiElement elementToSearch : processedCandidates.values()) {
        PhpUnusedSymbolsCache.saveFoundReference(null, elementToSearch);
      }
    }
  }

  /**
   * Narrows a base scope to files whose file type is named "Twig". It is used to search template
   * text for getter short names.
   */
  public static class TwigScope extends DelegatingGlobalSearchScope {

    public TwigScope(@NotNull GlobalSearchScope baseScope) {
      super(baseScope);
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      if (!super.contains(file)) {
        return false;
      }
      return file.getFileType().getName().equals("Twig");
    }
  }

  /**
   * Quick fix that adds a doc tag to the project's suppressed annotations, so declarations
   * carrying that tag stop being reported.
   */
  private static final class PhpSuppressDocTagQuickFix implements LocalQuickFix {

    private final String myTagName;

    private PhpSuppressDocTagQuickFix(String tagName) {
      myTagName = tagName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("suppress.if.annotated.by.tag", myTagName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast assumes the project instance is the Impl class, which is the one exposing the
      // suppressed-annotations set.
      PhpEntryPointsManagerImpl manager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
      manager.getSuppressedAnnotations().add(myTagName);
      // Restarting the daemon re-runs highlighting so the new suppression takes effect in open
      // editors.
      DaemonCodeAnalyzer.getInstance(project).restart();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      return new IntentionPreviewInfo.Html(HtmlChunk.text(PhpBundle.message("suppress.unused.preview", myTagName)));
    }

    @Override
    public boolean startInWriteAction() {
      // The fix changes project settings rather than PSI, so it runs outside a write action.
      return false;
    }
  }
}
