/*
 * Wraps an UndoStack that starts with a limit of 40 edits. undo and redo pop the next edit from
 * the stack and apply it, and do nothing when the stack yields none.
 */
package app.graph;

import v.base.UndoStack;
import v.base.UndoableEdit;

class UndoHistory
{
    UndoStack history = new UndoStack();

    public UndoHistory()
    {
        history.setLimit(40);
    }

    public void setUndoLimit(int limit)
    {
        history.setLimit(limit);
    }

    public int getUndoLimit()
    {
        return history.getLimit();
    }

    public void addEdit(UndoableEdit next)
    {
        history.add(next);
    }

    public boolean canUndo()
    {
        return history.canUndo();
    }

    public boolean canRedo()
    {
        return history.canRedo();
    }

    public void undo()
    {
        UndoableEdit ue = history.popUndo();
        if (ue != null)
            ue.undo();
    }

    public void redo()
    {
        UndoableEdit ue = history.popRedo();
        if (ue != null)
            ue.redo();
    }

    public Object getEditTarget()
    {
        return history.getEditTarget();
    }

    public boolean isUndoableOn(Object target)
    {
        return history.isUndoableOn(target);
    }
}
