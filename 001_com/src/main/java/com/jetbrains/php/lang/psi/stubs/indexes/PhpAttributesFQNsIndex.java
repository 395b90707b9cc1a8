/*
 * Indexes, for each PHP file, the FQNs of classes that have at least one root attribute, storing
 * no value per key so the index works as a set of FQNs. Indexing is delegated to
 * PhpClassFqnIndex.getClassDataIndex, with the FQN as key and hasRootAttribute as the class
 * predicate. Keys use the enumerated string descriptor, and files are chosen by the shared PHP
 * input filter.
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
import com.jetbrains.php.lang.inspections.attributes.PhpClassCantBeUsedAsAttributeInspection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpAttributesFQNsIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls
  public static final ID<String, Void> KEY = ID.create("php.class.attributes.name");

  @NotNull
  @Override
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return PhpClassFqnIndex.getClassDataIndex(PhpNamedElement::getFQN, PhpAttributesFQNsIndex::hasRootAttribute);
  }

  public static boolean hasRootAttribute(@NotNull PhpClass aClass) {
    // limit(1) stops the stream at the first root attribute, so the count is only 0 or 1 and the
    // rest are never computed.
    return PhpClassCantBeUsedAsAttributeInspection.rootAttributes(aClass).limit(1).count() > 0;
  }

  @NotNull
  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    // Values are Void, so only the presence of a key is stored.
    return VoidDataExternalizer.INSTANCE;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @NotNull
  @Override
  public ID<String, Void> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    return 1;
  }
}
