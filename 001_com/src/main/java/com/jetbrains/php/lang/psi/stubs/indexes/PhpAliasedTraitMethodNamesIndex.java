/*
 * Builds a file-based index that maps an alias name to the trait method names aliased under it.
 * The names are gathered from every PhpClassImpl in each PHP file, and lookups merge the stored
 * sets across the project. For each file the indexer produces one map. The externalizer writes
 * each set as a count followed by UTF strings, and getAliasedMethodNames reads every file's value
 * for one key into a single set.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

final public class PhpAliasedTraitMethodNamesIndex extends FileBasedIndexExtension<String, Collection<String>> {
  @NonNls
  public static final ID<String, Collection<String>> KEY = ID.create("php.aliased.trait.method.name");
  /**
   * Stored form is an int count followed by that many modified-UTF strings. Read rebuilds a
   * HashSet sized to the count, so duplicate strings on disk collapse into one. writeUTF throws
   * when a string's encoded form exceeds 65535 bytes.
   */
  public static final DataExternalizer<Collection<String>> EXTERNALIZER = new DataExternalizer<Collection<String>>() {
    @Override
    public void save(@NotNull DataOutput out, Collection<String> value) throws IOException {
      out.writeInt(value.size());
      for (String s : value) {
        out.writeUTF(s);
      }
    }

    @Override
    public Collection<String> read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      Collection<String> res = new HashSet<>(size);
      for (int i = 0; i<size; i++) {
        res.add(in.readUTF());
      }
      return res;
    }
  };

  @NotNull
  @Override
  public DataIndexer<String, Collection<String>, FileContent> getIndexer() {
    // PSI that is not a PhpFile yields an empty map, so such files contribute no keys.
    return  inputData -> {
      PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      Map<String, Collection<String>> res = new HashMap<>();
      if (file == null) return res;
      // The always-true predicate takes every class the file contains.
      for (PhpClass aClass : PhpPsiUtil.findClasses(file, c -> true)) {
        // Only PhpClassImpl exposes getAliasedTraitMethods; other PhpClass implementations are
        // skipped.
        if (aClass instanceof PhpClassImpl) {
          for (Map.Entry<String, Set<String>> entry : ((PhpClassImpl)aClass).getAliasedTraitMethods().entrySet()) {
            // Classes that share an alias in one file are merged. If class A maps alias x to {foo}
            // and class B maps x to {bar}, the file stores x -> {foo, bar}.
            res.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
          }
        }
      }
      return res;
    };
  }

  @NotNull
  @Override
  public DataExternalizer<Collection<String>> getValueExternalizer() {
    return EXTERNALIZER;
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
  public ID<String, Collection<String>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Raising this number makes the platform rebuild the index, which is needed whenever the
    // indexer output or the stored format changes.
    return 3;
  }

  /**
   * Collects the method names stored under the alias in every file of the project's all-scope,
   * merging values from different files into one set. An empty set is returned when nothing
   * matches. The alias is lowercased before lookup, so a hit depends on the indexed key being
   * lowercase too.
   */
  public static Collection<String> getAliasedMethodNames(Project project, @NotNull String traitUseRuleAliasName) {
    Collection<String> res = new HashSet<>();
    FileBasedIndex.getInstance().processValues(KEY, StringUtil.toLowerCase(traitUseRuleAliasName), null,
                                               (v, s) -> {
                                                 res.addAll(s);
                                                 // Returning true keeps processing, so every file's
                                                 // value is gathered.
                                                 return true;
                                               }, GlobalSearchScope.allScope(project));
    return res;
  }
}
