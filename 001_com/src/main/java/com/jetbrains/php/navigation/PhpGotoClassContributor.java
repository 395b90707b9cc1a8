/*
 * Feeds PHP class, interface, trait and alias names, and the matching elements, into the IDE's
 * go-to-class search. processNames walks several name indexes and hands every key to one shared
 * processor, stopping at the first index walk that reports the processor asked to stop.
 * processElementsWithName looks elements up by lowercased short name in the interface, class and
 * trait stub indexes, then in the alias index. When the query is a fully qualified name, a
 * wrapping processor lets through only PhpClass items whose FQN matches it. Both methods read
 * indexes through dumb-mode access wrappers, which is why the class can report itself dumb-aware.
 */
package com.jetbrains.php.navigation;

import com.intellij.lang.Language;
import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.DumbService;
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
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGotoClassContributor implements GotoClassContributor, ChooseByNameContributorEx, PossiblyDumbAware {
  @Override
  public void processNames(@NotNull Processor<? super String> processor, @NotNull GlobalSearchScope scope, @Nullable IdFilter filter) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // Raw index data is accepted here, so names can be offered while indexing is still running;
    // each processAllKeys returns false once the processor refuses a key, and the early returns
    // then skip the remaining indexes.
    DumbModeAccessType.RAW_INDEX_DATA_ACCEPTABLE.ignoreDumbMode(() -> {
      if (!index.processAllKeys(PhpClassAliasNameIndex.KEY, processor, scope, filter)) return;
      if (!index.processAllKeys(PhpClassAliasFqnIndex.KEY, processor, scope, filter)) return;
      // Class and interface FQN keys go through processFQN, so each key is offered twice: once as
      // stored and once as its short name.
      if (!index.processAllKeys(PhpClassFqnIndex.KEY, string -> processFQN(processor, string), scope, filter)) return;
      if (!index.processAllKeys(PhpInterfaceFqnIndex.KEY, string -> processFQN(processor, string), scope, filter)) return;
      Project project = scope.getProject();
      // Trait FQNs come from the stub index rather than the file-based index and are read only
      // when the scope has a project and indexing is not in progress, so traits are missing from
      // the name list in dumb mode.
      if (project != null && !DumbService.getInstance(project).isDumb()) {
        StubIndex.getInstance().processAllKeys(PhpTraitFqnIndex.KEY, project, string -> processFQN(processor, string));
      }
    });
  }

  private static boolean processFQN(@NotNull Processor<? super String> processor, String string) {
    // The short form is offered only if the processor accepted the full name; a false from either
    // call is returned so the caller's walk stops.
    return processor.process(string) && processor.process(PhpLangUtil.toShortName(string));
  }

  @Override
  public void processElementsWithName(@NotNull String name, @NotNull Processor<? super NavigationItem> processor,
                                      @NotNull FindSymbolParameters parameters) {
    Project project = parameters.getProject();
    GlobalSearchScope scope = parameters.getSearchScope();
    IdFilter filter = parameters.getIdFilter();

    StubIndex index = StubIndex.getInstance();

    // The element indexes are keyed by lowercased short name, so even a qualified query is first
    // looked up by its last segment only; the FQN wrapper below then narrows the hits.
    String lcName = StringUtil.toLowerCase(PhpLangUtil.toShortName(name));
    if (PhpLangUtil.isFqn(name)) {
      processor = createFqnMatchingProcessor(processor, name);
    }

    // The lambda needs an effectively final variable, because processor may have been replaced by
    // the FQN-matching wrapper.
    Processor<? super NavigationItem> finalProcessor = processor;
    // Only reliable index data is used, unlike processNames, so returned elements come from
    // up-to-date stubs.
    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> {
      if (!index.processElements(PhpInterfaceIndex.KEY, lcName, project, scope, filter, PhpClass.class, finalProcessor)) return;
      if (!index.processElements(PhpClassIndex.KEY, lcName, project, scope, filter, PhpClass.class, finalProcessor)) return;
      if (!index.processElements(PhpTraitIndex.KEY, lcName, project, scope, filter, PhpClass.class, finalProcessor)) return;

      ContainerUtil.process(PhpClassAliasIndex.getInstance(project).getAliasesByName(lcName, null, scope), finalProcessor);
    });
  }

  private static Processor<? super NavigationItem> createFqnMatchingProcessor(Processor<? super NavigationItem> processor, String fqn) {
    return item -> {
      // Items that are not PhpClass, or whose FQN differs, are skipped by returning true, so the
      // search goes on instead of ending at the first mismatch.
      if (item instanceof PhpClass && PhpLangUtil.equalsClassNames(((PhpClass)item).getFQN(), fqn)) {
        return processor.process(item);
      }
      return true;
    };
  }

  @Override
  public String getQualifiedName(@NotNull NavigationItem item) {
    return item instanceof PhpClass ? ((PhpClass)item).getFQN() : null;
  }

  @Override
  public String getQualifiedNameSeparator() {
    // Backslash is the PHP namespace separator, matching the FQNs that getQualifiedName returns.
    return "\\";
  }

  @Override
  public @Nullable Language getElementLanguage() {
    return PhpLanguage.INSTANCE;
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }
}
