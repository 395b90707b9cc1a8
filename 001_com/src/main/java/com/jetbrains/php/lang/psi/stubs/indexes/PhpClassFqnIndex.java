/*
 * Builds a file-based index from class fully qualified names to the files that declare them, with
 * Void values that record only presence. getIndexer plugs a name extractor and a class filter into
 * the static getClassDataIndex factory, which PhpClassNameIndex reuses with other arguments. Only
 * files that pass the input filter held by PhpConstantNameIndex are indexed, and each file yields
 * one key map.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * FQN -> file index for PhpClass.
 */
public final class PhpClassFqnIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls public static final ID<String, Void> KEY = ID.create("php.class.fqn");

  /**
   * Returns an indexer that maps each class accepted by predicate to the string classDataSupplier
   * derives from it; a file whose PSI is not a PhpFile yields an empty map.
   */
  public static DataIndexer<String, Void, FileContent> getClassDataIndex(@NotNull Function<? super PhpClass, String> classDataSupplier, @NotNull Predicate<? super PhpClass> predicate) {
    return inputData -> {
      Map<String, Void> map = new HashMap<>();
      PsiFile psiFile = inputData.getPsiFile();
      if (psiFile instanceof PhpFile) {
        // Empty strings are dropped, and duplicates collapse because only keys matter, e.g. two
        // classes giving the same string in one file produce one entry.
        PhpPsiUtil.findClasses((PhpFile) psiFile, predicate::test).stream()
          .map(classDataSupplier).filter(data -> !data.isEmpty()).forEach(data -> map.put(data, null));
      }
      return map;
    };
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    // Traits and interfaces are rejected, so only classes that are neither get an FQN key.
    return getClassDataIndex(PhpNamedElement::getFQN, aClass -> !aClass.isTrait() && !aClass.isInterface());
  }

  @Override
  public @NotNull DataExternalizer<Void> getValueExternalizer() {
    // Void values mean nothing is stored per key beyond its presence in the file.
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
    return true;
  }

  @Override
  public int getVersion() {
    // Changing this number makes the platform discard and rebuild this index's stored data.
    return 1;
  }
}
