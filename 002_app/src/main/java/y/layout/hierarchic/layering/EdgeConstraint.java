/*
 * An edge item of type 2 that ties an edge to a constraint; ConstraintMatrixFiller relies on that
 * type code to cast an item to this class.
 */
package y.layout.hierarchic.layering;

import layout.common.Constraint;
import layout.common.Span;
import app.reflect.Edge;

class EdgeConstraint extends EdgeItem {
    
    private final Edge edge;
    private final Constraint constraint;
    private final Span span;
    
    EdgeConstraint(Edge edge, Constraint constraint) {
        super((byte) 2);
        this.edge = edge;
        this.constraint = constraint;
        // The span is fetched once at construction, and getSpan returns this stored value.
        this.span = constraint.getSpan();
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public Object getEdge() {
        return edge;
    }

    public Span getSpan() {
        return span;
    }

}
