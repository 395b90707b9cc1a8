/*
 * Builds a file-based index that maps each top-level variable name declared in a PHP file to a
 * pair: a stub-applicability flag and the declaration's text offset. The indexer fills this map
 * for each file, and the externalizer writes and reads each pair. resolveGlobal queries every file
 * in the project for one name and turns the matching entries into fake global-variable elements.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorIntegerDescriptor;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpVariableStubFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpVariableNameIndex extends FileBasedIndexExtension<String, Pair<Boolean, Integer>> {
  @NonNls public static final ID<String, Pair<Boolean, Integer>> KEY = ID.create("php.variable.name");

  /**
   * Writes the flag first and then the offset, and read consumes them in the same order. Changing
   * one method without the other, or without raising getVersion, makes stored values unreadable.
   */
  public static final DataExternalizer<Pair<Boolean, Integer>> EXTERNALIZER = new DataExternalizer<Pair<Boolean, Integer>>() {
    @Override
    public void save(@NotNull final DataOutput out, final Pair<Boolean, Integer> value) throws IOException {
      BooleanDataDescriptor.INSTANCE.save(out, value.first);
      EnumeratorIntegerDescriptor.INSTANCE.save(out, value.second);
    }

    @Override
    public Pair<Boolean, Integer> read(@NotNull final DataInput in) throws IOException {
      Boolean applicableForStub = BooleanDataDescriptor.INSTANCE.read(in);
      Integer offset = EnumeratorIntegerDescriptor.INSTANCE.read(in);
      return Pair.create(applicableForStub, offset);
    }
  };

  @Override
  @NotNull
  public DataIndexer<String, Pair<Boolean, Integer>, FileContent> getIndexer() {
    return new DataIndexer<String, Pair<Boolean, Integer>, FileContent>() {
      @NotNull
      @Override
      public Map<String, Pair<Boolean, Integer>> map(@NotNull final FileContent inputData) {
        final Map<String, Pair<Boolean, Integer>> map = new HashMap<>();

        // A file that does not parse to a PhpFile yields an empty map and so contributes no keys.
        final PsiFile file = inputData.getPsiFile();
        if (file instanceof PhpFile) {
          for (PhpNamedElement e : ((PhpFile)file).getTopLevelDefs().values()) {
            // Only declarations are indexed. The map is keyed by name, so if a file declares the
            // same name more than once, only the value put last survives.
            if (e instanceof Variable && ((Variable)e).isDeclaration()) {
              // The flag records PhpVariableStubFactory's verdict on the node, and the offset is
              // what resolveGlobal later uses to place the fake element.
              map.put(e.getName(), Pair.create(PhpVariableStubFactory.isApplicableForStub(e.getNode()), e.getTextOffset()));
            }
          }
        }

        return map;
      }
    };
  }

  @NotNull
  @Override
  public DataExternalizer<Pair<Boolean, Integer>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    // Shares the constant name index's filter, so both indexes cover the same set of PHP files.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  @NotNull
  public ID<String, Pair<Boolean, Integer>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Data built under a different version number is discarded and rebuilt, so this number must
    // change whenever the indexer or the value format changes.
    return 3;
  }

  /**
   * Returns one fake element, with an empty type and the recorded offset, for each indexed file
   * whose declaration of name is flagged false. It returns an empty set when no file qualifies.
   */
  public static Collection<? extends PhpNamedElement> resolveGlobal(final Project project, final String name) {
    final Collection<PhpGlobalVariableFakeElement> res = new HashSet<>();
    final PsiManager psiManager = PsiManager.getInstance(project);
    FileBasedIndex.getInstance().processValues(KEY, name, null, (VirtualFile file, Pair<Boolean, Integer> value) -> {
      final PsiFile f = psiManager.findFile(file);

      // Entries flagged true are skipped, and so are files that no longer resolve to a PSI file.
      if (f != null && !value.first) {
        res.add(new PhpGlobalVariableFakeElement(f, name, PhpType.EMPTY, value.second));
      }

      // Returning true keeps the scan going through every matching file.
      return true;
    }, GlobalSearchScope.allScope(project));

    return res;
  }
}
