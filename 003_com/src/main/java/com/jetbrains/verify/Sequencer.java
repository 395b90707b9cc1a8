package com.jetbrains.verify;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out the next number of a shared sequence, starting at 0. */
final class Sequencer {
  private static final AtomicInteger next = new AtomicInteger();

  private Sequencer() {
  }

  static int next() {
    // Atomic, so concurrent callers get distinct numbers; after Integer.MAX_VALUE the next number
    // is negative.
    return next.getAndIncrement();
  }
}
