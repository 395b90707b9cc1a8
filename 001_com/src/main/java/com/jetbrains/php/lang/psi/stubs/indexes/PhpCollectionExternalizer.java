package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.function.IntFunction;

/**
 * Writes a collection as its size and then each element with the element externalizer; reads it
 * back into a collection the factory makes (given the size).
 */
public class PhpCollectionExternalizer<T> implements DataExternalizer<Collection<T>> {
  private final DataExternalizer<T> myElementExternalizer;
  private final IntFunction<? extends Collection<T>> myFactory;

  public PhpCollectionExternalizer(@NotNull DataExternalizer<T> elementExternalizer, @NotNull IntFunction<? extends Collection<T>> factory) {
    myElementExternalizer = elementExternalizer;
    myFactory = factory;
  }

  @Override
  public void save(@NotNull DataOutput out, Collection<T> value) throws IOException {
    // The layout is an int count, then the elements; read takes them in the same order. The
    // collection must not be null.
    out.writeInt(value.size());
    for (T element : value) myElementExternalizer.save(out, element);
  }

  @Override
  public Collection<T> read(@NotNull DataInput in) throws IOException {
    int size = in.readInt();
    // The count is handed over so the factory can size the collection, for example ArrayList::new.
    Collection<T> result = myFactory.apply(size);
    for (int i = 0; i < size; i++) result.add(myElementExternalizer.read(in));
    return result;
  }
}
