/*
 * Computes a hash in the style of BLAKE2b. Input is buffered in 128-byte blocks, and each block
 * runs through twelve mixing rounds over a sixteen-word working vector before being folded into
 * eight chaining words. Calls from one step to the next, and reads and writes of the shared state,
 * go reflectively through FieldLookup, which takes a numeric id and a seed. The argument lists
 * match this class's own methods. Each step derives its seeds by XORing its incoming seed with
 * fixed masks. Data moves from update (buffering and compressing full blocks) to finalizeBlock
 * (padding, counting, flagging and compressing the last block), then out through digest or
 * matchBytes. No method here synchronizes access to the shared HashState.
 */
package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Predicate;

/**
 * Each instance carries one hashing run. The constructor prepares its state and ends with one
 * reflective call on itself. After that, the update, finish and output steps read and write that
 * same state through FieldLookup handles.
 */
final class HashEngine {
  /**
   * Never assigned by a direct statement. HashState objects are stored and read only through
   * FieldLookup field handles, so the declared type must stay compatible with the casts in update.
   */
  private HashState state;
  /**
   * The only instance field assigned by a plain statement in the constructor. It is assigned
   * before the first reflective read from this instance.
   */
  private final ReportAction settings;
  /**
   * A 128-byte array, matching the block size used by update and finalizeBlock. It is created at
   * the end of the static initialiser, after both string tables.
   */
  private static final byte[] block;
  /**
   * Taken from the assertion status of HashSupport, not of this class. Enabling assertions for
   * this class alone therefore does not change it.
   */
  static final boolean assertionsDisabled;
  /**
   * Filled by the chunk loop in the static initialiser. decodeString reads its raw input here by
   * slot number.
   */
  private static final String[] encodedStrings;
  /**
   * Per-slot cache filled lazily by decodeString. A null entry means that slot has not been
   * decoded yet, so each slot is decoded at most once.
   */
  private static final String[] decodedStrings;

