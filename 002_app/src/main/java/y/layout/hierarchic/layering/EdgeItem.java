package y.layout.hierarchic.layering;

/**
 * An item of the constraint matrix; its type code tells what kind of item it is.
 */
abstract class EdgeItem {
  /**
   * Set once by each subclass; PortItem uses 3.
   */
  private final byte type;

  EdgeItem(byte type) {
    this.type = type;
  }

  byte getType() {
    return type;
  }
}
