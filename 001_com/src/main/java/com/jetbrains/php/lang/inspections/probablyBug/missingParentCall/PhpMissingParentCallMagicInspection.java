/*
 * Narrows the shared missing-parent-call check to four magic methods, each turned on or off by its
 * own public boolean flag. isMethodToCheck first requires a magic name. It then accepts the method
 * only when its name matches one of the four constants and that constant's flag is set.
 * getOptionsPane shows one checkbox per flag, and each checkbox names its flag field as a string.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.codeInspection.options.OptPane;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMissingParentCallMagicInspection extends PhpMissingParentAbstractInspection {
  /**
   * The checkboxes in getOptionsPane refer to these four fields by their exact names, so renaming
   * a field means changing its checkbox key too.
   */
  public boolean ENABLE_FOR_DESTRUCT = true;
  public boolean ENABLE_FOR_SLEEP = true;
  public boolean ENABLE_FOR_WAKEUP = true;
  public boolean ENABLE_FOR_CLONE = true;

  public static final String DESTRUCT = "__destruct";
  public static final String SLEEP = "__sleep";
  public static final String WAKEUP = "__wakeup";
  public static final String CLONE = "__clone";

  @Override
  boolean isMethodToCheck(Method m) {
    String methodName = m.getName();
    // Non-magic names return false at once, whatever the flags.
    if (PhpLangUtil.isMagicMethod(methodName)) {
      return check(DESTRUCT, methodName, ENABLE_FOR_DESTRUCT) ||
             check(SLEEP, methodName, ENABLE_FOR_SLEEP) ||
             check(WAKEUP, methodName, ENABLE_FOR_WAKEUP) ||
             check(CLONE, methodName, ENABLE_FOR_CLONE);
    }
    return false;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("ENABLE_FOR_DESTRUCT", PhpBundle.message("checkbox.check.destruct.method")),
      OptPane.checkbox("ENABLE_FOR_SLEEP", PhpBundle.message("checkbox.check.sleep.method")),
      OptPane.checkbox("ENABLE_FOR_WAKEUP", PhpBundle.message("checkbox.check.wakeup.method")),
      OptPane.checkbox("ENABLE_FOR_CLONE", PhpBundle.message("checkbox.check.clone.method"))
    );
  }

  /**
   * The flag only gates a name match. For example, check(CLONE, "__clone", false) is false, while
   * check(CLONE, "__sleep", true) is false too.
   */
  static boolean check(@Nullable String methodName1, @Nullable String methodName2, boolean option) {
    return PhpLangUtil.equalsMethodNames(methodName1, methodName2) && option;
  }
}
