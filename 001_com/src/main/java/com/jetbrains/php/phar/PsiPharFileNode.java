/*
 * Shows a phar file in the project view as an expandable node whose children are the contents of
 * the archive. The archive is resolved to its root in the phar file system, and the standard
 * directory-children logic lists that root. If the root or its PSI directory cannot be found, a
 * single warning leaf reports that parsing failed. contains and canRepresent map files inside the
 * archive back to the local archive, so they match this node. The icon gets an excluded overlay
 * when the project's phar library manager marks the root as excluded.
 */
package com.jetbrains.php.phar;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PsiPharFileNode extends PsiFileNode {

  PsiPharFileNode(Project project, @NotNull PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode<?>> getChildrenImpl() {
    final VirtualFile file = getPharRoot();
    if (file != null) {
      final Project project = getProject();
      if (project != null) {
        PsiDirectory directory = PsiManager.getInstance(project).findDirectory(file);
        if (directory != null) {
          return ProjectViewDirectoryHelper.getInstance(project).getDirectoryChildren(directory, getSettings(), true);
        }
      }
    }
    // The fallback leaf wraps a fresh Object, contains no files and has no children, so it only
    // displays the parse-failure warning.
    return Collections.singletonList(new ProjectViewNode<Object>(myProject, new Object(), getSettings()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return false;
      }

      @NotNull
      @Override
      public Collection<? extends AbstractTreeNode<?>> getChildren() {
        return Collections.emptyList();
      }

      @Override
      protected void update(@NotNull PresentationData presentation) {
        presentation.setPresentableText(PhpBundle.message("phar.failed.to.parse"));
        presentation.setAttributesKey(CodeInsightColors.WARNINGS_ATTRIBUTES);
        presentation.setIcon(PlatformIcons.WARNING_INTRODUCTION_ICON);
      }
    });
  }

  @Nullable
  private VirtualFile getPharRoot() {
    final VirtualFile file = getVirtualFile();
    // A missing or invalid file yields no root, which leads to the warning leaf in
    // getChildrenImpl.
    if (file == null || !file.isValid()) return null;
    if (file.getFileType() instanceof PharFileType) {
      PharFileSystem instance = PharFileSystem.getInstance();
      // Maps the local archive file to the root of its contents in the phar file system.
      return instance.getRootByLocal(file);
    }
    return null;
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    // A file inside the archive maps to the archive on disk through getLocalFile; for example, a
    // file within tool.phar maps to tool.phar and therefore counts as contained in this node.
    return super.contains(file)
           || isArchive() && Comparing.equal(VfsUtil.getLocalFile(file), getVirtualFile());
  }

  @Override
  public boolean canRepresent(final Object element) {
    if (super.canRepresent(element)) return true;
    if (element instanceof VirtualFile) {
      // support file in root of archive
      if (((VirtualFile)element).getParent() == null) {
        // An archive root has no parent, and getLocalFile maps it to the archive file itself; the
        // second check runs only when that mapping gives a different file.
        final VirtualFile virtualFile = VfsUtil.getLocalFile((VirtualFile)element);
        if (!virtualFile.equals(element)) {
          return super.canRepresent(virtualFile);
        }
      }
    }
    return false;
  }

  private boolean isArchive() {
    final VirtualFile file = getVirtualFile();
    return file != null && file.isValid() && file.getFileType() instanceof PharFileType;
  }

  @Override
  protected void updateImpl(@NotNull PresentationData data) {
    super.updateImpl(data);
    VirtualFile pharDirectoryFile = getPharRoot();
    if (pharDirectoryFile != null) {
      boolean isExcluded = false;
      Project project = getProject();
      // Without a project the exclusion state cannot be checked, so no overlay is added.
      if (project != null) {
        isExcluded = PharLibraryManager.getInstance(project).isExcluded(pharDirectoryFile);
      }
      if (isExcluded) {
        // The excluded mark is layered over the icon that super.updateImpl already set.
        data.setIcon(LayeredIcon.layeredIcon(new Icon[] {
          data.getIcon(false),
          PlatformIcons.EXCLUDED_FROM_COMPILE_ICON}));
      }
    }
  }
}
