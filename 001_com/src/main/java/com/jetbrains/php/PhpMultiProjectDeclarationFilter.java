package com.jetbrains.php;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows several same-named PHP declarations to those nearest the reference, judged by content
 * roots and vendor directories; any step that cannot decide returns the input unchanged.
 */
public final class PhpMultiProjectDeclarationFilter implements PhpMultipleDeclarationFilter {
  @Override
  public <E extends PhpNamedElement> Collection<E> filter(@NotNull PsiElement point, Collection<E> candidates) {
    // The registry flag defaults to on; turning it off restores plain resolve for every reference.
    if (!Registry.is("php.use.multiproject.ref.resolver", true)) {
      return candidates;
    }
    // A single candidate needs no choosing; the size check here counts candidates before the ones
    // without a file are dropped.
    if (candidates.size() == 1) return candidates;
    if (point.getContainingFile() == null) return candidates;
    PsiFile file = point.getContainingFile();
    if (file.getVirtualFile() == null) return candidates;

    // Candidates with no containing file or virtual file are dropped here, so they never come back
    // from the narrowed branches.
    Collection<Candidate<E>> candidatesList = ContainerUtil.mapNotNull(candidates, candidate ->
      (candidate.getContainingFile() == null || candidate.getContainingFile().getVirtualFile() == null)
      ? null : new Candidate<>(candidate, candidate.getContainingFile().getVirtualFile() )
    );

    final Project project = file.getProject();

    // If any candidate lies under a runtime library root, the whole unfiltered set is returned,
    // not only the library ones.
    Set<VirtualFile> stubRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(project);
    // candidates from runtime library roots keep the default resolve
    if (ContainerUtil.exists(candidatesList, candidate -> VfsUtilCore.isUnder(candidate.file, stubRoots))) {
      return candidates;
    }

    VirtualFile referenceVF = file.getVirtualFile();
    // A candidate stays only if one content root contains both it and the reference file; being in
    // the project under different roots is not enough.
    Collection<Candidate<E>> currentProjectCandidates = ContainerUtil.filter(
      candidatesList,
      candidate -> {
        boolean isInTheSameRoot = false;
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(project).getContentRoots()) {
          if (VfsUtilCore.isAncestor(contentRoot, candidate.file, false) &&
              VfsUtilCore.isAncestor(contentRoot, referenceVF, false)) {
            isInTheSameRoot = true;
            break;
          }
        }
      return isInTheSameRoot;
      }
    );

    // No candidate sharing a root with the reference means nothing better is known, so the
    // original set is returned.
    if (currentProjectCandidates.isEmpty()) return candidates;
    if (currentProjectCandidates.size() == 1) return getNamedElements(currentProjectCandidates);


    Collection<Candidate<E>> closestCandidates;
    // The reference check needs "/vendor/" as a whole path segment, while the candidate checks
    // match "vendor" anywhere in the path, so a directory such as "vendors" counts for candidates
    // only.
    if (referenceVF.getPath().contains("/vendor/")) {
      closestCandidates = ContainerUtil.filter(currentProjectCandidates, candidate -> candidate.file.getPath().contains("vendor"));
      // This branch may end empty when no candidate shares the reference's nearest vendor
      // directory, and it returns that empty result rather than falling back.
      closestCandidates = getClosestResultForVendorFromVendors(referenceVF, closestCandidates);
    }
    else {
      closestCandidates = ContainerUtil.filter(currentProjectCandidates, candidate -> !candidate.file.getPath().contains("vendor"));
      // Project sources win; vendor code is consulted only when every remaining candidate has
      // "vendor" in its path.
      if (closestCandidates.isEmpty()) {
        closestCandidates = getCandidatesFromTopVendor(project, referenceVF, currentProjectCandidates);
      }
    }

