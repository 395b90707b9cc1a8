package app.graph;

import app.graph.tree.TreeHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Registry of named <code>Realizer</code> configurations.</p>
 */
public final class RealizerRegistry {
	/**
	 * This configuration is never stored in the map, so getConfiguration("DEFAULT") throws unless
	 * a configuration is registered under that name as well.
	 */
	private final RealizerConfiguration defaultConfiguration = new RealizerConfiguration("DEFAULT");
	Map configurations = new HashMap();
	/**
	 * A read-only live view of the key set: later register and removeConfiguration calls show up
	 * in it without rebuilding it.
	 */
	Set configurationNames = Collections.unmodifiableSet(configurations.keySet());


	/**
	 * <p>Creates a new Map which can be used to register a new configuration in via {@link RealizerRegistry#register}.</p>
	 *
	 * @return Map A map to configure with values appropriate to a new configuration.
	 * <p><b>Accepted key types: </b></p>
	 * <p><ul style="list-style-type: none"><li>
	 *   <code>~.app.graph.PaintDelegate.class</code>
	 *   <li><code>~.app.graph.LabelFactory.class</code>
	 *   <li><code>~.app.graph.ContainmentTest.class</code>
	 *   <li><code>~.app.graph.IntersectionTest.class</code>
	 *   <li><code>~.app.graph.HighlightPainter.class</code>
	 *   <li><code>~.app.graph.HighlightHitTest.class</code>
	 *   <li><code>~.app.graph.BoundsCalculator.class</code>
	 *   <li><code>~.app.graph.BoundsListener.class</code>
	 *   <li><code>~.app.graph.PortProvider.class</code>
	 *   <li><code>~.app.graph.LayerDelegate.class</code>
	 *   <li><code>~.app.graph.UserDataDelegate.class</code>
	 *   <li><code>~.app.graph.tree.TreeHandler.class</code>
	 *   <li><code>~.app.graph.NodeSizeProvider.class</code>
	 *   <li><code>~.app.graph.ConfigurationHandler.class</code>
	 *   <li><code>~.app.graph.EditorProvider.class</code>
	 *   <li><code>~.app.graph.MouseHandler.class</code>
	 *   <li><code>~.app.graph.LabelBoundsListener.class</code>
	 * </ul></p>
	 */
	public Map newParameterMap() {
		// A fresh, empty map on every call, so filling one map never changes another caller's
		// configuration.
		return new HashMap();
	}

	/**
	 * <p>Registers a new <code>Realizer</code> configuration with the name <code>name</code>.
	 * An existing configuration with the same name will be replaced by the new configuration.
	 * If an existing configuration is currently used, the configuration of the <code>Realizer</code>
	 * objects that use it will <b>not</b> be updated accordingly.</p>
	 * 
	 * @param name The name to register the configuration with.
	 * @param parameters Map of parameters for a configuration, where the map keys are the class objects of the
	 * accepted key types and the map values the matching implementations.
	 */
	public void register(String name,Map parameters) {
		// The values are read from the map once, here, so later changes to the map do not reach
		// the registered configuration.
		RealizerConfiguration configuration=createConfiguration(name,parameters);
		// Replacing an entry installs a new object; realizers holding the old one keep it until
		// setConfiguration is called again.
		configurations.put(name,configuration);
	}

	/**
	 * Returns a parameter for a given configuration or <code>null</code>, if the parameter does not exist.
	 *
	 * @param name The name the configuration is registered under.
	 * @param valueType A class object representing the parameter.
	 * @return The appropriate parameter or <code>null</code>, if no configuration is registered under the given name
	 * or the requested parameter is not part of the configuration.
	 * <p><b>Accepted key types: </b>
	 * <p><ul style="list-style-type: none"><li>
	 *   <code>~.app.graph.PaintDelegate.class</code>
	 *   <li><code>~.app.graph.LabelFactory.class</code>
	 *   <li><code>~.app.graph.ContainmentTest.class</code>
	 *   <li><code>~.app.graph.IntersectionTest.class</code>
	 *   <li><code>~.app.graph.HighlightPainter.class</code>
	 *   <li><code>~.app.graph.HighlightHitTest.class</code>
	 *   <li><code>~.app.graph.BoundsCalculator.class</code>
	 *   <li><code>~.app.graph.BoundsListener.class</code>
	 *   <li><code>~.app.graph.PortProvider.class</code>
	 *   <li><code>~.app.graph.LayerDelegate.class</code>
	 *   <li><code>~.app.graph.UserDataDelegate.class</code>
	 *   <li><code>~.app.graph.tree.TreeHandler.class</code>
	 *   <li><code>~.app.graph.NodeSizeProvider.class</code>
	 *   <li><code>~.app.graph.ConfigurationHandler.class</code>
	 *   <li><code>~.app.graph.EditorProvider.class</code>
	 *   <li><code>~.app.graph.MouseHandler.class</code>
	 *   <li><code>~.app.graph.LabelBoundsListener.class</code>
	 * </ul></p>
	 */
	public Object getParameter(String name,Class valueType) {
		// Keys are compared by identity, so a subclass's class object matches none of the branches
		// and yields null.
		RealizerConfiguration configuration=(RealizerConfiguration) configurations.get(name);
		if (configuration==null) {
			return null;
		} else if (valueType==PaintDelegate.class) {
			return configuration.paintDelegate;
		} else if (valueType==LabelFactory.class) {
			return configuration.labelFactory;
		} else if (valueType==ContainmentTest.class) {
			return configuration.containmentTest;
		} else if (valueType==IntersectionTest.class) {
			return configuration.intersectionTest;
		} else if (valueType==HighlightPainter.class) {
			return configuration.highlightPainter;
		} else if (valueType==HighlightHitTest.class) {
			return configuration.highlightHitTest;
		} else if (valueType==BoundsCalculator.class) {
			return configuration.boundsCalculator;
		} else if (valueType==BoundsListener.class) {
			return configuration.boundsListener;
		} else if (valueType==PortProvider.class) {
			return configuration.portProvider;
		} else if (valueType==LayerDelegate.class) {
			return configuration.layerDelegate;
		} else if (valueType==UserDataDelegate.class) {
			return configuration.userDataDelegate;
		} else if (valueType==TreeHandler.class) {
			return configuration.treeHandler;
		} else if (valueType==NodeSizeProvider.class) {
			return configuration.nodeSizeProvider;
		} else if (valueType==ConfigurationHandler.class) {
			return configuration.configurationHandler;
		} else if (valueType==EditorProvider.class) {
			return configuration.editorProvider;
		} else if (valueType==MouseHandler.class) {
			return configuration.mouseHandler;
		} else if (valueType==LabelBoundsListener.class) {
			return configuration.labelBoundsListener;
		} else {
			return null;
		}
	}

