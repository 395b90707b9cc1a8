package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A basic searcher for concrete method references based on flat indexing mechanism.
 * (Flat index returns collection of values for every registered key's occurrence.)
 * <p>
 * Override this class to search for the specific method sub-types.
 */
public abstract class PhpMethodReferenceAtOffsetFromFlatIndexSearcher extends PhpMethodReferenceAtOffsetSearcher {

  protected abstract @NotNull ID<Boolean, IntList> getReferenceOffsetIndexKey();

  @Override
  protected @NotNull Map<VirtualFile, IntList> getMethodReferenceOffsetCandidates(@NotNull GlobalSearchScope scope) {
    ID<Boolean, IntList> key = getReferenceOffsetIndexKey();
    return getFileOffsets(scope, key);
  }

  /**
   * Builds a map from each file in scope to the reference offsets stored for the key. A later
   * value for the same file replaces the earlier one.
   */
  public static @NotNull Map<VirtualFile, IntList> getFileOffsets(@NotNull GlobalSearchScope scope, ID<Boolean, IntList> key) {
    Map<VirtualFile, IntList> fileOffsets = new HashMap<>();
    PhpFlatCollectionIndexBase.processValues(key,
                  (file, value) -> {
                    // Lets a long index walk stop when the user cancels.
                    ProgressManager.checkCanceled();
                    fileOffsets.put(file, value);
                    return true;
                  },
                  scope);
    return fileOffsets;
  }
}
