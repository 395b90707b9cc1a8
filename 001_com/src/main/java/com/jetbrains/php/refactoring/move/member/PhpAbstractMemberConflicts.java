package com.jetbrains.php.refactoring.move.member;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.ClassReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The conflicts a refactoring that takes members out of their class finds, each under the element that causes it.
 */
public abstract class PhpAbstractMemberConflicts {
  /**
   * A MultiMap: one element may carry several messages.
   */
  protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<>();

  public @NotNull MultiMap<PsiElement, String> getConflicts() {
    return myConflicts;
  }

  /** "static" names the class the member is called on (late static binding), which changes when the member leaves its class. */
  public void processClassReference(ClassReference classRef) {
    // Compared ignoring case, so "Static::" and "STATIC::" are caught too.
    if ("static".equalsIgnoreCase(classRef.getName())) {
      // The message shows the enclosing expression, such as static::foo(), or the reference alone
      // when it has no parent.
      PsiElement statement = classRef.getParent();
      myConflicts.putValue(classRef, PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                                       statement != null ? statement.getText() : classRef.getText(),
                                                       RefactoringUIUtil.getDescription(classRef, true)));
    }
  }

  /** The messages found (nulls, for checks that passed, left out), one a line; null when there are none. */
  protected static @Nullable String createMessage(@NotNull java.util.List<String> messages) {
    // ["a", null, "", "b"] gives "a\nb"; a list of only nulls and empty strings gives null.
    String text = messages.stream().filter(message -> message != null && !message.isEmpty()).collect(java.util.stream.Collectors.joining("\n"));
    return text.isEmpty() ? null : text;
  }
}
