/*
 * Represents a profiled method by its namespace prefix, class name and method name. It draws
 * itself as a gray namespace, then Class::, then the method name in bold. Its search key and
 * toString are Class::method, and its id also includes the namespace. findElement prefers the
 * recorded source position and otherwise looks the method up through the PHP index by the class's
 * qualified name.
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
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A profiled method, named by its class (with the class's namespace) and its own name.
 */
public class MethodCallable extends CallableImpl {

  private final @NotNull @NlsSafe String myMethodName;
  private final @NotNull @NlsSafe String myClassName;
  private final @NotNull @NlsSafe String myNamespace;

  public MethodCallable(final @NotNull String methodName, final @NotNull String className, final String @NotNull [] namespace,
                        final @Nullable ProfilerSourcePositionData sourcePosition) {
    super(sourcePosition);
    myMethodName = methodName;
    myClassName = className;
    // The namespace parts are joined into a prefix once and interned, because many methods of a
    // snapshot share it. The id and the index lookup put this prefix directly before the class
    // name.
    myNamespace = INTERNER.intern(PhpCodeGenerationUtil.generateNamespaceNamePrefix(namespace));
  }

  @Override
  public void computePresentation(final @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(myNamespace, SimpleTextAttributes.GRAY_ATTRIBUTES);
    coloredComponent.append(myClassName + "::", SimpleTextAttributes.REGULAR_ATTRIBUTES);
    coloredComponent.append(myMethodName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.METHOD);
  }

  @Override
  public @NotNull String getSearchKey() {
    // The key leaves out the namespace, so methods of classes with the same name in different
    // namespaces share one key.
    return myClassName + "::" + myMethodName;
  }

  @Override
  public PsiElement findElement(final @NotNull Project project, final @NotNull ProfilerFileLocator locator) {
    final ProfilerSourcePositionData sourcePosition = getSourcePosition();
    if (sourcePosition != null) {
      // With a recorded position the lookup goes by file and line alone. The index below is not
      // consulted even when this call returns null.
      return ProfilerUtil.findCallableAtSourcePosition(project, Method.class, locator, sourcePosition);
    }
    // The index cannot be queried in dumb mode, so during indexing a method without a position is
    // not found.
    if (!DumbService.getInstance(project).isDumb()) {
      // The qualified name is a leading backslash, then the namespace prefix, then the class name.
      // The first matching class that has a method of that name wins.
      for (PhpClass phpClass : PhpIndex.getInstance(project).getClassesByFQN("\\" + myNamespace + myClassName)) {
        final Method method = phpClass.findMethodByName(myMethodName);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  @Override
  public String getId() {
    // The #M# prefix marks a method id. Unlike the search key, the id includes the namespace.
    return "#M#" + myNamespace + myClassName + "::" + myMethodName;
  }

  @Override
  public String toString() {
    return getSearchKey();
  }
}
