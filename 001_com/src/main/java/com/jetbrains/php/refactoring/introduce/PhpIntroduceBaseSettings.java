package com.jetbrains.php.refactoring.introduce;

import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;

/** What every introduce refactoring is told: the new name and which occurrences it replaces. */
public interface PhpIntroduceBaseSettings {
  String getName();

  OccurrencesChooser.BaseReplaceChoice getReplaceChoice();
}
