// Stand-in for the platform's FileTypeIndex: the files of a scope that are of a file type, found by walking the
// project folder (as FilenameIndex does), and the topic telling that the files of a type changed in the index.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FileTypeIndex {
  /** Published (on the application bus) when the indexed files of a file type change. */
  public static final Topic<IndexChangeListener> INDEX_CHANGE_TOPIC = new Topic<>("FileTypeIndex changes", IndexChangeListener.class);

  private FileTypeIndex() {
  }

  public interface IndexChangeListener {
    void onChangedForFileType(FileType fileType);
  }

  public static Collection<VirtualFile> getFiles(FileType fileType, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    walk(scope, fileType, result, false);
    return result;
  }

  public static boolean containsFileOfType(FileType fileType, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    walk(scope, fileType, result, true);
    return !result.isEmpty();
  }

  private static void walk(GlobalSearchScope scope, FileType fileType, List<VirtualFile> result, boolean firstOnly) {
    Project project = scope.getProject();
    String basePath = project == null ? null : project.getBasePath();
    VirtualFile root = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    // Only files under the project's base folder are found; the platform's index also holds
    // library files of the scope.
    if (root != null) collect(root, fileType, scope, result, firstOnly);
  }

  private static boolean collect(VirtualFile file, FileType fileType, GlobalSearchScope scope, List<VirtualFile> result, boolean firstOnly) {
    if (file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) {
        for (VirtualFile child : children) {
          if (!collect(child, fileType, scope, result, firstOnly)) return false;
        }
      }
    }
    else if (FileTypeRegistry.getInstance().isFileOfType(file, fileType) && scope.contains(file)) {
      result.add(file);
      if (firstOnly) return false;
    }
    return true;
  }
}
