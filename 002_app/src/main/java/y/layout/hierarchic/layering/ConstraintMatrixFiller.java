/*
 * Marks cells of a shared boolean matrix for pairs of edge items where exactly one is a port item;
 * the cell is addressed by that port item's row and column.
 */
package y.layout.hierarchic.layering;

import layout.common.Procedure;

/**
 * Procedure implementation for matrix filling
 */
class ConstraintMatrixFiller implements Procedure {
    /**
     * The matrix is written in place, and cells are only ever set to true, never cleared.
     */
    private final boolean[][] adjacency;

    public ConstraintMatrixFiller(boolean[][] adjacency) {
        this.adjacency = adjacency;
    }

    /**
     * Argument order does not matter: whichever item has type 3 is taken as the port and the other
     * as the constraint.
     */
    public void execute(Object o1, Object o2) {
        EdgeItem edgeItem1 = (EdgeItem) o1;
        EdgeItem edgeItem2 = (EdgeItem) o2;
        PortItem port;
        // only pairs of exactly one port item (type 3) and one other item mark a cell
        boolean isFirstPort = edgeItem1.getType() == 3;
        if (isFirstPort != (edgeItem2.getType() == 3)) {
            port = (PortItem) (isFirstPort ? edgeItem1 : edgeItem2);
            EdgeItem constraint = isFirstPort ? edgeItem2 : edgeItem1;
            // A type 2 item is an EdgeConstraint, so the cell is marked only if its constraint
            // accepts the port's value; any other type marks the cell unconditionally.
            if (constraint.getType() == 2) {
                if (!((EdgeConstraint) constraint).getConstraint().accepts(port.getValue())) {
                    return;
                }
                adjacency[PortItem.getRow(port)][PortItem.getColumn(port)] = true;
                return;
            }
            adjacency[PortItem.getRow(port)][PortItem.getColumn(port)] = true;
        }
    }
}