  /**
   * Builds the state in a fixed order. It reads an int from an owner object, creates and stores a
   * HashState from it, then compares further queried counts to decide whether to set a boolean on
   * that state. It finishes with one more reflective call on this. Any Throwable, including the
   * target exception taken out of InvocationTargetException, leaves through sneakyThrow unchanged
   * and unwrapped.
   */
  HashEngine() {
    try {
      // Every step seed below is this base XORed with a fixed mask. Changing the base therefore
      // changes every lookup and every argument list in the constructor at once.
      long seed = 22754181636634L;
      long subInitSeed = seed ^ 0x4b26c60a371fL;
      long resetInitSeed = seed ^ 0x7f7825b45dddL;
      long reportInitSeed = seed ^ 0x1c2312010039L;
      long lazyDumpInitSeed = seed ^ 0x6871549f1857L;

      long compressBlockInitSeed = seed ^ 0x6ddd62d7c63eL;
      long updateInitSeed = seed ^ 0x139045a8ee7bL;

      long doFinalInitSeed = seed ^ 0x361426386c57L;
      this.settings = new ReportAction();

      // The owner object is read from this instance again before each query rather than cached.
      // Each query therefore sees whatever the field holds at that moment.
      Object versionOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
      Object[] versionArgs = FieldLookup.args(subInitSeed);
      Method versionMethod = FieldLookup.method(-1833824268483896151L, seed);
      int initialVersion;
      // Unwrapping InvocationTargetException lets a failure inside the invoked method surface as
      // its own exception type instead of the reflective wrapper. Every invoke in this class
      // follows the same pattern.
      try {
        initialVersion = (Integer) versionMethod.invoke(versionOwner, versionArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The new HashState is built from the derived seed and the queried int. It is stored before
      // the later queries run, so those queries already see it.
      HashState newState = new HashState(resetInitSeed, initialVersion);

      FieldLookup.field(-1833512576962277602L, seed).set(this, newState);

      // Same owner lookup as before, read again now that the new state has been stored.
      Object countOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
      Object[] countArgs = FieldLookup.args(reportInitSeed);
      Method countMethod = FieldLookup.method(-1833739304677162931L, seed);
      int blockCount;
      try {
        blockCount = (Integer) countMethod.invoke(countOwner, countArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The milestone, remaining and limit values are queried only when the count exceeds one.
      // With a count of zero or one, nothing else happens before the final call.
      if (blockCount > 1) {
        Object milestoneOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
        Object[] milestoneArgs = FieldLookup.args(lazyDumpInitSeed);
        Method milestoneMethod = FieldLookup.method(-1833702235137480972L, seed);
        int blockMilestone;
        try {
          blockMilestone = (Integer) milestoneMethod.invoke(milestoneOwner, milestoneArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }

        Object remainingOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
        Object[] remainingArgs = FieldLookup.args(compressBlockInitSeed);
        Method remainingMethod = FieldLookup.method(-1833603077057328160L, seed);
        long remainingBytes;
        try {
          remainingBytes = (Long) remainingMethod.invoke(remainingOwner, remainingArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }

        // The count is queried a second time instead of reusing blockCount. A change made by the
        // two queries in between is then seen by the comparison below.
        Object recountOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
        Object[] recountArgs = FieldLookup.args(reportInitSeed);
        Method recountMethod = FieldLookup.method(-1833739304677162931L, seed);
        int currentCount;
        try {
          currentCount = (Integer) recountMethod.invoke(recountOwner, recountArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }

        // Example: a milestone of 4 with a current count of 5 takes this branch and sets the
        // boolean on the active state. A milestone of 3 with the same count falls through to the
        // limit comparison.
        if (blockMilestone == currentCount - 1) {
          Object activeState = FieldLookup.field(-1833512576962277602L, seed).get(this);
          FieldLookup.field(-1833014617518054435L, seed).setBoolean(activeState, true);

          // Throws AssertionError only when the static boolean read by lookup is false and
          // remainingBytes is nonzero. With that boolean true, the check is skipped whatever
          // remainingBytes holds.
          if (!FieldLookup.field(-1833575144849241360L, seed).getBoolean(null)
              && remainingBytes != 0L) {
            throw new AssertionError(decodeString(555081450 + 30148, -555081450 - 27474, (int) seed));
          }
        } else {
          // When the milestone does not match, the boolean is set only if remainingBytes equals
          // limit - 1. For a limit of 10 that means exactly 9 remaining.
          Object limitOwner = FieldLookup.field(-1834699165537358281L, seed).get(this);
          Object[] limitArgs = FieldLookup.args(updateInitSeed);
          Method limitMethod = FieldLookup.method(-1836889482669480625L, seed);
          int limit;
          try {
            limit = (Integer) limitMethod.invoke(limitOwner, limitArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // limit - 1 is computed in int and then widened to long for the comparison. A limit of
          // Integer.MIN_VALUE therefore wraps and compares against Integer.MAX_VALUE.
          if (remainingBytes == limit - 1) {
            Object activeState = FieldLookup.field(-1833512576962277602L, seed).get(this);
            FieldLookup.field(-1833014617518054435L, seed).setBoolean(activeState, true);
          }
        }
      }

      // The final reflective call on this runs whether or not either branch set the boolean, and
      // whatever the count was.
      Object[] finalArgs = FieldLookup.args(doFinalInitSeed);
      Method finalMethod = FieldLookup.method(-1836798771182960598L, seed);
      try {
        finalMethod.invoke(this, finalArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Copies eight words from an array returned by a method on an owner object into the word array
   * of the current state object. Both arrays use positions 0 to 7. The copy call takes (source, 0,
   * target, 0, 8) with a null receiver, so it is static. A source or target shorter than eight
   * words makes it fail, and that failure is rethrown unchanged.
   */
  private void reset(long seed) {
    try {
      // Used only to build the argument list for the word-array query.
      long stateId = seed ^ 0x2d128341d696L;
      Object params = FieldLookup.field(-8440061535228214688L, seed).get(this);
      Object[] paramArgs = FieldLookup.args(stateId);
      Method wordsMethod = FieldLookup.method(-8441610593445539113L, seed);
      long[] words;
      try {
        words = (long[]) wordsMethod.invoke(params, paramArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The target array is read from the state object at the moment of the call. Its first eight
      // slots are overwritten and any later slots are left as they were.
      Object currentState = FieldLookup.field(-8441654373736799415L, seed).get(this);
      Object[] copyArgs = FieldLookup.args(words, 0,
          (long[]) FieldLookup.field(-8441525197010960635L, seed).get(currentState), 0, 8);
      Method copyMethod = FieldLookup.method(-8500125290965689112L, seed);
      try {
        copyMethod.invoke(null, copyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Appends length bytes of input, starting at offset, to the state's 128-byte buffer, compressing
   * blocks as they fill. A block is compressed only when at least one more byte follows it, so the
   * last 1 to 128 bytes of the data stay buffered. finalizeBlock relies on that to compress the
   * last block with its final flags. Null input is rejected before any state is touched.
   */
  private void update(byte[] input, long seed, int offset, int length) {
    try {
      // nodeId is passed to compress split into a char (top 16 bits), a short (next 16) and an int
      // (low 32), and the receiver rebuilds the 64-bit value. Example: 0x1111222233334444 splits
      // into 0x1111, 0x2222 and 0x33334444.
      long nodeId = seed ^ 0x6e66917ef52bL;
      int slotA = (int) (nodeId >>> 48);
      int slotB = (int) (nodeId << 16 >>> 48);
      int slotC = (int) (nodeId << 32 >>> 32);

      // Checked first, so a null array fails with IllegalArgumentException before any counter or
      // position changes.
      if (input == null) {
        throw new IllegalArgumentException(decodeString(-664787040 - -3631, 664787040 - 21144, (int) seed));
      }
      // The counter and buffer arrays are fetched once and changed in place. Writes to counters[]
      // and fillBuffer[] land directly in the state object's own arrays.
      Object countersOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
      long[] counters = (long[]) FieldLookup.field(-8651713007370363516L, seed).get(countersOwner);

      Object bufferOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
      // The state's block buffer. Bytes copied into it stay there across calls until a compression
      // consumes them.
      byte[] fillBuffer = (byte[]) FieldLookup.field(-8651654203984365312L, seed).get(bufferOwner);

      while (true) {
        int bufferSpace;
        fill: {
          // A zero or negative length returns at once, leaving the buffer, position and counters
          // untouched. This is also the normal exit once all input is consumed.
          if (length <= 0) {
            return;
          }
          // The buffer position is read from the state on every pass, because both compression and
          // copying change it.
          Object positionOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
          bufferSpace = FieldLookup.field(-8651608557056406760L, seed).getInt(positionOwner);
          // With a positive seed and an empty buffer, whole blocks are compressed from input
          // without first copying them into the buffer.
          if (seed > 0L) {
            if (bufferSpace == 0) {
              // Whole blocks are compressed straight from the input while more data follows
              while (length > 128) {
                // The two counter words form a 128-bit byte count, low word first. Each block adds
                // 128 to the low word.
                counters[0] += 128L;
                long high = counters[1];
                long carry = 0L;
                // The carry test reads the buffer position again and compares it with the negated
                // low word. It can add 1 to the high word only after the low word has gone
                // negative.
                if (counters[0] < 0L) {
                  Object carryOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
                  if (FieldLookup.field(-8651608557056406760L, seed).getInt(carryOwner) > -counters[0]) {
                    carry = 1L;
                  }
                }
                counters[1] = high + carry;

                // Compresses input[offset .. offset+127] in place. offset and length advance only
                // after the call returns, so a failing compression leaves them where they were.
                Object[] compressArgs = FieldLookup.args((char) slotA, input, offset, (short) slotB, slotC);
                Method compressMethod = FieldLookup.method(-8651530813903683428L, seed);
                try {
                  compressMethod.invoke(this, compressArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                length -= 128;
                offset += 128;
              }
              // Example: 300 bytes into an empty buffer compress two blocks and leave 44 bytes.
              // Exactly 256 bytes compress only one block and leave 128, because the loop needs
              // strictly more than 128. The leftover count is carried out of the labelled block in
              // bufferSpace.
              bufferSpace = length;
              break fill;
            }
            // The buffer is not empty, so its position is read again before the full-buffer test.
            Object rereadOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
            bufferSpace = FieldLookup.field(-8651608557056406760L, seed).getInt(rereadOwner);
          }
          if (seed >= 0L) {
            // A full buffer is compressed only here. The length check at the top of the loop
            // guarantees more input waits, so a full buffer at the end of the data is left for
            // finalizeBlock.
            if (bufferSpace == 128) {
              counters[0] += 128L;
              long high = counters[1];
              // Carry into the high word happens only when adding 128 wraps the low word to
              // exactly 0, for example from -128 to 0.
              long carry = counters[0] == 0L ? 1L : 0L;
              counters[1] = high + carry;

              Object[] compressArgs = FieldLookup.args((char) slotA, fillBuffer, 0, (short) slotB, slotC);
              Method compressMethod = FieldLookup.method(-8651530813903683428L, seed);
              try {
                compressMethod.invoke(this, compressArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // Resetting the position to 0 and restarting the loop lets the next pass take the
              // direct-block path when more than a block of input remains.
              Object drainedOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
              FieldLookup.field(-8651608557056406760L, seed).setInt(drainedOwner, 0);
              continue;
            }
            bufferSpace = length;
          }
        }

        // bufferSpace becomes the free room in the buffer, 128 minus the current position, before
        // the copy is sized.
        if (seed > 0L) {
          if (bufferSpace == 0) {
            return;
          }
          Object spaceOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
          bufferSpace = 128 - FieldLookup.field(-8651608557056406760L, seed).getInt(spaceOwner);
        }

        // The copy takes the smaller of the remaining input and the free room. Example: at
        // position 100 with 50 bytes left, it copies 28 and fills the buffer. The next pass then
        // compresses the full buffer, because 22 bytes still wait.
        int chunk = length;
        if (seed >= 0L) {
          chunk = chunk > bufferSpace ? bufferSpace : length;
        }

        // Copies into the buffer at the current position, read fresh from the state. The static
        // copy call takes (source, offset, target, position, count).
        Object copyOwner = FieldLookup.field(-8651976539341738370L, seed).get(this);
        Object[] copyArgs = FieldLookup.args(input, offset, fillBuffer,
            FieldLookup.field(-8651608557056406760L, seed).getInt(copyOwner), chunk);
        Method copyMethod = FieldLookup.method(-8701442480657985057L, seed);
        try {
          copyMethod.invoke(null, copyArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The position advances by the copied count only after the copy succeeds, so a failing
        // copy leaves the recorded position unchanged.
        HashState currentState = (HashState) FieldLookup.field(-8651976539341738370L, seed).get(this);
        int interimTotal = FieldLookup.field(-8651608557056406760L, seed).getInt(currentState) + chunk;
        FieldLookup.field(-8651608557056406760L, seed).setInt(currentState, interimTotal);

        // Input offset and remaining length move by the same amount, keeping offset + length fixed
        // across passes.
        length -= chunk;
        offset += chunk;
        // With a negative seed the method returns after a single copy pass instead of looping over
        // the rest of the input.
        if (seed < 0L) {
          return;
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Finishes the hash over input with a reflective call taking (input, seed), then allocates an
   * array sized from an int field on an owner object. It fills that array with a second call
   * taking (array, seed, 0, size). The order matters: extracting before the finishing call would
   * serialise words that do not yet include the last block. A size of 0 yields an empty array.
   */
  private byte[] digest(byte[] input, long seed) {
    try {
      long copyIdentifier = seed ^ 0x37f2a9a01ed3L;
      long extractIdentifier = seed ^ 0x921d5b60b76L;
      // copyIdentifier serves only as the seed argument of the finishing call.
      Object[] finishArgs = FieldLookup.args(input, copyIdentifier);
      Method finishMethod = FieldLookup.method(-7765686929193374018L, seed);
      try {
        finishMethod.invoke(this, finishArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object sizeOwner = FieldLookup.field(-7766957749647393370L, seed).get(this);
      // The size field is read twice, once to allocate and once for the length argument. Both
      // reads come after the finishing call, so they see the same finished state.
      byte[] result = new byte[FieldLookup.field(-7765624843972007131L, seed).getInt(sizeOwner)];

      Object lengthOwner = FieldLookup.field(-7766957749647393370L, seed).get(this);
      Object[] extractArgs = FieldLookup.args(result, extractIdentifier, 0,
          FieldLookup.field(-7765624843972007131L, seed).getInt(lengthOwner));
      // Extraction starts at index 0 and covers the full size, so every byte of the new array is
      // written by this call.
      Method extractMethod = FieldLookup.method(-7765579476687731953L, seed);
      try {
        extractMethod.invoke(this, extractArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Finishes the hash as digest does, but instead of copying bytes out, it passes the output
   * length and the Predicate to a byte-testing call and returns that call's Boolean. The seed for
   * that call travels as a char, a short and an int cut from the top, middle and low parts of
   * packedValue, the same split that update uses.
   */
  private boolean matchBytes(long seed, byte[] input, Predicate matcher) {
    try {
      long prepareIdentifier = seed ^ 0xe19c6f9cbccL;
      long packedValue = seed ^ 0x515f273f9c8cL;
      int id0 = (int) (packedValue >>> 48);
      int id1 = (int) (packedValue << 16 >>> 48);
      int id2 = (int) (packedValue << 32 >>> 32);
      Object[] prepareArgs = FieldLookup.args(input, prepareIdentifier);
      Method prepareMethod = FieldLookup.method(4694304467616611233L, seed);
      try {
        prepareMethod.invoke(this, prepareArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The length handed to the byte test is read only after the finishing call, from an int
      // field on an owner object.
      Object lengthOwner = FieldLookup.field(4695285153903503545L, seed).get(this);
      Object[] matchArgs = FieldLookup.args((char) id0, (short) id1, id2, matcher,
          FieldLookup.field(4694383253010808378L, seed).getInt(lengthOwner));
      Method matchMethod = FieldLookup.method(4693959597974120521L, seed);
      try {
        return (Boolean) matchMethod.invoke(this, matchArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Feeds the whole input through the update call, pads the unused tail of the buffer, adds the
   * buffered byte count to the counters, sets the final flags and compresses the padded block.
   * input must not be null, because input.length is read before anything else.
   */
  private void finalizeBlock(byte[] input, long seed) {
    try {
      long bootIdentifier = seed ^ 0xfcc34e90d0bL;
      long exchangeIdentifier = seed ^ 0x61aaa597f820L;
      int hubHeader = (int) (exchangeIdentifier >>> 48);
      int linkLabel = (int) (exchangeIdentifier << 16 >>> 48);
      int tailNonce = (int) (exchangeIdentifier << 32 >>> 32);

      // Offset 0 and input.length cover the entire array. An empty array adds nothing, and
      // whatever was buffered earlier becomes the last block.
      Object[] updateArgs = FieldLookup.args(input, bootIdentifier, 0, input.length);
      Method updateMethod = FieldLookup.method(-8437705385599187736L, seed);
      try {
        updateMethod.invoke(this, updateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      byte[] block = (byte[]) FieldLookup.field(-8437642656958071002L, seed).get(null);

      // Copies 128 - position bytes from index 0 of the static array read by lookup into the
      // buffer, starting at position. At position 44 that fills indexes 44 to 127. At position 128
      // the count is 0 and nothing is copied.
      Object bufferOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
      byte[] activeBlock = (byte[]) FieldLookup.field(-8438574055164595189L, seed).get(bufferOwner);
      Object positionOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
      int position = FieldLookup.field(-8438549333451389421L, seed).getInt(positionOwner);
      Object spaceOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
      Object[] padArgs = FieldLookup.args(block, 0, activeBlock, position,
          128 - FieldLookup.field(-8438549333451389421L, seed).getInt(spaceOwner));
      Method padMethod = FieldLookup.method(-8487794468441154348L, seed);
      try {
        padMethod.invoke(null, padArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object target = FieldLookup.field(-8438321966147132555L, seed).get(this);
      Field field = FieldLookup.field(-8438549333451389421L, seed);
      if (seed >= 0L) {
        // The counter grows by the buffered count only when that count is positive. Example: 44
        // buffered bytes add 44 to the low word, while an empty final buffer leaves the counter as
        // it was.
        if (field.getInt(target) > 0) {
          Object counterOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
          long[] counter = (long[]) FieldLookup.field(-8438057848298467185L, seed).get(counterOwner);
          long low = counter[0];
          Object addOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
          counter[0] = low + FieldLookup.field(-8438549333451389421L, seed).getInt(addOwner);

          Object totalsOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
          long[] totals = (long[]) FieldLookup.field(-8438057848298467185L, seed).get(totalsOwner);
          long high = totals[1];
          Object checkOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
          // The carry reads the low word after the addition, and is 1 only when the sum wrapped to
          // exactly 0.
          long carry = ((long[]) FieldLookup.field(-8438057848298467185L, seed).get(checkOwner))[0]
              == 0L ? 1L : 0L;
          totals[1] = high + carry;
        }

        Object flagsOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
        long[] flags = (long[]) FieldLookup.field(-8437618320651432527L, seed).get(flagsOwner);
        // The first flag word is set to all ones. target and field then switch to the flag array,
        // so the read below fetches that array.
        flags[0] = -1L;
        target = FieldLookup.field(-8438321966147132555L, seed).get(this);
        field = FieldLookup.field(-8437618320651432527L, seed);
      }

      long[] finalFlags = (long[]) field.get(target);
      Object lastOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
      // The second flag word is all ones when the boolean read from the state is true, and 0
      // otherwise.
      finalFlags[1] = FieldLookup.field(-8438388848322179146L, seed).getBoolean(lastOwner) ? -1L : 0L;

      // Compression runs on the padded buffer from index 0, with exchangeIdentifier split into
      // char, short and int as update does for its own calls.
      Object compressOwner = FieldLookup.field(-8438321966147132555L, seed).get(this);
      Object[] compressArgs = FieldLookup.args((char) hubHeader,
          (byte[]) FieldLookup.field(-8438574055164595189L, seed).get(compressOwner), 0, (short) linkLabel, tailNonce);
      Method compressMethod = FieldLookup.method(-8438451180479853161L, seed);
      try {
        compressMethod.invoke(this, compressArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Writes length bytes of the state's word array into buffer from offset, each word low byte
   * first. Whole words go out eight bytes at a time, and a trailing partial word writes only its
   * lowest bytes. Example: length 20 writes words 0 and 1 to offset+0 .. offset+15, then offset+16
   * .. offset+19 from the four low bytes of word 2.
   */
  private void writeLittleEndian(byte[] buffer, long seed, int offset, int length) {
    try {
      // length >>> 3 counts whole 8-byte words: 20 gives 2, 64 gives 8.
      int blocks = length >>> 3;
      long last = 0L;
      int writeAt = offset;
      Object wordsOwner = FieldLookup.field(-6971519230798022960L, seed).get(this);
      long[] words = (long[]) FieldLookup.field(-6971390054780900708L, seed).get(wordsOwner);

      for (int index = 0; index < blocks; index++) {
        last = words[index];
        buffer[writeAt] = (byte) last;
        // Each >>>= 8 moves the next byte into the low position before the cast keeps only its low
        // 8 bits. Example: 0x0807060504030201 writes 01, 02, ..., 08 in that order.
        buffer[writeAt + 1] = (byte) (last >>>= 8);
        buffer[writeAt + 2] = (byte) (last >>>= 8);
        buffer[writeAt + 3] = (byte) (last >>>= 8);
        buffer[writeAt + 4] = (byte) (last >>>= 8);
        buffer[writeAt + 5] = (byte) (last >>>= 8);
        buffer[writeAt + 6] = (byte) (last >>>= 8);
        buffer[writeAt + 7] = (byte) (last >>>= 8);
        writeAt += 8;
        // A non-positive seed stops after the first word.
        if (seed <= 0L) {
          break;
        }
      }

      int base = length;
      int exponent = 64;
      // With a positive seed, a length of exactly 64 means all eight words were written and
      // nothing is left. Otherwise the partial word words[blocks] is loaded and shift starts at
      // blocks << 3.
      if (seed > 0L) {
        if (base == exponent) {
          return;
        }
        last = words[blocks];
        base = blocks;
        exponent = 3;
      }

      // Example: length 20 gives shift = 2 << 3 = 16, so bytes offset+16 to offset+19 come from
      // words[2]. A length that is a multiple of 8 starts shift at length and writes nothing here,
      // although words[blocks] is still read.
      int shift = base << exponent;
      while (shift < length) {
        buffer[offset + shift] = (byte) last;
        last >>>= 8;
        shift++;
        if (seed <= 0L) {
          break;
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rebuilds the 64-bit seed from its parts, then runs the predicate over bytes of a word array
   * read from an owner object. Bytes are tested low byte first within each word, position bytes in
   * all. The int from Sequencer.next() steers which labelled loop continues. Once a byte test is
   * evaluated with that value nonzero, a failing byte returns false.
   */
  private boolean matchBytesFrom(char attrA, short attrB, int attrC, Predicate matcher, int position) {
    try {
      // The char widens unsigned into bits 48 to 63. The short is sign-extended, then shifted up
      // 48 and down 16, so only its 16 bits land in bits 32 to 47. The int is cleared above bit 31
      // by its shift pair. Example: (short) 0x8000 still yields only 0x0000800000000000 in its
      // slot.
      long sessionId = (long) attrA << 48
          | (long) attrB << 48 >>> 16
          | (long) attrC << 32 >>> 32;
      // position >>> 3 counts whole words; bytes past the last whole word are handled by the
      // trailing loop below.
      int blocks = position >>> 3;
      int pivot = Sequencer.next();
      Object commitmentsOwner = FieldLookup.field(-2475482639739718603L, sessionId).get(this);
      // The word array is read once, so a later change to the field during the scan is not seen.
      long[] commitments = (long[]) FieldLookup.field(-2475356658196830087L, sessionId).get(commitmentsOwner);
      int index = 0;
      outer:
      while (true) {
        int group = index;
        scan:
        while (true) {
          boolean exhausted = group >= blocks;
          retry:
          while (true) {
            int mark;
            tail: {
              words: {
                if (!exhausted) {
                  long value = commitments[index];
                  group = 0;
                  mark = pivot;
                  bytes:
                  while (attrB >= 0) {
                    if (mark == 0) {
                      break words;
                    }
                    int bytePos = group;
                    while (true) {
                      boolean wordDone;
                      if (bytePos < 8) {
                        // group holds the latest byte test result, 1 for pass and 0 for fail. A 0
                        // makes the check below return false.
                        group = matcher.test((byte) value) ? 1 : 0;
                        wordDone = false;
                      } else {
                        wordDone = true;
                      }
                      while (true) {
                        if (wordDone) {
                          // Finishing a word moves index to the next word, and group takes the
                          // sequencer value.
                          index++;
                          group = pivot;
                          if (attrC <= 0) {
                            if (group == 0) {
                              exhausted = true;
                              continue retry;
                            }
                            continue outer;
                          }
                          wordDone = false;
                          continue;
                        }
                        if (pivot == 0) {
                          continue scan;
                        }
                        mark = pivot;
                        if (attrB < 0) {
                          continue bytes;
                        }
                        if (mark == 0) {
                          return (group & 1) != 0;
                        }
                        if (group == 0) {
                          return false;
                        }
                        bytePos++;
                        // Shifting the word right by 8 brings the next byte into the low position
                        // for the next test.
                        value >>>= 8;
                        if (pivot != 0) {
                          break;
                        }
                        wordDone = true;
                      }
                    }
                  }
                  break tail;
                }
                if (attrC >= 0) {
                  exhausted = false;
                  continue;
                }
                group = position;
              }
              mark = pivot;
            }

            if (mark == 0) {
              return (group & 1) != 0;
            }
            // A group value of exactly 64 returns true without testing the trailing bytes.
            if (group == 64) {
              return true;
            }
            // The tail covers bytes blocks*8 up to position - 1, all taken from
            // commitments[blocks] low byte first. Example: position 20 tests bytes 16 to 19 from
            // commitments[2].
            long trailing = commitments[blocks];
            for (int slot = blocks << 3; slot < position; slot++) {
              boolean test = matcher.test((byte) trailing);
              // When the sequencer value is 0, the first tail test alone decides the result.
              if (pivot == 0) {
                return test;
              }
              // Any failing tail byte returns false; passing all of them returns true.
              if (!test) {
                return false;
              }
              trailing >>>= 8;
            }
            return true;
          }
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reads sixteen 64-bit words from buffer, one per 8-byte step from offset to offset+120, so
   * buffer must hold offset+128 bytes. It then builds a sixteen-word working vector: eight
   * chaining words, four fixed words, and four constants mixed with two small arrays. Twelve
   * mixing calls run over that vector, and both halves are folded back into the chaining words.
   * The chaining array changes only in the last eight statements.
   */
  private void compressBlock(char attrA, byte[] buffer, int offset, short attrB, int attrC) {
    try {
      // Same char/short/int reassembly as in matchBytesFrom, giving the seed for every lookup in
      // this method.
      long boundaryId = (long) attrA << 48
          | (long) attrB << 48 >>> 16
          | (long) attrC << 32 >>> 32;
      Object wordsOwner = FieldLookup.field(8270138662524246869L, boundaryId).get(this);
      long[] words = (long[]) FieldLookup.field(8271077815467579307L, boundaryId).get(wordsOwner);

      // Each read takes (buffer, offset + 8k) with a null receiver and fills words[k]. The sixteen
      // reads run in order, words[0] through words[15].
      Object[] readArgs0 = FieldLookup.args(buffer, offset);
      Method read0 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word0;
      try {
        word0 = (Long) read0.invoke(null, readArgs0);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[0] = word0;

      Object[] readArgs1 = FieldLookup.args(buffer, offset + 8);
      Method read1 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word1;
      try {
        word1 = (Long) read1.invoke(null, readArgs1);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[1] = word1;

      Object[] readArgs2 = FieldLookup.args(buffer, offset + 16);
      Method read2 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word2;
      try {
        word2 = (Long) read2.invoke(null, readArgs2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[2] = word2;

      Object[] readArgs3 = FieldLookup.args(buffer, offset + 24);
      Method read3 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word3;
      try {
        word3 = (Long) read3.invoke(null, readArgs3);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[3] = word3;

      Object[] readArgs4 = FieldLookup.args(buffer, offset + 32);
      Method read4 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word4;
      try {
        word4 = (Long) read4.invoke(null, readArgs4);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[4] = word4;

      Object[] readArgs5 = FieldLookup.args(buffer, offset + 40);
      Method read5 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word5;
      try {
        word5 = (Long) read5.invoke(null, readArgs5);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[5] = word5;

      Object[] readArgs6 = FieldLookup.args(buffer, offset + 48);
      Method read6 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word6;
      try {
        word6 = (Long) read6.invoke(null, readArgs6);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[6] = word6;

      Object[] readArgs7 = FieldLookup.args(buffer, offset + 56);
      Method read7 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word7;
      try {
        word7 = (Long) read7.invoke(null, readArgs7);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[7] = word7;

      Object[] readArgs8 = FieldLookup.args(buffer, offset + 64);
      Method read8 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word8;
      try {
        word8 = (Long) read8.invoke(null, readArgs8);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[8] = word8;

      Object[] readArgs9 = FieldLookup.args(buffer, offset + 72);
      Method read9 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word9;
      try {
        word9 = (Long) read9.invoke(null, readArgs9);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[9] = word9;

      Object[] readArgs10 = FieldLookup.args(buffer, offset + 80);
      Method read10 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word10;
      try {
        word10 = (Long) read10.invoke(null, readArgs10);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[10] = word10;

      Object[] readArgs11 = FieldLookup.args(buffer, offset + 88);
      Method read11 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word11;
      try {
        word11 = (Long) read11.invoke(null, readArgs11);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[11] = word11;

      Object[] readArgs12 = FieldLookup.args(buffer, offset + 96);
      Method read12 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word12;
      try {
        word12 = (Long) read12.invoke(null, readArgs12);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[12] = word12;

      Object[] readArgs13 = FieldLookup.args(buffer, offset + 104);
      Method read13 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word13;
      try {
        word13 = (Long) read13.invoke(null, readArgs13);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[13] = word13;

      Object[] readArgs14 = FieldLookup.args(buffer, offset + 112);
      Method read14 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word14;
      try {
        word14 = (Long) read14.invoke(null, readArgs14);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[14] = word14;

      Object[] readArgs15 = FieldLookup.args(buffer, offset + 120);
      Method read15 = FieldLookup.method(8271030918143597832L, boundaryId);
      long word15;
      try {
        word15 = (Long) read15.invoke(null, readArgs15);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      words[15] = word15;

      Object scratchOwner = FieldLookup.field(8270138662524246869L, boundaryId).get(this);
      long[] scratch = (long[]) FieldLookup.field(8271815505365761675L, boundaryId).get(scratchOwner);
      Object cipherOwner = FieldLookup.field(8270138662524246869L, boundaryId).get(this);
      long[] cipher = (long[]) FieldLookup.field(8270292095207868185L, boundaryId).get(cipherOwner);
      Object keysOwner = FieldLookup.field(8270138662524246869L, boundaryId).get(this);
      long[] keys = (long[]) FieldLookup.field(8270190826805455023L, boundaryId).get(keysOwner);
      Object vectorOwner = FieldLookup.field(8270138662524246869L, boundaryId).get(this);
      long[] vector = (long[]) FieldLookup.field(8270842564507710865L, boundaryId).get(vectorOwner);

      // The first half of the working vector takes copies of the eight chaining words, so the
      // chaining array keeps its old values until the final XOR.
      scratch[0] = cipher[0];
      scratch[1] = cipher[1];
      scratch[2] = cipher[2];
      scratch[3] = cipher[3];
      scratch[4] = cipher[4];
      scratch[5] = cipher[5];
      scratch[6] = cipher[6];
      scratch[7] = cipher[7];
      // Words 8 to 11 are fixed constants.
      scratch[8] = 7640891576956012808L;
      scratch[9] = -4942790177534073029L;
      scratch[10] = 4354685564936845355L;
      scratch[11] = -6534734903238641935L;

      // Words 12 to 15 are fixed constants XORed with keys[0], keys[1], vector[0] and vector[1].
      // Any change in those four values changes the block's result.
      scratch[12] = keys[0] ^ 0x510e527fade682d1L;
      scratch[13] = keys[1] ^ 0x9b05688c2b3e6c1fL;
      scratch[14] = vector[0] ^ 0x1f83d9abfb41bd6bL;
      scratch[15] = vector[1] ^ 0x5be0cd19137e2179L;

      // Twelve mixing calls run in sequence on the same scratch and words arrays. The eleventh and
      // twelfth calls reuse the lookup ids of the first and second.
      Object[] roundArgs0 = FieldLookup.args(scratch, words);
      Method round0 = FieldLookup.method(8271754834229034609L, boundaryId);
      try {
        round0.invoke(this, roundArgs0);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs1 = FieldLookup.args(scratch, words);
      Method round1 = FieldLookup.method(8271983687834775049L, boundaryId);
      try {
        round1.invoke(this, roundArgs1);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs2 = FieldLookup.args(scratch, words);
      Method round2 = FieldLookup.method(8271881177774067397L, boundaryId);
      try {
        round2.invoke(this, roundArgs2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs3 = FieldLookup.args(scratch, words);
      Method round3 = FieldLookup.method(8271513908969075572L, boundaryId);
      try {
        round3.invoke(this, roundArgs3);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs4 = FieldLookup.args(scratch, words);
      Method round4 = FieldLookup.method(8271462860620928711L, boundaryId);
      try {
        round4.invoke(this, roundArgs4);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs5 = FieldLookup.args(scratch, words);
      Method round5 = FieldLookup.method(8271664309071927227L, boundaryId);
      try {
        round5.invoke(this, roundArgs5);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs6 = FieldLookup.args(scratch, words);
      Method round6 = FieldLookup.method(8271623457972095446L, boundaryId);
      try {
        round6.invoke(this, roundArgs6);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs7 = FieldLookup.args(scratch, words);
      Method round7 = FieldLookup.method(8272352566992392743L, boundaryId);
      try {
        round7.invoke(this, roundArgs7);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs8 = FieldLookup.args(scratch, words);
      Method round8 = FieldLookup.method(8272285962798053940L, boundaryId);
      try {
        round8.invoke(this, roundArgs8);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs9 = FieldLookup.args(scratch, words);
      Method round9 = FieldLookup.method(8272530450046201601L, boundaryId);
      try {
        round9.invoke(this, roundArgs9);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs10 = FieldLookup.args(scratch, words);
      Method round10 = FieldLookup.method(8271754834229034609L, boundaryId);
      try {
        round10.invoke(this, roundArgs10);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] roundArgs11 = FieldLookup.args(scratch, words);
      Method round11 = FieldLookup.method(8271983687834775049L, boundaryId);
      try {
        round11.invoke(this, roundArgs11);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Folds both halves of the working vector into the chaining words: cipher[i] ^= scratch[i] ^
      // scratch[i + 8] for i from 0 to 7. Everything else in scratch is overwritten by the next
      // block.
      cipher[0] ^= scratch[0] ^ scratch[8];
      cipher[1] ^= scratch[1] ^ scratch[9];
      cipher[2] ^= scratch[2] ^ scratch[10];
      cipher[3] ^= scratch[3] ^ scratch[11];
      cipher[4] ^= scratch[4] ^ scratch[12];
      cipher[5] ^= scratch[5] ^ scratch[13];
      cipher[6] ^= scratch[6] ^ scratch[14];
      cipher[7] ^= scratch[7] ^ scratch[15];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * One BLAKE2b round: eight applications of the G step, first down the columns (0,4,8,12),
   * (1,5,9,13), (2,6,10,14) and (3,7,11,15). It then runs along the diagonals (0,5,10,15),
   * (1,6,11,12), (2,7,8,13) and (3,4,9,14). Each G step adds two message words and rotates right
   * by 32, 24, 16 and 63 bits; the shift-left-by-1 form is the 63-bit right rotation. This round
   * takes message words in order 0 to 15.
   */
  private void mixRound0(long[] state, long[] block) {
    // All additions wrap modulo 2^64, as Java long arithmetic does. Nothing checks overflow, and
    // the mixing relies on that wrap.
    state[0] = state[0] + state[4] + block[0];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[1];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[2];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[3];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[4];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[5];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[6];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[7];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    // The diagonal steps read words already changed by all four column steps above, so the two
    // halves cannot be reordered.
    state[0] = state[0] + state[5] + block[8];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[9];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[10];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[11];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[12];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[13];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[14];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[15];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same eight G steps as mixRound0, with message words taken in the order 14, 10, 4, 8, 9, 15,
   * 13, 6, 1, 12, 0, 2, 11, 7, 5, 3.
   */
  private void mixRound1(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[14];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[10];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[4];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[8];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[9];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[15];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[13];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[6];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[1];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[12];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[0];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[2];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[11];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[7];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[5];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[3];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1,
   * 9, 4.
   */
  private void mixRound2(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[11];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[8];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[12];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[0];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[5];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[2];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[15];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[13];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[10];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[14];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[3];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[6];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[7];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[1];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[9];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[4];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0,
   * 15, 8.
   */
  private void mixRound3(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[7];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[9];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[3];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[1];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[13];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[12];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[11];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[14];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[2];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[6];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[5];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[10];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[4];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[0];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[15];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[8];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8,
   * 3, 13.
   */
  private void mixRound4(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[9];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[0];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[5];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[7];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[2];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[4];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[10];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[15];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[14];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[1];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[11];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[12];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[6];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[8];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[3];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[13];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14,
   * 1, 9.
   */
  private void mixRound5(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[2];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[12];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[6];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[10];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[0];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[11];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[8];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[3];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[4];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[13];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[7];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[5];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[15];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[14];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[1];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[9];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2,
   * 8, 11.
   */
  private void mixRound6(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[12];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[5];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[1];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[15];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[14];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[13];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[4];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[10];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[0];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[7];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[6];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[3];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[9];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[2];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[8];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[11];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6,
   * 2, 10.
   */
  private void mixRound7(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[13];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[11];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[7];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[14];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[12];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[1];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[3];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[9];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[5];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[0];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[15];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[4];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[8];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[6];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[2];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[10];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4,
   * 10, 5.
   */
  private void mixRound8(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[6];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[15];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[14];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[9];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[11];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[3];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[0];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[8];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[12];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[2];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[13];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[7];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[1];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[4];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[10];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[5];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  /**
   * Same G steps, with message words in the order 10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12,
   * 13, 0.
   */
  private void mixRound9(long[] state, long[] block) {
    state[0] = state[0] + state[4] + block[10];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[0] = state[0] + state[4] + block[2];
    state[12] = (state[12] ^ state[0]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[8] = state[8] + state[12];
    state[4] = state[4] ^ state[8];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
    state[1] = state[1] + state[5] + block[8];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[1] = state[1] + state[5] + block[4];
    state[13] = (state[13] ^ state[1]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[9] = state[9] + state[13];
    state[5] = state[5] ^ state[9];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[2] = state[2] + state[6] + block[7];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[2] = state[2] + state[6] + block[6];
    state[14] = (state[14] ^ state[2]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[10] = state[10] + state[14];
    state[6] = state[6] ^ state[10];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[3] = state[3] + state[7] + block[1];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[3] = state[3] + state[7] + block[5];
    state[15] = (state[15] ^ state[3]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[11] = state[11] + state[15];
    state[7] = state[7] ^ state[11];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[0] = state[0] + state[5] + block[15];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] << 32) | (state[15] >>> 32);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] >>> 24) | (state[5] << 40);
    state[0] = state[0] + state[5] + block[11];
    state[15] = (state[15] ^ state[0]);
    state[15] = (state[15] >>> 16) | (state[15] << 48);
    state[10] = state[10] + state[15];
    state[5] = state[5] ^ state[10];
    state[5] = (state[5] << 1) | (state[5] >>> 63);
    state[1] = state[1] + state[6] + block[9];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] << 32) | (state[12] >>> 32);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] >>> 24) | (state[6] << 40);
    state[1] = state[1] + state[6] + block[14];
    state[12] = (state[12] ^ state[1]);
    state[12] = (state[12] >>> 16) | (state[12] << 48);
    state[11] = state[11] + state[12];
    state[6] = state[6] ^ state[11];
    state[6] = (state[6] << 1) | (state[6] >>> 63);
    state[2] = state[2] + state[7] + block[3];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] << 32) | (state[13] >>> 32);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] >>> 24) | (state[7] << 40);
    state[2] = state[2] + state[7] + block[12];
    state[13] = (state[13] ^ state[2]);
    state[13] = (state[13] >>> 16) | (state[13] << 48);
    state[8] = state[8] + state[13];
    state[7] = state[7] ^ state[8];
    state[7] = (state[7] << 1) | (state[7] >>> 63);
    state[3] = state[3] + state[4] + block[13];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] << 32) | (state[14] >>> 32);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] >>> 24) | (state[4] << 40);
    state[3] = state[3] + state[4] + block[0];
    state[14] = (state[14] ^ state[3]);
    state[14] = (state[14] >>> 16) | (state[14] << 48);
    state[9] = state[9] + state[14];
    state[4] = state[4] ^ state[9];
    state[4] = (state[4] << 1) | (state[4] >>> 63);
  }

  static {
    // Decodes the packed string table chunk by chunk
    String[] decoded = new String[2];
    // Number of chunks stored so far. decoded has room for two.
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // The first chunk length, 29, is given inline. Each later length is read from the character
    // just after its chunk.
    char chunkLength = '\u001d';
    // Starts at -1 because the loop increments it before each chunk, which also steps past each
    // length character. Example: the first chunk spans 0 to 28, the length character sits at 29,
    // and the next chunk starts at 30.
    int position = -1;

    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int key;
        // The mask cycles through seven values by index % 7, each combined with 37 before use.
        // Character k and character k + 7 of a chunk therefore get the same mask, and the cycle
        // restarts at index 0 for every chunk.
        switch (index % 7) {
          case 0:
            key = 114;
            break;
          case 1:
            key = 9;
            break;
          case 2:
            key = 62;
            break;
          case 3:
            key = 67;
            break;
          case 4:
            key = 50;
            break;
          case 5:
            key = 58;
            break;
          default:
            key = 7;
            break;
        }
        chars[index] = (char) (chars[index] ^ (37 ^ key));
        index++;
      } while (index < chars.length);
      // Each chunk is interned and stored in order of appearance, so chunk n ends up at
      // encodedStrings[n].
      decoded[count++] = new String(chars).intern();
      // The loop continues only while the next position is still inside the packed text. It stops
      // after the chunk that ends at or past the end.
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      break;
    }

    encodedStrings = decoded;
    decodedStrings = new String[2];
    boolean disabled;
    try {
      disabled = !HashSupport.class.desiredAssertionStatus();
    } catch (IllegalArgumentException e) {
      // unwrap returns the exception unchanged, so a failure here is rethrown as the same
      // IllegalArgumentException.
      throw unwrap(e);
    }
    assertionsDisabled = disabled;
    block = new byte[128];
  }

  /**
   * Returns its argument unchanged. Its only use is rethrowing the exception caught in the static
   * initialiser.
   */
  private static IllegalArgumentException unwrap(IllegalArgumentException exception) {
    return exception;
  }

  /**
   * Returns the string for the slot (index ^ key ^ 0xffffb6b4) & 0xffff, decoding it on first use
   * and caching the interned result. The slot must fall inside encodedStrings. The low byte of the
   * stored string's first character selects a shift from the 256-entry table. Two running keys,
   * one for even and one for odd positions, start from seed ^ key minus that shift and change
   * after every character.
   */
  private static String decodeString(int index, int seed, int key) {
    int slot = (index ^ key ^ 0xffffb6b4) & 0xffff;
    if (decodedStrings[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int shift;
      switch (chars[0] & 0xff) {
        case 0: shift = 178; break;
        case 1: shift = 18; break;
        case 2: shift = 15; break;
        case 3: shift = 2; break;
        case 4: shift = 248; break;
        case 5: shift = 177; break;
        case 6: shift = 218; break;
        case 7: shift = 135; break;
        case 8: shift = 196; break;
        case 9: shift = 186; break;
        case 10: shift = 38; break;
        case 11: shift = 35; break;
        case 12: shift = 30; break;
        case 13: shift = 105; break;
        case 14: shift = 153; break;
        case 15: shift = 83; break;
        case 16: shift = 231; break;
        case 17: shift = 192; break;
        case 18: shift = 179; break;
        case 19: shift = 41; break;
        case 20: shift = 244; break;
        case 21: shift = 145; break;
        case 22: shift = 171; break;
        case 23: shift = 208; break;
        case 24: shift = 47; break;
        case 25: shift = 122; break;
        case 26: shift = 138; break;
        case 27: shift = 187; break;
        case 28: shift = 184; break;
        case 29: shift = 104; break;
        case 30: shift = 89; break;
        case 31: shift = 77; break;
        case 32: shift = 197; break;
        case 33: shift = 254; break;
        case 34: shift = 46; break;
        case 35: shift = 26; break;
        case 36: shift = 11; break;
        case 37: shift = 99; break;
        case 38: shift = 228; break;
        case 39: shift = 239; break;
        case 40: shift = 204; break;
        case 41: shift = 98; break;
        case 42: shift = 199; break;
        case 43: shift = 114; break;
        case 44: shift = 5; break;
        case 45: shift = 142; break;
        case 46: shift = 150; break;
        case 47: shift = 107; break;
        case 48: shift = 255; break;
        case 49: shift = 108; break;
        case 50: shift = 6; break;
        case 51: shift = 167; break;
        case 52: shift = 200; break;
        case 53: shift = 72; break;
        case 54: shift = 143; break;
        case 55: shift = 217; break;
        case 56: shift = 152; break;
        case 57: shift = 183; break;
        case 58: shift = 234; break;
        case 59: shift = 163; break;
        case 60: shift = 106; break;
        case 61: shift = 246; break;
        case 62: shift = 173; break;
        case 63: shift = 17; break;
        case 64: shift = 97; break;
        case 65: shift = 233; break;
        case 66: shift = 109; break;
        case 67: shift = 131; break;
        case 68: shift = 126; break;
        case 69: shift = 7; break;
        case 70: shift = 86; break;
        case 71: shift = 80; break;
        case 72: shift = 33; break;
        case 73: shift = 181; break;
        case 74: shift = 123; break;
        case 75: shift = 52; break;
        case 76: shift = 185; break;
        case 77: shift = 193; break;
        case 78: shift = 220; break;
        case 79: shift = 128; break;
        case 80: shift = 119; break;
        case 81: shift = 67; break;
        case 82: shift = 213; break;
        case 83: shift = 159; break;
        case 84: shift = 245; break;
        case 85: shift = 168; break;
        case 86: shift = 63; break;
        case 87: shift = 103; break;
        case 88: shift = 37; break;
        case 89: shift = 210; break;
        case 90: shift = 71; break;
        case 91: shift = 250; break;
        case 92: shift = 4; break;
        case 93: shift = 24; break;
        case 94: shift = 235; break;
        case 95: shift = 78; break;
        case 96: shift = 169; break;
        case 97: shift = 113; break;
        case 98: shift = 176; break;
        case 99: shift = 101; break;
        case 100: shift = 146; break;
        case 101: shift = 29; break;
        case 102: shift = 3; break;
        case 103: shift = 23; break;
        case 104: shift = 136; break;
        case 105: shift = 241; break;
        case 106: shift = 59; break;
        case 107: shift = 66; break;
        case 108: shift = 74; break;
        case 109: shift = 92; break;
        case 110: shift = 118; break;
        case 111: shift = 69; break;
        case 112: shift = 112; break;
        case 113: shift = 154; break;
        case 114: shift = 166; break;
        case 115: shift = 31; break;
        case 116: shift = 100; break;
        case 117: shift = 8; break;
        case 118: shift = 20; break;
        case 119: shift = 13; break;
        case 120: shift = 223; break;
        case 121: shift = 236; break;
        case 122: shift = 198; break;
        case 123: shift = 211; break;
        case 124: shift = 32; break;
        case 125: shift = 206; break;
        case 126: shift = 129; break;
        case 127: shift = 0; break;
        case 128: shift = 174; break;
        case 129: shift = 216; break;
        case 130: shift = 227; break;
        case 131: shift = 247; break;
        case 132: shift = 82; break;
        case 133: shift = 202; break;
        case 134: shift = 65; break;
        case 135: shift = 111; break;
        case 136: shift = 190; break;
        case 137: shift = 240; break;
        case 138: shift = 249; break;
        case 139: shift = 203; break;
        case 140: shift = 224; break;
        case 141: shift = 221; break;
        case 142: shift = 56; break;
        case 143: shift = 125; break;
        case 144: shift = 110; break;
        case 145: shift = 61; break;
        case 146: shift = 182; break;
        case 147: shift = 140; break;
        case 148: shift = 120; break;
        case 149: shift = 1; break;
        case 150: shift = 91; break;
        case 151: shift = 85; break;
        case 152: shift = 232; break;
        case 153: shift = 58; break;
        case 154: shift = 243; break;
        case 155: shift = 19; break;
        case 156: shift = 230; break;
        case 157: shift = 133; break;
        case 158: shift = 226; break;
        case 159: shift = 158; break;
        case 160: shift = 45; break;
        case 161: shift = 43; break;
        case 162: shift = 116; break;
        case 163: shift = 54; break;
        case 164: shift = 117; break;
        case 165: shift = 102; break;
        case 166: shift = 134; break;
        case 167: shift = 252; break;
        case 168: shift = 161; break;
        case 169: shift = 147; break;
        case 170: shift = 70; break;
        case 171: shift = 25; break;
        case 172: shift = 175; break;
        case 173: shift = 229; break;
        case 174: shift = 141; break;
        case 175: shift = 149; break;
        case 176: shift = 209; break;
        case 177: shift = 90; break;
        case 178: shift = 242; break;
        case 179: shift = 44; break;
        case 180: shift = 27; break;
        case 181: shift = 165; break;
        case 182: shift = 157; break;
        case 183: shift = 68; break;
        case 184: shift = 189; break;
        case 185: shift = 55; break;
        case 186: shift = 64; break;
        case 187: shift = 130; break;
        case 188: shift = 121; break;
        case 189: shift = 137; break;
        case 190: shift = 12; break;
        case 191: shift = 132; break;
        case 192: shift = 51; break;
        case 193: shift = 214; break;
        case 194: shift = 162; break;
        case 195: shift = 62; break;
        case 196: shift = 96; break;
        case 197: shift = 60; break;
        case 198: shift = 144; break;
        case 199: shift = 238; break;
        case 200: shift = 194; break;
        case 201: shift = 156; break;
        case 202: shift = 170; break;
        case 203: shift = 79; break;
        case 204: shift = 115; break;
        case 205: shift = 188; break;
        case 206: shift = 201; break;
        case 207: shift = 9; break;
        case 208: shift = 88; break;
        case 209: shift = 151; break;
        case 210: shift = 237; break;
        case 211: shift = 139; break;
        case 212: shift = 155; break;
        case 213: shift = 124; break;
        case 214: shift = 87; break;
        case 215: shift = 219; break;
        case 216: shift = 215; break;
        case 217: shift = 48; break;
        case 218: shift = 53; break;
        case 219: shift = 94; break;
        case 220: shift = 207; break;
        case 221: shift = 49; break;
        case 222: shift = 16; break;
        case 223: shift = 164; break;
        case 224: shift = 84; break;
        case 225: shift = 81; break;
        case 226: shift = 57; break;
        case 227: shift = 172; break;
        case 228: shift = 225; break;
        case 229: shift = 76; break;
        case 230: shift = 42; break;
        case 231: shift = 10; break;
        case 232: shift = 73; break;
        case 233: shift = 40; break;
        case 234: shift = 22; break;
        case 235: shift = 251; break;
        case 236: shift = 50; break;
        case 237: shift = 127; break;
        case 238: shift = 28; break;
        case 239: shift = 180; break;
        case 240: shift = 160; break;
        case 241: shift = 191; break;
        case 242: shift = 212; break;
        case 243: shift = 34; break;
        case 244: shift = 195; break;
        case 245: shift = 222; break;
        case 246: shift = 148; break;
        case 247: shift = 95; break;
        case 248: shift = 75; break;
        case 249: shift = 36; break;
        case 250: shift = 205; break;
        case 251: shift = 21; break;
        case 252: shift = 253; break;
        case 253: shift = 39; break;
        case 254: shift = 14; break;
        default: shift = 93; break;
      }

      // Example: if seed ^ key is 0x0A14 and the shift is 30, evenKey = 20 - 30 = -10, lifted to
      // 246, and oddKey = 10 - 30 = -20, lifted to 236. Adding 256 keeps both keys in 0 to 255.
      int mixed = seed ^ key;
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }

      for (int position = 0; position < chars.length; position++) {
        if (position % 2 == 0) {
          chars[position] = (char) (chars[position] ^ evenKey);
          // After each character the key is rotated right by 3 within 8 bits and XORed with the
          // character just produced. Each later character therefore depends on every earlier one
          // at the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
        } else {
          chars[position] = (char) (chars[position] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
        }
      }

      // Once the slot is cached, later calls with the same slot return this same interned String
      // without decoding again.
      decodedStrings[slot] = new String(chars).intern();
    }

    return decodedStrings[slot];
  }

  /**
   * Throws any Throwable without declaring it: the cast to the type variable T is unchecked and
   * erased, so checked exceptions get past the compiler's checks. The RuntimeException return type
   * lets callers write throw sneakyThrow(t), which tells the compiler the path ends there. No
   * value is ever returned.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
