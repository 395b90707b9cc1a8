// Stand-in for the platform's GistManager: makes gists, which compute their data for a file once and keep it (in
// memory here) until the file's modification stamp moves or all gists are invalidated.
package com.intellij.util.gist;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.NullableFunction;
import com.intellij.util.io.DataExternalizer;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class GistManager {
  private static final GistManager INSTANCE = new GistManager();

  private final AtomicLong myInvalidations = new AtomicLong();

  public static GistManager getInstance() {
    return INSTANCE;
  }

  /**
   * The id, version and externalizer are not used in this stub: each gist keeps its data only in a
   * weak in-memory map, while the platform's gists store it on disk, kept apart by id and version.
   */
  public <Data> PsiFileGist<Data> newPsiFileGist(String id, int version, DataExternalizer<Data> externalizer,
                                                 NullableFunction<? super PsiFile, ? extends Data> calculator) {
    Map<Object, Stamped<Data>> cache = new WeakHashMap<>();
    return file -> cached(cache, file, file.getModificationStamp(), () -> calculator.fun(file));
  }

  public <Data> VirtualFileGist<Data> newVirtualFileGist(String id, int version, DataExternalizer<Data> externalizer,
                                                         VirtualFileGist.GistCalculator<Data> calculator) {
    Map<Object, Stamped<Data>> cache = new WeakHashMap<>();
    return (project, file) -> cached(cache, file, file.getModificationStamp(), () -> calculator.calcData(project, file));
  }

  /** Makes every gist compute its data again. */
  public void invalidateData() {
    myInvalidations.incrementAndGet();
  }

  private <Data> Data cached(Map<Object, Stamped<Data>> cache, Object file, long stamp, Supplier<Data> calculator) {
    long invalidations = myInvalidations.get();
    synchronized (cache) {
      Stamped<Data> stamped = cache.get(file);
      if (stamped != null && stamped.stamp == stamp && stamped.invalidations == invalidations) return stamped.data;
    }
    Data data = calculator.get();
    synchronized (cache) {
      cache.put(file, new Stamped<>(data, stamp, invalidations));
    }
    return data;
  }

  private record Stamped<Data>(Data data, long stamp, long invalidations) {
  }
}
