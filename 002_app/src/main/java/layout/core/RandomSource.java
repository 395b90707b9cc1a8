package layout.core;

import java.util.Random;

/**
 * Random numbers from a fixed seed, so each run gives the same sequence.
 */
public class RandomSource extends Random {
  public RandomSource(long seed) {
    super(seed);
  }

  /**
   * Puts the items into a random order, in place.
   */
  public void shuffle(Object[] items) {
    for (int i = items.length - 1; i > 0; i--) {
      // j runs from 0 to i inclusive, so an item may stay in place and every order is equally
      // likely.
      int j = nextInt(i + 1);
      Object item = items[i];
      items[i] = items[j];
      items[j] = item;
    }
  }
}
