/*
 * Serializes a set of strings as an index value through one shared instance.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes a set of strings as its size and then each string.
 */
public final class StringSetDataExternalizer implements DataExternalizer<Set<String>> {
  public static final StringSetDataExternalizer INSTANCE = new StringSetDataExternalizer();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private StringSetDataExternalizer() {
  }

  @Override
  public void save(@NotNull DataOutput out, Set<String> value) throws IOException {
    out.writeInt(value.size());
    // writeUTF stores a two-byte length and modified UTF-8, so a string longer than 65535 encoded
    // bytes throws an exception.
    for (String s : value) out.writeUTF(s);
  }

  @Override
  public Set<String> read(@NotNull DataInput in) throws IOException {
    int size = in.readInt();
    // Reading into a HashSet keeps none of the written order.
    Set<String> result = new HashSet<>(size);
    for (int i = 0; i < size; i++) result.add(in.readUTF());
    return result;
  }
}
