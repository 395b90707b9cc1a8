package y.layout.hierarchic.layering;

import layout.util.DataMapAdapter;
import layout.reflect.DataProvider;
import app.reflect.Graph;
import app.reflect.IntEdgeMap;
import app.reflect.NodeDataMap;
import layout.reflect.NodeMap;

/**
 * Data map that stores values in a temporary node or edge map and falls back to
 * the data registered under a key.
 */
class MergedDataProvider extends DataMapAdapter {
    private Graph graph;
    private Object key;
    private boolean useNodeMap;
    private DataProvider provider;
    private NodeDataMap data;
    private boolean skipped;

    /**
     * @param g the graph to inspect for data providers
     * @param key the key to search for
     * @param useNodeMap if true, values are stored in a node map, else in an edge map
     * @param allowMissing whether this map stays active if no data is registered under the key
     */
    MergedDataProvider(Graph g, Object key, boolean useNodeMap, boolean allowMissing) {
        this.graph = g;
        this.key = key;
        this.useNodeMap = useNodeMap;

        data = g.getDataProvider(key);

        // without registered data this map stays inactive unless missing data is allowed
        if (data == null && !allowMissing) {
            skipped = true;
            return;
        }
        skipped = false;

        if (useNodeMap) {
            // The map type chosen here must match the dispose call in apply.
            provider = g.createNodeMap();
        } else {
            provider = g.createEdgeMap();
        }
    }

    boolean isSkipped() {
        return skipped;
    }

    /**
     * Disposes the temporary map, which discards everything stored through this object. It then
     * puts back the data found under key, or removes the key if none was found. Do not use the map
     * after this.
     */
    void apply() {
        if (skipped) {
            return;
        }
        if (useNodeMap) {
            graph.disposeNodeMap((NodeMap) provider);
        } else {
            graph.disposeEdgeMap((IntEdgeMap) provider);
        }
        if (data != null) {
            graph.addDataProvider(key, data);
        } else {
            graph.removeDataProvider(key);
        }
    }


    public Object get(Object dataHolder) {
        if (skipped) {
            return null;
        }
        // Stored values take precedence. The registered data answers only for holders without a
        // non-null stored value.
        if (data != null) {
            Object result = provider.get(dataHolder);
            return result != null ? result : data.get(dataHolder);
        } else {
            return provider.get(dataHolder);
        }
    }

    public int getInt(Object dataHolder) {
        if (skipped) {
            return 0;
        }
        if (data != null) {
            // A non-null get means a value was stored here. Otherwise the registered data answers.
            if (provider.get(dataHolder) != null) {
                return provider.getInt(dataHolder);
            }
            return data.getInt(dataHolder);
        } else {
            return provider.getInt(dataHolder);
        }
    }

    public void store(Object dataHolder, Object value) {
        if (!skipped) {
            provider.set(dataHolder, value);
        }
    }

    public void storeInt(Object dataHolder, int value) {
        if (!skipped) {
            provider.setInt(dataHolder, value);
        }
    }

}
