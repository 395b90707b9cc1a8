package com.jetbrains.php.profiler.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A profiler snapshot as a call graph: the callables that ran, and for each caller the aggregated calls to its callees
 * (a null caller stands for the top level of the run).
 */
public interface ProfilerModel {
  @NotNull
  Set<Callable> getCallables();

  /**
   * A null caller gives the calls made from the top level of the run.
   */
  @NotNull
  Map<Callable, Call> getCallees(@Nullable Callable caller);

  @NotNull
  Set<Callable> getCallers(@NotNull Callable callee);

  /**
   * A null caller records a call from the top level, and the time is summed into the one Call for
   * that caller and callee.
   */
  void addCall(@Nullable Callable caller, @NotNull Callable callee, long time);

  /**
   * Records the callee's own time, apart from the time of the calls that reach it.
   */
  void addCallee(@NotNull CallableImpl callee, long ownTime);

  void addVirtualFile(VirtualFile file);

  Set<VirtualFile> getVirtualFiles();

  boolean callablesAreEqual(Callable call1, Callable call2);

  /**
   * A function or method that ran, with its totals over the whole snapshot.
   */
  interface Callable {
    long getSummaryOwnTime();

    long getSummaryInvocationCount();

    void computePresentation(@NotNull SimpleColoredComponent coloredComponent);

    @NotNull
    String getSearchKey();

    @Nullable
    PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator locator);

    /**
     * An identity string; MethodCallable builds it as "#M#" followed by the method's full name.
     */
    String getId();
  }

  /**
   * A callable that knows where its code stands.
   */
  interface SourceCallable extends Callable {
    ProfilerSourcePositionData getSourcePosition();
  }

  /**
   * The calls from one caller to one callee: how often, and the time they took together.
   */
  interface Call {
    long getTime();

    void setTime(long time);

    long getInvocationCount();

    void setInvocationCount(long invocationCount);
  }
}
