/*
 * Indexes, per PHP file, the names of the constants among its top-level definitions, with no value
 * attached, so a name lookup gives the files that declare it. It also owns PHP_INPUT_FILTER, the
 * PHP file-type filter that the alias, flat-collection and func_get_arg indexes reuse, so all of
 * them index the same files.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * File-based index of the names of the constants a PHP file declares at its top level. Its input
 * filter (PHP files) is the one the other PHP file indexes use.
 */
public final class PhpConstantNameIndex extends FileBasedIndexExtension<String, Void> {
  public static final ID<String, Void> KEY = ID.create("php.constant.name");
  public static final FileBasedIndex.InputFilter PHP_INPUT_FILTER = new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Void> map = new HashMap<>();
      // Content whose PSI file is not a PhpFile returns the empty map and adds no keys.
      if (inputData.getPsiFile() instanceof PhpFile file) {
        for (PhpNamedElement element : file.getTopLevelDefs().values()) {
          // Keys are names as getName returns them. Empty names are skipped, and a repeated name
          // just puts null again under the same key.
          if (element instanceof Constant && !element.getName().isEmpty()) map.put(element.getName(), null);
        }
      }
      return map;
    };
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
    // Raise this whenever the indexer's output changes, so the platform rebuilds the stored
    // entries.
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // True because keys come from the parsed file content, not only from file names.
    return true;
  }
}
