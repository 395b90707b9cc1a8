/*
 * Records, for each PHP file, the text offsets of calls whose function reference has an empty
 * name, storing them as an int list. collectValues walks the file's control flow with a recursive
 * instruction processor that gathers offsets in visit order. IntArrayExternalizer writes and reads
 * that list as a size followed by its elements.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * This index stores offsets for PHP invoke construction ("$f()", "$f[10]($x)" etc.)
 */
public final class PhpInvokeCallsOffsetsIndex extends PhpFlatCollectionIndexBase<IntList> {
  @NonNls public static final ID<Boolean, IntList> KEY = ID.create("php.invoke.calls.offsets");

  @Override
  public int getVersion() {
    // Adding one to the base version means that any change to the base class version also changes
    // this one, and each change makes the platform rebuild the stored data.
    return super.getVersion() + 1;
  }

  @Override
  public @NotNull ID<Boolean, IntList> getName() {
    return KEY;
  }

  private static class MyInvokeCallsCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {
    private final IntList myList = new IntArrayList();

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      FunctionReference reference = instruction.getFunctionReference();
      // A call with a null or empty name, such as $f(), is recorded at its reference's text
      // offset; calls with a name are skipped.
      if (StringUtil.isEmpty(reference.getName())) {
        myList.add(reference.getTextOffset());
      }
      return super.processPhpCallInstruction(instruction);
    }
  }

  @Override
  protected IntList collectValues(@NotNull PhpFile file) {
    MyInvokeCallsCollector collector = new MyInvokeCallsCollector();
    PhpControlFlowUtil.processFile(file, collector);
    return collector.myList;
  }

  @Override
  public @NotNull DataExternalizer<IntList> getValueExternalizer() {
    return IntArrayExternalizer.INSTANCE;
  }

  public static final class IntArrayExternalizer implements DataExternalizer<IntList> {
    public static final IntArrayExternalizer INSTANCE = new IntArrayExternalizer();

    @Override
    public void save(final @NotNull DataOutput out, final IntList value) throws IOException {
      // The format is a count followed by each int, so read must consume them in exactly that
      // order; an empty list is stored as a single zero.
      out.writeInt(value.size());
      for (int i = 0; i < value.size(); i++) {
        out.writeInt(value.getInt(i));
      }
    }

    @Override
    public IntList read(final @NotNull DataInput in) throws IOException {
      int size = in.readInt();
      IntList array = new IntArrayList(size);
      for (int i = 0; i < size; i++) {
        array.add(in.readInt());
      }
      return array;
    }
  }
}
