// Stand-in for the platform's ModuleOrLibrarySourceRootData: file-set data marking a source root of a module or
// library (its sets are source roots for the file index).
package com.intellij.workspaceModel.core.fileIndex.impl;

import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData;

public interface ModuleOrLibrarySourceRootData extends WorkspaceFileSetData {
}
