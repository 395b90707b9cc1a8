// Stand-in for the platform's SearchableOptionContributor: adds words under which the settings search finds a settings page.
package com.intellij.ide.ui.search;

public abstract class SearchableOptionContributor {
  public abstract void processOptions(SearchableOptionProcessor processor);
}
