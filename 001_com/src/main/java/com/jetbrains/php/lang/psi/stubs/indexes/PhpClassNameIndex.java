/*
 * Builds a file-based index from class short names to the files that declare them, with Void
 * values that record only presence. It reuses PhpClassFqnIndex.getClassDataIndex with getName and
 * a predicate that accepts every class. Traits and interfaces are therefore included here, unlike
 * in the FQN index. Empty names are skipped by that shared indexer.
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
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * short name -> file index for PhpClass.
 */
public final class PhpClassNameIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls public static final ID<String, Void> KEY = ID.create("php.class.name");

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    // The always-true predicate means every class found in the file contributes its name.
    return PhpClassFqnIndex.getClassDataIndex(PhpNamedElement::getName, aClass -> true);
  }

  @Override
  public @NotNull DataExternalizer<Void> getValueExternalizer() {
    return VoidDataExternalizer.INSTANCE;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Returning true makes the platform pass actual file content, and so PSI, to the indexer.
    return true;
  }

  @Override
  public int getVersion() {
    // Raising this number forces this index alone to be rebuilt.
    return 7;
  }
}
