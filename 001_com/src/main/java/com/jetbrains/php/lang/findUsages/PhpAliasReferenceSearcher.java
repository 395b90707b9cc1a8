/*
 * Reports occurrences of a PHP import alias (the name after `as` in a use declaration) as
 * references to that use declaration. processQuery chooses which use declarations to follow: the
 * searched use itself, or every use whose FQN matches the searched class, function, constant or
 * namespace. findUses gathers candidate uses either from the imports visible in a local scope or
 * from the index by short name. searchUseAlias schedules a word search for the alias text, limited
 * to the block that owns the use. MyRequestResultProcessor keeps only hits that resolve to that
 * use; for constructors it keeps only hits inside `new`.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.ReferenceRange;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class PhpAliasReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  /**
   * Passing true makes QueryExecutorBase run processQuery inside a read action.
   */
  PhpAliasReferenceSearcher() {
    //noinspection ConstantConditions
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement refElement = parameters.getElementToSearch();

    if (refElement instanceof PhpUse) { //Use any use to find usage of class where it's used
      PhpUse use = (PhpUse)refElement;

      // A searched use is both the alias owner and the reported target; constant imports are
      // searched case-sensitively, all others case-insensitively.
      searchUseAlias(parameters, use, use, use.isOfConst());
    }
    else if (!(parameters instanceof PhpRenameSearchParameters) &&
             (refElement instanceof PhpClass || refElement instanceof Function || refElement instanceof Constant || refElement instanceof PhpNamespace)) {
      // Rename searches are excluded here, and each of the accepted kinds is handled through its
      // PhpNamedElement name and FQN.
      PhpNamedElement namedElement = (PhpNamedElement)refElement;
      if (namedElement instanceof Method) {
        Method method = (Method)namedElement;
        PhpClass phpClass = method.getContainingClass();
        // A method without a containing class has no alias that could name it, so nothing is
        // searched.
        if (phpClass == null) {
          return ;
        }

        // A constructor is reached through an alias of its class, as in `new Alias()`, so uses are
        // looked up by the class name and the method is kept as the target.
        if (isConstructor(method)) {
          for (PhpUse aliasUse : findUses(parameters, phpClass.getName())) {
            if (PhpLangUtil.equalsIgnoreCase(phpClass.getFQN(), aliasUse.getFQN())) {
              searchUseAlias(parameters, aliasUse, method, false);
            }
          }

          // Returning here keeps the generic alias search below from also treating the constructor
          // as an imported name.
          return ;
        }
      }

      String name = namedElement.getName();
      String fqn = namedElement.getFQN();

      // Candidates are found by short name only; the loop below keeps just those whose FQN
      // matches.
      Collection<PhpUse> uses = findUses(parameters, name);

      for (PhpUse aliasUse : uses) {
        // The FQN compare is case-insensitive: when searching `\A\Foo`, `use \B\Foo as X` has the
        // same short name but is dropped here.
        if (PhpLangUtil.equalsIgnoreCase(fqn, aliasUse.getFQN())) {
          searchUseAlias(parameters, aliasUse, aliasUse, namedElement instanceof Constant);
        }
      }
    }
  }

  /**
   * For a local scope the name is ignored and every import visible from each scope element is
   * returned, so callers must filter by FQN; other scopes ask the index for aliases by reference
   * name.
   */
  @NotNull
  private static Collection<PhpUse> findUses(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull String name) {
    SearchScope scope = parameters.getEffectiveSearchScope();

    if (scope instanceof LocalSearchScope) {
      // A set, so that a use reached from several scope elements sharing one holder is returned
      // once.
      Set<PhpUse> uses = new HashSet<>();

      for (PsiElement element : ((LocalSearchScope)scope).getScope()) {
        PhpPsiElement scopeHolder =  PhpCodeInsightUtil.findScopeForUseOperator(element);
        if (scopeHolder != null) {
          for (PhpUseList useList : PhpCodeInsightUtil.collectImports(scopeHolder)) {
            Collections.addAll(uses, useList.getDeclarations());
          }

          // When the holder is the file itself, imports declared inside each namespace block of
          // the file are collected too.
          if (scopeHolder instanceof PhpFile) {
            for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces((PhpFile)scopeHolder)) {
              for (PhpUseList useList : PhpCodeInsightUtil.collectImports(namespace)) {
                Collections.addAll(uses, useList.getDeclarations());
              }
            }
          }
        }
      }

      return uses;
    }

    return PhpIndex.getInstance(parameters.getProject()).getUseAliasesByReferenceName(name);
  }

  /**
   * Uses without an alias add no search. The alias is searched in code (context 1 is
   * UsageSearchContext.IN_CODE), within the search scope intersected with the block that owns the
   * use, since the alias has meaning only there.
   */
  private static void searchUseAlias(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull PhpUse use, @NotNull PsiElement target, boolean caseSensitive) {
    String aliasedName = use.getAliasName();

    if (aliasedName != null) {
      PhpPsiElement useScope =  PhpCodeInsightUtil.findScopeForUseOperator(use);
      if (useScope != null) {
        SearchScope scope = PhpConstructorReferenceSearcher.getEffectiveSearchScope(parameters).intersectWith(new LocalSearchScope(useScope));
        MyRequestResultProcessor processor = new MyRequestResultProcessor(use, target);
        parameters.getOptimizer().searchWord(aliasedName, scope, (short)1, caseSensitive, target, processor);
      }
    }
  }

  /**
   * True for `__construct` or for a method whose name matches its class name under
   * PhpLangUtil.equalsClassNames; false when there is no containing class.
   */
  private static boolean isConstructor(@NotNull Method method) {
    PhpClass clazz = method.getContainingClass();
    if (clazz == null) {
      return false;
    }

    return "__construct".equals(method.getName()) || PhpLangUtil.equalsClassNames(method.getName(), clazz.getName());
  }

  /**
   * Filters text hits of an alias word: myUseTarget is the use declaration that references must
   * resolve to, and myOriginalTarget decides whether the constructor-only rule applies.
   */
  private static class MyRequestResultProcessor extends RequestResultProcessor {
    private final PsiElement myUseTarget;
    private final PsiElement myOriginalTarget;

    MyRequestResultProcessor(@NotNull PsiElement useTarget, @NotNull PsiElement originalTarget) {
      super(useTarget);
      myUseTarget = useTarget;
      myOriginalTarget = originalTarget;
    }

    /**
     * Returns false, which stops the search, when either target has become invalid or the consumer
     * refuses a reference; otherwise true.
     */
    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> consumer) {
      if (!myUseTarget.isValid() || !myOriginalTarget.isValid()) {
        return false;
      }

      for (PsiReference ref : PsiReferenceService.getService().getReferences(element, new PsiReferenceService.Hints(myUseTarget, offsetInElement))) {
        // Checked once per reference, so a cancelled search stops even inside an element with many
        // references.
        ProgressManager.checkCanceled();

        // The reference must cover the matched offset and resolve to exactly this use object; a
        // hit that resolves elsewhere, such as a local name equal to the alias, is skipped.
        if (ReferenceRange.containsOffsetInElement(ref, offsetInElement) && myUseTarget == PhpTargetElementEvaluator.getElementByReference(ref)) {
          if (myOriginalTarget instanceof Method && isConstructor((Method)myOriginalTarget)) {
            // For a constructor target only `new Alias()` counts; a type hint or `Alias::X` using
            // the same alias is not a constructor call.
            if (element.getParent() instanceof NewExpression) {
              if (!consumer.process(ref)) {
                return false;
              }
            }
          }
          else if (!consumer.process(ref)) {
            return false;
          }
        }
      }

      return true;
    }
  }
}
