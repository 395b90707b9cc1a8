/*
 * Suggests directories where a PHP namespace's files could live by combining several strategies.
 * The outer provider runs three nested providers in a fixed order (directories already declaring
 * the namespace, paths relative to the caller's own namespace, then every usable source root with
 * a package prefix) and merges their lists keeping first occurrences, so earlier strategies rank
 * higher. The static helpers map a namespace onto a root by checking and stripping a prefix, taken
 * either from a source folder's package prefix or from a known namespace, and appending the rest
 * as a path. A separate provider limited to the context's own source root is exposed through its
 * own getter.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;

import static com.jetbrains.php.lang.PhpLangUtil.toFQN;
import static com.jetbrains.php.lang.PhpLangUtil.toName;

public class PhpDirectoryByPsrProvider implements PhpDirectoryProvider {
  
  private static final PhpDirectoryProvider ourDefaultProvider = new PhpDirectoryByPsrProvider();
  /**
   * Kept outside myProviders, so the aggregating methods never consult it; callers reach it only
   * through getSourceRootProvide.
   */
  private static final PhpDirectoryProvider ourBySourceRootProvider = new PhpDirectoryBySourceRootProvider();

  /**
   * Shared by every instance and filled once by the static initializer; the insertion order below
   * decides how suggestions are ranked in the merged result.
   */
  private static final List<PhpDirectoryProvider> myProviders = new ArrayList<>();
  static {
    myProviders.add(new PhpDirectoryByExistingNamespacesProvider());
    myProviders.add(new PhpDirectoryByRelativeNamespacesProvider());
    myProviders.add(new PhpDirectoryByAllSourceRootsProvider());
  }

  public static PhpDirectoryProvider getDefaultProvider() {
    return ourDefaultProvider;
  }

  public static PhpDirectoryProvider getSourceRootProvide() {
    return ourBySourceRootProvider;
  }

  /**
   * Collects the four-argument answer of each provider in list order and drops repeats with a
   * linear contains check, so the first provider to name a directory fixes its position.
   */
  @NotNull
  @Override
  public List<String> suggestDirectories(
      @NotNull final Project project,
      @NotNull final String toNamespaceName,
      @NotNull final VirtualFile fromDir,
      @Nullable final String fromNamespace
  ) {
    List<String> directories = new ArrayList<>();
    for (final PhpDirectoryProvider provider : myProviders) {
      List<String> suggestions = provider.suggestDirectories(project, toNamespaceName, fromDir, fromNamespace);
      for (String suggestion : suggestions) {
        if (!directories.contains(suggestion)) {
          directories.add(suggestion);
        }
      }
    }
    return directories;
  }

  /**
   * Same merge for the three-argument form; the relative-namespace provider contributes nothing
   * here because it needs a from-namespace.
   */
  @NotNull
  @Override
  public List<String> suggestDirectories(
      @NotNull final Project project,
      @NotNull final VirtualFile contextDir,
      @NotNull final String namespaceName
  ) {
    List<String> directories = new ArrayList<>();
    for (final PhpDirectoryProvider provider : myProviders) {
      List<String> suggestions = provider.suggestDirectories(project, contextDir, namespaceName);
      for (String suggestion : suggestions) {
        if (!directories.contains(suggestion)) {
          directories.add(suggestion);
        }
      }
    }
    return directories;
  }

  /**
   * Returns null when either input is missing or the namespace lies outside the prefix. Example:
   * prefix "App", root url ".../src", namespace "App\Models" gives "Models", so ".../src/Models"
   * in presentable form; a namespace equal to the prefix yields the root itself.
   */
  @Nullable
  public static String suggestDirectory(@Nullable final String prefix, @Nullable final VirtualFile root, @NotNull final String namespace) {
    if (prefix == null || root == null || !containsPrefix(prefix, namespace)) return null;
    final StringBuilder url = new StringBuilder(root.getUrl());
    final String namespaceWithoutPrefix = cutPrefix(namespace, prefix);
    if (StringUtil.isNotEmpty(namespaceWithoutPrefix)) {
      url.append("/");
      url.append(namespaceWithoutPrefix);
    }
    return PathUtil.toPresentableUrl(url.toString());
  }

  @NotNull
  public static String cutPrefix(@NotNull final String namespace, @NotNull final String prefix) {
    // The search for a backslash starts at prefix.length() - 1 so it also works when the prefix
    // ends with one. Prefix "App" on "App\Models" finds index 3 and returns "Models"; "App\" finds
    // index 3 too; an empty prefix gives 0 and keeps the whole namespace; no backslash after the
    // prefix gives -1 and an empty string.
    final int i = prefix.isEmpty() ? 0 : StringUtil.indexOf(namespace, '\\', prefix.length() - 1);
    return (i < 0 || i >= namespace.length()) ? "" : i == 0 ? namespace : namespace.substring(i + 1);
  }

  /**
   * Enforces a segment boundary so "App" matches "App" and "App\Models" but not "Application"; an
   * empty prefix matches any namespace.
   */
  public static boolean containsPrefix(@NotNull final String prefix, @NotNull final String namespace) {
    if (!StringUtil.startsWith(namespace, prefix)) return false;
    if (prefix.isEmpty() || namespace.length() == prefix.length()) return true;

    return prefix.endsWith("\\") || namespace.charAt(prefix.length()) == '\\';
  }

  @NotNull
  public static String getFolderPrefix(@NotNull final SourceFolder folder) {
    // Package prefixes may be written with slashes; they are turned into backslashes and stripped
    // of leading and trailing ones, so "/App/Models/" becomes "App\Models".
    final String prefix = StringUtil.replace(folder.getPackagePrefix(), "/", "\\");
    return StringUtil.trimEnd(StringUtil.trimStart(prefix, "\\"), "\\");
  }


  /**
   * Suggests directories only under the source root containing the context directory, using the
   * package prefix of each source folder mapped to that root.
   */
  private static class PhpDirectoryBySourceRootProvider implements PhpDirectoryProvider {

    @NotNull
    @Override
    public List<String> suggestDirectories(
        @NotNull final Project project,
        @NotNull final VirtualFile contextDir,
        @NotNull final String namespaceName
    ) {
      final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
      final VirtualFile root = fileIndex.getSourceRootForFile(contextDir);

      // A context outside every source root has no prefix to apply, so nothing is suggested.
      if (root == null) {
        return ContainerUtil.emptyList();
      }

      return findSourceRoots(project, contextDir, root)
          .map(source -> suggestDirectory(getFolderPrefix(source), root, namespaceName))
          .filter(directory -> directory != null)
          .collect(Collectors.toList());
    }

    @NotNull
    private static Stream<SourceFolder> findSourceRoots(@NotNull final Project project,
                                                        @NotNull final VirtualFile context,
                                                        @NotNull final VirtualFile root) {
      Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(context);
      VirtualFile contentRoot = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(context);

      // Narrows to the context's module and content entry before matching the source root, so
      // prefixes from unrelated entries are ignored; if either the module or the content root
      // cannot be found the stream is empty.
      return module != null && contentRoot != null ?
           Stream.of(ModuleRootManager.getInstance(module).getContentEntries())
               .filter(entry -> contentRoot.equals(entry.getFile()))
               .flatMap(entry -> Stream.of(entry.getSourceFolders()))
               .filter(source -> root.equals(source.getFile())) :
           Stream.empty();
    }
  }

  /**
   * Tries every source folder of every module with its package prefix, listing results from the
   * context's own source root first.
   */
  private static class PhpDirectoryByAllSourceRootsProvider implements PhpDirectoryProvider {

    @NotNull
    @Override
    public List<String> suggestDirectories(
        @NotNull final Project project,
        @NotNull final VirtualFile contextDir,
        @NotNull final String namespaceName
    ) {
      final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
      final VirtualFile root = fileIndex.getSourceRootForFile(contextDir);

      if (root == null) {
        return Collections.emptyList();
      }

      // Two lists keep the ranking: the context's own root first, all other roots after, each in
      // module and entry iteration order.
      List<String> currentSourceRoot = new SmartList<>();
      List<String> otherSourceRoots = new SmartList<>();
      for (final Module module : ModuleManager.getInstance(project).getModules()) {
        for (final ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
          final List<String> excludedFolders = entry.getExcludeFolderUrls();
          for (final SourceFolder folder : entry.getSourceFolders()) {
            // isAncestor is non-strict here, so a source folder whose URL equals an excluded URL
            // is skipped as well as one nested inside it.
            if (isInExcluded(excludedFolders, folder)) continue;
            if (isGeneratedSources(folder)) continue;

            final String prefix = getFolderPrefix(folder);
            // A folder whose file cannot be resolved passes a null root, which makes
            // suggestDirectory return null and the folder is silently skipped.
            final String directory = suggestDirectory(prefix, folder.getFile(), namespaceName);
            if (directory != null) {
              if (root.equals(folder.getFile())) {
                currentSourceRoot.add(directory);
              } else {
                otherSourceRoots.add(directory);
              }
            }
          }
        }
      }

      currentSourceRoot.addAll(otherSourceRoots);
      return currentSourceRoot;
    }

    /**
     * Only Java-style SOURCES properties are inspected; for other root types the lookup yields
     * null and the folder counts as not generated.
     */
    private static boolean isGeneratedSources(SourceFolder folder) {
      JavaSourceRootProperties properties = folder.getJpsElement().getProperties(JavaModuleSourceRootTypes.SOURCES);
      return properties != null && properties.isForGeneratedSources();
    }

    private static boolean isInExcluded(@NotNull final List<String> excludedFolders, @NotNull final SourceFolder folder) {
      final String url = folder.getUrl();
      for (final String excludeFolder : excludedFolders) {
        if (FileUtil.isAncestor(excludeFolder, url, false)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Treats the caller's namespace as anchored at its directory. Example: fromNamespace "App\Http"
   * in ".../src/Http" and target "App\Http\Controllers" gives ".../src/Http/Controllers"; a target
   * outside fromNamespace gives nothing.
   */
  private static class PhpDirectoryByRelativeNamespacesProvider implements PhpDirectoryProvider {

    @NotNull
    @Override
    public List<String> suggestDirectories(
        @NotNull final Project project,
        @NotNull final VirtualFile contextDir,
        @NotNull final String namespaceName
    ) {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    public List<String> suggestDirectories(
        @NotNull final Project project,
        @NotNull final String toNamespaceName,
        @NotNull final VirtualFile fromDir,
        @Nullable final String fromNamespace
    ) {
      if (fromNamespace == null) return Collections.emptyList();
      final String mainDirectory = suggestDirectory(fromNamespace, fromDir, toNamespaceName);
      // Other directories that also declare the from-namespace are used as additional anchors for
      // the same relative mapping.
      final Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(toFQN(toName(fromNamespace)));
      if (namespaces.isEmpty()) {
        return mainDirectory == null ? Collections.emptyList() : new SmartList<>(mainDirectory);
      }

      List<String> suggestions = new SmartList<>();
      if (mainDirectory != null) {
        suggestions.add(mainDirectory);
      }
      final Set<String> processedDirectories = new HashSet<>();
      // The caller's own directory is pre-marked so it is not suggested a second time through the
      // index results.
      processedDirectories.add(fromDir.getPath());
      for (final PhpNamespace namespace : namespaces) {
        final VirtualFile directoryFile = namespace.getContainingFile().getContainingDirectory().getVirtualFile();
        // Declarations outside the project's content roots, such as library files, are not used as
        // anchors.
        boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(directoryFile);
        if (isInProject && processedDirectories.add(directoryFile.getPath())) {
          String directory = suggestDirectory(fromNamespace, directoryFile, toNamespaceName);
          if (directory != null) {
            suggestions.add(directory);
          }
        }
      }

      return suggestions;
    }
  }

  /**
   * Suggests directories that already hold files declaring the target namespace, ranked by
   * closeness to the context directory.
   */
  private static class PhpDirectoryByExistingNamespacesProvider implements PhpDirectoryProvider {
    @NotNull
    @Override
    public List<String> suggestDirectories(
        @NotNull Project project,
        @NotNull VirtualFile contextDir,
        @NotNull String namespaceName
    ) {
      final Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(toFQN(namespaceName));
      // With no existing declarations this strategy has nothing to offer and the later providers
      // take over.
      if (namespaces.isEmpty()) {
        return Collections.emptyList();
      }
      String contextPath = contextDir.getPath();
      final List<String> closeSuggestions = new SmartList<>();
      final List<String> otherSuggestions = new SmartList<>();
      final Set<String> processedDirectories = new HashSet<>();

      for (final PhpNamespace namespace : namespaces) {
        final VirtualFile directoryFile = namespace.getContainingFile().getContainingDirectory().getVirtualFile();
        boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(directoryFile);
        if (isInProject) {
          String path = directoryFile.getPath();
          // Many files in one directory can declare the same namespace; the set keeps each
          // directory once.
          if (processedDirectories.add(path)) {
            // directories on the same branch as the context come first
            if (FileUtil.isAncestor(contextPath, path, false) || FileUtil.isAncestor(path, contextPath, false)) {
              closeSuggestions.add(directoryFile.getPresentableUrl());
            } else {
              otherSuggestions.add(directoryFile.getPresentableUrl());
            }
          }
        }
      }

      // Close suggestions are placed before the rest so directories on the context's branch rank
      // first.
      closeSuggestions.addAll(otherSuggestions);
      return closeSuggestions;
    }
  }
}
