/*
 * Iterates over the given list through its own iterator, forwarding hasNext and next; remove
 * always throws UnsupportedOperationException, so the list cannot be changed through this
 * iterator.
 */
package app.graph;

import java.util.ArrayList;
import java.util.Iterator;

final class ReadOnlyIterator
    implements Iterator 
{
    private final Iterator delegate;

    ReadOnlyIterator(final ArrayList list)
    {
        this.delegate = list.iterator();
    }

    public boolean hasNext()
    {
        return delegate.hasNext();
    }

    public Object next()
    {
        return delegate.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

}
