/*
 * Builds a file-based index of each parent namespace and the child namespace names a PHP file
 * declares beneath it. The indexer passes every PhpNamespace FQN in the file to addParents, which
 * adds entries to a shared map. NAMES_EXTERNALIZER stores each value as a count followed by the
 * names.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * File-based index of the namespace tree a PHP file declares: the key is a parent namespace, lower-cased and ending
 * in a backslash ("\" for the root, "\a\b\"), and the value the short names of its child namespaces in the file. A
 * declared "A\B\C" gives "\" to "A", "\a\" to "B" and "\a\b\" to "C", so parents that no file declares are found too.
 */
public final class PhpNamespaceInheritanceIndex extends FileBasedIndexExtension<String, Set<String>> {
  public static final ID<String, Set<String>> KEY = ID.create("php.namespace.inheritance");

  /**
   * Each name goes through the same enumerator descriptor as the keys. Reading into a
   * LinkedHashSet keeps the stored order.
   */
  private static final DataExternalizer<Set<String>> NAMES_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(DataOutput out, Set<String> names) throws IOException {
      out.writeInt(names.size());
      for (String name : names) EnumeratorStringDescriptor.INSTANCE.save(out, name);
    }

    @Override
    public Set<String> read(DataInput in) throws IOException {
      int size = in.readInt();
      Set<String> names = new LinkedHashSet<>();
      for (int i = 0; i < size; i++) names.add(EnumeratorStringDescriptor.INSTANCE.read(in));
      return names;
    }
  };

  @Override
  public @NotNull ID<String, Set<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Set<String>, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Set<String>> map = new HashMap<>();
      if (inputData.getPsiFile() instanceof PhpFile file) {
        // A namespace declared several times in a file adds the same names to the same sets, and
        // the sets drop the repeats.
        for (PhpNamespace namespace : PsiTreeUtil.findChildrenOfType(file, PhpNamespace.class)) {
          addParents(namespace.getFQN(), map);
        }
      }
      return map;
    };
  }

  static void addParents(@NotNull String namespaceFqn, @NotNull Map<String, Set<String>> map) {
    // Every chain starts at the root key "\".
    StringBuilder parent = new StringBuilder("\\");
    // The regex splits on a single backslash, so "\A\B" gives "", "A" and "B". The empty leading
    // piece is skipped on the next line, and an FQN of just "\" adds nothing.
    for (String segment : namespaceFqn.split("\\\\")) {
      if (segment.isEmpty()) continue;
      // Only the key is lower-cased; the child name and the builder keep their case. For "\A\B",
      // "\" gets "A", the builder becomes "\A\", and the key "\a\" gets "B".
      map.computeIfAbsent(parent.toString().toLowerCase(Locale.ROOT), key -> new LinkedHashSet<>()).add(segment);
      parent.append(segment).append('\\');
    }
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<String>> getValueExternalizer() {
    return NAMES_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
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
}
