/*
 * Builds, for each PHP file, a map from the lower-cased short name of every class alias it
 * declares to the set of those aliases' FQNs. indexClassAliases holds the shared walk, which
 * PhpClassAliasFqnIndex also uses. It keeps the alias providers whose search text occurs in the
 * file, gets the PSI file only then, and hands each found declaration to a consumer that fills one
 * map.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * File-based index from the short name of each class alias a file declares (in lower case) to the
 * FQNs of those aliases.
 */
public final class PhpClassAliasNameIndex extends FileBasedIndexExtension<String, Set<String>> {
  public static final ID<String, Set<String>> KEY = ID.create("php.class.alias.name");

  /** The alias providers that may find declarations in the file (its text has their search string). */
  public static @NotNull List<PhpClassAliasProvider> getRelevantProviders(@NotNull FileContent content) {
    return PhpClassAliasUtil.getRelevantProviders(content.getContentAsText());
  }

  /** Hands each class alias the PHP file declares to the consumer, with the map it fills; empty for a file with none. */
  static <V> @NotNull Map<String, V> indexClassAliases(@NotNull FileContent content,
                                                       @NotNull BiConsumer<Map<String, V>, PhpClassAliasUtil.ExtractResult> consumer) {
    List<PhpClassAliasProvider> providers = getRelevantProviders(content);
    // The raw text is checked before the PSI file is requested, so a file that mentions no
    // provider is dropped without building its tree.
    if (providers.isEmpty()) return Collections.emptyMap();
    PsiFile file = content.getPsiFile();
    // Content that is not a PhpFile yields no entries.
    if (!(file instanceof PhpFile)) return Collections.emptyMap();
    Map<String, V> map = new HashMap<>();
    // The reference passed to the callback is ignored; only the extract result reaches the
    // consumer, together with the shared map.
    PhpClassAliasUtil.processClassAliasDeclarations(file, providers, (reference, result) -> consumer.accept(map, result));
    return map;
  }

  @Override
  public @NotNull ID<String, Set<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Set<String>, FileContent> getIndexer() {
    // Aliases \A\Bar and \B\BAR share the lower-cased key "bar", so that key's set holds both
    // FQNs. computeIfAbsent creates the set on the first alias, and the set drops a repeated FQN.
    return content -> indexClassAliases(content, (Map<String, Set<String>> map, PhpClassAliasUtil.ExtractResult result) ->
      map.computeIfAbsent(StringUtil.toLowerCase(PhpLangUtil.toShortName(result.getAliasFqn())), k -> new HashSet<>())
        .add(result.getAliasFqn()));
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<String>> getValueExternalizer() {
    return StringSetDataExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Tied to PhpClassAliasUtil.getVersion, so a change there also rebuilds this index.
    return PhpClassAliasUtil.getVersion() + 1;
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
