/*
 * Indexes each PHP file by the fully qualified names of the class aliases it declares, with no
 * values, so a lookup by FQN gives the declaring files. It runs the same provider-filtered walk as
 * PhpClassAliasNameIndex.indexClassAliases and keeps only each alias's FQN as a key.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * File-based index of the FQNs of the class aliases a file declares.
 */
public final class PhpClassAliasFqnIndex extends FileBasedIndexExtension<String, Void> {
  public static final ID<String, Void> KEY = ID.create("php.class.alias.fqn");

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    // Duplicate FQNs in one file collapse into one key. A file with no relevant provider, or one
    // that is not a PhpFile, gives an empty map.
    return content -> PhpClassAliasNameIndex.indexClassAliases(content, (Map<String, Void> map, PhpClassAliasUtil.ExtractResult result) ->
      map.put(result.getAliasFqn(), null));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Void> getValueExternalizer() {
    return VoidDataExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Follows the alias extraction version, as the name index does, so both indexes are rebuilt
    // together when that version changes.
    return PhpClassAliasUtil.getVersion() + 1;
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
