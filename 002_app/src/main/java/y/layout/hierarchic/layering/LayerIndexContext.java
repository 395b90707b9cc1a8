package y.layout.hierarchic.layering;

import java.util.HashMap;
import java.util.Map;

/**
 * The layer index of each key, and the key under which an item's layer is kept (the item itself).
 */
class LayerIndexContext {
  final Layering layering = new Layering();

  /**
   * Items are their own keys, so layerIndices maps an item straight to its layer.
   */
  Object getKey(Object item) {
    return item;
  }

  static final class Layering {
    final Map layerIndices = new HashMap();
  }
}
