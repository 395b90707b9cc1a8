/*
 * Supplies display text, icons, navigation targets and search keys for Xdebug-model callables and
 * calls, working only from the function name string and the recorded source position. Names
 * starting with "{main}" stand for a whole script and map to its file path. Entries whose file
 * path starts with "php:internal" are resolved through the PHP index after removing the "php::"
 * prefix. Anything else is looked up at its source position. The XCall overloads just delegate to
 * the XCallable ones for the call's callable.
 */
package com.jetbrains.php.profiler.ui.xmodel.presenter;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hard-coded functionality for {@link com.jetbrains.php.profiler.xdebug.model2.XCallable}
 */
public final class ProfilerNodePresenter {
  private static boolean isIncludeFunction(String functionName) {
    // True when the name starts with any entry of XModel.INCLUDE_PREFIXES.
    return Arrays.stream(XModel.INCLUDE_PREFIXES).anyMatch(functionName::startsWith);
  }

  public static void computePresentation(final @NotNull SimpleColoredComponent coloredComponent, XCallable callable) {
    String functionName = callable.myFunctionName;
    // A script entry point shows its file path and the PHP file icon instead of a name.
    if (functionName.startsWith("{main}")) {
      coloredComponent.append(callable.mySourcePosition.getFilePath());
      coloredComponent.setIcon(PhpIcons.PHP_FILE);
    } else {
      // The full name is appended before "php::" is trimmed, so the shown text keeps the prefix
      // and the trimming only affects the icon choice.
      coloredComponent.append(functionName);
      functionName = StringUtil.trimStart(functionName, "php::");
      // The root callable is left without an icon.
      if (!callable.equals(XCallable.CALLABLE_ROOT)) {
        // Include names are tested before the separator test, so they get the function icon even
        // if they contain "::" or "->". For example "Foo::bar" gets the method icon and "strlen"
        // the function icon.
        if (isIncludeFunction(functionName)) {
          coloredComponent.setIcon(PhpIcons.FUNCTION);
        } else if (functionName.contains("::") || functionName.contains("->")) {
          coloredComponent.setIcon(PhpIcons.METHOD);
        } else {
          coloredComponent.setIcon(PhpIcons.FUNCTION);
        }
      }
    }
  }

  @Nullable
  public static PsiElement findElement(final @NotNull Project project, final @NotNull ProfilerFileLocator locator, XCallable callable) {
    if (callable.myFunctionName.startsWith("{main}")) {
      // The script's path is mapped to a local file through the locator before the PSI file is
      // looked up.
      return ProfilerUtil.findPsiFile(project, locator.getLocalFile(callable.mySourcePosition.getFilePath()));
    }
    if (callable.mySourcePosition.getFilePath().startsWith("php:internal")) {
      // The index is unusable while the project is indexing, so internal entries resolve to null
      // in dumb mode.
      if (!DumbService.getInstance(project).isDumb()) {
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        // Names with a class separator are first tried as methods. If that fails, the whole
        // remainder is looked up as a function name.
        if (callable.myFunctionName.contains("->") || callable.myFunctionName.contains("::")) {
          Method method = getMethodFromIndex(phpIndex, callable.myFunctionName);
          if (method != null) {
            return method;
          }
        }
        return getFunctionFromIndex(phpIndex, callable.myFunctionName);
      }
      return null;
    }

    ProfilerSourcePositionData sourcePosition = callable.mySourcePosition;
    return ProfilerUtil.findCallableAtSourcePosition(project, Function.class, locator, sourcePosition);
  }

  @Nullable
  public static Method getMethodFromIndex(PhpIndex phpIndex, String functionName) {
    // Removes the first five characters, the length of "php::". For example "php::PDO->query"
    // becomes "PDO->query" and splits into "PDO" and "query".
    functionName = functionName.substring("php::".length());
    String[] split = functionName.split("->|::");
    // Only a single class-member pair is resolved, and only when the class name matches exactly
    // one class. A missing or ambiguous class gives null.
    if (split.length == 2) {
      Collection<PhpClass> classesByFQN = phpIndex.getClassesByFQN(split[0]);
      if (classesByFQN.size() == 1) {
        PhpClass phpClass = classesByFQN.iterator().next();
        return phpClass.findMethodByName(split[1]);
      }
    }
    return null;
  }

  @Nullable
  public static Function getFunctionFromIndex(PhpIndex phpIndex, String functionName) {
    // The same "php::" length is removed, and the first indexed function with that name is
    // returned.
    Collection<Function> functions = phpIndex.getFunctionsByName(functionName.substring("php::".length()));
    if (!functions.isEmpty()) {
      return functions.iterator().next();
    }
    return null;
  }

  public static String getSearchKey(XCallable callable) {
    // Script entry points are searched by file path, and all others by the full function name,
    // including any "php::" prefix.
    return callable.myFunctionName.startsWith("{main}") ? callable.mySourcePosition.getFilePath() : callable.myFunctionName;
  }

  public static void computePresentation(final @NotNull SimpleColoredComponent coloredComponent, XCall call) {
    computePresentation(coloredComponent, call.getCallable());
  }

  public static PsiElement findElement(final @NotNull Project project, final @NotNull ProfilerFileLocator locator, XCall call) {
    return findElement(project, locator, call.getCallable());
  }

  public static String getSearchKey(XCall call) {
    return getSearchKey(call.getCallable());
  }
}
