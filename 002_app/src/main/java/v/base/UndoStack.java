package v.base;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The edits that can be taken back, newest first, and those taken back that can be made again.
 * Adding an edit drops the ones to make again; past the limit, the oldest edits are dropped.
 */
public class UndoStack {
  private final Deque<UndoableEdit> undoable = new ArrayDeque<>();
  private final Deque<UndoableEdit> redoable = new ArrayDeque<>();
  /**
   * There is no limit by default; setting a smaller limit later drops the oldest edits at once.
   */
  private int limit = Integer.MAX_VALUE;

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
    trim();
  }

  public void add(UndoableEdit edit) {
    // ArrayDeque rejects a null edit with a NullPointerException.
    undoable.push(edit);
    // A new edit made after some undos makes the undone edits unreachable.
    redoable.clear();
    trim();
  }

  private void trim() {
    while (undoable.size() > limit) {
      // push adds at the head, so the oldest edit is at the tail.
      undoable.removeLast();
    }
  }

  public boolean canUndo() {
    return !undoable.isEmpty();
  }

  public boolean canRedo() {
    return !redoable.isEmpty();
  }

  /**
   * Takes the newest edit off the undo side and keeps it for redo; null when there is none.
   */
  public UndoableEdit popUndo() {
    UndoableEdit edit = undoable.poll();
    if (edit != null) {
      redoable.push(edit);
    }
    return edit;
  }

  /**
   * Takes the edit last undone off the redo side and keeps it for undo; null when there is none.
   */
  public UndoableEdit popRedo() {
    UndoableEdit edit = redoable.poll();
    if (edit != null) {
      undoable.push(edit);
    }
    return edit;
  }

  /**
   * The edit that the next undo takes back, or null.
   */
  public Object getEditTarget() {
    return undoable.peek();
  }

  /**
   * Whether undo can still take the given edit back.
   */
  public boolean isUndoableOn(Object target) {
    // Uses equals, so only edits still on the undo side count; undone edits do not.
    return undoable.contains(target);
  }
}
