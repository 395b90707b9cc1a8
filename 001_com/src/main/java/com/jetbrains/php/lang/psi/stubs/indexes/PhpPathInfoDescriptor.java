package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.KeyDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Stores a covered path as an index key: its class, method name, access and whether the access is inverted. */
public final class PhpPathInfoDescriptor implements KeyDescriptor<PhpPathInfo> {
  public static final PhpPathInfoDescriptor INSTANCE = new PhpPathInfoDescriptor();

  @Override
  public void save(DataOutput out, PhpPathInfo value) throws IOException {
    // The field order must match read(). writeUTF fails on any string longer than 65535 encoded
    // bytes.
    out.writeUTF(value.getClassFQN());
    out.writeUTF(value.getMethodName());
    out.writeUTF(value.getAccess());
    out.writeBoolean(value.isInverseAccess());
  }

  @Override
  public PhpPathInfo read(DataInput in) throws IOException {
    // Java evaluates arguments left to right, so the fields are read in the order they were
    // written.
    return new PhpPathInfo(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
  }
}
