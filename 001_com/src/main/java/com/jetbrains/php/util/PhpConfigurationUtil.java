package com.jetbrains.php.util;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers of the PHP settings: how paths are stored (with '/' separators, read back in this system's form), whether a
 * path field differs from the stored path, and downloading a file (a phar) into a folder.
 */
public final class PhpConfigurationUtil {
  private static final Logger LOG = Logger.getInstance(PhpConfigurationUtil.class);

  private PhpConfigurationUtil() {
  }

  /**
   * Stored paths use '/' so the settings read the same on every system; null stays null.
   */
  public static @Nullable String serializePath(@Nullable String path) {
    return path == null ? null : FileUtil.toSystemIndependentName(path);
  }

  /**
   * The reverse of serializePath: '/' becomes this system's separator, e.g. on Windows
   * "C:/php/php.exe" reads as "C:\php\php.exe".
   */
  public static @Nullable String deserializePath(@Nullable String path) {
    return path == null ? null : FileUtil.toSystemDependentName(path);
  }

  /** Whether the field's path is another than the stored one. */
  public static boolean isModified(@NotNull TextFieldWithBrowseButton field, @Nullable String path) {
    // Surrounding blanks are ignored and a null stored path counts as empty, so an empty field
    // matches no stored path.
    return !FileUtil.pathsEqual(field.getText().trim(), StringUtil.notNullize(path).trim());
  }

  /**
   * Downloads the URL as {@code fileName} into the folder {@code toDir} (asked for when null) and gives the file, or
   * null if no folder was chosen or the download failed.
   */
  public static @Nullable VirtualFile downloadFile(@Nullable Project project, @Nullable JComponent parent, @Nullable String toDir,
                                                   @NotNull String url, @NotNull String fileName) {
    String dir = toDir;
    if (dir == null) {
      VirtualFile folder = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFolderDescriptor(), parent, project, null);
      if (folder == null) return null;
      dir = folder.getPath();
    }
    File target = new File(dir, fileName);
    // IllegalArgumentException covers a URL that URI.create or toURL rejects; like a failed
    // download, it gives null.
    try (InputStream in = URI.create(url).toURL().openStream()) {
      // The folder may not exist yet; creating it first keeps the copy from failing.
      Files.createDirectories(target.toPath().getParent());
      // An existing file of the same name is overwritten.
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException | IllegalArgumentException e) {
      LOG.warn("Cannot download " + url + ": " + e.getMessage());
      return null;
    }
    // Refreshing makes the newly written file known to the virtual file system, so it can be found
    // right away.
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target);
  }
}
