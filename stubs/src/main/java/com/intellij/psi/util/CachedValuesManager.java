// Stand-in for the platform's CachedValuesManager: keeps a provider's value on its holder and computes it again when a
// dependency (a modification tracker, a PSI element's file, a virtual file) has changed since.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CachedValuesManager {
  private static final CachedValuesManager ourInstance = new CachedValuesManager();
  private static final Map<String, Key<Entry<?>>> ourKeys = new ConcurrentHashMap<>();

  private record Entry<T>(T value, Object[] dependencies, long[] stamps) {
  }

  /** One key per provider class, for values cached under the class. */
  public <T> Key<CachedValue<T>> getKeyForClass(Class<?> providerClass) {
    return Key.create(providerClass.getName());
  }

  /**
   * This stub ignores the project and hands every caller one shared manager, while the platform
   * keeps a manager per project.
   */
  public static CachedValuesManager getManager(Project project) {
    return ourInstance;
  }

  public static <T> T getCachedValue(PsiElement element, CachedValueProvider<T> provider) {
    return ourInstance.getCachedValue((UserDataHolder)element, provider);
  }

  public static <T> T getCachedValue(UserDataHolder holder, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    return ourInstance.compute(holder, keyFor(key.toString()), provider);
  }

  public <T> T getCachedValue(UserDataHolder holder, CachedValueProvider<T> provider) {
    return compute(holder, keyFor(provider.getClass().getName()), provider);
  }

  /**
   * trackValue is ignored in this stub; on the platform, true also makes the value itself a
   * dependency, so a change to the value drops the cache.
   */
  public <T> T getCachedValue(UserDataHolder holder, Key<CachedValue<T>> key, CachedValueProvider<T> provider, boolean trackValue) {
    return compute(holder, keyFor(key.toString()), provider);
  }

  /** The provider's value for the parameter, kept on the holder under the key like any cached value. */
  public <T, P> T getParameterizedCachedValue(UserDataHolder holder, Key<ParameterizedCachedValue<T, P>> key,
                                              ParameterizedCachedValueProvider<T, P> provider, boolean trackValue, P parameter) {
    return compute(holder, keyFor(key.toString()), () -> provider.compute(parameter));
  }

  public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider, boolean trackValue) {
    UserDataHolder holder = new com.intellij.openapi.util.UserDataHolderBase();
    return () -> compute(holder, keyFor(provider.getClass().getName()), provider);
  }

  private static Key<Entry<?>> keyFor(String name) {
    return ourKeys.computeIfAbsent(name, n -> Key.create("cached " + n));
  }

  @SuppressWarnings("unchecked")
  private <T> T compute(UserDataHolder holder, Key<Entry<?>> key, CachedValueProvider<T> provider) {
    Entry<T> entry = (Entry<T>)holder.getUserData(key);
    if (entry != null && Arrays.equals(entry.stamps(), stamps(entry.dependencies()))) return entry.value();
    CachedValueProvider.Result<T> result = provider.compute();
    if (result == null) return null;
    Object[] dependencies = result.getDependencyItems();
    holder.putUserData(key, new Entry<>(result.getValue(), dependencies, stamps(dependencies)));
    return result.getValue();
  }

  /**
   * A dependency of any other kind, a Document for one, gets stamp 0 in this stub and so never
   * causes a recompute, whereas the platform also tracks documents and reports unknown kinds as
   * errors.
   */
  private static long[] stamps(Object[] dependencies) {
    long[] stamps = new long[dependencies.length];
    for (int i = 0; i < dependencies.length; i++) {
      Object d = dependencies[i];
      if (d instanceof ModificationTracker tracker) stamps[i] = tracker.getModificationCount();
      else if (d instanceof PsiElement element) {
        PsiFile file = element.getContainingFile();
        stamps[i] = file == null ? 0 : file.getModificationStamp();
      }
      else if (d instanceof VirtualFile file) stamps[i] = file.getModificationStamp();
    }
    return stamps;
  }
}
