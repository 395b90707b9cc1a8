/*
 * Builds search scopes for PHP reference inspections and tests whether an analysis scope covers
 * the whole project. getReferencesSearchScopeOutOf turns an analysis scope into a global scope and
 * negates it. It then narrows the complement to PHP and extension-contributed file types, drops
 * files under the IDE home or the archived classes location, and makes the result a concrete file
 * set by walking project content. containsProjectScope picks a coverage check by the analysis
 * scope's type code. Scope conversion and per-file acceptance run inside read actions.
 */
package com.jetbrains.php.lang.inspections.reference.util;

import com.google.common.base.Predicates;
import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.inspections.reference.PhpReferenceScopeExtension;

import java.util.Arrays;
import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpRefScopeUtil {

  /**
   * Calculates global search scope {@link GlobalSearchScope} for references
   * by specific {@link AnalysisScope} that is outside the current specific one.
   *
   * @param analysisScopeToFilter is the {@link AnalysisScope}
   *                              to limit {@link GlobalSearchScope} instead of
   * @return {@link GlobalSearchScope} with references outside a specific {@link AnalysisScope};
   * this {@link GlobalSearchScope} will include everything in the project
   * except files from the specific {@link AnalysisScope}
   */
  @NotNull
  public static GlobalSearchScope getReferencesSearchScopeOutOf(@NotNull AnalysisScope analysisScopeToFilter) {
    // Converting an analysis scope reads PSI, so it runs under a read action.
    SearchScope searchScopeToFilter = ReadAction.compute(analysisScopeToFilter::toSearchScope);

    Project project = analysisScopeToFilter.getProject();
    // Intersecting with the project scope drops non-project parts of the analysis scope before it
    // is negated.
    GlobalSearchScope globalScopeToFilter = GlobalSearchScopeUtil.toGlobalSearchScope(searchScopeToFilter, project)
      .intersectWith(GlobalSearchScope.projectScope(project));

    // The negated scope accepts every file outside the analysis scope, including non-project
    // files. Those are removed only when files are collected below.
    GlobalSearchScope referencesSearchScope = getReferencesSearchScope(GlobalSearchScope.notScope(globalScopeToFilter));

    // The lazy complement becomes an explicit list gathered from project content, so the returned
    // filesScope never holds files outside content roots.
    Collection<VirtualFile> files = getFilesFromTheScope(project, referencesSearchScope);
    return ReadAction.compute(() -> GlobalSearchScope.filesScope(project, files));
  }

  @NotNull
  public static Collection<VirtualFile> getFilesFromTheScope(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    // Collects each accepted file once.
    CommonProcessors.CollectUniquesProcessor<VirtualFile> processor = new CommonProcessors.CollectUniquesProcessor<>();
    // The filter evaluates scope membership under a read action. Only files passing it reach the
    // processor.
    ProjectFileIndex.getInstance(project).iterateContent(processor::process,
                                                         file -> ReadAction.compute(() -> searchScope.accept(file)));
    return processor.getResults();
  }

  /**
   * Returns global search scope {@link GlobalSearchScope} restricted to PHP files and
   * the file types contributed by {@link PhpReferenceScopeExtension}s, without built-in libraries.
   *
   * @param scope is the {@link GlobalSearchScope} to limit instead of
   * @return global search scope {@link GlobalSearchScope} filtered by file type and given {@link GlobalSearchScope}
   */
  @NotNull
  public static GlobalSearchScope getReferencesSearchScope(@NotNull GlobalSearchScope scope) {
    // File-type restriction is applied first, and the built-in-library check wraps it.
    return filterBuiltInLibraries(restrictByRefFileTypes(scope));
  }

  @NotNull
  private static GlobalSearchScope filterBuiltInLibraries(@NotNull GlobalSearchScope globalSearchScope) {
    return new DelegatingGlobalSearchScope(globalSearchScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // A file must pass the delegate scope and not lie strictly under the IDE home or archived
        // classes directory.
        return super.contains(file) && !isByBuiltInLibrary(file);
      }
    };
  }

  @NotNull
  private static GlobalSearchScope restrictByRefFileTypes(@NotNull GlobalSearchScope scope) {
    GlobalSearchScope phpFilesScope = GlobalSearchScope.getScopeRestrictedByFileTypes(scope, PhpFileType.INSTANCE);

    // Starts from the PHP-only scope and unions each extension's scope built from the same input.
    // With no extensions, the result is the PHP scope alone.
    return Arrays.stream(PhpReferenceScopeExtension.EP_NAME.getExtensions())
      .map((ep) -> ep.getFileTypeScope(scope)).reduce(phpFilesScope, GlobalSearchScope::union);
  }

  /**
   * Returns true if any content root path differs from rootPath. For example, roots {/p} with /p
   * give false, roots {/p, /lib} give true, and no roots give false.
   */
  private static boolean hasAnotherRoots(@NotNull Project project, @NotNull String rootPath) {
    return StreamEx.of(ProjectRootManager.getInstance(project).getContentRoots())
      .map(VirtualFile::getPath)
      .anyMatch(Predicates.not(rootPath::equals));
  }

  /**
   * A directory scope counts as the whole project only when there is a base path, every content
   * root equals it, and the scope's element resolves to that same path.
   */
  private static boolean containsAllDirectories(@NotNull Project project, @NotNull AnalysisScope analysisScope) {
    String basePath = project.getBasePath();
    if (basePath == null || hasAnotherRoots(project, basePath)) {
      return false;
    }

    PsiElement element = analysisScope.getElement();
    VirtualFile vDirectory = PsiUtilCore.getVirtualFile(element);
    return vDirectory != null && basePath.equals(vDirectory.getPath());
  }

  private static boolean containsAllModules(@NotNull Project project, @NotNull AnalysisScope analysisScope) {
    Module[] existingModules = ModuleManager.getInstance(project).getModules();
    // With zero modules, this is true.
    return ContainerUtil.all(existingModules, analysisScope::containsModule);
  }

  private static boolean containsAllFiles(@NotNull Project project, @NotNull AnalysisScope scope) {
    // The restricted scope doubles as a VirtualFileFilter, so only PHP and extension-typed files
    // are checked.
    VirtualFileFilter phpFileFilter = restrictByRefFileTypes(GlobalSearchScope.projectScope(project));
    // Iteration stops and returns false at the first filtered file the analysis scope lacks. True
    // means every such project file is covered.
    return ProjectRootManager.getInstance(project).getFileIndex().iterateContent(scope::contains, phpFileFilter);
  }

  /**
   * Type 1 is always treated as whole-project and unknown types as not. Type 2 tries the cheap
   * directory match before the full file walk.
   */
  public static boolean containsProjectScope(@NotNull Project project, @NotNull AnalysisScope scope) {
    final boolean result;
    // values are AnalysisScope scope type codes
    switch (scope.getScopeType()) {
      case 1:
        result = true;
        break;
      case 3:
      case 8:
      case 9:
        result = containsAllFiles(project, scope);
        break;
      case 4:
      case 7:
        result = containsAllModules(project, scope);
        break;
      case 2:
        result = containsAllDirectories(project, scope) ||
                 containsAllFiles(project, scope);
        break;
      default:
        result = false;
    }
    return result;
  }

  public static boolean isByBuiltInLibrary(@NotNull VirtualFile virtualFile) {
    // Strict ancestry, so a path equal to the home directory itself does not match.
    if (FileUtil.isAncestor(PathManager.getHomePath(), virtualFile.getPath(), true)) {
      return true;
    }

    // This location can be null, hence the guard.
    String relevantJarsRoot = PathManager.getArchivedCompliedClassesLocation();
    if (relevantJarsRoot != null && FileUtil.isAncestor(relevantJarsRoot, virtualFile.getPath(), true)) {
      return true;
    }
    return false;
  }
}
