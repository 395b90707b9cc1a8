/*
 * Builds a per-file index from the fully qualified name of each non-private class method to the
 * names of its parameters that the unused-parameter inspection reports as unused. The indexer runs
 * on each PHP file's PSI, walks every class's own methods, asks the inspection for unused
 * parameter indices and turns them into names. Methods with no unused parameters add no key, and
 * same-named entries from one file are merged by set union. The static query gathers the values
 * stored for one method FQN across all indexed files in the project's full scope and unions them.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpUnusedParameterInspection
 */
public final class PhpUnusedMethodParametersIndex extends FileBasedIndexExtension<String, Collection<String>> {
  public static final @NotNull ID<String, Collection<String>> KEY = ID.create("php.not.used.parameters");

  @Override
  public @NotNull ID<String, Collection<String>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Collection<String>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Collection<String>> map(@NotNull final FileContent inputData) {
        // Input whose PSI is not a PhpFile yields an empty map, so nothing is stored for it.
        final @Nullable PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
        if (file == null) {
          return Collections.emptyMap();
        }
        // PhpDocMethod instances and private methods are dropped before the inspection runs, and
        // the final union merger keeps duplicate FQN keys within one file from failing the map
        // collection.
        return StreamEx.of(PhpPsiUtil.findAllClasses(file))
          .flatMap(c -> Stream.of(c.getOwnMethods()))
          .filter(Predicate.not(PhpDocMethod.class::isInstance))
          .filter(m -> !m.getAccess().isPrivate())
          .mapToEntry(PhpNamedElement::getFQN, PhpUnusedMethodParametersIndex::getUnusedParametersNames)
          .filterValues(p -> !p.isEmpty())
          .toMap(ContainerUtil::union);
      }
    };
  }

  /**
   * The inspection returns a map keyed by positions in the parameters array, and each position is
   * mapped back to that parameter's name. For example, with three parameters and unused indices
   * {0, 2}, the result is the set of the first and third names. The reason values are ignored.
   */
  private static Collection<String> getUnusedParametersNames(Method m) {
    final Parameter[] parameters = FunctionImpl.getParametersForAllLanguageLevels(m);
    final Int2ObjectMap<PhpUnusedParameterInspection.ParameterNotUsedReason> unusedParameters =
      PhpUnusedParameterInspection.getUnusedParameters(parameters, m, true);
    return ContainerUtil.map2Set(unusedParameters.keySet(), i -> parameters[i].getName());
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<String>> getValueExternalizer() {
    // The externalizer is borrowed from another index and must read and write the same
    // Collection<String> value type used here.
    return PhpFunctionsAlwaysReturningBooleanValuesIndex.EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // The stored data is rebuilt only when this number changes, so it must be raised whenever the
    // indexer's output changes.
    return 1;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // The input filter is shared with PhpConstantNameIndex, so this index sees the same set of
    // files that index does.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * This returns the union of the name sets every file stores under the method's FQN, or an empty
   * set when no file has an entry. The processor returns true so that processing goes on across
   * all files.
   */
  public static @NotNull Collection<String> getUnusedParametersNames(Project project, @NotNull Method method) {
    final Collection<String> res = new HashSet<>();
    FileBasedIndex.getInstance().processValues(KEY, method.getFQN(), null, (file, value) -> {
      res.addAll(value);
      return true;
    }, GlobalSearchScope.allScope(project));
    return res;
  }
}
