package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;

/**
 * A file-based index that keeps one value per PHP file (a collection of what the file has),
 * under the single key TRUE; it is read by walking the files' values.
 */
public abstract class PhpFlatCollectionIndexBase<V> extends FileBasedIndexExtension<Boolean, V> {
  /** The value of the file, null or empty when it has nothing to keep. */
  protected abstract @Nullable V collectValues(@NotNull PhpFile file);

  @Override
  public @NotNull DataIndexer<Boolean, V, FileContent> getIndexer() {
    return inputData -> {
      // Content that is not a PHP file stores nothing.
      if (!(inputData.getPsiFile() instanceof PhpFile file)) return Collections.emptyMap();
      V value = collectValues(file);
      // Null or an empty collection stores nothing, so readers never see empty values; a value
      // that is not a collection is always kept.
      if (value == null || value instanceof java.util.Collection<?> c && c.isEmpty()) return Collections.emptyMap();
      // TRUE is the only key; every file's value lives under it.
      return Map.of(Boolean.TRUE, value);
    };
  }

  @Override
  public @NotNull KeyDescriptor<Boolean> getKeyDescriptor() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Shared by every subclass that does not override it; a subclass that changes collectValues
    // must raise its own.
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /** Hands each file's value in the scope to the processor, until it returns false. */
  public static <V> boolean processValues(@NotNull ID<Boolean, V> key, @NotNull FileBasedIndex.ValueProcessor<? super V> processor,
                                          @NotNull GlobalSearchScope scope) {
    // No single-file filter; false from the processor stops the walk and is returned.
    return FileBasedIndex.getInstance().processValues(key, Boolean.TRUE, null, processor, scope);
  }
}
