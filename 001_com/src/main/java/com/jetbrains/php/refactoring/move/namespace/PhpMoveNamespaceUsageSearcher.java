/*
 * Collects everything that must change when a PHP namespace is moved to a new name.
 * findChildNamespaceDeclarations walks the PHP index down through every nested child namespace and
 * returns at most one declaration per file. findUsages turns the given declarations into
 * declaration usages. It then searches references to the first namespace and, optionally, strings,
 * comments and text. Each hit is paired with its rewritten text and, when its file path is a key
 * of movedFiles, that file's creation info; duplicates are removed from the result.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceUsageSearcher {
  private final Project myProject;

  public PhpMoveNamespaceUsageSearcher(Project project) {
    myProject = project;
  }

  /**
   * Builds a fresh searcher on every call; no instance is cached or shared.
   */
  public static PhpMoveNamespaceUsageSearcher getInstance(@NotNull Project project) {
    return new PhpMoveNamespaceUsageSearcher(project);
  }

  public List<PhpNamespace> findChildNamespaceDeclarations(@NotNull PhpNamespace namespace) {
    List<String> values = new ArrayList<>();
    // Each queued name ends with a backslash, so a child's short name can be appended directly:
    // for a parent X with child B, X\B is recorded and X\B\ is queued for the next level.
    // Traversal order does not affect the result, since every level is collected.
    Queue<String> toProcess = new PriorityQueue<>();
    toProcess.add(namespace.getFQN() + "\\");
    PhpIndex phpIndex = PhpIndex.getInstance(myProject);
    while (!toProcess.isEmpty()) {
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);
      for (String child : children) {
        String childQualifiedName = next + child;
        toProcess.add(childQualifiedName + "\\");
        values.add(childQualifiedName);
      }
    }

    // keep only one declaration per containing file
    Set<String> containingFiles = new HashSet<>();
    List<PhpNamespace> declarations = new ArrayList<>();
    for (String value : values) {
      Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(value);
      for (PhpNamespace phpNamespace : namespaces) {
        // Set.add returns false for a path already seen, so later declarations in the same file
        // are dropped; invalid namespaces are skipped before their file is touched.
        if (phpNamespace.isValid() && containingFiles.add(phpNamespace.getContainingFile().getVirtualFile().getPath())) {
          declarations.add(phpNamespace);
        }
      }
    }
    return declarations;
  }

  public UsageInfo[] findUsages(@NotNull final Collection<PhpNamespace> namespaces,
                                @NotNull SearchScope searchScope,
                                @NotNull final String newNamespaceName,
                                @NotNull final Map<String, PhpFileCreationInfo> movedFiles,
                                boolean searchInStringsAndComments,
                                boolean searchForTextOccurrences) {
    List<UsageInfo> usages = new ArrayList<>();
    // The collection must be non-empty, otherwise next() throws; the first namespace alone
    // supplies the old name and drives both searches.
    PhpNamespace mainNamespace = namespaces.iterator().next();

    for (final PhpNamespace namespace : namespaces) {
      PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(namespace, movedFiles);
      usages.add(PhpMoveNamespaceUsage.createDeclarationUsage(namespace, newNamespaceName, newFileConfiguration));
    }
    final String oldNamespaceName = PhpLangUtil.toName(StringUtil.notNullize(mainNamespace.getFQN()));

    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        PsiElement element = reference.getElement();
        PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(element, movedFiles);

        // The suffix is whatever follows the matched namespace part in the element, e.g. "\Sub"
        // when the element reads "\Old\Sub" and the reference ends after "\Old"; with new name
        // "\New" the text becomes "\New\Sub" before toName.
        String suffix = element.getText().substring(reference.getRangeInElement().getEndOffset());
        String newReferenceText = PhpLangUtil.toName(newNamespaceName + suffix);
        PhpMoveNamespaceUsage usage =
          PhpMoveNamespaceUsage.createUsage(reference, oldNamespaceName, newNamespaceName, newReferenceText, newFileConfiguration);
        if (usage != null) {
          usages.add(usage);
        }
        // Returning false means FindProcessor never stores a result and keeps going, so every
        // reference is visited and collected only through the usages list.
        return false;
      }
    };

    ReferencesSearch.SearchParameters searchParameters = new PhpRenameSearchParameters(mainNamespace, searchScope);
    ReferencesSearch.search(searchParameters).forEach(finder);

    PhpBaseRefactoringProcessor
      .findNonCodeUsages(mainNamespace, searchScope, oldNamespaceName, newNamespaceName, usages, searchInStringsAndComments,
                         searchForTextOccurrences);

    UsageInfo[] usageInfos = usages.toArray(UsageInfo.EMPTY_ARRAY);
    // The reference search and the non-code search can report the same spot, so duplicates are
    // dropped here.
    return UsageViewUtil.removeDuplicatedUsages(usageInfos);
  }

  @Nullable
  private static PhpFileCreationInfo getMovedFileConfiguration(@NotNull PsiElement element, @NotNull Map<String, PhpFileCreationInfo> movedFiles) {
    // Invalid or non-physical elements, and files with no virtual file, get no configuration;
    // lookup is by virtual file path, the same key form used when collecting declarations.
    if (element.isValid() && element.isPhysical()) {
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file.getVirtualFile();
      return virtualFile == null ? null : movedFiles.get(virtualFile.getPath());
    }
    return null;
  }
}
