// Stand-in for the platform's FindUsagesSettings: the find-usages choices remembered between searches, held in memory.
package com.intellij.find;

public final class FindUsagesSettings {
  private static final FindUsagesSettings INSTANCE = new FindUsagesSettings();
  private boolean mySearchOverloadedMethods;

  public static FindUsagesSettings getInstance() {
    return INSTANCE;
  }

  public boolean isSearchOverloadedMethods() {
    return mySearchOverloadedMethods;
  }

  public void setSearchOverloadedMethods(boolean searchOverloadedMethods) {
    mySearchOverloadedMethods = searchOverloadedMethods;
  }
}
