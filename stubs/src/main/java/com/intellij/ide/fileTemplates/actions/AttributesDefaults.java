// Stand-in for the platform's AttributesDefaults: the values a template dialog starts with (the new file's name, and
// whether it may be changed).
package com.intellij.ide.fileTemplates.actions;

public final class AttributesDefaults {
  private final String myDefaultName;
  private boolean myIsFixedName;

  public AttributesDefaults(String defaultName) {
    myDefaultName = defaultName;
  }

  public AttributesDefaults withFixedName(boolean fixedName) {
    myIsFixedName = fixedName;
    return this;
  }

  public String getDefaultFileName() {
    return myDefaultName;
  }

  public boolean isFixedName() {
    return myIsFixedName;
  }
}
