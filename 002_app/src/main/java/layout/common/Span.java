package layout.common;

/**
 * The range of layers that a constraint covers, as the caller hands it in.
 */
public interface Span {
}
