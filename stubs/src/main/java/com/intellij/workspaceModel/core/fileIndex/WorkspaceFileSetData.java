// Stand-in for the platform's WorkspaceFileSetData: custom data a contributor attaches to the file sets it registers.
package com.intellij.workspaceModel.core.fileIndex;

public interface WorkspaceFileSetData {
}