	/**
	 * <p>Returns the default configuration for GenericNodeRealizer instances.</p>
	 *
	 * @return The default configuration for GenericNodeRealizer instances.
	 */
	RealizerConfiguration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	/**
	 * <p>Returns the configuration with the given name.</p>
	 *
	 * @param name The name of a configuration
	 * @return The configuration with the given name.
	 * @throws IllegalArgumentException if name does not refer to an existing configuration.
	 */
	RealizerConfiguration getConfiguration(String name) {
		RealizerConfiguration configuration=(RealizerConfiguration)configurations.get(name);
		if (configuration==null) {
			// A configuration must be registered before a realizer can use it; there is no
			// fallback to the default configuration.
			throw new IllegalArgumentException("Given configuration for GenericNodeRealizer does not exist: \""+name+"\"");
		}

		return configuration;
	}


	/**
	 * <p>Assigns the named configuration to the given <code>Realizer</code>.</p>
	 * @param realizer A <code>Realizer</code> object.
	 * @param name The name of a registered configuration.
	 * @throws IllegalArgumentException if name does not refer to an existing configuration.
	 */
	public void setConfiguration(Realizer realizer, String name) {
		RealizerConfiguration c= getConfiguration(name);
		// Compared by reference, so assigning the same object again skips the handler, refresh and
		// repaint. A configuration replaced under the same name is a new object and is applied.
		if (realizer.configuration!=c) {
			realizer.configuration=c;
			applyTo(realizer);
		}
	}

	/**
	 * <p>Returns the names of all configuration that are currently registered.</p>
	 * @return A Set of Strings representing the names of all configurations that are currently registered.
	 */
	public Set getConfigurationNames() {
		return configurationNames;
	}

	/**
	 * <p>Removes the configuration with the specified name from <code>this</code> registry.</p>
	 * @param name The name of the configuration to remove.
	 */
	public void removeConfiguration(String name) {
		// Realizers that already use the removed configuration keep their reference to it.
		configurations.remove(name);
	}

	static void applyTo(Realizer realizer) {
		// The handler runs before refresh and repaint, so both see the state it sets; a
		// configuration without a handler is only refreshed and repainted.
		ConfigurationHandler handler=realizer.configuration.configurationHandler;
		if (handler != null) {
			handler.apply(realizer);
		}

		realizer.refresh();
		realizer.repaint();
	}

	static void configure(Realizer realizer,String name,Map parameter) {
		// Gives the realizer its own configuration that is not registered under any name, and
		// always applies it, even when the contents are unchanged.
		realizer.configuration=createConfiguration(name,parameter);
		applyTo(realizer);
	}

	/**
	 * Each parameter is looked up by its exact class object. A missing key leaves that field null,
	 * a value of the wrong type throws ClassCastException, and a null map throws
	 * NullPointerException.
	 */
	private static RealizerConfiguration createConfiguration(String name,Map parameter) {
		RealizerConfiguration configuration= new RealizerConfiguration(name);
		configuration.paintDelegate=(PaintDelegate) parameter.get(PaintDelegate.class);
		configuration.labelFactory=(LabelFactory) parameter.get(LabelFactory.class);
		configuration.containmentTest=(ContainmentTest) parameter.get(ContainmentTest.class);
		configuration.intersectionTest=(IntersectionTest) parameter.get(IntersectionTest.class);
		configuration.highlightPainter=(HighlightPainter) parameter.get(HighlightPainter.class);
		configuration.highlightHitTest=(HighlightHitTest) parameter.get(HighlightHitTest.class);
		configuration.boundsCalculator=(BoundsCalculator) parameter.get(BoundsCalculator.class);
		configuration.boundsListener=(BoundsListener) parameter.get(BoundsListener.class);
		configuration.portProvider=(PortProvider) parameter.get(PortProvider.class);
		configuration.layerDelegate=(LayerDelegate) parameter.get(LayerDelegate.class);
		configuration.userDataDelegate=(UserDataDelegate) parameter.get(UserDataDelegate.class);
		configuration.treeHandler=(TreeHandler) parameter.get(TreeHandler.class);
		configuration.nodeSizeProvider=(NodeSizeProvider) parameter.get(NodeSizeProvider.class);
		configuration.configurationHandler=(ConfigurationHandler) parameter.get(ConfigurationHandler.class);
		configuration.editorProvider=(EditorProvider) parameter.get(EditorProvider.class);
		configuration.mouseHandler=(MouseHandler) parameter.get(MouseHandler.class);
		configuration.labelBoundsListener=(LabelBoundsListener) parameter.get(LabelBoundsListener.class);
		return configuration;
	}


	/**
	 * No instances can be created outside this class.
	 */
	private RealizerRegistry() {
	}

}
