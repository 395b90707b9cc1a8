package com.jetbrains.php.arrangement;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arrangement entry of a named PHP element, its name used where entries are ordered by name.
 */
public class PhpElementArrangementEntry extends PhpElementArrangementEntryBase {
  private final String myName;

  public PhpElementArrangementEntry(@NotNull PsiElement element, @NotNull ArrangementSettingsToken type, @Nullable String name) {
    super(element, type);
    // The name may be null for an element that has none.
    myName = name;
  }

  public @Nullable String getName() {
    return myName;
  }
}
