package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A file-based index over the default values of a file's constants (const, define and class
 * constants), keyed by the constant's FQN: each subclass says what a default value gives.
 */
public abstract class PhpConstantsDefaultValuesIndexBase<V> extends FileBasedIndexExtension<String, V> {

  /** Adds what the default value of the constant gives to the map, under the constant's FQN. */
  protected abstract void addComputedArguments(Map<String, V> map, PhpNamedElement constant, PsiElement defaultValue);

  @Override
  public @NotNull DataIndexer<String, V, FileContent> getIndexer() {
    return inputData -> {
      Map<String, V> map = new HashMap<>();
      PsiFile file = inputData.getPsiFile();
      // Any file that is not a PhpFile indexes to an empty map.
      if (!(file instanceof PhpFile)) return map;
      // Constant covers const and define declarations. Those without a value are skipped.
      for (Constant constant : PsiTreeUtil.findChildrenOfType(file, Constant.class)) {
        PsiElement value = constant.getValue();
        if (value != null) addComputedArguments(map, constant, value);
      }
      for (Field field : PsiTreeUtil.findChildrenOfType(file, Field.class)) {
        // Only class constants are used; the default values of properties are ignored.
        PsiElement value = field.isConstant() ? field.getDefaultValue() : null;
        // Two declarations with the same FQN both reach the subclass, which decides whether the
        // second replaces or merges with the first.
        if (value != null) addComputedArguments(map, field, value);
      }
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // This version is shared by every subclass. One that changes what it stores must override it
    // and raise it.
    return 1;
  }
}
