// Stand-in for the platform's ArrangementSettingsToken: a named condition, order or grouping of the arrangement rules.
package com.intellij.psi.codeStyle.arrangement.std;

public class ArrangementSettingsToken {
  private final String myId;

  public ArrangementSettingsToken(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArrangementSettingsToken token && token.myId.equals(myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myId;
  }
}
