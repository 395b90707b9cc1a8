package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A smart step into in progress: the function to reach (the last of the names given, in one of the
 * classes when they are known), the lines (1-based) of the statement it started on and the stack
 * depth it started at.
 */
public class PhpSmartStepIntoState {
  private final Set<String> myClassNames;
  private final String[] myNames;
  private final int myLineStart;
  private final int myLineEnd;
  /**
   * Zero until setInitialDepth is called.
   */
  private int myInitialDepth;

  public PhpSmartStepIntoState(@Nullable Set<String> classNames, String @NotNull [] names, int lineStart, int lineEnd) {
    myClassNames = classNames;
    myNames = names;
    myLineStart = lineStart;
    myLineEnd = lineEnd;
  }

  public int getInitialDepth() {
    return myInitialDepth;
  }

  public void setInitialDepth(int initialDepth) {
    myInitialDepth = initialDepth;
  }

  /**
   * True when the function entered is the target: the same name (PHP names ignore case) and, when
   * the target's classes are known, one of them.
   */
  public boolean isTargetFunctionReached(@Nullable String className, @NotNull String functionName) {
    // Only the last name counts; the earlier ones are not compared. An empty array never matches.
    if (myNames.length == 0 || !functionName.equalsIgnoreCase(myNames[myNames.length - 1])) {
      return false;
    }
    // With the classes unknown, any class matches, including a plain function whose class is null.
    if (myClassNames == null) {
      return true;
    }
    // With target classes known, a function outside any class cannot be the target.
    if (className == null) {
      return false;
    }
    // Leading backslashes are dropped on both sides and case is ignored, so "\A\B" matches "a\b".
    String name = StringUtil.trimStart(className, "\\");
    for (String candidate : myClassNames) {
      if (name.equalsIgnoreCase(StringUtil.trimStart(candidate, "\\"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * True while execution is still at the depth and within the lines the step started on.
   */
  public boolean isOnStartPosition(int depth, int line) {
    return depth == myInitialDepth && line >= myLineStart && line <= myLineEnd;
  }
}
