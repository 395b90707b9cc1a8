/*
 * Finds which functions and methods call func_get_arg or func_get_args and remembers their FQNs
 * per file. A PsiFileGist computes, for each file, the set of FQNs of top-level functions and
 * class methods whose control flow contains such a call, and stores it with a string-set
 * externalizer. containsGetArgFunctionUsage looks up a function's FQN in its file's set, caching
 * the lookup on the function. findTopLevelFunctions and getFunctions list the functions the gist
 * scans and can be used separately.
 */
package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.StringSetDataExternalizer;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Checks if a function contains a call to func_get_arg or func_get_args.
 */
public final class PhpFuncGetArgUsageProvider {
  private static final String GIST_ID = "PhpFuncGetArgUsageProvider";
  /**
   * Raising this makes stored gist data for every file recompute, so it must change whenever the
   * computation below changes.
   */
  private static final int VERSION = 0;

  /**
   * Calls are matched by reference name alone.
   */
  private static final Set<String> FUNC_GET_ARGS_NAMES = Set.of("func_get_arg", "func_get_args");

  /**
   * For a file with a function foo that calls func_get_args(), the stored set holds only foo's
   * FQN; functions without such a call are left out.
   */
  private static final PsiFileGist<Set<String>> GIST =
    GistManager.getInstance().newPsiFileGist(GIST_ID,
                                             VERSION,
                                             StringSetDataExternalizer.INSTANCE,
                                             file -> findTopLevelFunctions(file)
                                               .filter(PhpFuncGetArgUsageProvider::containsGetArgFunctionCall)
                                               .map(PhpNamedElement::getFQN)
                                               .toCollection(HashSet::new));

  @NotNull
  public static StreamEx<? extends Function> findTopLevelFunctions(PsiFile psiFile) {
    // The single-argument form filters by language level.
    return findTopLevelFunctions(psiFile, true);
  }

  @NotNull
  public static StreamEx<? extends Function> findTopLevelFunctions(PsiFile psiFile, boolean filterByLanguageLevelAvailability) {
    StreamEx<? extends Function> result;
    // Non-PHP files yield an empty stream, so their gist is an empty set.
    if (psiFile instanceof PhpFile) {
      // Each top-level definition is expanded into itself if it is a function, or into its own
      // methods if it is a class.
      result = StreamEx.of(((PhpFile)psiFile).getTopLevelDefs().values())
        .flatMap(topLevelNamedElement -> getFunctions(topLevelNamedElement, filterByLanguageLevelAvailability));
    }
    else {
      result = StreamEx.empty();
    }
    return result;
  }

  @NotNull
  public static Stream<? extends Function> getFunctions(PhpNamedElement topLevelNamedElement) {
    return getFunctions(topLevelNamedElement, true);
  }

  @NotNull
  public static Stream<? extends Function> getFunctions(PhpNamedElement topLevelNamedElement, boolean filterByLanguageLevelAvailability) {
    if (topLevelNamedElement instanceof Function) {
      return StreamEx.of((Function)topLevelNamedElement);
    }
    // Without language level filtering, a PhpClassImpl's internal method map is read directly.
    if (topLevelNamedElement instanceof PhpClassImpl && !filterByLanguageLevelAvailability) {
      return ((PhpClassImpl)topLevelNamedElement).getOwnMethodsInternal(false).values().stream();
    }
    // With filtering, or for other PhpClass implementations, the regular getOwnMethods list is
    // used.
    if (topLevelNamedElement instanceof PhpClass) {
      return StreamEx.of(((PhpClass)topLevelNamedElement).getOwnMethods());
    }
    // Any other top-level element contributes no functions.
    return StreamEx.empty();
  }

  public static boolean containsGetArgFunctionUsage(@NotNull Function function) {
    PsiFile file = function.getContainingFile();
    // The cached set depends on the function itself, so the cache is dropped when the function
    // changes and the gist is read again.
    return CachedValuesManager.getCachedValue(
            function,
            () -> CachedValueProvider.Result.create(GIST.getFileData(file), function))
      .contains(function.getFQN());
  }

  private static boolean containsGetArgFunctionCall(@NotNull Function f) {
    // A Ref holds the result because the anonymous processor cannot assign a local variable.
    Ref<Boolean> resultRef = new Ref<>(false);

    PhpControlFlowUtil.processFlow(f.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        String name = instruction.getFunctionReference().getName();
        if (name != null && FUNC_GET_ARGS_NAMES.contains(name)) {
          resultRef.set(true);
          // Returning false stops the flow walk at the first matching call.
          return false;
        }
        // Other calls let the walk continue.
        return true;
      }
    });

    return resultRef.get();
  }
}
