package layout.common;

/**
 * A constraint on an edge, as the caller hands it in: which port values it accepts, and its span.
 */
public interface Constraint {
  boolean accepts(Object value);

  Span getSpan();
}
