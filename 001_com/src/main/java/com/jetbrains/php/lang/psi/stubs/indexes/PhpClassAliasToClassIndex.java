/*
 * Maps each class alias declared in a PHP file, keyed by the lowercased alias FQN, to where the
 * declaration starts and which original class FQN it names. The indexer first asks
 * PhpClassAliasNameIndex for the alias providers relevant to the file content. Only then does it
 * walk the PSI, putting every declaration PhpClassAliasUtil reports into a per-file map. Each
 * value is a DeclarationLocation, written as an int offset followed by a UTF string and compared
 * by both fields.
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
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.psi.PhpFile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see PhpClassAliasNameIndex
 */
public final class PhpClassAliasToClassIndex extends FileBasedIndexExtension<String, PhpClassAliasToClassIndex.DeclarationLocation> {
  public static final ID<String, DeclarationLocation> KEY = ID.create("php.class.alias.to.class");

  @NotNull
  @Override
  public ID<String, DeclarationLocation> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Tied to PhpClassAliasUtil's version plus one, so a change there also rebuilds this index.
    return PhpClassAliasUtil.getVersion() + 1;
  }

  @NotNull
  @Override
  public DataIndexer<String, DeclarationLocation, FileContent> getIndexer() {
    return content -> {
      List<PhpClassAliasProvider> providers = PhpClassAliasNameIndex.getRelevantProviders(content);
      // Files with no relevant provider never touch the PSI and yield an empty map.
      if (!providers.isEmpty()) {
        Map<String, DeclarationLocation> map = new HashMap<>();
        PsiFile file = content.getPsiFile();
        if (file instanceof PhpFile) {
          PhpClassAliasUtil.processClassAliasDeclarations(file, providers, (reference, result) -> {
            // The offset is the start of the declaring reference's text range within the file.
            int offset = reference.getTextRange().getStartOffset();
            // Keys are lowercased. If one file declares the same alias twice, for example as Foo
            // and foo, the declaration processed later replaces the earlier one.
            map.put(StringUtil.toLowerCase(result.getAliasFqn()), new DeclarationLocation(offset, result.getOriginalFqn()));
          });
          return map;
        }
      }

      // Reached both when no provider applies and when the PSI file is not a PhpFile.
      return Collections.emptyMap();
    };
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<DeclarationLocation> getValueExternalizer() {
    return LOCATION_DATA_EXTERNALIZER;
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

  /**
   * read must mirror save: offset first, then the original FQN.
   */
  private static final DataExternalizer<DeclarationLocation> LOCATION_DATA_EXTERNALIZER = new DataExternalizer<DeclarationLocation>() {
    @Override
    public void save(@NotNull DataOutput out, DeclarationLocation location) throws IOException {
      out.writeInt(location.offset);
      out.writeUTF(location.originalFqn);
    }

    @Override
    public DeclarationLocation read(@NotNull DataInput in) throws IOException {
      return new DeclarationLocation(in.readInt(), in.readUTF());
    }
  };

  /**
   * Immutable pair of the declaration's start offset and the original class FQN. The constructor
   * is private, so only this index creates instances.
   */
  public static final class DeclarationLocation {
    public final int offset;
    public final String originalFqn;

    private DeclarationLocation(int offset, @NotNull String originalFqn) {
      this.offset = offset;
      this.originalFqn = originalFqn;
    }

    /**
     * Equality and the hash cover both fields, so the same original class at a different offset
     * counts as a different value.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DeclarationLocation)) return false;

      DeclarationLocation location = (DeclarationLocation)o;

      if (offset != location.offset) return false;
      if (!originalFqn.equals(location.originalFqn)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = offset;
      result = 31 * result + originalFqn.hashCode();
      return result;
    }
  }
}
