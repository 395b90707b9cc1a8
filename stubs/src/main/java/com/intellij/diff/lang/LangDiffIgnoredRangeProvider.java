// Stand-in for the platform's LangDiffIgnoredRangeProvider: the ranges of a language's text that a diff may ignore
// (registered as `diff.lang.DiffIgnoredRangeProvider`): the ranges of the text when the language is accepted, else none.
package com.intellij.diff.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public abstract class LangDiffIgnoredRangeProvider {
  public abstract String getDescription();

  protected abstract boolean accepts(Project project, Language language);

  protected abstract List<TextRange> computeIgnoredRanges(Project project, CharSequence text, Language language);

  /** The ranges of the text, in the language, that the diff ignores. */
  public List<TextRange> getIgnoredRanges(Project project, CharSequence text, Language language) {
    return accepts(project, language) ? computeIgnoredRanges(project, text, language) : List.of();
  }
}
