// Stand-in for the platform's IdeActions: ids of the IDE's own actions.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String ACTION_SAFE_DELETE = "SafeDelete";
  String ACTION_CODE_COMPLETION = "CodeCompletion";
  String ACTION_CALL_HIERARCHY = "CallHierarchy";
  String GROUP_CALL_HIERARCHY_POPUP = "CallHierarchyPopupMenu";
}
