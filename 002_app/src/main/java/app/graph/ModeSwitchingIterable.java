/*
 * Keeps the selected, enabled and marked flags and hands iteration to a delegate Space chosen by
 * the special flag: a PlainIterable normally and a SpecialIterable when special. The delegate is a
 * PlainIterable exactly while special is false, and the casts in the setters rely on this. Lazy
 * mode does not replace the delegate; instead each iterator request wraps it in a new
 * LazyIterable.
 */
package app.graph;

import java.util.Iterator;

final class ModeSwitchingIterable implements Space
{
    private final Owner owner;
    private Space iterable;
    boolean selected;
    boolean enabled;
    boolean marked;
    boolean special;
    boolean lazyMode;
    
    ModeSwitchingIterable(final Owner owner)
    {
        this.owner = owner;
        enabled = true;
        // The flags still hold their defaults here, so the first delegate starts enabled,
        // unselected and unmarked.
        PlainIterable pi = new PlainIterable();
        pi.setSelected(selected);
        pi.setEnabled(enabled);
        pi.setMarked(marked);
        iterable = pi;
    }

    public Iterator iterator(PaintableBase paintable, int dc)
    {
        // The wrapper is built on each call, so a change to the marked flag affects only iterators
        // requested afterwards.
        Space sub = isLazy() ?
                (Space)new LazyIterable(iterable, isMarked())
                : iterable;
        return sub.iterator(paintable, dc);
    }

    public Iterator reverseIterator(PaintableBase paintable, int dc)
    {
        Space sub = isLazy() ?
                (Space)new LazyIterable(iterable, isMarked())
                : iterable;
        return sub.reverseIterator(paintable, dc);
    }

    boolean isSpecial()
    {
        return special;
    }

    void setSpecial(boolean special)
    {
        if (this.special != special)
        {
            this.special = special;
            if (this.special)
            {
                // Only the selected flag carries over to a SpecialIterable; enabled and marked
                // stay in this object's fields.
                SpecialIterable si = new SpecialIterable(owner, null);
                si.selected = selected;
                iterable = si;
            }
            else
            {
                // A fresh PlainIterable is built from the fields, so enabled or marked changes
                // made while special take effect on return.
                PlainIterable pi = new PlainIterable();
                pi.setSelected(selected);
                pi.setEnabled(enabled);
                pi.setMarked(marked);
                iterable = pi;
            }
        }
    }

    boolean isEnabled()
    {
        return enabled;
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if (!special)
        {
            ((PlainIterable)iterable).setEnabled(enabled);
        }
    }

    boolean isMarked()
    {
        return marked;
    }

    void setMarked(boolean marked)
    {
        this.marked = marked;
        if (!special)
        {
            ((PlainIterable)iterable).setMarked(marked);
        }
    }

    boolean isSelected()
    {
        return selected;
    }

    void setSelected(boolean selected)
    {
        this.selected = selected;
        if (!special)
        {
            ((PlainIterable)iterable).setSelected(selected);
        }
        else
        {
            ((SpecialIterable)iterable).selected = selected;
        }
    }

    public boolean isLazy()
    {
        return lazyMode;
    }

    public void setLazy(final boolean lazyPainting)
    {
        this.lazyMode = lazyPainting;
    }

}
