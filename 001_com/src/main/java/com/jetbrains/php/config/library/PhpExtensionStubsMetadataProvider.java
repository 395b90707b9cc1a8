/*
 * Finds which disabled PHP extension declares a given class, function or constant signature. GIST
 * scans a library root directory and stores a set of signed fully qualified names for its
 * top-level classes, functions, constants and class aliases. findDisabledExtension reads a
 * per-project cached map from signature to extension name. That map comes from the runtime
 * configuration's extension flags, a match of each disabled extension to the library root with the
 * same name, and that root's gist data. Roots that are plain files produce an empty set.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.VirtualFileGist;
import com.intellij.util.indexing.FileContentImpl;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.StringSetDataExternalizer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtensionStubsMetadataProvider {
  /**
   * Because the gist version is derived from the alias util version, stored sets are recomputed
   * when that version changes.
   */
  public static final VirtualFileGist<Set<String>> GIST = GistManager.getInstance().newVirtualFileGist(
    "PhpExtensionStubsMetadataProvider",
    PhpClassAliasUtil.getVersion() + 1,
    StringSetDataExternalizer.INSTANCE,
    (project, file) -> {
      final Set<String> signatures = new HashSet<>();
      // Only directories are scanned; a file passed as root gets an empty set.
      if (file.isDirectory()) {
        VfsUtilCore.visitChildrenRecursively(file, new VirtualFileVisitor<Void>() {
          @Override
          public boolean visitFile(@NotNull VirtualFile file) {
            // Returning true for directories makes the visitor descend into them. Each regular
            // file is processed once, and false is returned because it has no children.
            if (!file.isDirectory()) {
              final PsiFile psiFile = getPsiFile(project, file);
              if (psiFile instanceof PhpFile) {
                // One FQN can map to several elements, and each kind adds its own signature.
                // Duplicate signatures collapse in the HashSet.
                for (Map.Entry<String, Collection<PhpNamedElement>> entry : ((PhpFile)psiFile).getTopLevelDefs().entrySet()) {
                  final String fqn = entry.getKey();
                  for (PhpNamedElement element : entry.getValue()) {
                    if (element instanceof PhpClass) {
                      signatures.add(PhpTypeSignatureKey.CLASS.sign(fqn));
                    }
                    else if (element instanceof Function) {
                      signatures.add(PhpTypeSignatureKey.FUNCTION.sign(fqn));
                    }
                    else if (element instanceof Constant) {
                      signatures.add(PhpTypeSignatureKey.CONSTANT.sign(fqn));
                    }
                  }
                }

                final CharSequence contents = psiFile.getViewProvider().getContents();
                // Only alias providers relevant to the file text are run. Each alias found adds a
                // CLASS signature for the alias name, so aliases are looked up like real classes.
                final List<PhpClassAliasProvider> providers = PhpClassAliasUtil.getRelevantProviders(contents);
                PhpClassAliasUtil.processClassAliasDeclarations(psiFile, providers, (reference, result) -> {
                  signatures.add(PhpTypeSignatureKey.CLASS.sign(result.getAliasFqn()));
                });
              }

              return false;
            }

            return true;
          }
        });
      }

      return signatures;
    }
  );

  private static @Nullable PsiFile getPsiFile(final @NotNull Project project, final @NotNull VirtualFile file) {
    final PsiFile psi = PsiManager.getInstance(project).findFile(file);
    // When the project PSI has not loaded its contents, a standalone PHP PSI is built from the
    // view provider text and used in its place.
    if (psi instanceof PsiFileImpl && !((PsiFileImpl)psi).isContentsLoaded()) {
      return FileContentImpl.createFileFromText(
        project,
        psi.getViewProvider().getContents(),
        PhpFileType.INSTANCE,
        file,
        file.getName()
      );
    }

    return psi;
  }

  public static @Nullable String findDisabledExtension(@NotNull Project project, @NotNull String signature) {
    // Cached on the project, with invalidation governed by the dependencies that createCacheResult
    // attaches to the result.
    Map<String, String> signatureToDisabledExtension = CachedValuesManager.getManager(project).getCachedValue(
      project,
      () -> PhpRuntimeLibraryRootsProvider.createCacheResult(getSignatureToDisabledExtension(project), project)
    );

    // Null means no disabled extension's root declares the signature.
    return signatureToDisabledExtension.get(signature);
  }

  private static @NotNull Map<String, String> getSignatureToDisabledExtension(@NotNull Project project) {
    final Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions();
    // An extension counts as disabled when its flag in the runtime configuration is false.
    final Set<String> disabledExtensions = StreamEx.of(extensions.entrySet()).filter(entry -> !entry.getValue()).map(Map.Entry::getKey).toSet();
    // With nothing disabled, no roots or gists are touched.
    if (disabledExtensions.isEmpty()) {
      return Collections.emptyMap();
    }

    final Set<VirtualFile> roots = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project);
    final Map<String, VirtualFile> nameToRoot = StreamEx.of(roots).toMap(VirtualFile::getName, x -> x);

    // Case-insensitive keys, so a lookup with "\Foo" finds a signature stored from "\foo" if both
    // are signed the same way apart from case. If two disabled extensions declare the same
    // signature, the one put last wins.
    final Map<String, String> signatureToDisabledExtension = new TreeMap<>(String::compareToIgnoreCase);
    for (String extension : disabledExtensions) {
      final VirtualFile root = nameToRoot.get(extension);
      // A disabled extension without a library root of the same name contributes nothing.
      if (root != null) {
        final Set<String> signatures = GIST.getFileData(project, root);
        for (String signature : signatures) {
          signatureToDisabledExtension.put(signature, extension);
        }
      }
    }

    return signatureToDisabledExtension;
  }
}
