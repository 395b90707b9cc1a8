package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamespaceByFilesProvider implements PhpNamespaceProvider {

  public static final PhpNamespaceProvider INSTANCE = new PhpNamespaceByFilesProvider();

  private PhpNamespaceByFilesProvider() {
  }

  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    // The first PHP file found decides the result; non-PHP files return null and are skipped, so
    // order follows getFiles().
    PsiFile @NotNull [] files = directory.getFiles();
    for (PsiFile file: files) {
      String namespace = extractNamespace(file);
      if (namespace != null) {
        return new SmartList<>(namespace);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Extracts the namespace from the given file's namespace declaration if present, or returns an empty string if it is missing.
   * Returns null for non-PHP files.
   * @return normalized (presentable) namespace qualified name
   */
  public static @Nullable String extractNamespace(PsiFile file) {
    if (file instanceof PhpFile) {
      List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
      if (namespaces.isEmpty()) {
        // A PHP file without a namespace declaration yields "", the global namespace, which still
        // ends the search in suggestNamespaces.
        return "";
      }
      // TODO: what about multiple namespaces in single file?
      PhpNamespace namespace = namespaces.get(0);
      final String fqn = namespace.getFQN();
      return PhpLangUtil.toPresentableFQN(fqn);
    }
    return null;
  }
}
