/*
 * Find-usages handler for PHP elements. For a method, getFindUsagesOptions returns the factory's
 * method options, with the text-occurrence flag taken from the project configuration; any other
 * element gets the configuration options directly. When searching a method, processElementUsages
 * finds references to the method and to every method that overrides it. It can also report those
 * overriding methods as usages, and then runs the base search. Methods get
 * PhpFindMethodUsagesDialog; all other elements get the base dialog.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.AbstractFindUsagesDialog;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.ReadActionProcessor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFindUsagesHandler extends FindUsagesHandler {
  /**
   * When empty, only the handled element is searched; see getPrimaryElements.
   */
  private final PsiElement[] myElementsToSearch;
  private final PsiElement[] mySecondaryElements;
  private final PhpFindUsagesHandlerFactory myFactory;

  public PhpFindUsagesHandler(PsiElement element, PhpFindUsagesHandlerFactory factory) {
    this(element, PsiElement.EMPTY_ARRAY, factory);
  }

  public PhpFindUsagesHandler(PsiElement element,
                              PsiElement @NotNull [] elementsToSearch,
                              PhpFindUsagesHandlerFactory factory) {
    this(element, elementsToSearch, PsiElement.EMPTY_ARRAY, factory);
  }

  public PhpFindUsagesHandler(PsiElement element,
                              PsiElement @NotNull [] elementsToSearch,
                              PsiElement @NotNull [] secondaryElements,
                              PhpFindUsagesHandlerFactory factory) {
    super(element);
    myElementsToSearch = elementsToSearch;
    mySecondaryElements = secondaryElements;
    myFactory = factory;
  }

  public @NotNull FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
    FindUsagesOptions configOptions = PhpFindUsagesConfiguration.getInstance(getProject()).getFindUsagesOptions(dataContext);
    PsiElement element = getPsiElement();
    if (element instanceof Method) {
      FindUsagesOptions methodOptions = myFactory.getFindMethodOptions();
      // Only the text-occurrence flag comes from the project configuration; every other method
      // option is whatever the factory returns.
      methodOptions.isSearchForTextOccurrences = configOptions.isSearchForTextOccurrences;
      return methodOptions;
    }
    return configOptions;
  }

  public PsiElement @NotNull [] getPrimaryElements() {
    PsiElement element = getPsiElement();
    // For example, the two-argument constructor passes an empty array, so this returns a
    // one-element array holding the handled element.
    return myElementsToSearch.length == 0 ? new PsiElement[]{element} : myElementsToSearch;
  }

  public PsiElement @NotNull [] getSecondaryElements() {
    return mySecondaryElements;
  }

  protected boolean isSearchForTextOccurrencesAvailable(@NotNull PsiElement psiElement, boolean isSingleFile) {
    // Text-occurrence search is offered for every element, including single-file searches.
    return true;
  }

  @Override
  public boolean processElementUsages(@NotNull PsiElement element,
                                      @NotNull Processor<? super UsageInfo> processor,
                                      @NotNull FindUsagesOptions options) {
    if (element instanceof Method) {
      // Each reference becomes a usage that covers only the reference's text range inside its
      // element, and the usage is flagged as a code usage.
      ReadActionProcessor<PsiReference> refProcessor = new ReadActionProcessor<>() {
        @Override
        public boolean processInReadAction(final PsiReference ref) {
          TextRange rangeInElement = ref.getRangeInElement();
          return processor.process(new UsageInfo(ref.getElement(), rangeInElement.getStartOffset(), rangeInElement.getEndOffset(), false));
        }
      };
      // Reports a whole element, here an overriding method, as a usage.
      ReadActionProcessor<PsiElement> elementProcessor = new ReadActionProcessor<>() {
        @Override
        public boolean processInReadAction(final PsiElement element) {
          return processor.process(new UsageInfo(element, false));
        }
      };
      // False whenever the options are not PHP options, so overriding methods are then searched
      // but not listed.
      boolean isIncludeChildMethods = (options instanceof PhpFindUsagesOptions) && ((PhpFindUsagesOptions)options).isIncludeChildMethods;
      // The set always contains the searched method itself, so its own references are also
      // collected here.
      for (Method implementedMethod : checkImplementedMethods(element)) {
        ReferencesSearch.search(implementedMethod, options.searchScope, false).forEach(refProcessor);
        // The searched method is never reported as its own usage; only methods that override it
        // are, and only when the option is on.
        if (isIncludeChildMethods && !implementedMethod.equals(element)) {
          elementProcessor.process(implementedMethod);
        }
      }
    }
    // Runs for every element, and for methods it runs after the loop above; its result is what
    // this method returns.
    return super.processElementUsages(element, processor, options);
  }

  @Override
  public @NotNull AbstractFindUsagesDialog getFindUsagesDialog(boolean isSingleFile, boolean toShowInNewTab, boolean mustOpenInNewTab) {
    PsiElement element = getPsiElement();
    // Only methods get the dialog with the child-methods checkbox.
    if (element instanceof Method) {
      return new PhpFindMethodUsagesDialog(element, getProject(), getFindUsagesOptions(), toShowInNewTab, mustOpenInNewTab, isSingleFile, this);
    }
    else {
      return super.getFindUsagesDialog(isSingleFile, toShowInNewTab, mustOpenInNewTab);
    }
  }

  private static @NotNull Set<Method> checkImplementedMethods(@NotNull PsiElement element) {
    final Method method = (Method)element;
    final Set<Method> implementedMethods = new HashSet<>();
    Project project = ReadAction.compute(() -> method.getProject());
    DumbService dumbService = DumbService.getInstance(project);
    // The hierarchy walk runs inside a read action once indexing has finished, that is, in smart
    // mode.
    dumbService.runReadActionInSmartMode(() -> {
      PhpClassHierarchyUtils.processOverridingMethods(method, (candidate, subClass, baseClass) -> {
        // Each overriding candidate is added; returning true continues the walk, and the HashSet
        // drops duplicates.
        implementedMethods.add(candidate);
        return true;
      });
    });
    // Added after the walk, so the returned set is never empty.
    implementedMethods.add(method);
    return implementedMethods;
  }
}
