package app.renrevio;

/**
 * The decomposer's debug switch: any value but 0 cuts its walks short. It is 0.
 */
final class Flags {
  /**
   * Not final, so setting it anywhere to nonzero shortens every decomposer walk.
   */
  static int DEBUG;

  private Flags() {
  }
}
