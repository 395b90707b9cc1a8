// Stand-in for the platform's ActionUiKind: the kind of UI an action is shown in (here none: actions run without menus).
package com.intellij.openapi.actionSystem;

public interface ActionUiKind {
  ActionUiKind NONE = new ActionUiKind() {
  };

  /** A popup menu. */
  interface Popup extends ActionUiKind {
  }
}
