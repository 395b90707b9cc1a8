/*
 * Decides whether files or directories dragged onto a project directory can be moved as PHP
 * classes, and then performs that move. canMove screens each dragged item and walks directories
 * breadth-first until it finds a file holding exactly one class. A file whose namespace does not
 * match the PSR suggestions adds a detected PSR root instead, and more than one distinct root
 * rejects the drag. canMove stores a statistics flag on the first element, and doMove reads that
 * flag back, so canMove is expected to run first. doMove rejects clashing names, picks a namespace
 * for the target, and either runs the move processor or opens the dialog.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveDragAndDropCounter;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.PhpNamespaceByFilesProvider;
import com.jetbrains.php.roots.PhpNamespaceByParentDirContentsProvider;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.roots.PhpSourceRootTemplate;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class PhpMoveClassesDragAndDropHandlerDelegate extends PhpMoveDelegateBase {

  /**
   * User-data flag, true when no checked file passed the direct PSR namespace check, meaning the
   * drag was accepted only through root detection.
   */
  private static final Key<Boolean> FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION =
    Key.create("php.move.succeeded.psr.roots.detection");

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // The registry switch defaults to enabled when the key is not set.
    if (!Registry.is("php.enable.move.classes.dnd", true)) return false;
    if (targetContainer == null || DumbService.isDumb(targetContainer.getProject())) return false;
    if (!isValidTarget(targetContainer, elements)) return false;

    boolean hasSingleClassPhpFiles = false;
    HashSet<PhpSourceRootTemplate> detectedRoots = new HashSet<>();
    // Starts true and is cleared by any checked file that passes the direct PSR check; the
    // detected roots set is shared across all dragged elements.
    final Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootsDetection = Ref.create(true);
    for (PsiElement element : elements) {
      if (!(element instanceof PsiFileSystemItem)) return false;
      if (element instanceof PsiDirectory && ProjectRootsUtil.isSourceRoot((PsiDirectory)element)) return false;
      // An empty directory cannot contain a movable class, so it rejects the whole drag.
      if (element instanceof PsiDirectory && element.getChildren().length == 0) return false;
      final var vFile = ((PsiFileSystemItem)element).getVirtualFile();
      if (!(ProjectRootManager.getInstance(element.getProject()).getFileIndex().isInContent(vFile))) return false;
      // Anything inside a directory named vendor rejects the whole drag.
      final var directory = VfsUtilCore.findContainingDirectory(vFile, "vendor");
      if (directory != null) return false;

      // The non-short-circuit |= still calls the check for every element, so each element adds its
      // detected root even after an earlier one succeeded.
      hasSingleClassPhpFiles |= hasSingleClassPhpFiles(element, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection);
    }
    // Example: two files whose namespaces resolve to two different PSR roots leave two entries
    // here, and the drag is refused.
    if (!hasSingleClassPhpFiles || detectedRoots.size() > 1) return false;

    elements[0].putUserData(FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION, moveSucceededOnlyBecauseOfPsrRootsDetection.get());
    return super.canMove(elements, targetContainer, reference);
  }

  @VisibleForTesting
  public static boolean hasSingleClassPhpFiles(PsiElement element, HashSet<PhpSourceRootTemplate> detectedRoots) {
    return hasSingleClassPhpFiles(element, detectedRoots, null);
  }

  /**
   * Breadth-first search that returns at the first valid file, so later files in the tree are not
   * examined and add no roots. The visited set keeps any directory from being queued twice.
   */
  private static boolean hasSingleClassPhpFiles(PsiElement element, HashSet<PhpSourceRootTemplate> detectedRoots,
                                                Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootsDetection) {
    if (!(element instanceof PsiDirectory)) {
      return isValidSingleClassFile(element, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection);
    }
    Queue<PsiDirectory> queue = new ArrayDeque<>();
    Set<PsiDirectory> visited = new HashSet<>();
    queue.offer((PsiDirectory)element);
    while (!queue.isEmpty()) {
      var dir = queue.poll();
      for (var child : dir.getChildren()) {
        if (child instanceof PsiFile && isValidSingleClassFile(child, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection)) {
          return true;
        }
        if (child instanceof PsiDirectory && visited.add((PsiDirectory)child)) {
          queue.offer((PsiDirectory)child);
        }
      }
    }
    return false;
  }

  @Override
  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    if (targetElement instanceof PsiDirectory) {
      return ProjectRootManager.getInstance(targetElement.getProject()).getFileIndex().isInContent(((PsiDirectory)targetElement).getVirtualFile());
    }
    return super.isValidTarget(targetElement, sources);
  }

  /**
   * With no roots set, a file with a namespace is accepted even when that namespace does not match
   * the PSR suggestions.
   */
  public static boolean isValidSingleClassFile(@Nullable PsiElement element) {
    return isValidSingleClassFile(element, null, null);
  }

  public static boolean isValidSingleClassFile(@Nullable PsiElement element, @NotNull Set<PhpSourceRootTemplate> detectedRoots) {
    return isValidSingleClassFile(element, detectedRoots, null);
  }

  /**
   * accepts if contains exactly one class and
   * 1. that class resides in namespace that can be unambiguously constructed w/ file's dir path relative to project,
   * in this case, detected roots is ignored, and launches usual "move in same root" logic
   * 2. or in other case, when all supported classes belongs to the same namespace and all their roots are the same,
   * may omit their real roots detection
   *
   * @param element                                    file to check
   * @param detectedRoots                              container for roots detected on previous iterations if not null
   * @param moveSucceededOnlyBecauseOfPsrRootDetection user data for FUS-tracking
   * @return true if can launch move logic
   */
  private static boolean isValidSingleClassFile(@Nullable PsiElement element,
                                                @Nullable Set<PhpSourceRootTemplate> detectedRoots,
                                                @Nullable Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootDetection) {
    // Any element that is not a PHP file, such as a directory or a plain text file, is rejected
    // here.
    PhpFile file = ObjectUtils.tryCast(element, PhpFile.class);
    if (file == null) return false;
    Collection<PhpNamedElement> fileDefs = file.getTopLevelDefs().values();
    List<PhpNamedElement> namespaces = ContainerUtil.filter(fileDefs, PhpNamespace.INSTANCEOF);
    // A file declaring more than one namespace cannot be mapped to a single target namespace.
    if (namespaces.size() > 1) return false;

    List<PhpNamedElement> classes = ContainerUtil.filter(fileDefs, PhpClass.INSTANCEOF);
    if (classes.size() != 1) return false;
    int usesCount = ContainerUtil.count(fileDefs, PhpUse.INSTANCEOF);
    // Only the class, the namespace and use statements may appear at top level. Example: one
    // namespace, one class and two uses give 4 definitions against a limit of 1 + 1 + 2 = 4; an
    // extra top-level function makes 5 and is rejected.
    if (fileDefs.size() > classes.size() + namespaces.size() + usesCount) return false;

    // Null when the file has no namespace, because more than one was already excluded.
    PhpNamedElement namespace = ContainerUtil.getOnlyItem(namespaces);

    if (isValidPsrNamespace(file, namespace, ContainerUtil.getOnlyItem(classes))) {
      if (moveSucceededOnlyBecauseOfPsrRootDetection != null) moveSucceededOnlyBecauseOfPsrRootDetection.set(false);
      return true;
    }
    // A file in the global namespace that fails the file-name check has no namespace to detect a
    // root from.
    if (namespace == null) return false;

    // check if roots match
    if (detectedRoots == null) return true;
    // The root is derived from the file's location and its namespace; a null result means no
    // consistent root exists and the file is rejected.
    PhpSourceRootTemplate psrRoot = PhpPsrNamespaceRootDetector.detectPsrRoot(file.getProject(), file, namespace.getFQN());
    if (psrRoot == null) return false;
    detectedRoots.add(psrRoot);
    return true;
  }

  /**
   * The file name up to its first dot must equal the class name under PHP class-name comparison.
   * Example: "Foo.php" or "Foo.test.php" give "Foo", while ".Foo.php" or "Foo" without a dot fail.
   * Without a namespace the name match alone suffices; otherwise the namespace must be among the
   * PSR suggestions for the file's directory.
   */
  private static boolean isValidPsrNamespace(PhpFile file, @Nullable PhpNamedElement namespace, @NotNull PhpNamedElement clazz) {
    var name = file.getName();
    var dotIndex = name.indexOf('.');
    if (dotIndex <= 0) return false;
    if (!PhpLangUtil.equalsClassNames(name.substring(0, dotIndex), clazz.getNameCS())) return false;
    if (namespace == null) return true;

    var psrBasedNamespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(file.getContainingDirectory());
    return psrBasedNamespaces.contains(PhpLangUtil.toPresentableFQN(namespace.getFQN()));
  }

  @NotNull
  static Collection<PhpClass> extractClasses(@Nullable PsiElement element, List<PsiFile> nonPhpFiles) {
    if (element instanceof PsiDirectory) {
      return Arrays.stream(element.getChildren())
        .flatMap(fileOrDir -> extractClasses(fileOrDir, nonPhpFiles).stream())
        .collect(Collectors.toSet());
    }
    if (!(element instanceof PhpFile)) {
      if (element instanceof PsiFile) nonPhpFiles.add((PsiFile)element);
      return Collections.emptyList();
    }
    PhpClass clazz = ObjectUtils.tryCast(ContainerUtil.find(((PhpFile)element).getTopLevelDefs().values(), PhpClass.INSTANCEOF), PhpClass.class);
    return ContainerUtil.createMaybeSingletonList(clazz);
  }

  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.move.classes.dnd.name");
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    // Only a directory target is handled; any other target silently does nothing.
    if (!(targetContainer instanceof PsiDirectory)) return;
    List<PsiFileSystemItem> elementsToMove = ContainerUtil.filterIsInstance(elements, PsiFileSystemItem.class);
    assert (elements.length == elementsToMove.size());

    // Names are compared case-insensitively, so "Foo.php" and "foo.php" count as a clash, an error
    // is shown, and nothing is moved.
    Set<String> resultNames = CollectionFactory.createCaseInsensitiveStringSet();
    for (PsiFileSystemItem element : elementsToMove) {
      if (!resultNames.add(element.getName())) {
        String message = RefactoringBundle.getCannotRefactorMessage(PhpBundle.message(
          "refactoring.move.classes.dnd.files.with.the.same.name.error"));
        CommonRefactoringUtil.showErrorMessage(RefactoringBundle.message("move.title"), message, null, project);
        return;
      }
    }

    // Reads the flag that canMove stored on the same first element; if canMove was not run on this
    // array, the logged value is null.
    PhpMoveDragAndDropCounter.getMOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION()
      .log(project, elements[0].getUserData(FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION));

    String suggestedNamespace = suggestNamespace(project, (PsiDirectory)targetContainer);
    // Without a usable namespace the dialog opens with an empty namespace for the user to fill in.
    if (StringUtil.isEmpty(suggestedNamespace)) {
      new PhpMoveClassesDragAndDropDialog(project, elementsToMove, "", ((PsiDirectory)targetContainer).getVirtualFile()).show();
      return;
    }

    try {
      // The processor receives the namespace in presentable form, the target directory's path and
      // the saved search-in-comments and text-occurrence settings.
      var processor = PhpMoveClassesDragAndDropDialog.createProcessor(project, elementsToMove, PhpLangUtil.toPresentableFQN(suggestedNamespace),
                                                                      ((PsiDirectory)targetContainer).getVirtualFile().getPresentableUrl(),
                                                                      PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS,
                                                                      PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES);
      processor.run();
    }
    catch (PhpFilePathValidationException e) {
      new PhpMoveClassesDragAndDropDialog(project, elementsToMove, suggestedNamespace, ((PsiDirectory)targetContainer).getVirtualFile()).show();
    }
  }

  @Nullable
  private static String suggestNamespace(@NotNull Project project, @NotNull PsiDirectory targetContainer) {
    LinkedHashSet<String> suggestedNamespaces = new LinkedHashSet<>();
    suggestedNamespaces.addAll(PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(targetContainer));
    suggestedNamespaces.addAll(PhpNamespaceByFilesProvider.INSTANCE.suggestNamespaces(targetContainer));
    String suggestedNonGlobalNamespace =
      ContainerUtil.find(suggestedNamespaces, suggestion -> StringUtil.isNotEmpty(suggestion));
    if (suggestedNonGlobalNamespace != null &&
        PhpNameUtil.isValidNamespaceFullName(suggestedNonGlobalNamespace, PhpLanguageLevel.current(project))) {
      return suggestedNonGlobalNamespace;
    }
    // When the project has no content source roots, PSR roots are detected in a cancellable modal
    // progress, with PSI access wrapped in a read action.
    if (ProjectRootManager.getInstance(targetContainer.getProject()).getContentSourceRoots().length == 0) {
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(
        (ThrowableComputable<String, RuntimeException>)() -> ReadAction.compute(() -> PhpNamespaceByPsrProvider.suggestNamespaceWithPsrRootsDetection(targetContainer)),
        PhpBundle.message("actions.detect.namespace.roots.progress.title"), true, project);
    }
    // Null when the parent-directory provider suggests nothing.
    return ContainerUtil.getFirstItem(PhpNamespaceByParentDirContentsProvider.INSTANCE.suggestNamespaces(targetContainer));
  }

  @Nullable
  static String getRelativePath(PsiFileSystemItem element, PhpClass aClass) {
    final VirtualFile file = aClass.getContainingFile().getVirtualFile();
    return PhpMoveNamespaceDialog.getRelativePath(element.getVirtualFile().getParent(), file.getParent().getPath());
  }
}
