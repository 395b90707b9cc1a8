/*
 * Highlights the places in a code scope that throw exceptions matching a given type, for the
 * editor's usage highlighting. The factory supplies the clicked element, the scope to scan, the
 * types to match and the types to exclude. computeUsages marks the target, collects each thrown
 * exception with its text range, and records a read usage for each range that passes both the
 * throwable check and shouldHighlight.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightExceptionsHandler extends PhpHighlightUsagesHandlerBase<PsiElement> {
  private final PsiElement myTarget;
  private final PsiElement myScope;
  /**
   * These are the exception types to match. When the type is ambiguous, every thrown exception is
   * accepted.
   */
  private final @NotNull PhpType myExceptions;
  /**
   * These are the exception types to exclude, such as those caught by earlier catch clauses. When
   * the type is ambiguous, no exclusion is applied.
   */
  private final @NotNull PhpType myExceptionsToFilter;


  public PhpHighlightExceptionsHandler(@NotNull Editor editor,
                                       @NotNull PsiFile file,
                                       @NotNull PsiElement target,
                                       @NotNull PsiElement scope,
                                       @NotNull PhpType exceptions,
                                       @NotNull PhpType exceptionsToFilter) {
    super(editor, file);
    myTarget = target;
    myExceptions = exceptions;
    myExceptionsToFilter = exceptionsToFilter;
    myScope = scope;
  }

  @Override
  public @NotNull List<PsiElement> getTargets() {
    return Collections.singletonList(myTarget);
  }

  @Override
  protected void selectTargets(@NotNull List<? extends PsiElement> targets, @NotNull Consumer<? super List<? extends PsiElement>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends PsiElement> targets) {
    // The clicked element itself is highlighted even when no scope holder is found.
    addOccurrence(myTarget);

    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myScope);
    if (scopeHolder != null) {
      Project project = scopeHolder.getProject();
      final TextRange scopeRange = myScope.getTextRange();
      final Set<Pair<TextRange, String>> rangeExceptions = PhpExceptionAnalysisService.getThrownExceptionsWithRanges(scopeHolder, scopeRange, scopeRange, false);
      // Each pair holds the range of a throw site and an exception name, and the name may be null.
      // Null names are dropped before the throwable check.
      Set<String> exceptions = StreamEx.of(rangeExceptions).map(p -> p.second).nonNull().toSet();
      // The names are filtered once as a set, so the loop below only needs a contains check. A
      // range whose name is null or was filtered out is never highlighted.
      Collection<String> filtered = PhpThrownExceptionsAnalyzer.filterNonThrowable(exceptions, project);

      PhpIndex phpIndex = PhpIndex.getInstance(project);
      for (Pair<TextRange, String> rangException : rangeExceptions) {
        String e = rangException.second;
        // Each name is wrapped in its own PhpType so that the type checks run for each throw site
        // separately.
        if (filtered.contains(e) && shouldHighlight(new PhpType().add(e), phpIndex)) {
          myReadUsages.add(rangException.first);
        }
      }
    }
  }

  /**
   * @return true if given type represents subtype of myException and true, if not subtype of myExceptionToFilter
   */
  private boolean shouldHighlight(@NotNull PhpType type, @NotNull PhpIndex phpIndex) {
    // For example, a catch of Exception that follows a catch of RuntimeException gives
    // myExceptions Exception and myExceptionsToFilter RuntimeException. A thrown LogicException is
    // then highlighted, but a thrown RuntimeException is not.
    return (myExceptions.isAmbiguous() || myExceptions.isConvertibleFrom(type, phpIndex)) &&
           (myExceptionsToFilter.isAmbiguous() || !myExceptionsToFilter.isConvertibleFrom(type, phpIndex));
  }

  @Override
  public @Nullable String getFeatureId() {
    return "codeassists.highlight.throws";
  }
}
