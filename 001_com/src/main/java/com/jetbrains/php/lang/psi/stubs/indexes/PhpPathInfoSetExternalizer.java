/*
 * Serializes a set of covered paths as an index value and delegates each path to
 * PhpPathInfoDescriptor, so keys and values share one layout per path.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Stores a set of covered paths as an index value: the count, then each path. */
public final class PhpPathInfoSetExternalizer implements DataExternalizer<Set<PhpPathInfo>> {
  public static final PhpPathInfoSetExternalizer INSTANCE = new PhpPathInfoSetExternalizer();

  @Override
  public void save(DataOutput out, Set<PhpPathInfo> value) throws IOException {
    // The count must precede the paths, because read loops exactly that many times.
    out.writeInt(value.size());
    for (PhpPathInfo path : value) PhpPathInfoDescriptor.INSTANCE.save(out, path);
  }

  @Override
  public Set<PhpPathInfo> read(DataInput in) throws IOException {
    int size = in.readInt();
    // The paths are read back into a HashSet, so their written order is not kept.
    Set<PhpPathInfo> result = new HashSet<>(size);
    for (int i = 0; i < size; i++) result.add(PhpPathInfoDescriptor.INSTANCE.read(in));
    return result;
  }
}
