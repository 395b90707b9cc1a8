// Stand-in for the JavaScript plug-in's download-library fix: downloads a library from its URL into the download
// manager's folder, under the name JSLibraryUtil gives the URL (with the extension given when that name has none the
// IDE knows), and refreshes the folder so the file is seen.
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class DownloadLibraryQuickFix {
  public String getFamilyName() {
    return "Download library";
  }

  public void download(Editor editor, Project project, String libraryName, String url, String extension) {
    String name = JSLibraryUtil.makeUniqueFileName(url, false);
    String known = FileUtilRt.getExtension(name);
    if (known.isEmpty() || FileTypeManager.getInstance().getFileTypeByExtension(known) instanceof UnknownFileType) name += extension;
    Path target = Path.of(JSDownloadManager.getDefaultTargetDirPath(), name);
    try (InputStream in = URI.create(url).toURL().openStream()) {
      Files.createDirectories(target.getParent());
      Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      System.err.println("Cannot download " + url + ": " + e.getMessage());
      return;
    }
    LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString());
  }
}
