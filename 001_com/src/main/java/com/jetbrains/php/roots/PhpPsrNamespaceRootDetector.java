/*
 * Finds directories that should become PHP source roots, judging by where namespaced files sit,
 * and registers them as source folders with a namespace prefix. findSourceRoots walks the
 * namespace tree from the global namespace through the namespace inheritance index. For each
 * directory not yet under a source root, it checks a file that declares exactly one namespace and
 * one class named like the file. detectPsrRoot then climbs the directory chain, matching namespace
 * segments, to produce a PhpSourceRootTemplate. Templates reach module content entries through a
 * settings dialog, a notification action or direct commits, and the addSourceRoots overloads
 * remove each template from the given collection once it is placed.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.webcore.resourceRoots.WebIdeProjectStructureWithSourceConfigurable;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceInheritanceIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;

public final class PhpPsrNamespaceRootDetector {

  /**
   * Namespace like "A\B\C" could be a PSR-4 source root if it has deep enough path to be a PSR-4 root.
   */
  public static final int MIN_NAMESPACE_PREFIX = 1;

  /**
   * Depth-first recursion. For each child name, the full name is the parent plus the child. Files
   * of that namespace are examined if they lie outside vendor, stubs and any existing source root.
   * The name with a trailing backslash then becomes the parent for the next level.
   * processedDirectories holds directory URLs, and results accumulate into roots.
   */
  private static void processNamespaces(@NotNull Project project,
                                        @NotNull PhpIndex index,
                                        @NotNull Collection<String> namespaceNames,
                                        @NotNull Set<? super String> processedDirectories,
                                        @NotNull String parentNamespaceName,
                                        @NotNull Set<? super PhpSourceRootTemplate> roots) {
    for (String namespaceName : namespaceNames) {
      // The continue also skips the recursion further down, so the helper namespace is excluded
      // together with everything below it.
      if (PhpLangUtil.equalsClassNames("___PHPSTORM_HELPERS", namespaceName)) continue;

      // With parent "\" and name "App", the lookup uses "\App", and the next level is searched
      // under "\App\".
      String namespaceFqn = parentNamespaceName + namespaceName;

      Collection<PhpNamespace> namespaces = index.getNamespacesByName(namespaceFqn);
      if (!namespaces.isEmpty()) {
        for (PhpNamespace phpNamespace : namespaces) {
          PsiFile file = phpNamespace.getContainingFile();
          // Stale PSI and non-PHP files are ignored.
          if (file.isValid() && file instanceof PhpFile) {
            VirtualFile virtualFile = file.getVirtualFile();
            if (isFromVendorOrStubs(virtualFile)) continue;

            ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
            // Only files not already covered by a source root can suggest a new one.
            VirtualFile root = projectFileIndex.getSourceRootForFile(virtualFile);
            if (root == null) {
              PsiDirectory directory = file.getContainingDirectory();
              String url = directory.getVirtualFile().getUrl();
              // add returns false for a directory already seen, so each directory reaches
              // tryToRegisterSourceRoot through the first such file met in it only.
              if (processedDirectories.add(url)) {
                tryToRegisterSourceRoot(project, (PhpFile)file, roots);
              }
            }
          }
        }
      }

      // Child lookups and the next concatenation both expect the parent name to end with a
      // backslash, so one is appended only when missing.
      if (!namespaceFqn.endsWith("\\")) {
        namespaceFqn += "\\";
      }
      Collection<String> childNamespaces = getChildNamespacesByParentName(project, namespaceFqn);
      processNamespaces(project, index, childNamespaces, processedDirectories, namespaceFqn, roots);
    }
  }

  /**
   * A file qualifies only if it has exactly one top-level namespace and exactly one top-level
   * class (getOnlyItem gives null otherwise). The class name must also equal the file name without
   * extension under PHP class-name comparison, e.g. "User.php" declaring class User. Any other
   * file is skipped silently.
   */
  private static void tryToRegisterSourceRoot(@NotNull Project project,
                                              @NotNull PhpFile file,
                                              @NotNull Set<? super PhpSourceRootTemplate> roots) {
    Collection<PhpNamedElement> topLevelDefs = file.getTopLevelDefs().values();
    List<PhpNamespace> namespaces = ContainerUtil.filterIsInstance(topLevelDefs, PhpNamespace.class);
    PhpClass clazz = ContainerUtil.getOnlyItem(ContainerUtil.filterIsInstance(topLevelDefs, PhpClass.class));
    final String fileName = FileUtilRt.getNameWithoutExtension(file.getName());
    if (namespaces.size() == 1 && clazz != null && PhpLangUtil.equalsClassNames(fileName, clazz.getNameCS())) {
      final String fqn = namespaces.get(0).getFQN();
      // An empty FQN gives nothing to match against directories, so it is skipped.
      if (StringUtil.isNotEmpty(fqn)) {
        PhpSourceRootTemplate root = detectPsrRoot(project, file, fqn);
        if (root != null) {
          roots.add(root);
        }
      }
    }
  }

  /**
   * Detects the source root directory matching the file's namespace and returns it as a PSR-4 template.
   * Returns null if no suitable root is found.
   */
  @Nullable
  public static PhpSourceRootTemplate detectPsrRoot(@NotNull Project project, @NotNull PhpFile file, @NotNull String namespace) {
    // StringUtil.split drops empty pieces, so "\App\Models" gives [App, Models], and index starts
    // at the last segment.
    List<String> namespaceNames = StringUtil.split(namespace, "\\");

    // walk up the directories while their names match the namespace parts
    int index = namespaceNames.size() - 1;
    PsiDirectory prevDir = null;
    PsiDirectory currentDir = file.getContainingDirectory();

    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();

    // The walk also stops at the first directory outside project content, or once every segment
    // has matched and index drops below zero.
    while (currentDir != null && index >= 0 && projectFileIndex.isInContent(currentDir.getVirtualFile())) {
      String dirName = currentDir.getName();
      if (!PhpLangUtil.equalsClassNames(dirName, namespaceNames.get(index))) break;
      index--;

      prevDir = currentDir;
      currentDir = currentDir.getParentDirectory();
    }

    // currentDir is the first directory that did not match, i.e. the parent of the last matched
    // one. prevDir is used only when the walk ran past the filesystem root.
    final PsiDirectory root = currentDir == null ? prevDir : currentDir;

    // For any non-empty segment list this reduces to index <= 0, so at most one leading segment
    // may stay unmatched and become the prefix; an empty list leaves index at -1 and fails. For
    // example, "App\Models" in /p/src/Models/User.php matches Models, fails on src and leaves
    // index 0, giving root /p/src with prefix "App". In /p/App/Models/User.php both segments
    // match, index ends at -1, and root /p gets an empty prefix.
    final boolean isShortPrefix = index < Math.min(MIN_NAMESPACE_PREFIX, namespaceNames.size() - 1) || index == 0;
    // The root itself must be in content, which rejects a walk that stopped on a directory outside
    // content.
    if (root != null && isShortPrefix && projectFileIndex.isInContent(root.getVirtualFile())) {
      final String prefix = index < 0 ? "" : StringUtil.join(namespaceNames.subList(0, index + 1), "\\");
      final String path = root.getVirtualFile().getPath();

      final String name = PathUtil.getFileName(path);
      // A root directory named test or tests, ignoring case, becomes a test root.
      boolean isTest = StringUtil.equalsIgnoreCase(name, "test") || StringUtil.equalsIgnoreCase(name, "tests");
      return PhpSourceRootTemplate.psr4(path, prefix, isTest);
    }

    return null;
  }

  /**
   * Adds one template to the project's primary module, inside the first content entry that
   * contains it; a root equal to the content root counts. The model is committed in a write action
   * even when no entry contained the root. Without a primary module nothing happens.
   */
  private static void addSourceRoot(@NotNull Project project, @NotNull PhpSourceRootTemplate root, @NotNull String prefix) {
    final Module module = ModuleAttachProcessor.getPrimaryModule(project);
    if (module == null) {
      return;
    }

    ApplicationManager.getApplication().runWriteAction(() -> {
      ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
      ContentEntry[] contentEntries = model.getContentEntries();
      for (ContentEntry contentEntry : contentEntries) {
        VirtualFile file = contentEntry.getFile();
        if (file != null) {
          if (FileUtil.isAncestor(file.getPath(), root.getSourcePath(), false)) {
            JavaSourceRootType rootType = root.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            // The namespace prefix is stored as the source folder's package prefix.
            final JavaSourceRootProperties properties = JpsJavaExtensionService.getInstance().createSourceRootProperties(prefix);
            contentEntry.addSourceFolder(root.getSourceUrl(), rootType, properties, false);
            break;
          }
        }
      }

      model.commit();
    });
  }

  /**
   * Each template is added to the first content entry, in entry order, whose path contains it, and
   * is then removed from rootInfos. A template is therefore never added twice. The caller's
   * collection, which must be modifiable, ends up holding only templates that no entry contained.
   */
  public static void addSourceRoots(@NotNull ModifiableRootModel model, @NotNull Collection<? extends PhpSourceRootTemplate> rootInfos) {
    ContentEntry[] contentEntries = model.getContentEntries();
    for (ContentEntry contentEntry : contentEntries) {
      VirtualFile file = contentEntry.getFile();
      if (file != null) {
        List<PhpSourceRootTemplate> addedRoots = new ArrayList<>();
        for (PhpSourceRootTemplate rootInfo : rootInfos) {
          if (FileUtil.isAncestor(file.getPath(), rootInfo.getSourcePath(), false)) {
            JavaSourceRootType rootType = rootInfo.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            final JavaSourceRootProperties properties =
              JpsJavaExtensionService.getInstance().createSourceRootProperties(rootInfo.getPrefix());
            contentEntry.addSourceFolder(rootInfo.getSourceUrl(), rootType, properties, true);
            addedRoots.add(rootInfo);
          }
        }
        rootInfos.removeAll(addedRoots);
      }
    }
  }

  /**
   * Offers, through a notification, to mark the detected root for a file's namespace. An empty or
   * null namespace, or a file already inside a source root, produces nothing.
   */
  public static void detectNewRootDirectory(@NotNull Project project, @NotNull PhpFile file, @Nullable String namespace) {
    if (StringUtil.isEmpty(namespace)) {
      return;
    }

    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    VirtualFile root = projectFileIndex.getSourceRootForFile(file.getVirtualFile());
    if (root != null) return;

    PhpSourceRootTemplate newRoot = detectPsrRoot(project, file, namespace);
    if (newRoot != null) {
      final String pathToRoot = newRoot.getSourcePath();
      final String prefix = newRoot.getPrefix();
      // For a single-segment namespace whose directory did not match, the prefix equals the
      // namespace, so no suggestion is made; e.g. "App" in /p/src/Foo.php gives root /p/src with
      // prefix "App".
      if (StringUtil.equalsIgnoreCase(prefix, namespace)) {
        return;
      }

      // Only the label differs: an empty prefix is shown as PSR-0 and a non-empty one as PSR-4,
      // while the template is built the same way.
      final String psrRoot = StringUtil.isEmpty(prefix) ? "PSR-0" : "PSR-4";
      String title = PhpBundle.message("actions.mark.directory.as.psr.0.root.title", psrRoot);
      String message = StringUtil.isEmpty(prefix)
                       ? PhpBundle.message("actions.mark.directory.as.psr.0.root", pathToRoot)
                       : PhpBundle.message("actions.mark.directory.as.psr.0.root.with.prefix", pathToRoot, prefix);
      String actionText = PhpBundle.message("actions.mark.directory.as.psr.0.root.mark.psr", psrRoot);
      // The action captures newRoot and prefix and expires the notification once the root is
      // added.
      NotificationAction action = new NotificationAction(actionText) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull final Notification notification) {
          addSourceRoot(project, newRoot, prefix);
          notification.expire();
        }
      };
      PhpPsrNamespaceNotifier.showNotification(project, title, message, action);
    }
  }

  /**
   * Runs the full scan as a cancellable modal task under a read action, throwing
   * ProcessCanceledException if it is cancelled. It then opens the project structure settings of
   * each module whose content holds candidates, so the roots are added into that dialog's model.
   * Returns false when no candidates remain.
   */
  public static boolean detectNamespaceRoots(final Project project) {
    final Set<PhpSourceRootTemplate> roots = new HashSet<>();
    Runnable runnable = () -> ApplicationManager.getApplication().runReadAction((Runnable)() -> roots.addAll(findSourceRoots(project)));
    final boolean complete = ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(runnable,
                                           PhpBundle.message("actions.detect.namespace.roots.progress.title"),
                                           true, project);
    if (!complete) {
      throw new ProcessCanceledException();
    }

    // A candidate equal to the project base directory is dropped.
    roots.removeIf(info -> StringUtil.equals(info.getSourcePath(), project.getBasePath()));
    if (roots.isEmpty()) return false;

    final Module[] modules = ModuleManager.getInstance(project).getModules();
    for (final Module module : modules) {
      ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
      if (contentEntries.length > 0) {
        // One contained template is enough to open the dialog. Its callback passes the whole set,
        // leaving addSourceRoots to pick the ones inside this module and remove them.
        roots.stream().filter(info -> isInContent(contentEntries, info)).findAny().ifPresent(info -> {
          final WebIdeProjectStructureWithSourceConfigurable configurable = new WebIdeProjectStructureWithSourceConfigurable(module);
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> {
            final ModifiableRootModel model = configurable.getModifiableModel();
            addSourceRoots(model, roots);
            configurable.repaint();
          });
        });

        // The loop ends early once the set is empty, i.e. once addSourceRoots has removed every
        // placed template.
        if (roots.isEmpty()) break;
      }
    }

    return true;
  }

  /**
   * Starts from the children of the global namespace "\". Templates with equal path and prefix
   * collapse into one entry of the set.
   */
  @NotNull
  public static Set<PhpSourceRootTemplate> findSourceRoots(@NotNull Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    Collection<String> namespaces = getChildNamespacesByParentName(project, "\\");

    Set<PhpSourceRootTemplate> roots = new HashSet<>();
    processNamespaces(project, index, namespaces, new HashSet<>(), "\\", roots);
    return roots;
  }

  /**
   * Lists the direct child namespace names of parentName from PhpNamespaceInheritanceIndex within
   * project scope, skipping entries from vendor or stub files. Duplicates across files merge in
   * the set.
   */
  private static Collection<String> getChildNamespacesByParentName(@NotNull Project project, @NotNull String parentName) {
    if (parentName.isEmpty()) return Collections.emptySet();
    final Set<String> childNamespaces = new HashSet<>();

    FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();
    // The parent name is lowered before the query, because the index is queried with lower-case
    // keys.
    fileBasedIndex.processValues(PhpNamespaceInheritanceIndex.KEY, StringUtil.toLowerCase(parentName), null, (vFile, values) -> {
      if (isFromVendorOrStubs(vFile)) return true;
      childNamespaces.addAll(values);
      return true;
    }, GlobalSearchScope.projectScope(project));

    return childNamespaces;
  }

  /**
   * The vendor test is a plain substring match on the whole path, so a path containing "vendor"
   * anywhere, such as a directory named "vendors", is excluded too.
   */
  private static boolean isFromVendorOrStubs(VirtualFile vFile) {
    return vFile.getPath().contains("vendor") || PhpEmbeddedStubsNotificationProvider.isStubsFile(vFile);
  }

  /**
   * Modules are visited in order, and each consumes the templates it places, so a template lands
   * in the first module whose content contains it.
   */
  public static void addSourceRoots(@NotNull Project project, @NotNull Collection<? extends PhpSourceRootTemplate> roots) {
    final Module[] modules = ModuleManager.getInstance(project).getModules();
    for (final Module module : modules) {
      addSourceRoots(module, roots);
    }

  }

  /**
   * Modules without content entries are skipped before any model is created. Otherwise the
   * modifiable model is committed in a write action even when no template falls in this module's
   * content.
   */
  public static void addSourceRoots(@NotNull Module module, @NotNull Collection<? extends PhpSourceRootTemplate> roots) {
    ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
    if (contentEntries.length == 0) return;

    ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
    // findAny is only a presence test: one contained template triggers addSourceRoots over the
    // whole collection, which filters per entry itself.
    roots.stream()
      .filter(info -> isInContent(contentEntries, info))
      .findAny()
      .ifPresent(info -> addSourceRoots(modifiableModel, roots));
    ApplicationManager.getApplication().runWriteAction(modifiableModel::commit);
  }

  /**
   * The ancestor test is non-strict, so a template whose path equals a content entry's path counts
   * as contained. Entries without a backing file are ignored.
   */
  static boolean isInContent(ContentEntry @NotNull [] contentEntries, @NotNull PhpSourceRootTemplate info) {
    for (ContentEntry entry : contentEntries) {
      VirtualFile file = entry.getFile();
      if (file != null && FileUtil.isAncestor(file.getPath(), info.getSourcePath(), false)) return true;
    }
    return false;
  }
}
