package app.graph;

/**
 * Something that is made of spaces.
 */
public interface Spaced {
}
