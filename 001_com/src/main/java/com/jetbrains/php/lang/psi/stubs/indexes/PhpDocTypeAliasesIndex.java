/*
 * Builds a file-based index from each PHP class's fully qualified name to the type aliases
 * declared in that class's doc comment, and answers lookups of a single alias. The indexer finds
 * every class in a file. It reads the aliases under each registered doc prefix followed by "type"
 * and keeps only classes that declare at least one alias. The nested externalizer stores each map
 * as counts and strings. getTypeByAliasName reads that data back across the whole project and
 * joins the types found for one alias.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores pairs of (class FQN, (Alias name, Alias actual type)) for given PHPDoc type aliases
 */
public final class PhpDocTypeAliasesIndex extends FileBasedIndexExtension<String, Map<String, PhpType>> {
  /**
   * Identifier under which the index is registered; getTypeByAliasName passes it to processValues
   * to query the stored maps.
   */
  @NonNls
  public static final ID<String, Map<String, PhpType>> KEY = ID.create("php.doc.type.aliases.index");

  @Override
  public @NotNull ID<String, Map<String, PhpType>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Map<String, PhpType>, FileContent> getIndexer() {
    // Classes whose doc comment yields no aliases are filtered out, so they add no key. If two
    // classes in one file share an FQN, their alias maps are combined with ContainerUtil.union
    // instead of failing on the duplicate key.
    return inputData ->
      StreamEx.of(PhpPsiUtil.findAllClasses(inputData.getPsiFile()))
        .mapToEntry(PhpClass::getFQN, c -> getTypeAliases(c.getDocComment()))
        .filterValues(Predicate.not(Map::isEmpty))
        .toMap(ContainerUtil::union);
  }

  /**
   * A missing doc comment gives an empty map, which the indexer then drops. Otherwise each
   * registered PhpDocPrefixProvider contributes the aliases of its own tag. When two prefixes
   * define the same alias name, their types are merged with PhpType.or.
   */
  private static Map<String, PhpType> getTypeAliases(@Nullable PhpDocComment comment) {
    if (comment == null) {
      return Collections.emptyMap();
    }
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream())
      .flatMapToEntry(p -> getTypeAliases(comment, p.getPrefix()))
      .toMap(PhpType::or);
  }

  private static @NotNull Map<String, PhpType> getTypeAliases(@NotNull PhpDocComment comment, String tagPrefix) {
    // The tag name is the prefix with "type" appended, so a prefix "x-" reads the tag "x-type".
    return PhpGenericsExtendedTypeProvider.getCustomTypes(comment, tagPrefix + "type");
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Map<String, PhpType>> getValueExternalizer() {
    return new PhpTypeExternalizer();
  }

  @Override
  public int getVersion() {
    // Must be raised whenever the indexed data or its serialized layout changes, so that stored
    // data is rebuilt.
    return 2;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Reuses the PHP input filter of PhpConstantNameIndex, so only files it accepts are indexed.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Adds the alias's type from every file that stored an entry under classFQN in the project-wide
   * scope into one PhpType. The processor returns true so that every file is visited. The result
   * is an empty PhpType when no file indexes the class.
   */
  public static @NotNull PhpType getTypeByAliasName(Project project, String classFQN, String aliasName) {
    final PhpType res = new PhpType();
    FileBasedIndex.getInstance().processValues(KEY, classFQN, null, (file, type) -> {
      res.add(type.get(aliasName));
      return true;
    }, GlobalSearchScope.allScope(project));

    return res;
  }

  /**
   * Writes a map as its entry count, then for each entry the alias name, the number of type
   * strings and the strings themselves. For example, one alias A with two types is written as 1,
   * "A", 2 and the two type strings. read must consume the fields in exactly this order.
   */
  private static class PhpTypeExternalizer implements DataExternalizer<Map<String, PhpType>> {
    @Override
    public void save(@NotNull DataOutput out, Map<String, PhpType> value) throws IOException {
      out.writeInt(value.size());
      for (Map.Entry<String, PhpType> entry : value.entrySet()) {
        out.writeUTF(entry.getKey());
        Set<@NlsSafe String> types = entry.getValue().getTypes();
        out.writeInt(types.size());
        for (String type : types) {
          out.writeUTF(type);
        }
      }
    }

    @Override
    public Map<String, PhpType> read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      // Sized to the stored count; each alias's PhpType is rebuilt by adding its stored strings
      // one by one.
      Map<String, PhpType> res = new HashMap<>(size);
      for (int i = 0; i < size; i++) {
        String aliasName = in.readUTF();
        int typeSize = in.readInt();
        PhpType type = new PhpType();
        for (int j = 0; j < typeSize; j++) {
          type.add(in.readUTF());
        }
        res.put(aliasName, type);
      }
      return res;
    }
  }
}
