// Stand-in for the platform's VirtualFileVisitor: visits a file tree depth-first (VfsUtilCore.visitChildrenRecursively).
// visitFile says whether to go into a directory's children; visitFileEx may also skip to a given file or stop;
// afterChildrenVisited follows a directory's children. Options: skip the root, a depth limit, symbolic links.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final class Option {
    private final boolean mySkipRoot;
    private final int myDepthLimit;
    private final boolean myFollowSymlinks;

    private Option(boolean skipRoot, int depthLimit, boolean followSymlinks) {
      mySkipRoot = skipRoot;
      myDepthLimit = depthLimit;
      myFollowSymlinks = followSymlinks;
    }
  }

  public static final Option SKIP_ROOT = new Option(true, -1, true);
  public static final Option NO_FOLLOW_SYMLINKS = new Option(false, -1, false);
  public static final Option ONE_LEVEL_DEEP = limit(1);

  /** Visits no deeper than the given number of levels under the root (the root is level 0). */
  public static Option limit(int maxDepth) {
    return new Option(false, maxDepth, true);
  }

  /** What to do after a file is visited. */
  public static class Result {
    public final boolean skipChildren;
    public final VirtualFile skipToParent;

    private Result(boolean skipChildren, VirtualFile skipToParent) {
      this.skipChildren = skipChildren;
      this.skipToParent = skipToParent;
    }
  }

  public static final Result CONTINUE = new Result(false, null);
  public static final Result SKIP_CHILDREN = new Result(true, null);

  /** Skips the rest of the walk up to (and past) the given ancestor's remaining children. */
  public static Result skipTo(VirtualFile parentToSkipTo) {
    return new Result(false, parentToSkipTo);
  }

  /** Thrown to stop the walk; VfsUtilCore.visitChildrenRecursively passes it to the caller. */
  public static class VisitorException extends RuntimeException {
    public VisitorException(Throwable cause) {
      super(cause);
    }
  }

  private boolean mySkipRoot;
  private int myDepthLimit = -1;
  private boolean myFollowSymlinks = true;
  private int myLevel;
  private T myValue;

  protected VirtualFileVisitor(Option... options) {
    for (Option option : options) {
      if (option.mySkipRoot) mySkipRoot = true;
      if (option.myDepthLimit >= 0) myDepthLimit = option.myDepthLimit;
      if (!option.myFollowSymlinks) myFollowSymlinks = false;
    }
  }

  /** Whether to go into the file's children (directories only). */
  public boolean visitFile(VirtualFile file) {
    return true;
  }

  public Result visitFileEx(VirtualFile file) {
    return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
  }

  public void afterChildrenVisited(VirtualFile file) {
  }

  /** The children to visit of a directory; null: all of them. */
  public Iterable<VirtualFile> getChildrenIterable(VirtualFile file) {
    return null;
  }

  public final void setValueForChildren(T value) {
    myValue = value;
  }

  public final T getCurrentValue() {
    return myValue;
  }

  final boolean allowVisitFile(VirtualFile file) {
    return myLevel > 0 || !mySkipRoot;
  }

  final boolean allowVisitChildren(VirtualFile file) {
    return myDepthLimit < 0 || myLevel < myDepthLimit;
  }

  final boolean followSymlinks() {
    return myFollowSymlinks;
  }

  final void enter() {
    myLevel++;
  }

  final void leave() {
    myLevel--;
  }
}
