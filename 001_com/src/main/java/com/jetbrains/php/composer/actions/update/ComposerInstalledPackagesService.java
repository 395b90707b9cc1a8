/*
 * Caches, for one Composer config, the installed version of each package, keyed
 * case-insensitively. The cache is rebuilt from ComposerConfigUtils' installed-package data when
 * the config is initialized or its lock file changes, and a lock change also publishes
 * packageRefreshed on the project topic. Rebuilds and reads share one lock, so a reader sees
 * either the old or the new full map. Instances are obtained by context file through a
 * project-level factory, and static helpers gather data across all of them.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.InstalledPackageData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstalledPackagesService implements ComposerConfigFileListener {

  @Topic.ProjectLevel
  public static final Topic<ComposerUpdateListener> PACKAGE_MANAGER_TOPIC = new Topic<>(ComposerUpdateListener.class);

  /**
   * Case-insensitive keys, so getCurrentPackageVersion("Vendor/Pkg") finds an entry stored as
   * "vendor/pkg".
   */
  private final Map<String, String> myPackageToCurrentVersion = CollectionFactory.createCaseInsensitiveStringMap();
  private final Object myLock = new Object();

  private final Project myProject;
  private final VirtualFile myConfig;

  ComposerInstalledPackagesService(@NotNull Project project, @NotNull VirtualFile config) {
    myProject = project;
    myConfig = config;
  }

  @Override
  public void composerConfigInitialized() {
    updateInstalledPackagesVersions();
  }

  /**
   * Edits to the config alone leave the cache untouched; only initialization and lock changes
   * refresh it.
   */
  @Override
  public void composerJsonChanged() {
  }

  @Override
  public void composerLockChanged(boolean mayBeInDumbMode) {
    updateInstalledPackagesVersions();
    // Published after the cache is rebuilt, so subscribers read the new versions.
    myProject.getMessageBus().syncPublisher(PACKAGE_MANAGER_TOPIC).packageRefreshed(myProject);
  }

  private void updateInstalledPackagesVersions() {
    List<InstalledPackageData> installedPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(myConfig);
    updateCurrentPackageVersions(installedPackages);
  }

  /**
   * Clear and refill happen together under myLock, so getCurrentPackageVersion never sees a
   * half-built map. An empty list leaves the map empty, and every lookup then returns null. Names
   * that differ only in case overwrite each other, and the last one's version wins.
   */
  public void updateCurrentPackageVersions(@NotNull List<InstalledPackageData> installedPackages) {
    synchronized (myLock) {
      myPackageToCurrentVersion.clear();
      for (InstalledPackageData installedPackage : installedPackages) {
        myPackageToCurrentVersion.put(installedPackage.getName(), installedPackage.getVersion());
      }
    }
  }

  @Nullable
  public String getCurrentPackageVersion(@NotNull String packageName) {
    synchronized (myLock) {
      return myPackageToCurrentVersion.get(packageName);
    }
  }

  public @Nullable VirtualFile getConfig() {
    return myConfig;
  }

  /**
   * Delegates to the factory service; a null context is passed to it as is.
   */
  public static @Nullable ComposerInstalledPackagesService getInstance(@NotNull Project project, @Nullable VirtualFile context) {
    ComposerInstalledPackagesServiceFactory serviceFactory = project.getService(ComposerInstalledPackagesServiceFactory.class);
    return serviceFactory.getOrCreateInstance(context);
  }

  public static @Nullable ComposerInstalledPackagesService getInstance(@NotNull Project project, @Nullable PsiElement context) {
    // A null element gives a null file, which the factory then receives.
    VirtualFile virtualFile = context != null ? context.getContainingFile().getVirtualFile() : null;
    return getInstance(project, virtualFile);
  }

  public static Collection<InstalledPackage> getAllInstalledPackages(@NotNull Project project) {
    // Collected into a set of records, so a name and version installed under several configs
    // appears once, while different versions of the same name stay as separate entries.
    return getAllInstances(project)
      .stream()
      .flatMap(it -> it.getPackageToCurrentVersion().entrySet().stream())
      .map(packageVersion -> new InstalledPackage(packageVersion.getKey(), packageVersion.getValue()))
      .collect(Collectors.toSet());
  }

  public static Collection<ComposerInstalledPackagesService> getAllInstances(@NotNull Project project) {
    ComposerInstalledPackagesServiceFactory serviceFactory = project.getService(ComposerInstalledPackagesServiceFactory.class);
    return serviceFactory.getAllInstances();
  }

  public record InstalledPackage(String name, String version) {
  }

  public interface ComposerUpdateListener {
    void packageRefreshed(@NotNull Project project);
  }

  /**
   * Returns a plain HashMap copy taken under the lock, so callers can read it without holding
   * myLock, but lookups on the copy are case-sensitive, unlike the cached map.
   */
  public Map<String, String> getPackageToCurrentVersion() {
    synchronized (myLock) {
      return new HashMap<>(myPackageToCurrentVersion);
    }
  }
}
