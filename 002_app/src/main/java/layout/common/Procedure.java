package layout.common;

/**
 * An action on a pair of items.
 */
public interface Procedure {
  void execute(Object first, Object second);
}
