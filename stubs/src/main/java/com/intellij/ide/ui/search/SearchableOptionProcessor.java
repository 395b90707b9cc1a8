// Stand-in for the platform's SearchableOptionProcessor: the settings search's index, which takes the words a contributor
// gives for a settings page (by the page's id).
package com.intellij.ide.ui.search;

public abstract class SearchableOptionProcessor {
  public abstract void addOptions(String text, String path, String hit, String configurableId, String configurableDisplayName,
                                  boolean applyStemming);
}
