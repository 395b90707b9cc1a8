package layout.ordering.layering.options;

/**
 * The options of a layering run. A layering reads none yet.
 */
public class LayeringOptions {
}
