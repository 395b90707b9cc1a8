/*
 * Quick fix that moves a PHP file into the directory suggested by PSR-style mapping for a given
 * namespace. The constructor computes the target once, as a path relative to the parent of the
 * file's source root, and the fix name and preview show it. isAvailable runs the same computation
 * and must return true before the constructor is used, because a null path makes the constructor
 * throw. applyFix turns the stored path into a path under the source root, creates missing
 * directories, and refuses to overwrite a file with the same name. It then moves the file and
 * reports each failure through showErrorMessage.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassToCorrespondingDirectoryQuickFix extends PhpQuickFixBase {
  /**
   * Target directory relative to the source root's parent, with '/' separators, e.g. src/App/Model
   * when the root is /project/src.
   */
  @NotNull 
  @NlsSafe 
  private final String myNewRelativePath;

  public PhpMoveClassToCorrespondingDirectoryQuickFix(@NotNull PsiFile file,
                                                      @NotNull String newNamespace) {
    super();
    // requireNonNull throws NullPointerException when no suggested directory lies under the root's
    // parent.
    myNewRelativePath = Objects.requireNonNull(getNewRelativePath(file, newNamespace));
  }

  @Override
  @NotNull
  @Nls(capitalization = Nls.Capitalization.Sentence)
  public String getFamilyName() {
    return PhpBundle.message("quickfix.move.class.to.corresponding.directory", myNewRelativePath);
  }

  public static boolean isAvailable(@NotNull PsiFile file, @NotNull String newNamespace) {
    return StringUtil.isNotEmpty(getNewRelativePath(file, newNamespace));
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiFile file = descriptor.getPsiElement().getContainingFile();
    if (file == null) {
      return;
    }
    VirtualFile srcDir = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(file.getVirtualFile());
    if (srcDir == null) {
      return;
    }
    // Removes the source root's own name from the stored path: with root src and path
    // src/App/Model this yields App/Model. A null result becomes an empty string, which
    // createDirectoryIfMissing treats as the root itself.
    String destinationPath = StringUtil.notNullize(FileUtilRt.getRelativePath(srcDir.getName(), myNewRelativePath, '/'));
    PsiDirectory destination = createDirectoryIfMissing(project, srcDir, destinationPath);
    if (destination == null) {
      String errorText = PhpBundle.message("quickfix.move.class.to.corresponding.directory.error.unable.create.directories",
                                           myNewRelativePath);
      showErrorMessage(project, errorText, file);
      return;
    }
    // A file with the same name already in the target would collide with the moved one, so the
    // move stops and the conflicting path, e.g. App/Model/User.php, is reported.
    if (destination.findFile(file.getName()) != null) {
      String filePath = destinationPath + "/" + file.getName();
      String errorText = PhpBundle.message("quickfix.move.class.to.corresponding.directory.error.file.exists", filePath);
      showErrorMessage(project, errorText, file);
      return;
    }
    try {
      MoveFilesOrDirectoriesUtil.doMoveFile(file, destination);
    }
    catch (IncorrectOperationException ex) {
      String errorText = PhpBundle.message("quickfix.move.class.to.corresponding.directory.error.unable.move.file", myNewRelativePath);
      showErrorMessage(project, errorText, file);
    }
  }

  /**
   * Returns the first directory suggested for the namespace that lies under the source root's
   * parent, with that parent prefix removed. Returns null if the file has no source root, the root
   * has no parent or canonical path, or no suggestion matches.
   */
  @Nullable 
  private static String getNewRelativePath(@NotNull PsiFile file, @NotNull String newNamespace) {
    Project project = file.getProject();
    VirtualFile srcDir = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(file.getVirtualFile());
    String parentPath = Optional.ofNullable(srcDir)
      .flatMap(dir -> Optional.ofNullable(dir.getParent()))
      .flatMap(dir -> Optional.ofNullable(dir.getCanonicalPath()))
      .map(path -> "/".equals(path) ? "/" : path + "/")
      .orElse(null);
    if (StringUtil.isEmpty(parentPath)) {
      return null;
    }
    return PhpDirectoryByPsrProvider.getSourceRootProvide().suggestDirectories(project, srcDir, newNamespace)
      .stream()
      .map(path -> PathUtil.toSystemIndependentName(path))
      .filter(path -> path.startsWith(parentPath))
      .map(path -> path.substring(parentPath.length()))
      .findFirst()
      .orElse(null);
  }

  /**
   * Returns the directory at relativePath below parentDir and creates any missing levels; an empty
   * path or "." yields parentDir itself. Returns null when creation throws IOException or the
   * result is not a directory.
   */
  @Nullable 
  private static PsiDirectory createDirectoryIfMissing(@NotNull Project project,
                                                            @NotNull VirtualFile parentDir,
                                                            @NotNull String relativePath) {
    if (relativePath.isEmpty() || relativePath.equals(".")) {
      return (PsiDirectory)ObjectUtils.tryCast(PsiUtilCore.findFileSystemItem(project, parentDir), PsiDirectory.class);
    }
    VirtualFile virtualFile;
    try {
      virtualFile = VfsUtil.createDirectoryIfMissing(parentDir, relativePath);
    }
    catch (IOException ignored) {
      return null;
    }
    return (PsiDirectory)ObjectUtils.tryCast(PsiUtilCore.findFileSystemItem(project, virtualFile), PsiDirectory.class);
  }

  /**
   * The preview only renders one HTML paragraph: file icon, file name, arrow, folder icon, target
   * path. No file is touched.
   */
  @Override
  public @NotNull 
  IntentionPreviewInfo generatePreview(@NotNull Project project,
                                       @NotNull ProblemDescriptor previewDescriptor) {
    PsiFile file = previewDescriptor.getPsiElement().getContainingFile();
    if (file == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    HtmlBuilder builder = new HtmlBuilder()
      .append(HtmlChunk.icon("file", PhpFileType.INSTANCE.getIcon()))
      .nbsp()
      .append(file.getName())
      .append(" ")
      .append(HtmlChunk.htmlEntity("&rarr;"))
      .append(" ")
      .append(HtmlChunk.icon("dir", PlatformIcons.FOLDER_ICON))
      .nbsp()
      .append(myNewRelativePath);
    return new IntentionPreviewInfo.Html(builder.wrapWith("p"));
  }
}
