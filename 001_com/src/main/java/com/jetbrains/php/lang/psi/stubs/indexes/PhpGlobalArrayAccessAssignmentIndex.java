/*
 * Builds a file-based index of explicit `$GLOBALS['key'] = value` assignments in PHP files. Each
 * key maps, per file, to a map from the text offset of the key's string literal to the inferred
 * type of the assigned value. The indexer walks each PHP file with a depth-limited recursive
 * visitor, and the externalizer stores each inner map as a count followed by offset/type pairs.
 * The static helpers query the index over the project's all-scope: they list the keys that have
 * values, collect per-file maps for one key, or turn every stored offset into a
 * PhpGlobalVariableFakeElement.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Indexes all explicit assignments to $GLOBALS array with a string literal offset.
 */
public final class PhpGlobalArrayAccessAssignmentIndex extends FileBasedIndexExtension<String, Int2ObjectMap<PhpType>> {
  @NotNull
  public static final ID<String, Int2ObjectMap<PhpType>> NAME = ID.create("php.global.assignment.index");
  public static final DataExternalizer<Int2ObjectMap<PhpType>> EXTERNALIZER =
    new DataExternalizer<Int2ObjectMap<PhpType>>() {
      @Override
      public void save(@NotNull DataOutput out, Int2ObjectMap<PhpType> value) throws IOException {
        // Layout is the entry count, then for each entry an int offset followed by the type as
        // written by PhpGeneratorsOperandsTypeIndex.saveType. For example, a map {12 -> T} is
        // written as 1, 12, T, and read must consume the fields in this same order.
        out.writeInt(value.size());
        for (Integer offset : value.keySet()) {
          out.writeInt(offset);
          PhpGeneratorsOperandsTypeIndex.saveType(out, value.get(offset));
        }
      }

      @Override
      public Int2ObjectMap<PhpType> read(@NotNull DataInput in) throws IOException {
        int size = in.readInt();
        // The map is presized with the stored count, and entries are rebuilt in the order they
        // were written.
        var res = new Int2ObjectOpenHashMap<PhpType>(size);
        for (int i = 0; i < size; i++) {
          int offset = in.readInt();
          var type = PhpGeneratorsOperandsTypeIndex.readType(in);
          res.put(offset, type);
        }
        return res;
      }
    };

  @Override
  @NotNull
  public ID<String, Int2ObjectMap<PhpType>> getName() {
    return NAME;
  }

  @NotNull
  @Override
  public DataIndexer<String, Int2ObjectMap<PhpType>, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Int2ObjectMap<PhpType>> res = new HashMap<>();
      PsiFile file = inputData.getPsiFile();
      if (file instanceof PhpFile) {
        file.accept(new PhpDepthLimitedRecursiveElementVisitor() {
          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
            // Calling super first keeps the recursive walk going into this assignment's children,
            // so nested assignments are still reached within the visitor's depth limit.
            super.visitPhpAssignmentExpression(assignmentExpression);
            if (assignmentExpression.getVariable() instanceof ArrayAccessExpression arrayAccess) {
              // The array base must be a variable whose name matches GLOBALS under
              // PhpLangUtil.equalsVariableNames; other arrays are ignored.
              if (arrayAccess.getValue_2() instanceof Variable variable && PhpLangUtil.equalsVariableNames("GLOBALS", variable.getName())) {
                var index = arrayAccess.getIndex();
                if (index != null && index.getValue() instanceof StringLiteralExpression stringIndex) {
                  // Keys with interpolation are skipped, since their text is not a fixed name;
                  // only plain string literals are recorded.
                  if (PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(stringIndex)) {
                    PhpType type = PhpType.from(assignmentExpression.getValue_2());
                    // This is the offset of the string literal itself.
                    // PhpGlobalVariableFakeElement later uses it to find its name identifier and
                    // as the start of its text range.
                    int offset = stringIndex.getTextOffset();
                    // The key is the literal's contents without quotes, and repeated assignments
                    // to one key in a file share one inner map, distinguished by offset. For
                    // example, `$GLOBALS['cfg'] = 1` at offset 10 and `$GLOBALS['cfg'] = 'a'` at
                    // offset 40 give {"cfg" -> {10 -> int, 40 -> string}}.
                    res.computeIfAbsent(
                      stringIndex.getContents(), k -> new Int2ObjectOpenHashMap<>()
                    ).put(offset, type);
                  }
                }
              }
            }
          }
        });
      }
      // Files that are not PhpFile yield an empty map, so they contribute no keys.
      return res;
    };
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<Int2ObjectMap<PhpType>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Stored data is rebuilt when this number changes, so it has to be raised whenever the indexer
    // output or the externalized format changes.
    return 3;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * A key is kept only when processValues finds at least one value for it in the project's
   * all-scope. The inner processor returns false after the first hit to stop early, while the
   * outer one returns true so every key is checked.
   */
  public static Collection<String> getAllVariableNames(@NotNull Project project) {
    Collection<String> res = new HashSet<>();
    FileBasedIndex instance = FileBasedIndex.getInstance();
    instance.processAllKeys(NAME, s -> {
      instance.processValues(NAME, s, null, (file, value) -> {
        res.add(s);
        return false;
      }, GlobalSearchScope.allScope(project));

      return true;
    }, project);
    return res;
  }

  /**
   * Returns one entry per file that assigns the given key, and an empty map when no file does. The
   * processor returns true so that every file is visited.
   */
  public static Map<VirtualFile, Int2ObjectMap<PhpType>> findAssignments(Project project, @NotNull String name) {
    Map<VirtualFile, Int2ObjectMap<PhpType>> res = new HashMap<>();
    FileBasedIndex.getInstance()
      .processValues(NAME, name, null, (file, value) -> {
        res.put(file, value);
        return true;
      }, GlobalSearchScope.allScope(project));

    return res;
  }

  /**
   * Creates one fake element for each stored offset in each file. Files that PsiManager cannot
   * turn into a PsiFile are skipped.
   */
  public static Collection<? extends PhpNamedElement> resolveGlobal(Project project, String variableName) {
    Collection<PhpGlobalVariableFakeElement> res = new HashSet<>();
    PsiManager psiManager = PsiManager.getInstance(project);

    FileBasedIndex.getInstance()
      .processValues(NAME, variableName, null, (file, value) -> {
        PsiFile psiFile = psiManager.findFile(file);
        if (null != psiFile) {
          value.keySet().forEach((IntConsumer)offset -> {
            res.add(new PhpGlobalVariableFakeElement(psiFile, variableName, value.get(offset), offset));
          });
        }

        return true;
      }, GlobalSearchScope.allScope(project));

    return res;
  }
}
