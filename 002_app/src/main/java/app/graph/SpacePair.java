package app.graph;

/**
 * Pair of <tt>Space</tt> instances.
 */
public interface SpacePair extends Spaced
{
  /**
   * Returns the primary space.
   * 
   * @return the primary space
   */
  public Space getPrimary();

  /**
   * Returns the secondary space.
   * 
   * @return the secondary space
   */
  public Space getSecondary();
}
