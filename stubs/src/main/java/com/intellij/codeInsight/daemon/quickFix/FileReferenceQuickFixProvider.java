// Stand-in for the platform's FileReferenceQuickFixProvider: the fixes of a path segment that names nothing, from the
// registered file reference helpers that own the path's file, and where the missing file or folder would go.
package com.intellij.codeInsight.daemon.quickFix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class FileReferenceQuickFixProvider {
  private FileReferenceQuickFixProvider() {
  }

  public static @NotNull List<? extends LocalQuickFix> registerQuickFix(@NotNull FileReference reference) {
    Project project = reference.getElement().getProject();
    VirtualFile file = reference.getElement().getContainingFile().getOriginalFile().getVirtualFile();
    List<LocalQuickFix> fixes = new ArrayList<>();
    if (file == null) return fixes;
    for (FileReferenceHelper helper : FileReferenceHelper.EP_NAME.getExtensionList()) {
      if (helper.isMine(project, file)) fixes.addAll(helper.registerFixes(reference));
    }
    return fixes;
  }

  /** The folders the segment is looked for in, as the places to make it; none when it has no folder to go in. */
  public static @Nullable NewFileLocation getNewFileLocation(@NotNull FileReference reference, @NotNull String newFileName,
                                                             boolean isDirectory) {
    List<TargetDirectory> directories = new ArrayList<>();
    for (PsiFileSystemItem context : reference.getContexts()) {
      if (context instanceof PsiDirectory directory) directories.add(new TargetDirectory(directory));
    }
    return directories.isEmpty() || newFileName.isEmpty() ? null : new NewFileLocation(directories, newFileName);
  }
}
