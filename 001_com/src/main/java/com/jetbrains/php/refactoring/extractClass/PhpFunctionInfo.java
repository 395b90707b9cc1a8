/*
 * Wraps a PHP function as a refactoring member entry that displays its name, and sorts entries by
 * a case-sensitive lexicographic comparison of function names.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionInfo extends MemberInfoBase<Function> implements Comparable<PhpFunctionInfo> {
  public PhpFunctionInfo(@NotNull Function function) {
    super(function);
    displayName = function.getName();
  }

  @Override
  public int compareTo(@NotNull PhpFunctionInfo thatInfo) {
    Function function = getMember();
    return function.getName().compareTo(thatInfo.getMember().getName());
  }
}
