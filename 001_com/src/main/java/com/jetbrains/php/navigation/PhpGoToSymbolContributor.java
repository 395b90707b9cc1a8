/*
 * Feeds the platform's go-to-symbol search with PHP symbols from several file-based and stub
 * indexes. processNames streams every key of the name indexes to the platform's processor, and
 * processElementsWithName then resolves a chosen name to classes, functions, methods, fields,
 * constants, variables, enum cases and class aliases. Both methods stop at the first index whose
 * processing returns false, which is how the processor asks to stop. Qualified names use a
 * backslash separator, and the contributor declares itself usable while indexing runs.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DumbModeAccessType;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpEnumCaseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGoToSymbolContributor implements GotoClassContributor, ChooseByNameContributorEx, PossiblyDumbAware {

  @Override
  public void processNames(final @NotNull Processor<? super String> processor, final @NotNull GlobalSearchScope scope, final @Nullable IdFilter filter) {
    final FileBasedIndex index = FileBasedIndex.getInstance();

    // Names may be read from raw index data while indexes are still being built, so listing keys
    // is not blocked during dumb mode.
    DumbModeAccessType.RAW_INDEX_DATA_ACCEPTABLE.ignoreDumbMode(() -> {
      // Each processAllKeys returns false once the processor refuses a key; returning then skips
      // every later index, so this order decides which indexes are fed first.
      if (!index.processAllKeys(PhpClassNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpMethodNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpFunctionNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpVariableNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpConstantNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpClassAliasNameIndex.KEY, processor, scope, filter)) return;

      // Fields, class constants and enum cases are listed from stub index keys rather than
      // file-based ones.
      final StubIndex stubIndex = StubIndex.getInstance();
      if (!stubIndex.processAllKeys(PhpFieldIndex.KEY, processor, scope, filter)) return;
      if (!stubIndex.processAllKeys(PhpClassConstantIndex.KEY, processor, scope, filter)) return;
      stubIndex.processAllKeys(PhpEnumCaseIndex.KEY, processor, scope, filter);
    });
  }

  @Override
  public void processElementsWithName(final @NotNull String name, final @NotNull Processor<? super NavigationItem> processor, final @NotNull FindSymbolParameters parameters) {
    final Project project = parameters.getProject();
    final GlobalSearchScope scope = parameters.getSearchScope();
    final IdFilter filter = parameters.getIdFilter();
    StubIndex stubIndex = StubIndex.getInstance();

    // Constants, functions, classes, interfaces, traits and methods are looked up lower-cased, so
    // typing "MyClass" queries the key "myclass"; the remaining indexes take the name exactly as
    // typed.
    final String lcName = StringUtil.toLowerCase(name);

    // Unlike processNames, element lookup in dumb mode is allowed only on data the platform treats
    // as reliable.
    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> {
      if (!stubIndex.processElements(PhpConstantIndex.KEY, lcName, project, scope, filter, Constant.class, processor))
        return;
      // The same name is tried again against the case-sensitive constant index with its original
      // spelling.
      if (!stubIndex.processElements(PhpCaseSensitiveConstantIndex.KEY, name, project, scope, filter, Constant.class, processor)) return;
      if (!stubIndex.processElements(PhpFunctionIndex.KEY, lcName, project, scope, filter, Function.class, processor)) return;
      if (!stubIndex.processElements(PhpClassIndex.KEY, lcName, project, scope, filter, PhpClass.class, processor)) return;
      if (!stubIndex.processElements(PhpInterfaceIndex.KEY, lcName, project, scope, filter, PhpClass.class, processor)) return;
      if (!stubIndex.processElements(PhpTraitIndex.KEY, lcName, project, scope, filter, PhpClass.class, processor)) return;
      if (!stubIndex.processElements(PhpMethodIndex.KEY, lcName, project, scope, filter, Method.class, processor)) return;

      // Fields and class constants both come back as Field elements, keyed by the unchanged name.
      if (!stubIndex.processElements(PhpFieldIndex.KEY, name, project, scope, filter, Field.class, processor)) return;
      if (!stubIndex.processElements(PhpClassConstantIndex.KEY, name, project, scope, filter, Field.class, processor)) return;

      if (!stubIndex.processElements(PhpVariableIndex.KEY, name, project, scope, filter, Variable.class, processor)) return;
      if (!stubIndex.processElements(PhpEnumCaseIndex.KEY, name, project, scope, filter, PhpEnumCase.class, processor)) return;
      // Class aliases are the last step, so the result of processing them is not checked.
      ContainerUtil.process(PhpClassAliasIndex.getInstance(project).getAliasesByName(name, null, scope), processor);
    });
  }

  /**
   * Classes, functions, fields and enum cases get a qualified name; any item that matches none of
   * these checks gets null.
   */
  @Override
  public @Nullable String getQualifiedName(@NotNull NavigationItem item) {
    if (item instanceof PhpClass) {
      return ((PhpClass)item).getFQN();
    }
    if (item instanceof Function) {
      return ((Function)item).getFQN();
    }
    if (item instanceof Field) {
      return ((Field)item).getFQN();
    }
    if (item instanceof PhpEnumCase) {
      return PhpQualifiedNameProvider.getEnumCaseQualifiedName((PhpEnumCase)item);
    }
    return null;
  }

  @Override
  public @Nullable String getQualifiedNameSeparator() {
    // A single backslash after Java escaping, PHP's namespace separator.
    return "\\";
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }
}
