package app.hierarchy.tree;

import app.reflect.HierarchyNode;

/**
 * Data of an inter-graph edge.
 */
public interface InterEdgeData {
	/** Attribute key for the source port. */
	public static final String SOURCE_PORT="HierarchyManager.InterEdgeData.SOURCE_PORT";
	
	/** Attribute key for the target port. */
	public static final String TARGET_PORT="HierarchyManager.InterEdgeData.TARGET_PORT";
	
	/**
	 * The source and target may lie in different graphs.
	 */
	public HierarchyNode getSource();
	
	public HierarchyNode getTarget();
	
	/**
	 * SOURCE_PORT and TARGET_PORT are keys for this lookup.
	 */
	public Object getAttribute(String key);
	
	public Object getNamedAttribute(String namespace);
	
	public Object setAttribute(String key, Object value);
}
