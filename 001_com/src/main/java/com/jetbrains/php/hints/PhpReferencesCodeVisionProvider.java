/*
 * Supplies the usages-count code vision hint for PHP classes, functions, class members and single
 * constant declarations. acceptsElement picks the eligible PSI, and adjustElement maps a field
 * list or constant statement to its one inner declaration. getVisionInfo, handleClick and the
 * click logger all go through that mapping, so the hint, navigation and statistics concern the
 * same element. Before counting references, a name-occurrence cost check chooses between searching
 * the project, searching only the current file, or showing no hint. The hint is ordered before the
 * "php.inheritors" provider.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.codeInsight.hints.codeVision.CodeVisionProviderBase;
import com.intellij.codeInsight.hints.codeVision.ReferencesCodeVisionProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedGlobalSymbolsPass;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReferencesCodeVisionProvider extends ReferencesCodeVisionProvider {

  public static final String ID = "php.references";

  @Override
  public boolean acceptsFile(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public boolean acceptsElement(@NotNull PsiElement element) {
    // Property hooks are rejected before any of the clauses below is tried.
    if (element instanceof PhpPropertyHook) {
      return false;
    }
    // A field list or constant statement qualifies only with exactly one declaration, which
    // adjustElement later extracts; for example, `public $a, $b;` has two fields and gets no hint.
    // Single Field elements are excluded in favour of their list, as are doc elements and fake
    // renameable elements.
    return element instanceof PhpClass && !((PhpClass) element).isAnonymous() && !(element instanceof PhpClassAlias) ||
           element instanceof PhpClassFieldsList && ((PhpClassFieldsList)element).getFields().size() == 1 ||
           element instanceof PhpClassMember && !(element instanceof Field) && !(element instanceof PhpDocPsiElement) && !(element instanceof RenameableFakePsiElement) ||
           element instanceof Function && !((Function) element).isClosure() ||
           element instanceof PhpPsiElement && PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS) && getOnlyConstant(element) != null;
  }

  @Override
  public CodeVisionProviderBase.@Nullable CodeVisionInfo getVisionInfo(@NotNull PsiElement element, @NotNull PsiFile file) {
    element = adjustElement(element);

    if (!(element instanceof  PhpNamedElement)) {
      return null;
    }
    PhpNamedElement namedElement;

    // Preview editors have no virtual file; there a fixed text is returned and no search runs.
    String previewHint = getHintForPreview(file, element, false);
    if (previewHint != null) {
      return new CodeVisionInfo(previewHint, null, true);
    }

    GlobalSearchScope projectScope = GlobalSearchScope.projectScope(element.getProject());
    // For a constructor the cost check uses the containing class's name, while the reference
    // search below still runs on the constructor itself.
    if (element instanceof Method method && method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      namedElement = method.getContainingClass();
    }
    else {
      namedElement = (PhpNamedElement)element;
    }

    // Reached when a constructor has no containing class.
    if (namedElement == null) {
      return null;
    }
    SearchScope searchScope;
    // Private members are searched only inside their containing class, and no cost check is made
    // for them.
    if (element instanceof PhpClassMember member && member.getModifier().isPrivate() && member.getContainingClass() != null) {
      searchScope = new LocalSearchScope(member.getContainingClass());
    }
    else {
      var searchCostResult = computeCostOfSearchOutsideCurrentFile(file, projectScope, namedElement);
      // The name occurs too often to count cheaply, so no hint is shown at all.
      if (searchCostResult == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
        return null;
      }
      else if (searchCostResult == PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES) {
        // No occurrences outside this file, so searching the file alone is enough.
        searchScope = GlobalSearchScope.fileScope(file);
      }
      else {
        searchScope = projectScope;
      }
    }

    // Atomic because the search below allows parallel processing of references.
    AtomicInteger usagesCount = new AtomicInteger();
    int usagesLimit = AdvancedSettings.getInt("php.code.vision.usages.limit");
    // The processor returns false once the counter passes the limit, which stops the search. The
    // count therefore ends at or just above limit+1 rather than at the true total. Example: with
    // limit 10, the 11th reference stops the search, the text shows 10 with the overflow flag 1,
    // and the last argument is false.
    ReferencesSearch.search(new PhpRenameSearchParameters(element, searchScope))
      .allowParallelProcessing()
      .forEach(reference -> usagesCount.incrementAndGet() <= usagesLimit);
    int usages = usagesCount.get();
    // no hint for test elements without usages
    if (usages == 0 && isTestElement(element)) {
      return null;
    }
    return new CodeVisionInfo(
      PhpBundle.message("inlay.hints.usages.text", Math.min(usages, usagesLimit), usages > usagesLimit ? 1 : 0),
      usages,
      usages <= usagesLimit);
  }

  @Override
  public @Nullable String getHint(@NotNull PsiElement element, @NotNull PsiFile file) {
    var visionInfo = getVisionInfo(element, file);
    return visionInfo == null ? null : visionInfo.getText();
  }

  /**
   * Returns the PHP-name cost unless TOO_MANY_OCCURRENCES. If the element has a Twig short name
   * that occurs in Twig files, that Twig cost is returned instead, so a name used only in
   * templates still leads to a project search rather than a file-only one. Occurrences in the
   * given file are not counted.
   */
  private static @NotNull PsiSearchHelper.SearchCostResult computeCostOfSearchOutsideCurrentFile(@NotNull PsiFile file, GlobalSearchScope globalSearchScope,
                                                                               PhpNamedElement element) {
    final PsiSearchHelper psiSearchHelper = PsiSearchHelper.getInstance(file.getProject());
    PsiSearchHelper.SearchCostResult phpFileSearchCost = psiSearchHelper.isCheapEnoughToSearch(element.getName(), globalSearchScope, file);
    if (phpFileSearchCost == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
      return PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES;
    }

    String twigElementShortName = PhpUnusedGlobalSymbolsPass.extractTwigShortName(element);
    if (StringUtil.isNotEmpty(twigElementShortName)) {
      PhpUnusedGlobalSymbolsPass.TwigScope twigScope = new PhpUnusedGlobalSymbolsPass.TwigScope(globalSearchScope);
      PsiSearchHelper.SearchCostResult twigFileCost = psiSearchHelper.isCheapEnoughToSearch(twigElementShortName, twigScope, file);
      if (twigFileCost != PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES) {
        return twigFileCost;
      }
    }
    return phpFileSearchCost;
  }

  private static boolean isTestElement(@NotNull PsiElement element) {
    return element instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass)element) || element instanceof Method && PhpUnitUtil.isTestMethod((Method)element);
  }

  /**
   * Precondition: the element was accepted by acceptsElement. requireNonNull throws for an empty
   * field list, or for a constants statement without exactly one constant.
   */
  static @NotNull PsiElement adjustElement(@NotNull PsiElement element) {
    if (element instanceof PhpClassFieldsList) {
      return Objects.requireNonNull(ContainerUtil.getFirstItem(((PhpClassFieldsList)element).getFields()));
    }
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS)) {
      return Objects.requireNonNull(getOnlyConstant(element));
    }
    return element;
  }

  /**
   * getOnlyItem gives null for zero constants and for more than one, which is how acceptsElement
   * rejects multi-constant statements.
   */
  private static @Nullable PsiElement getOnlyConstant(@NotNull PsiElement element) {
    return ContainerUtil.getOnlyItem(PhpPsiUtil.getChildren(element, Constant.INSTANCEOF));
  }

  @Override
  public void handleClick(@NotNull Editor editor, @NotNull PsiElement element, @Nullable MouseEvent event) {
    // Navigation lists usages of the inner declaration, the same element that was counted.
    super.handleClick(editor, adjustElement(element), event);
  }

  @Override
  public void logClickToFUS(@NotNull PsiElement element, @NotNull String hint) {
    // Logs the adjusted element so statistics match what was counted and navigated.
    PhpCodeVisionUsageCollector.logReferenceHintClicked(adjustElement(element), hint);
  }

  @Override
  public @NotNull List<CodeVisionRelativeOrdering> getRelativeOrderings() {
    return List.of(new CodeVisionRelativeOrdering.CodeVisionRelativeOrderingBefore("php.inheritors"));
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  /**
   * Matches only the "CodeVisionPreview" sample class and its "method" in a file without a virtual
   * file, returning fixed counts (1 for the class, 0 for the method). isInheritance switches the
   * class text to the implementations wording.
   */
  static @Nullable @Nls String getHintForPreview(@NotNull PsiFile file, @NotNull PsiElement element, boolean isInheritance) {
    if (file.getVirtualFile() == null && element instanceof PhpNamedElement namedElement) {
      if (namedElement instanceof Method method &&
          "method".equals(namedElement.getName()) &&
          method.getContainingClass() != null &&
          "CodeVisionPreview".equals(method.getContainingClass().getName())) {
        return PhpBundle.message("inlay.hints.usages.text", 0, 0);
      }
      else if (namedElement instanceof PhpClass && "CodeVisionPreview".equals(namedElement.getName())) {
        return isInheritance ? PhpBundle.message("code.vision.implementations.hint", 1, 0) :
               PhpBundle.message("inlay.hints.usages.text", 1, 0);
      }
    }
    return null;
  }

}
