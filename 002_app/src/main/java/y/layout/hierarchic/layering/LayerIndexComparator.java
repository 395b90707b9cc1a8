/*
 * Orders objects by their stored layer index: the context maps each object to a key, that key
 * looks up a boxed Integer in the layering's layerIndices, and NodeSorter compares the two ints.
 */
package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.util.NodeSorter;

final class LayerIndexComparator implements Comparator {

    private final LayerIndexContext context;

    LayerIndexComparator(LayerIndexContext context) {
        this.context = context;
    }

    public int compare(Object o1, Object o2) {
        int layer1 = ((Integer) context.layering.layerIndices.get(context.getKey(o1))).intValue();
        int layer2 = ((Integer) context.layering.layerIndices.get(context.getKey(o2))).intValue();
        return NodeSorter.compare(layer1, layer2);
    }
}