    return getNamedElements(closestCandidates);
  }

  private static <K extends PhpNamedElement> Collection<K> getNamedElements(Collection<Candidate<K>> candidates) {
    return ContainerUtil.map(candidates, candidate -> candidate.element);
  }

  @SuppressWarnings("IdentifierGrammar")
  /**
   * structural:         (__root__)
   *                     /          \
   *                    /            \
   *            _vendor_A              _vendor_B_
   *             /     \                     \
   *            _vendor_ _                __vendor
   *             /        \               /  \
   *        _pkg_a_ ref -> pkg    _pkg_b_ pkg -> ref
   *        /     \
   *    file_A    file_B
   *
   * Resolve should choose between file_A and file_B.
   * It means say:
   *    <p>``Give me the closest result for package_a``</p>
   *    <p>``Give me the closest result for package_b``</p>
   * @param referenceFile reference from where we start search
   * @return element defined with the closest package_b. if several version in differ vendor, only one from the vendor shipped with reference is returned
   */
  private static @NotNull <K extends PhpNamedElement> Collection<Candidate<K>> getClosestResultForVendorFromVendors
    (@NotNull VirtualFile referenceFile,  @NotNull Collection<Candidate<K>> candidates) {

    // Holds because the reference path contains "/vendor/"; only the nearest vendor ancestor is
    // compared, so candidates in nested vendors under it do not match.
    VirtualFile parentVendorForReference = VfsUtilCore.findContainingDirectory(referenceFile, "vendor");
    assert (parentVendorForReference != null);
    return ContainerUtil.filter(candidates, candidate -> {
      VirtualFile parentVendor = VfsUtilCore.findContainingDirectory(candidate.file, "vendor");
      return parentVendorForReference.equals(parentVendor);
    });
  }

  @SuppressWarnings("IdentifierGrammar")
  /**
   * structural:        (__root__)
   *                    /          \
   *                   /            \
   *           _vendor_A              _vendor_B_
   *            /     \                     \
   *      pkg_a ref    _package_x         __vendor__
   *                   /          \           \
   *          __vendor_         file_A       file_B
   *           /     \
   *    file_1    file_2
   *
   * The goal here is to resolve ideally to the file_B, but file_A is more importantly than file_*
   * the rule is: vendor defined upper than the top vendor is better, than vendor lower.
   * Also, if there is a vendor lower, and without any vendor upper, return this vendor.
   *
   * In case there are fewer than two vendor directories return silently 'candidates'
   *
   * @param project to search
   * @param referenceFile to start
   * @param candidates candidates to choose from
   * @return candidates whose vendor directory's parent contains the reference, or all candidates if there are none
   */
  private static @NotNull <K extends PhpNamedElement> Collection<Candidate<K>> getCandidatesFromTopVendor
      (@NotNull Project project, @NotNull VirtualFile referenceFile, @NotNull Collection<Candidate<K>> candidates) {
    // Counts every file or directory named "vendor" in the whole search scope, libraries included.
    Collection<VirtualFile> vendors = FilenameIndex.getVirtualFilesByName("vendor", GlobalSearchScope.everythingScope(project));
    if (vendors.size() < 2) {
      return candidates; // a single vendor directory leaves nothing to choose between
    }

    Collection<Candidate<K>> closestCandidates = ContainerUtil.filter(candidates, candidate -> {
      VirtualFile vendorOfCandidate = VfsUtilCore.findContainingDirectory(candidate.file, "vendor");
      // A candidate is close when the directory that holds its vendor directory also contains the
      // reference, so vendors above the reference qualify and sibling or nested ones do not.
      return (vendorOfCandidate != null && VfsUtilCore.isAncestor(vendorOfCandidate.getParent(), referenceFile, false));
    });
    // Falls back to the full set rather than returning nothing.
    return !closestCandidates.isEmpty() ? closestCandidates : candidates;
  }

  private static final class Candidate<E extends PhpNamedElement> {
    public VirtualFile file;
    public E element;

    private Candidate(E element, VirtualFile file) {
      this.element = element;
      this.file = file;
    }
  }
}
