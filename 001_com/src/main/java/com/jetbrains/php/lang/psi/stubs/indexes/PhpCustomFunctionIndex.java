/*
 * Lets extensions attach per-function data to stubs by packing each extension's non-null value
 * into one int-keyed map, whose keys are positions in the extension list sorted by class name.
 * getCustomIndexMapFromAST builds the map from the AST, and writeCustomIndexMap and
 * readCustomIndexMap move it through the stub stream. getData reads one entry back from a stub or,
 * when there is no stub, recomputes it from the AST. The hierarchy-aware lookup gathers data for
 * every resolved function and its overriding methods, and caches it per function until the next
 * PSI change. Writing, reading and stub lookup each re-sort the extensions, so stored keys stay
 * meaningful only while the registered set is unchanged.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Interner;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.stubs.PhpCustomIndexAwareStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCustomFunctionIndex<T> {
  private static final ExtensionPointName<PhpCustomFunctionIndex<?>> EP_NAME = new ExtensionPointName<>("com.jetbrains.php.customFunctionIndex");
  /**
   * A weak interner lets equal maps built for many functions share one instance instead of keeping
   * one copy each.
   */
  private static final @NotNull Interner<Int2ObjectMap<Object>> INTERNER = Interner.createWeakInterner();

  /**
   * To compact the index, data of all custom indexes is merged into one map keyed by the position of each index
   * in the list of extensions sorted by class name.
   */
  public static @NotNull Int2ObjectMap<Object> getCustomIndexMapFromAST(@NotNull Function function) {
    List<PhpCustomFunctionIndex<?>> sortedIndexes = getSortedIndexes();
    Int2ObjectOpenHashMap<@Nullable Object> res = new Int2ObjectOpenHashMap<>();
    // Only non-null results get a key, so a function that no extension cares about yields an empty
    // map. For example, with sorted extensions A, B, C where only C returns data, the map is {2:
    // data}.
    for (int i = 0; i < sortedIndexes.size(); i++) {
      Object data = sortedIndexes.get(i).getDataFromAST(function);
      if (data != null) {
        res.put(i, data);
      }
    }
    return INTERNER.intern(res);
  }

  private static @NotNull List<PhpCustomFunctionIndex<?>> getSortedIndexes() {
    List<PhpCustomFunctionIndex<?>> sorted = new ArrayList<>(EP_NAME.getExtensionList());
    // Sorting by class name gives an order that does not depend on registration order, and the
    // integer keys rely on that order when the map is written and later read back.
    sorted.sort(Comparator.comparing(o -> o.getClass().getName()));
    return sorted;
  }

  /**
   * Returns null for functions that are not FunctionImpl, for stubs that carry no custom map, and
   * when the requested class is not a registered extension or stored no value.
   */
  public static <T> @Nullable T getData(Function function, Class<? extends PhpCustomFunctionIndex<T>> clazz) {
    if (!(function instanceof FunctionImpl)) {
      return null;
    }

    PhpNamedStub<?> stub = ((FunctionImpl)function).getGreenStub();
    if (stub != null) {
      if (stub instanceof PhpCustomIndexAwareStub customIndexAwareStub) {
        Int2ObjectMap<Object> map = customIndexAwareStub.getCustomIndexMap();
        // Stays -1 when clazz is not found; no stored key is -1, so the lookup below then misses.
        int index = -1;

        List<PhpCustomFunctionIndex<?>> list = getSortedIndexes();
        for (int j = 0, listSize = list.size(); j < listSize; ++j) {
          PhpCustomFunctionIndex<?> candidate = list.get(j);
          if (candidate.getClass() == clazz) {
            index = j;
            break;
          }
        }

        if (map.containsKey(index)) {
          return (T)map.get(index);
        }
      }
    }
    else {
      // With no stub the value is recomputed from the AST. Matching by class means the unsorted
      // extension list is fine here.
      for (PhpCustomFunctionIndex<?> index : EP_NAME.getExtensionList()) {
        if (index.getClass().equals(clazz)) {
          return (T)index.getDataFromAST(function);
        }
      }
    }

    return null;
  }

  /**
   * Returns null when the function has nothing to record for this index; such functions get no
   * entry in the merged map.
   */
  protected abstract @Nullable T getDataFromAST(@NotNull Function function);

  /**
   * Used for this extension's entries when the merged map is written and read.
   */
  protected abstract DataExternalizer<T> getExternalizer();

  /**
   * Each entry is written as its key followed by the value, serialized with the externalizer of
   * the extension at that sorted position. The map keys must therefore come from the same sorted
   * order.
   */
  public static <T> void writeCustomIndexMap(StubOutputStream dataStream, Int2ObjectMap<T> map) throws IOException {
    //noinspection unchecked
    List<PhpCustomFunctionIndex<T>> sortedIndexes = (List<PhpCustomFunctionIndex<T>>)(List)getSortedIndexes();
    dataStream.writeInt(map.size());
    for (IntIterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
      int key = iterator.nextInt();
      dataStream.writeInt(key);
      serializeData(sortedIndexes.get(key), map.get(key), dataStream);
    }
  }

  private static <T> void serializeData(PhpCustomFunctionIndex<T> index, T data, StubOutputStream dataStream) throws IOException {
    index.getExternalizer().save(dataStream, data);
  }

  /**
   * Mirrors writeCustomIndexMap: reads the entry count, then each key, and uses the extension at
   * that position to read the value. A changed extension set would pick the wrong externalizer.
   */
  public static @NotNull Int2ObjectMap<Object> readCustomIndexMap(StubInputStream stream) throws IOException {
    int size = stream.readInt();
    Int2ObjectOpenHashMap<Object> res = new Int2ObjectOpenHashMap<>();
    List<PhpCustomFunctionIndex<?>> sortedIndexes = getSortedIndexes();

    for (int i = 0; i < size; i++) {
      int key = stream.readInt();
      res.put(key, sortedIndexes.get(key).getExternalizer().read(stream));
    }
    return INTERNER.intern(res);
  }

  /**
   * Returns the union of the data of all functions the reference strictly resolves to. The result
   * is an empty list if the reference is null, resolves to nothing, or any resolved function has
   * no data.
   */
  public static <T> Collection<T> getDataHierarchyAware(FunctionReference reference, Class<? extends PhpCustomFunctionIndex<T>> clazz) {
    if (reference == null)
      return Collections.emptyList();

    Collection<Function> functions = reference.multiResolveStrict(Function.class);
    CachedValuesManager manager = CachedValuesManager.getManager(reference.getProject());
    List<Collection<T>> data = ContainerUtil.map(functions, (Function function) -> dataCachedData( clazz, manager, function));
    if (data.isEmpty() || ContainerUtil.exists(data, Collection::isEmpty)) {
      return Collections.emptyList();
    }
    return ContainerUtil.flatten(data);
  }

  private static <T> @NotNull Collection<T> dataCachedData(Class<? extends PhpCustomFunctionIndex<T>> clazz,
                                                           CachedValuesManager manager,
                                                           Function it) {
    // The cache key is derived from clazz, so each index class has its own cached value per
    // function, which is dropped on any PSI modification.
    return CachedValuesManager.getCachedValue(it, manager.getKeyForClass(clazz), () -> new CachedValueProvider.Result<>(
      getDataHierarchyAware(it, clazz), PsiModificationTracker.MODIFICATION_COUNT));
  }

  /**
   * For a method, the data of each overriding method is added too; the HashSet keeps equal values
   * only once.
   */
  private static <T> @NotNull Collection<T> getDataHierarchyAware(
    @NotNull Function function,
    Class<? extends PhpCustomFunctionIndex<T>> clazz) {
    T data = getData(function, clazz);

    if (data != null) {
      Collection<T> res = new HashSet<>();
      res.add(data);
      if (function instanceof Method method) {
        // Stops walking as soon as an overriding method has no data (d is null).
        PhpClassHierarchyUtils.processOverridingMethods(method, (Method theMethodFromSubClass, PhpClass subClass, PhpClass baseClass) -> {
          T d = getData(theMethodFromSubClass, clazz);
          res.add(d);
          return d != null;
        });

        // A null here means some overriding method had no data, and then the whole hierarchy
        // counts as having none.
        if (res.contains(null)) {
          return Collections.emptyList();
        }
      }
      return res;
    }
    else {
      return Collections.emptyList();
    }
  }
}
