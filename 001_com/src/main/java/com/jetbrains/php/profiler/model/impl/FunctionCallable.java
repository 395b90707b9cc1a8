/*
 * Represents a plain PHP function from profiler data as a callable. It renders as a gray namespace
 * prefix followed by the bold function name, and its id joins namespace and name. It resolves its
 * PSI declaration from the recorded source position when one exists, and otherwise searches the
 * PHP index by bare name.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionCallable extends CallableImpl {

  private final @NotNull @NlsSafe String myFunctionName;
  private final @NotNull @NlsSafe String myNamespace;

  public FunctionCallable(final @NotNull String functionName, final String @NotNull [] namespace,
                          final @Nullable ProfilerSourcePositionData sourcePosition) {
    super(sourcePosition);
    myFunctionName = functionName;
    // The prefix is built from the namespace segments and interned through INTERNER, so equal
    // prefixes can share one string instance.
    myNamespace = INTERNER.intern(PhpCodeGenerationUtil.generateNamespaceNamePrefix(namespace));
  }

  @Override
  public void computePresentation(final @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(myNamespace, SimpleTextAttributes.GRAY_ATTRIBUTES);
    coloredComponent.append(myFunctionName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.FUNCTION);
  }

  @Override
  public @NotNull String getSearchKey() {
    // Only the bare name is used, so functions with the same name in different namespaces share a
    // search key.
    return myFunctionName;
  }

  @Override
  public PsiElement findElement(final @NotNull Project project, final @NotNull ProfilerFileLocator locator) {
    final ProfilerSourcePositionData sourcePosition = getSourcePosition();
    if (sourcePosition != null) {
      // With a source position the index is never consulted, even when this lookup returns null.
      return ProfilerUtil.findCallableAtSourcePosition(project, Function.class, locator, sourcePosition);
    }

    // The index can't be queried while the project is indexing, so in dumb mode without a source
    // position the result is null.
    if (!DumbService.getInstance(project).isDumb()) {
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      final Collection<Function> entries = phpIndex.getFunctionsByName(myFunctionName);
      if (!entries.isEmpty()) {
        // The index search ignores namespace, so with several same-named functions the one
        // returned depends on collection order.
        return entries.iterator().next();
      }
    }
    return null;
  }

  @Override
  public String getId() {
    // The "#F#" marker, the namespace prefix and the name are joined without separators.
    return "#F#" + myNamespace + myFunctionName;
  }

  @Override
  public String toString() {
    return getSearchKey();
  }
}
