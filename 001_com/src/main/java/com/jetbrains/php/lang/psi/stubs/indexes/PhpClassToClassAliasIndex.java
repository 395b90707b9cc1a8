/*
 * Builds a file-based index from a lower-cased original class FQN to the alias FQN declared for it
 * in the same file. For each file the indexer asks PhpClassAliasNameIndex which alias providers
 * apply, then lets PhpClassAliasUtil walk the alias declarations those providers recognise. The
 * version is derived from PhpClassAliasUtil's, so a change there also triggers reindexing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpClassToClassAliasIndex extends FileBasedIndexExtension<String, String> {
  public static final ID<String, String> KEY = ID.create("php.class.to.class.alias");

  @Override
  public @NotNull ID<String, String> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Offsetting the util version keeps the two tied, e.g. a util version of 3 gives this index
    // version 4.
    return PhpClassAliasUtil.getVersion() + 1;
  }

  @Override
  public @NotNull DataIndexer<String, String, FileContent> getIndexer() {
    return fileContent -> {
      List<PhpClassAliasProvider> providers = PhpClassAliasNameIndex.getRelevantProviders(fileContent);
      // With no relevant providers the PSI is never requested and the empty map below is returned.
      if (!providers.isEmpty()) {
        Map<String, String> map = new HashMap<>();
        PsiFile psiFile = fileContent.getPsiFile();
        if (psiFile instanceof PhpFile) {
          // Keys are lower-cased so lookups can ignore case; if one original class is aliased more
          // than once in a file, the last declaration processed overwrites earlier ones.
          PhpClassAliasUtil.processClassAliasDeclarations(psiFile, providers,
                                                          (reference, result) -> map.put(StringUtil.toLowerCase(result.getOriginalFqn()), result.getAliasFqn()));
          return map;
        }
      }
      return Collections.emptyMap();
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<String> getValueExternalizer() {
    // Values are alias FQN strings, written with the same string descriptor as the keys.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
