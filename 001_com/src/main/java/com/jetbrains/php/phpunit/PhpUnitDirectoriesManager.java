/*
 * Keeps the project's PHPUnit test directories, persisted under the "PHPUnit" state in
 * phpunit.xml. When nothing is saved, getDirectories falls back to a single "tests" folder under
 * the project base path, while getExistedDirectories returns an empty list. updateDirectories
 * removes duplicates, saves the list, and registers each directory that is not already a source
 * root as a PSR-4 root. Path matching uses FileUtil.pathsEqual rather than exact string equality.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestDialog;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.roots.PhpSourceRootTemplate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.SystemIndependent;

@com.intellij.openapi.components.State(name = "PHPUnit", storages = @Storage("phpunit.xml"))
public class PhpUnitDirectoriesManager implements PersistentStateComponent<PhpUnitDirectoriesManager.State> {
  private final @NotNull Project myProject;
  /**
   * The fallback list is computed once in the constructor and is never persisted.
   */
  private final @NotNull List<@NotNull @SystemIndependent String> DEFAULT_DIRECTORIES;
  private @NotNull State myState = new State();
  private static final String DEFAULT_TESTS_DIRECTORY = "tests";

  public PhpUnitDirectoriesManager(@NotNull Project project) {
    myProject = project;
    // A project without a base path yields an empty string here instead of null.
    final String basePath = StringUtil.notNullize(myProject.getBasePath());
    // For base path /home/app this gives the single entry "/home/app/tests". Separators are
    // normalized to forward slashes.
    DEFAULT_DIRECTORIES = Collections.singletonList(FileUtil.toSystemIndependentName(Path.of(basePath, DEFAULT_TESTS_DIRECTORY).toString()));
  }

  public static @NotNull PhpUnitDirectoriesManager getInstance(@NotNull Project project) {
    return project.getService(PhpUnitDirectoriesManager.class);
  }

  public boolean hasDirectory(@NotNull String directory) {
    // Matches against the saved directories, or against the default list when none are saved.
    return ContainerUtil.exists(getDirectories(), testDirectory -> FileUtil.pathsEqual(testDirectory, directory));
  }

  public @NotNull List<@NotNull @SystemIndependent String> getDefaultDirectories() {
    return DEFAULT_DIRECTORIES;
  }

  public @NotNull List<@NotNull @SystemIndependent String> getDirectories() {
    // An empty saved list counts as "not configured", so the default directory is reported
    // instead.
    return !myState.getDirectories().isEmpty() ? myState.getDirectories() : DEFAULT_DIRECTORIES;
  }

  public @NotNull List<@NotNull @SystemIndependent String> getExistedDirectories() {
    // Unlike getDirectories, there is no fallback here, so callers see only directories that were
    // actually saved.
    return !myState.getDirectories().isEmpty() ? myState.getDirectories() : ContainerUtil.emptyList();
  }

  public void setDirectories(@NotNull List<@SystemIndependent String> directories) {
    // The given list is stored as is, with no copy and no duplicate removal.
    myState.setDirectories(directories);
  }

  public void updateDirectories(@NotNull List<@SystemIndependent String> directories) {
    // distinct() uses string equality and keeps first-occurrence order. For example, "/a/tests"
    // and "/a/tests/" are both kept. The unmodifiable result from toList() becomes the stored
    // state.
    List<@SystemIndependent String> uniqDirectories = directories.stream().distinct().toList();
    setDirectories(uniqDirectories);
    // Only the deduplicated directories not already known as source roots are added; see
    // getTestRoots.
    PhpPsrNamespaceRootDetector.addSourceRoots(myProject, getTestRoots(myProject, uniqDirectories));
  }

  private static @NotNull List<PhpSourceRootTemplate> getTestRoots(@NotNull Project project,
                                                                   @NotNull List<@SystemIndependent String> directories) {
    List<PhpSourceRootTemplate> roots = new ArrayList<>();
    Set<String> filePaths = PhpNewTestDialog.getExistedSourceRootPaths(project);
    for (String directory : directories) {
      // A directory already registered as a source root under an equal path is skipped, so it is
      // not added twice.
      if (ContainerUtil.exists(filePaths, filePath -> FileUtil.pathsEqual(filePath, directory))) {
        continue;
      }

      // Each new root is a PSR-4 template with an empty namespace prefix.
      roots.add(PhpSourceRootTemplate.psr4(directory, "", true));
    }

    return roots;
  }

  @Override
  public @NotNull State getState() {
    // The live state object is returned, so the platform serializes whatever the setters last
    // stored.
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded state replaces the current one entirely, with no merge.
    myState = state;
  }

  /**
   * Applies the same pathsEqual matching as hasDirectory to an arbitrary collection.
   */
  public static boolean hasDirectoryPath(@NotNull Collection<@NotNull String> directories, @NotNull String directory) {
    return ContainerUtil.exists(directories, path -> FileUtil.pathsEqual(path, directory));
  }

  /**
   * Persisted bean. equals and hashCode depend only on the directory list, in order.
   */
  static class State {
    private @NotNull List<@NotNull String> myDirectories = new ArrayList<>();

    public @NotNull List<@NotNull String> getDirectories() {
      return myDirectories;
    }

    public void setDirectories(@NotNull List<@NotNull String> directories) {
      myDirectories = directories;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      State state = (State)o;
      return myDirectories.equals(state.myDirectories);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myDirectories);
    }
  }
}
