/*
 * Builds a file-based index that maps the name of each top-level function in a PHP file to a flag
 * telling whether any of its parameters, across all language levels, is passed by reference. The
 * indexer reads the file's top-level definitions, keeps only the Function ones, and computes the
 * flag with mayHaveRefParameter. That method is public and static, so callers can compute the same
 * flag without reading the index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.containers.ContainerUtil;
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
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpFunctionNameIndex extends FileBasedIndexExtension<String, Boolean> {
  @NonNls public static final ID<String, Boolean> KEY = ID.create("php.function.name");

  @Override
  public @NotNull DataIndexer<String, Boolean, FileContent> getIndexer() {
    return new DataIndexer<String, Boolean, FileContent>() {
      @Override
      public @NotNull Map<String, Boolean> map(@NotNull FileContent inputData) {
        Map<String, Boolean> map = new HashMap<>();

        // The PSI is cast without a type check; the input filter below limits indexed files to
        // those accepted by PHP_INPUT_FILTER.
        PhpFile psiFile = (PhpFile) inputData.getPsiFile();

        for (PhpNamedElement namedElement : psiFile.getTopLevelDefs().values()) {

          if (namedElement instanceof Function) {
            String functionName = namedElement.getName();
            // Functions with an empty name are skipped; if two functions share a name, the one
            // iterated later overwrites the earlier one's flag.
            if (!functionName.isEmpty()) {
              map.put(functionName, mayHaveRefParameter(((Function)namedElement)));
            }
          }
        }

        return map;
      }
    };
  }

  /**
   * Returns true as soon as any parameter from the parameter lists of every language level is by
   * reference, so a function whose signature differs by level counts if any variant does.
   */
  public static boolean mayHaveRefParameter(Function function) {
    return ContainerUtil.exists(FunctionImpl.getParametersForAllLanguageLevels(function),
                                parameter -> (parameter).isPassByRef());
  }

  @Override
  public @NotNull DataExternalizer<Boolean> getValueExternalizer() {
    BooleanDataDescriptor descriptor = BooleanDataDescriptor.INSTANCE;

    return descriptor;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    FileBasedIndex.InputFilter inputFilter = PhpConstantNameIndex.PHP_INPUT_FILTER;

    return inputFilter;
  }

  @Override
  public @NotNull ID<String, Boolean> getName() {
    ID<String, Boolean> key = KEY;

    return key;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    EnumeratorStringDescriptor descriptor = EnumeratorStringDescriptor.INSTANCE;

    return descriptor;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Version 4; raise it whenever the indexer output changes, so that stored data is rebuilt.
    return 4;
  }
}
