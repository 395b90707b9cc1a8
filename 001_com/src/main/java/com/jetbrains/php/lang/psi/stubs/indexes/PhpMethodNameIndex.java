/*
 * Builds a file-based index that maps each method name declared in a PHP file's top-level classes
 * to a flag saying whether any method of that name in the file may take a by-reference parameter.
 * The indexer walks getTopLevelDefs, keeps only PhpClassImpl entries, and reads their own methods.
 * Same-named methods in one file are combined by OR. Only files accepted by
 * PhpConstantNameIndex.PHP_INPUT_FILTER reach the indexer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpMethodNameIndex extends FileBasedIndexExtension<String, Boolean> {
  @NonNls public static final ID<String, Boolean> KEY = ID.create("php.method.name");

  @Override
  public @NotNull DataIndexer<String, Boolean, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Boolean> map(@NotNull FileContent inputData) {
        Map<String, Boolean> map = new HashMap<>();
        // The PSI file is cast to PhpFile without a check, so this relies on the input filter
        // passing only PHP content.
        for (PhpNamedElement phpNamedElement : ((PhpFile) inputData.getPsiFile()).getTopLevelDefs().values()) {
          if (phpNamedElement instanceof PhpClassImpl) {
            for (Method method : ((PhpClassImpl) phpNamedElement).getOwnMethodsInternal(false).values()) {
              final String name = method.getName();
              boolean hasRef = PhpFunctionNameIndex.mayHaveRefParameter(method);
              // Once any same-named method gave true, the stored flag stays true. For example, foo
              // in class A (false) and then foo in class B (true) stores true, and the reverse
              // order also stores true.
              if (map.containsKey(name)) {
                hasRef |= map.get(name);
              }
              map.put(name, hasRef);
            }
          }
        }
        return map;
      }
    };
  }

  @Override
  public @NotNull DataExternalizer<Boolean> getValueExternalizer() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public @NotNull ID<String, Boolean> getName() {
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
    // Raise this when what the indexer stores per name changes, so entries already stored for each
    // file are re-indexed.
    return 3;
  }
}
