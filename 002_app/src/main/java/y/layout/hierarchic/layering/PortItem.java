package y.layout.hierarchic.layering;

/**
 * A port of the constraint matrix (type code 3): its cell and the value that constraints test.
 */
class PortItem extends EdgeItem {
  private final int row;
  private final int column;
  private final Object value;

  PortItem(int row, int column, Object value) {
    super((byte) 3);
    this.row = row;
    this.column = column;
    this.value = value;
  }

  Object getValue() {
    return value;
  }

  /**
   * The cell is read through static accessors; the value is the only field with an instance
   * getter.
   */
  static int getRow(PortItem port) {
    return port.row;
  }

  static int getColumn(PortItem port) {
    return port.column;
  }
}
