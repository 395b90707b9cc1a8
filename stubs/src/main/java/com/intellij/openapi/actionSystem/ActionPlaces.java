// Stand-in for the platform's ActionPlaces: the names of the places in the UI an action is performed from.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

public final class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String MAIN_MENU = "MainMenu";
  public static final String ACTION_SEARCH = "GoToAction";
  public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String CALL_HIERARCHY_VIEW_POPUP = "CallHierarchyViewPopup";

  private ActionPlaces() {
  }

  public static boolean isMainMenuOrActionSearch(@Nullable String place) {
    return MAIN_MENU.equals(place) || ACTION_SEARCH.equals(place);
  }

  /** A context menu's place: the popup places end with "Popup". */
  public static boolean isPopupPlace(@Nullable String place) {
    return place != null && place.endsWith("Popup");
  }
}
