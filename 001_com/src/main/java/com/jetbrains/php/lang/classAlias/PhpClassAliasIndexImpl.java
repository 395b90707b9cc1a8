/*
 * Answers PHP class alias queries from three file-based indexes. The name index maps a lowercased
 * alias short name to sets of alias FQNs. The alias-to-class index maps a lowercased alias FQN to
 * declaration locations holding the original FQN and an offset. The class-to-alias index maps a
 * class FQN to alias FQNs. Per-name lookups for classes, interfaces, traits and all aliases go
 * through separate PhpCaches maps that are filled on the first miss, while the name listings
 * resolve every key afresh. Each alias object finds its declaring call lazily from the stored file
 * and offset.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassAliasImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasToClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassToClassAliasIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kotlin.LazyKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassAliasIndexImpl implements PhpClassAliasIndex {

  private final Project myProject;

  public PhpClassAliasIndexImpl(@NotNull Project project) {
    this.myProject = project;
  }

  @Override
  public @NotNull Collection<String> getClassNames() {
    // Class names are aliases that are neither interfaces nor traits.
    return getAliasNames(it -> !it.isInterface() && !it.isTrait());
  }

  @Override
  public @NotNull Collection<String> getInterfaceNames() {
    return getAliasNames(PhpClass::isInterface);
  }

  @Override
  public @NotNull Collection<String> getTraitNames() {
    return getAliasNames(PhpClass::isTrait);
  }

  private @NotNull Collection<String> getAliasNames(@Nullable Predicate<PhpClassAlias> predicate) {
    Collection<String> allKeys = FileBasedIndex.getInstance().getAllKeys(PhpClassAliasNameIndex.KEY, myProject);
    if (allKeys.isEmpty()) {
      return Collections.emptyList();
    }
    // With no predicate, every indexed key is returned as is, skipping the per-key resolution
    // below.
    if (predicate == null) {
      return allKeys;
    }

    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    Collection<String> names = new SmartList<>();
    for (String key : allKeys) {
      // Each key is fully resolved and filtered without the PhpCaches maps, so the cost grows with
      // the number of alias names; a key is kept when at least one alias passes.
      Collection<PhpClassAlias> aliases = getAliasesByName(key, predicate, scope);
      if (!aliases.isEmpty()) {
        names.add(key);
      }
    }
    return names;
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getClassesByName(@NotNull String name) {
    return getAliasesByName(
      name,
      PhpCaches.getInstance(myProject).aliasesClassCache,
      it -> !it.isInterface() && !it.isTrait()
    );
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name) {
    return getAliasesByName(
      name,
      PhpCaches.getInstance(myProject).aliasesInterfaceCache,
      PhpClass::isInterface
    );
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getTraitsByName(@NotNull String name) {
    return getAliasesByName(
      name,
      PhpCaches.getInstance(myProject).aliasesTraitCache,
      PhpClass::isTrait
    );
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getAllAliasesByName(@NotNull String name) {
    return getAliasesByName(
      name,
      PhpCaches.getInstance(myProject).allAliasesCache,
      alias -> true
    );
  }

  private Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                     Map<String, Collection<PhpClassAlias>> cache,
                                                     @Nullable Predicate<PhpClassAlias> predicate) {
    // A null entry means not yet computed; empty results are stored too, so a miss is looked up
    // only once. The cache key is the name as given, so "Foo" and "foo" get separate entries that
    // hold the same aliases.
    Collection<PhpClassAlias> aliases = cache.get(name);
    if (aliases != null) {
      return aliases;
    }

    aliases = getAliasesByName(name, predicate, PhpIndex.getInstance(myProject).getSearchScope());
    cache.put(name, aliases);
    return aliases;
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                             @Nullable Predicate<PhpClassAlias> predicate,
                                                             @NotNull GlobalSearchScope scope) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // The name is lowercased first, so "Foo" and "FOO" hit the same key; each set holds alias
    // FQNs, e.g. aliases \A\Foo and \B\Foo both found under "foo".
    List<Set<String>> fqnsList = index.getValues(PhpClassAliasNameIndex.KEY, StringUtil.toLowerCase(name), scope);
    if (fqnsList.isEmpty()) {
      return Collections.emptyList();
    }
    List<PhpClassAlias> result = new SmartList<>();
    for (Set<String> fqns : fqnsList) {
      for (String fqn : fqns) {
        // Only files that declare this alias FQN are visited; each declaration location in them
        // becomes one alias object.
        Collection<VirtualFile> files = index.getContainingFiles(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(fqn), scope);
        if (!files.isEmpty()) {
          FileBasedIndex.ValueProcessor<PhpClassAliasToClassIndex.DeclarationLocation> processor = (file, location) -> {
            // PSI lookup is deferred until the declaration is needed: it takes the token at the
            // stored offset and climbs to the enclosing function call, with Statement as the stop
            // condition.
            result.add(new PhpClassAliasImpl(fqn, location.originalFqn, myProject, file, LazyKt.lazy(() -> {
              PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
              PsiElement eAt = psiFile != null ? psiFile.findElementAt(location.offset) : null;
              return PhpPsiUtil.getParentByCondition(eAt, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
            })));
            // Returning true keeps the processor going over every value in the file.
            return true;
          };
          for (VirtualFile file : files) {
            index.processValues(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(fqn), file, processor, scope);
          }
        }
      }
    }
    // Filtering runs after all aliases are built; with a null predicate the unfiltered list itself
    // is returned.
    return predicate != null ? StreamEx.of(result).filter(predicate).toList() : result;
  }

  public @NotNull Collection<String> getClassFqnsByAlias(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    // Original FQNs are collected into a set, so two declarations aliasing the same class to this
    // FQN yield one entry.
    return StreamEx.of(FileBasedIndex.getInstance().getValues(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(fqn), scope)).map(it -> it.originalFqn).toSet();
  }

  @Override
  public @NotNull Collection<String> getAliasFqnsByClass(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    // Unlike getClassFqnsByAlias, the index values are returned directly without being collected
    // into a set.
    return FileBasedIndex.getInstance().getValues(PhpClassToClassAliasIndex.KEY, StringUtil.toLowerCase(fqn), scope);
  }
}
