/*
 * Collects the exception types a PHP scope can throw, keeping only names that resolve to throwable
 * classes and optionally dropping configured unchecked exceptions. The overloads of
 * getExceptionClasses all funnel into the six-argument version. That version asks
 * PhpExceptionAnalysisService for the thrown items and may drop those thrown in constructors with
 * constant parameters. It then passes the set to the three-argument version, which splits each
 * item's PhpType into names through filterNonThrowable and rebuilds one item per kept name.
 * getDistinctExceptionNames turns those types into sorted display names relative to the scope's
 * namespace.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class PhpThrownExceptionsAnalyzer {

  private PhpThrownExceptionsAnalyzer() {
  }

  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull Set<String> exceptions, @NotNull Project project) {
    List<String> types = new SmartList<>();
    PhpIndex index = PhpIndex.getInstance(project);
    for (String type : exceptions) {
      if (isException(type, index)) {
        types.add(type);
      }
    }
    return types;
  }

  @NotNull
  public static Collection<String> filterNonThrowable(@NotNull PhpType exceptions, @NotNull Project project) {
    // Filters the names of exceptions.global(project), the project-level form of the type, rather
    // than its raw entries.
    return filterNonThrowable(exceptions.global(project).getTypes(), project);
  }

  public static boolean isException(@NotNull String fqn, @NotNull PhpIndex index) {
    // && binds tighter than ||, so a name ending in "Exception" must also be known to the index,
    // while any name with \Throwable as a supertype passes without the suffix; for example \Error
    // can pass only through findSuper, after null, primitive, resource and number types are ruled
    // out.
    return !PhpType.isNull(fqn) && !PhpType.isPrimitiveType(fqn) && !PhpType.isResourceOrNumberType(fqn) &&
           (fqn.endsWith("Exception") && !index.getAnyByFQN(fqn).isEmpty() || PhpType.findSuper("\\Throwable", fqn, index));
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder) {
    // With no range the whole scope is analysed, and unchecked exceptions are removed.
    return getExceptionClasses(scopeHolder, null);
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder, @Nullable TextRange thrownRange) {
    // The same range serves as both thrown and caught range, strict comparison is off, and items
    // are reduced to their PhpType, so items that differ only by range collapse into one.
    return ContainerUtil.map2Set(
      getExceptionClasses(scopeHolder, thrownRange, thrownRange, true, false),
      PhpExceptionAnalysisService.PhpThrownExceptionItem::getException);
  }

  @NotNull
  public static Set<PhpType> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                 @Nullable TextRange thrownRange,
                                                 boolean ignoreExceptions) {
    // Same as the two-argument form, except the caller decides whether configured unchecked
    // exceptions are removed.
    return ContainerUtil.map2Set(
      getExceptionClasses(scopeHolder, thrownRange, thrownRange, ignoreExceptions, false),
      PhpExceptionAnalysisService.PhpThrownExceptionItem::getException);
  }

  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                                                            @Nullable TextRange thrownRange,
                                                                                            @Nullable TextRange coughRange,
                                                                                            boolean ignoreExceptions,
                                                                                            boolean strictThrownRangeComparison) {
    // Defaults to excluding exceptions thrown in constructors called with constant parameters.
    return getExceptionClasses(scopeHolder, thrownRange, coughRange, ignoreExceptions, strictThrownRangeComparison, true);
  }

  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                                                            @Nullable TextRange thrownRange,
                                                                                            @Nullable TextRange coughRange,
                                                                                            boolean ignoreExceptions,
                                                                                            boolean strictThrownRangeComparison,
                                                                                            boolean excludeThrownInConstructorWithConstantParameters) {
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> thrownExceptions = PhpExceptionAnalysisService.getThrownExceptions(scopeHolder, thrownRange, coughRange, strictThrownRangeComparison);
    // The exclusion applies only when the caller asks for it and the scope's own
    // skip-constant-params setting is on.
    if (excludeThrownInConstructorWithConstantParameters && PhpExceptionAnalysisService.getSkipConstantParams(scopeHolder)) {
      thrownExceptions = thrownExceptions.stream()
        .filter(item -> !item.isThrownInConstructorWithConstantParameters())
        .collect(Collectors.toSet());
    }
    return getExceptionClasses(scopeHolder, ignoreExceptions, thrownExceptions);
  }

  @NotNull
  public static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull PhpScopeHolder scopeHolder,
                                                                                            boolean ignoreExceptions,
                                                                                            Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> thrownExceptions) {
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> results = new HashSet<>();
    Project project = scopeHolder.getProject();
    // Unchecked exception names from the project configuration; each one hides itself and every
    // subclass when ignoreExceptions is true.
    Collection<String> uncheckedExceptions = PhpAnalysisConfiguration.getInstance(project).getUncheckedExceptions();
    PhpIndex index = PhpIndex.getInstance(project);

    for (PhpExceptionAnalysisService.PhpThrownExceptionItem thrownException : thrownExceptions) {
      for (String exception : filterNonThrowable(thrownException.getException(), project)) {
        // When ignoreExceptions is false every throwable name is kept; otherwise a name is dropped
        // if any unchecked exception is its supertype.
        if (!ignoreExceptions ||
            uncheckedExceptions.stream().noneMatch(uncheckedException -> PhpType.findSuper(uncheckedException, exception, index))) {
          // One item per kept name, each carrying the original item's thrown range, so a union
          // type becomes several items sharing one range.
          results.add(new PhpExceptionAnalysisService.PhpThrownExceptionItem(exception, thrownException.getThrownRange()));
        }
      }
      // when several exceptions are collected, drop the generic Exception entry
      if (results.size() > 1) {
        // This check runs after each thrown item, so given {\Exception, \FooException} the
        // \Exception entry is removed, while a lone \Exception stays.
        PhpExceptionAnalysisService.PhpThrownExceptionItem exception = ContainerUtil.find(results, e -> e.getException().equals(PhpType.EXCEPTION));
        if (exception != null) {
          results.remove(exception);
        }
      }
    }
    return results;
  }

  /**
   * The TreeSet both sorts and removes duplicates, so two types with the same display name yield
   * one entry.
   */
  public static Set<String> getDistinctExceptionNames(@NotNull PhpScopeHolder function, @NotNull Project project) {
    Set<String> exceptionNames = new TreeSet<>();
    for (PhpType rawType : PhpThrownExceptionsAnalyzer.getExceptionClasses(function)) {
      for (String typeName : rawType.getTypesSorted()) {
        PhpPsiElement nsScope = PhpCodeInsightUtil.findScopeForUseOperator(function);
        // Each type name is wrapped in its own PhpType and presented relative to the namespace
        // scope found for function.
        String exceptionName = PhpDocUtil.getTypePresentation(project, new PhpType().add(typeName), nsScope);
        exceptionNames.add(exceptionName);
      }
    }
    return  exceptionNames;
  }

}
