// Stand-in for the platform's StructureViewBuilderProvider: gives the structure view of the files of one file type
// (registered as `structureViewBuilder` with the file type's name as its key).
package com.intellij.ide.structureView;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface StructureViewBuilderProvider {
  StructureViewBuilder getStructureViewBuilder(FileType fileType, VirtualFile file, Project project);
}
