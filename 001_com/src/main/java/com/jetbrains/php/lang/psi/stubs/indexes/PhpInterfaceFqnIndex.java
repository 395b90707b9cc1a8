/*
 * File-based index that maps the fully qualified names of PHP interfaces to no value, so it only
 * answers whether a name occurs in a file. Keys come from the shared class indexer restricted to
 * interfaces, and files are selected by the same PHP input filter as the constant name index.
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

public final class PhpInterfaceFqnIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls
  public static final ID<String, Void> KEY = ID.create("php.interface.fqn");

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    // Reuses the class indexer, keying each class by getFQN and keeping only the classes for which
    // isInterface holds.
    return PhpClassFqnIndex.getClassDataIndex(PhpNamedElement::getFQN, PhpClass::isInterface);
  }

  @Override
  public @NotNull DataExternalizer<Void> getValueExternalizer() {
    // Values carry no data; the presence of a key for a file is the whole record.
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
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    return 0;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }
}
