// Stand-in for the platform's GotoClassContributor: a "go to class" contributor that also names an item's qualified
// name, the separator of its parts and the language of its items.
package com.intellij.navigation;

import com.intellij.lang.Language;

public interface GotoClassContributor {
  String getQualifiedName(NavigationItem item);

  String getQualifiedNameSeparator();

  default Language getElementLanguage() {
    return null;
  }
}
